/*
 * Stand-in for the TBS JsBridge library (no registry here serves it): hands a handler's answer back
 * to the page that called it.
 */
package com.hjhrq1991.library.tbs;

public interface CallBackFunction {

    void onCallBack(String data);
}
