/*
 * Shows the user's account page in a bridged web view inside a pull-to-refresh container, and
 * turns JavaScript bridge calls from that page into native actions. onCreateView inflates the
 * layout and calls initWebView, which wires the views, syncs the stored user cookies for the page,
 * loads it, and then has setWebViewEvent register the named handlers. The page-load callbacks and
 * onRefresh share the _mIsRefresh flag, so a swipe starts a new load only when no load is tracked
 * as running. The handlers open pages in WebActivity, toggle swiping, log out, switch push on or
 * off, clear caches or open the dialer.
 */
package com.pelnemex.guoqi.Fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.hjhrq1991.library.tbs.BridgeHandler;
import com.hjhrq1991.library.tbs.BridgeWebViewClient;
import com.hjhrq1991.library.tbs.CallBackFunction;
import com.hjhrq1991.library.tbs.DefaultHandler;
import com.hjhrq1991.library.tbs.TbsBridgeWebView;
import com.pelnemex.guoqi.Activity.MainTabActivity;
import com.pelnemex.guoqi.Activity.WebActivity;
import com.pelnemex.guoqi.Manager.CookieManager;
import com.pelnemex.guoqi.Manager.DataManager;
import com.pelnemex.guoqi.Model.WebConfig;
import com.pelnemex.guoqi.R;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class TabMeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private View _ContextView;
    private TbsBridgeWebView _mBridge;
    /**
     * Suffix appended to the app files directory path to find the web cache folder that
     * clearWebViewCache removes.
     */
    private static final String APP_CACHE_DIRNAME = "/webcache";

    private SwipeRefreshLayout _mSwipeLayout;
    /**
     * Set when any page starts loading and cleared, along with the spinner, when a page finishes;
     * onRefresh skips reloading while it is true.
     */
    private boolean _mIsRefresh = false;

    public static TabMeFragment instance() {
        return new TabMeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout params are not applied; the root is
        // kept because initWebView looks up its children.
        _ContextView = inflater.inflate(R.layout.fragment_me, null);

        // Must follow the inflate above, since initWebView reads the web view and swipe layout out
        // of _ContextView.
        initWebView();

        _ContextView.findViewById(R.id.img_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A failure while building or starting the WebActivity intent is shown as a toast
                // instead of propagating.
                try {
                    Intent itt = new Intent(getActivity(), WebActivity.class);
                    WebConfig wc = new WebConfig();
                    wc.setMWebURL("http://wpa.b.qq.com/cgi/wpa.php?ln=1&key=YOUR_WPA_KEY");
                    wc.setMWebTitle("在线客服");
                    wc.setMShowRightBtn(false);
                    itt.putExtra("webconfig", wc);
                    startActivity(itt);
                } catch (Exception e) {
                    Toast.makeText(getContext(), "未安装手机QQ或安装的版本不支持", Toast.LENGTH_SHORT).show();
                }
            }
        });
        _ContextView.findViewById(R.id.img_tel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_CALL places the call directly, unlike the Call bridge handler, which uses
                // ACTION_DIAL and only opens the dialer.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
                startActivity(intent);
            }
        });
        return _ContextView;
    }

    void initWebView() {
        _mBridge = _ContextView.findViewById(R.id.webView);
        _mBridge.setHorizontalScrollBarEnabled(false);
        _mBridge.setVerticalScrollBarEnabled(false);
        _mBridge.setDefaultHandler(new DefaultHandler());

        // Pages are always fetched from the network rather than the web cache.
        _mBridge.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        _mSwipeLayout = _ContextView.findViewById(R.id.swipe_container);
        _mSwipeLayout.setOnRefreshListener(this);
        // Cookies are written for the page URL before loadUrl so the first request carries them;
        // onRefresh and RefreshUrl repeat the same two steps.
        CookieManager.getInstance().syncCookie("http://app.carshop.example/my.aspx", getContext(), CookieManager.getInstance().getUserCookieMap(getContext()));
        _mBridge.loadUrl("http://app.carshop.example/my.aspx");

        // Both overrides call super, so the bridge client keeps its own page handling and only the
        // refresh-flag bookkeeping is added.
        _mBridge.setWebViewClient(new BridgeWebViewClient(_mBridge) {
            @Override
            public void onPageFinished(WebView webView, String s) {
                // The spinner is stopped only while a tracked load is finishing; a finish seen
                // while the flag is false leaves the swipe layout as it is.
                if (_mIsRefresh) {
                    _mSwipeLayout.setRefreshing(false);
                    _mIsRefresh = false;
                }
                super.onPageFinished(webView, s);
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                // Marks a load as in progress so that a swipe during it does not start a second
                // load.
                _mIsRefresh = true;
                super.onPageStarted(webView, s, bitmap);
            }
        });

        setWebViewEvent();

    }

    public void setWebViewEvent() {
        // Expects JSON with url and title keys; optString gives an empty string for a missing key,
        // so WebActivity still opens, while text that is not JSON is only printed.
        _mBridge.registerHandler("GotoUrl", new BridgeHandler() {
            @Override
            public void handler(String s, CallBackFunction customerCallBackFunction) {
                Log.i("JSBridge", "handler = submitFromWeb, data from web = " + s);
                try {
                    JSONObject jsonObj = new JSONObject(s);
                    Intent itt = new Intent(getActivity(), WebActivity.class);
                    WebConfig wc = new WebConfig();
                    wc.setMWebURL(jsonObj.optString("url"));
                    wc.setMWebTitle(jsonObj.optString("title"));
                    wc.setMShowRightBtn(false);
                    itt.putExtra("webconfig", wc);
                    startActivity(itt);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        _mBridge.registerHandler("EnableSwiperefresh", new BridgeHandler() {
            @Override
            public void handler(String s, CallBackFunction customerCallBackFunction) {
                try {
                    JSONObject jsonObj = new JSONObject(s);
                    // getBoolean throws when enable is missing or not a boolean, and the swipe
                    // layout's enabled state is then left unchanged.
                    _mSwipeLayout.setEnabled(jsonObj.getBoolean("enable"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        _mBridge.registerHandler("LogoutCallback", new BridgeHandler() {
            @Override
            public void handler(String s, CallBackFunction customerCallBackFunction) {
                // Resets the stored login fields, flags that the login state changed, clears the
                // page cookies and resumes push, then moves the host pager to its first tab; the
                // cast requires the host to be MainTabActivity.
                DataManager.getInstance().setIsLogin(getActivity(), false);
                DataManager.getInstance().setIsPush(getActivity(), true);
                DataManager.getInstance().setLoginName(getActivity(), "");
                DataManager.getInstance().setUserToken(getActivity(), "");
                DataManager.getInstance().setUserId(getActivity(), "");
                DataManager.getInstance().setLoginStateisChange(true);
                CookieManager.getInstance().clearCookie("http://app.carshop.example/my.aspx", getActivity());
                JPushInterface.resumePush(getActivity());
                ((MainTabActivity) getActivity()).mVP.setCurrentItem(MainTabActivity.VIEW_FIRST);
            }
        });

        _mBridge.registerHandler("IsPushProcess", new BridgeHandler() {
            @Override
            public void handler(String s, CallBackFunction customerCallBackFunction) {
                try {
                    JSONObject jsonObj = new JSONObject(s);
                    // The stored flag is written first, and the same IsPush value then chooses
                    // between stopping and resuming push, with a toast for each.
                    DataManager.getInstance().setIsPush(getActivity(), jsonObj.getBoolean("IsPush"));
                    if (!jsonObj.getBoolean("IsPush")) {
                        Toast.makeText(getActivity(), "推送服务关闭", Toast.LENGTH_SHORT).show();
                        JPushInterface.stopPush(getActivity());
                    } else {
                        Toast.makeText(getActivity(), "推送服务开启", Toast.LENGTH_SHORT).show();
                        JPushInterface.resumePush(getActivity());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        _mBridge.registerHandler("ClearCache", new BridgeHandler() {
            @Override
            public void handler(String s, CallBackFunction customerCallBackFunction) {
                // Each entry of the app cache directory is removed recursively before the web view
                // databases and folders are cleared.
                File[] files = getActivity().getCacheDir().listFiles();
                for (File f : files) {
                    deleteFile(f);
                }

                clearWebViewCache();
                Toast.makeText(getActivity(), "清理成功", Toast.LENGTH_SHORT).show();
            }
        });

        _mBridge.registerHandler("Call", new BridgeHandler() {
            @Override
            public void handler(String s, CallBackFunction customerCallBackFunction) {
                try {
                    JSONObject jsonObj = new JSONObject(s);
                    // Uri.fromParts takes the phone string as the scheme-specific part and escapes
                    // it rather than parsing it.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", jsonObj.getString("phone"), null));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    @Override
    public void onRefresh() {
        // During a tracked load a pull does nothing more; the spinner stops when that load's
        // onPageFinished clears the flag.
        if (!_mIsRefresh) {
            CookieManager.getInstance().syncCookie("http://app.carshop.example/my.aspx", getContext(), CookieManager.getInstance().getUserCookieMap(getContext()));
            _mBridge.loadUrl("http://app.carshop.example/my.aspx");
        }

    }

    /**
     * Reloads without the _mIsRefresh check that onRefresh applies.
     */
    public void RefreshUrl() {
        CookieManager.getInstance().syncCookie("http://app.carshop.example/my.aspx", getContext(), CookieManager.getInstance().getUserCookieMap(getContext()));
        _mBridge.loadUrl("http://app.carshop.example/my.aspx");
    }

    private void clearWebViewCache() {
        //清理Webview缓存数据库
        try {
            // Both deletes share one try, so an exception from the first skips the second.
            getActivity().deleteDatabase("webview.db");
            getActivity().deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //WebView 缓存文件
        File appCacheDir = new File(getActivity().getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME);
        Log.e("Lovecar", "appCacheDir path=" + appCacheDir.getAbsolutePath());

        // Two folders are targeted, webviewCache under the cache directory and APP_CACHE_DIRNAME
        // under the files directory, and each is deleted only if it exists.
        File webviewCacheDir = new File(getActivity().getCacheDir().getAbsolutePath() + "/webviewCache");
        Log.e("Lovecar", "webviewCacheDir path=" + webviewCacheDir.getAbsolutePath());

        //删除webview 缓存目录
        if (webviewCacheDir.exists()) {
            deleteFile(webviewCacheDir);
        }
        //删除webview 缓存 缓存目录
        if (appCacheDir.exists()) {
            deleteFile(appCacheDir);
        }
    }

    /**
     * 递归删除 文件/文件夹
     */
    public void deleteFile(File file) {

        Log.i("Lovecar", "delete file path=" + file.getAbsolutePath());

        // Directories are emptied depth-first by recursing into each child before the final
        // delete, because File.delete removes only empty directories.
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
        } else {
            Log.e("Lovecar", "delete file no exists " + file.getAbsolutePath());
        }
    }

}
