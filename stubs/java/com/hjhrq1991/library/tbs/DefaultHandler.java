/*
 * Stand-in for the TBS JsBridge library (no registry here serves it): takes the calls whose name no
 * handler is registered under, and tells the page that nothing handled them.
 */
package com.hjhrq1991.library.tbs;

import android.util.Log;

public class DefaultHandler implements BridgeHandler {

    @Override
    public void handler(String data, CallBackFunction function) {
        Log.w("JSBridge", "no handler for data = " + data);
        function.onCallBack("");
    }
}
