/*
 * Stand-in for the TBS JsBridge library (no registry here serves it): the web view client that the
 * screens subclass. The bridge runs through the JavaScript interface of TbsBridgeWebView, so the
 * client adds nothing to the page callbacks.
 */
package com.hjhrq1991.library.tbs;

import com.tencent.smtt.sdk.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    public BridgeWebViewClient(TbsBridgeWebView webView) {
    }
}
