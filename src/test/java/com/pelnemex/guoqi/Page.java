package com.pelnemex.guoqi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.hjhrq1991.library.tbs.TbsBridgeWebView;
import com.pelnemex.guoqi.Activity.MainTabActivity;
import com.pelnemex.guoqi.Manager.DataManager;
import com.pelnemex.guoqi.Model.WebConfig;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import webservice.WebAppService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the web page's side of a screen: what it loaded, and its calls through the JavaScript bridge.
 */
public class Page {
    private static final Map<Integer, HttpServer> SERVICES = new HashMap<Integer, HttpServer>();

    /** Points the app's HTTP, through the JVM's proxy settings, at a web service stand-in on loopback. */
    public static void useService(int newestVersion) throws IOException {
        if (!SERVICES.containsKey(newestVersion)) {
            SERVICES.put(newestVersion, WebAppService.start(0, newestVersion, "http://app.tradeapp.example/v" + newestVersion + ".apk"));
        }
        useProxyPort(SERVICES.get(newestVersion).getAddress().getPort());
    }

    /** Points the app's HTTP at a loopback port where nothing answers. */
    public static void useNoService() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        useProxyPort(socket.getLocalPort());
    }

    private static void useProxyPort(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** A fresh start: the user has allowed the permissions, no refresh marks are left, the service answers. */
    public static void start() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        DataManager.getInstance().setNeedHomeRefresh(false);
        DataManager.getInstance().setNeedHangQingRefresh(false);
        DataManager.getInstance().setLoginStateisChange(false);
        useService(1);
    }

    public static WebConfig config(Intent intent) {
        return (WebConfig) intent.getSerializableExtra("webconfig");
    }

    /** The screen of tab i. */
    public static View screen(MainTabActivity main, int i) {
        return ((Fragment) main.mVP.getAdapter().instantiateItem(main.mVP, i)).getView();
    }

    /** The page of tab i. */
    public static TbsBridgeWebView tab(MainTabActivity main, int i) {
        return of(screen(main, i));
    }

    public static TbsBridgeWebView of(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    public static TbsBridgeWebView of(View screen) {
        return screen.findViewById(R.id.webView);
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
    public static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.call();
    }
}
