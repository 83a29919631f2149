/*
 * Shows one web page in an X5 bridge web view with pull-to-refresh, plus buttons that open an
 * online-support web page, place a phone call or close the screen. The user's cookies are synced
 * for the page before the first load. JavaScript on the page calls back through two bridge
 * handlers: one opens a URL in a new web activity, sending login-required links to a login page
 * when logged out and room links to a menu variant; the other turns pull-to-refresh on or off. A
 * flag is set when a page starts loading and cleared when it finishes; clearing it stops the
 * spinner, and while it is set a pull starts no new load.
 */
package com.pelnemex.guoqi.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.hjhrq1991.library.tbs.BridgeHandler;
import com.hjhrq1991.library.tbs.BridgeWebViewClient;
import com.hjhrq1991.library.tbs.CallBackFunction;
import com.hjhrq1991.library.tbs.DefaultHandler;
import com.hjhrq1991.library.tbs.TbsBridgeWebView;
import com.jaeger.library.StatusBarUtil;
import com.pelnemex.guoqi.GQApplication;
import com.pelnemex.guoqi.Manager.CookieManager;
import com.pelnemex.guoqi.Manager.DataManager;
import com.pelnemex.guoqi.Model.WebConfig;
import com.pelnemex.guoqi.R;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener{

    private TbsBridgeWebView _mBridge;
    private SwipeRefreshLayout _mSwipeLayout;//滑动刷新
    /**
     * True from onPageStarted until onPageFinished; while it is set, onRefresh starts no new load.
     */
    private boolean _mIsRefresh = false;//是否刷新

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        GQApplication.getInstance().addActivity(this);
        StatusBarUtil.setColor(this,getResources().getColor(R.color.appmain_bg_color));
        findViewById(R.id.img_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If starting the support page throws, a toast is shown instead of the exception
                // escaping the click handler.
                try {
                    Intent itt = new Intent(NoticeActivity.this, WebActivity.class);
                    WebConfig wc = new WebConfig();
                    wc.setMWebURL("http://wpa.b.qq.com/cgi/wpa.php?ln=1&key=YOUR_WPA_KEY");
                    wc.setMWebTitle("在线客服");
                    wc.setMShowRightBtn(false);
                    itt.putExtra("webconfig", wc);
                    startActivity(itt);
                }catch (Exception e){
                    Toast.makeText(NoticeActivity.this,"未安装手机QQ或安装的版本不支持",Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.img_tel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_CALL dials immediately instead of opening the dialer, and it needs the
                // call permission that MainTabActivity includes in its checked list.
                Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:4001234567"));
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        initWebView();
    }

    void initWebView() {
        _mBridge = findViewById(R.id.webView);
        _mBridge.setHorizontalScrollBarEnabled(false);//不显示水平滚动条
        _mBridge.setVerticalScrollBarEnabled(false);
        _mBridge.setDefaultHandler(new DefaultHandler());
        _mBridge.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
        _mSwipeLayout = findViewById(R.id.swipe_container);
        _mSwipeLayout.setOnRefreshListener(this);
        // Cookies are synced for the page URL before loadUrl so the first request already carries
        // the user's cookies.
        CookieManager.getInstance().syncCookie("http://app.sample-host.example/news_recommend.aspx", this
                , CookieManager.getInstance().getUserCookieMap(this));
        _mBridge.loadUrl("http://app.sample-host.example/news_recommend.aspx");
        // Every page load goes through these callbacks, including the first one and any link
        // followed inside the page.
        _mBridge.setWebViewClient(new BridgeWebViewClient(_mBridge) {
            @Override
            public void onPageFinished(WebView webView, String url) {
                // Stops the spinner only for a load whose start was seen, then clears the flag so
                // a later pull can reload again.
                if (_mIsRefresh) {
                    _mSwipeLayout.setRefreshing(false);//刷新完成后关闭刷新圈
                    _mIsRefresh = false;
                }
                super.onPageFinished(webView, url);
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                _mIsRefresh = true;//标记正在刷新中
                super.onPageStarted(webView, s, bitmap);
            }
        });
        setWebViewEvent();
    }

    public void setWebViewEvent() {

        // Expects JSON with url, title and isneedlogin keys; optBoolean and optString read missing
        // keys as false or an empty string. When login is needed and the user is logged out, only
        // the login page opens and the requested URL is not used.
        _mBridge.registerHandler("GotoUrl", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i("JSBridge", "handler = submitFromWeb, data from web = " + data);
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    if (jsonObj.optBoolean("isneedlogin") && !DataManager.getInstance().getIsLogin(NoticeActivity.this)) {
                        Intent itt = new Intent(NoticeActivity.this, WebActivity.class);
                        WebConfig wc = new WebConfig();
                        wc.setMWebURL("http://app.sample-host.example/login.aspx");
                        wc.setMWebTitle("登录");
                        wc.setMShowRightBtn(false);
                        itt.putExtra("webconfig", wc);
                        startActivity(itt);
                    } else {
                        Intent itt;
                        // A URL containing the room page address opens in WebMenuActivity and any
                        // other URL opens in WebActivity; the title comes from the JSON title
                        // field.
                        if (jsonObj.optString("url").contains("http://app.sample-host.example/room.aspx")) {
                            itt = new Intent(NoticeActivity.this, WebMenuActivity.class);
                        } else {
                            itt = new Intent(NoticeActivity.this, WebActivity.class);
                        }
                        WebConfig wc = new WebConfig();
                        wc.setMWebURL(jsonObj.optString("url"));
                        wc.setMWebTitle(jsonObj.optString("title"));
                        wc.setMShowRightBtn(false);
                        itt.putExtra("webconfig", wc);
                        startActivity(itt);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        _mBridge.registerHandler("EnableSwiperefresh", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    // getBoolean throws when the enable key is missing, so the catch runs and the
                    // swipe layout keeps its current enabled state.
                    _mSwipeLayout.setEnabled(jsonObj.getBoolean("enable"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Example: a pull during a load starts nothing, and that load's onPageFinished stops the
        // spinner; once idle, a pull reloads the fixed page and the callbacks set and clear the
        // flag again.
        if (!_mIsRefresh) {
            _mBridge.loadUrl("http://app.sample-host.example/news_recommend.aspx");
        }
    }
}
