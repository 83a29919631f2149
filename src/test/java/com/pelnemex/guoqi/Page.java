package com.pelnemex.guoqi;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.hjhrq1991.library.tbs.TbsBridgeWebView;

import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the web page's side of a screen: what it loaded, and its calls through the JavaScript bridge.
 */
public class Page {

    public static TbsBridgeWebView of(Activity activity) {
        return (TbsBridgeWebView) activity.findViewById(R.id.webView);
    }

    public static TbsBridgeWebView of(View screen) {
        return (TbsBridgeWebView) screen.findViewById(R.id.webView);
    }

    public static ShadowWebView shadow(TbsBridgeWebView bridge) {
        return shadowOf((WebView) bridge.getView());
    }

    public static String url(TbsBridgeWebView bridge) {
        return shadow(bridge).getLastLoadedUrl();
    }

    /** A page's WebViewJavascriptBridge.callHandler(name, data). */
    public static void call(TbsBridgeWebView bridge, String handler, String json) {
        ((TbsBridgeWebView.BridgeInterface) shadow(bridge).getJavascriptInterface(TbsBridgeWebView.BRIDGE_NAME))
                .callHandler(handler, json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for answers that come from another thread. */
    public static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.call();
    }
}
