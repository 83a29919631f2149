/*
 * Stand-in for the TBS JsBridge library (no registry here serves it): a Tencent X5 web view whose pages
 * call native handlers by name. A page calls
 *     WebViewJavascriptBridge.callHandler(name, data)
 * through the JavaScript interface added here; the handler registered under that name, or the default
 * handler when there is none, runs on the UI thread, and its answer goes back to the page as
 *     WebViewJavascriptBridge._handleMessageFromNative(name, answer)
 */
package com.hjhrq1991.library.tbs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class TbsBridgeWebView extends WebView {
    public static final String BRIDGE_NAME = "WebViewJavascriptBridge";

    private final Map<String, BridgeHandler> messageHandlers = new HashMap<String, BridgeHandler>();
    private BridgeHandler defaultHandler = new DefaultHandler();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TbsBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new BridgeInterface(), BRIDGE_NAME);
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        messageHandlers.put(handlerName, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    /**
     * The object pages see as window.WebViewJavascriptBridge.
     */
    public class BridgeInterface {

        @JavascriptInterface
        public void callHandler(final String handlerName, final String data) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BridgeHandler handler = messageHandlers.get(handlerName);
                    if (handler == null) {
                        handler = defaultHandler;
                    }
                    handler.handler(data, new CallBackFunction() {
                        @Override
                        public void onCallBack(String answer) {
                            loadUrl("javascript:" + BRIDGE_NAME + "._handleMessageFromNative("
                                    + JSONObject.quote(handlerName) + "," + JSONObject.quote(answer) + ")");
                        }
                    });
                }
            });
        }
    }
}
