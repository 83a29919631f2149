/*
 * Stand-in for the TBS JsBridge library (no registry here serves it): a native handler that a page
 * calls by name through TbsBridgeWebView.
 */
package com.hjhrq1991.library.tbs;

public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}
