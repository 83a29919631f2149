/*
 * Shows a web page from a WebConfig extra inside a bridge-enabled WebView and lets the page's
 * JavaScript trigger native actions through named handlers. onCreate reads the config, wires the
 * title bar and contact buttons, then calls initWebView, which syncs stored cookies for the URL,
 * loads it, and installs a client whose page start and finish callbacks drive _mIsRefresh.
 * setWebViewEvent then registers handlers for navigation, cookies, login, pull-to-refresh control,
 * launching external apps and dialing. Navigation starts new instances of this activity, or
 * WebMenuActivity, each carrying a fresh WebConfig, so pages stack as separate activities.
 */
package com.pelnemex.guoqi.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.AQuery;
import com.hjhrq1991.library.tbs.BridgeHandler;
import com.hjhrq1991.library.tbs.BridgeWebViewClient;
import com.hjhrq1991.library.tbs.CallBackFunction;
import com.hjhrq1991.library.tbs.DefaultHandler;
import com.hjhrq1991.library.tbs.TbsBridgeWebView;
import com.jaeger.library.StatusBarUtil;
import com.pelnemex.guoqi.GQApplication;
import com.pelnemex.guoqi.Helper.UnitHelper;
import com.pelnemex.guoqi.Manager.CookieManager;
import com.pelnemex.guoqi.Manager.DataManager;
import com.pelnemex.guoqi.Model.WebConfig;
import com.pelnemex.guoqi.R;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends Activity implements
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * 界面显示的组件信息
     */
    private AQuery _mAQ;//布局查询器
    private TbsBridgeWebView _mBridge;//Web容器

    private SwipeRefreshLayout _mSwipeLayout;//刷新加载容器

    private ProgressDialog _mPD;//加载进度

    private WebConfig _mWC;//Web配置信息

    /**
     * Set true in onPageStarted and cleared in onPageFinished, so it means a page load is in
     * flight for any load, not only pull-to-refresh. onRefresh checks it to avoid starting a
     * second load.
     */
    private boolean _mIsRefresh = false;//是否正在刷新

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        GQApplication.getInstance().addActivity(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.appmain_bg_color));
        _mAQ = new AQuery(this);
        // Every launch in this class stores the config under the key "webconfig". If the extra is
        // missing, getSerializableExtra returns null and the next line throws.
        _mWC=(WebConfig)getIntent().getSerializableExtra("webconfig");
        _mPD= UnitHelper.GetLoadingProgressDialog(this);
        //初始化界面组件
        _mAQ.id(R.id.txt_title).text(_mWC.getMWebTitle());
        // Back reports RESULT_CANCELED, which a caller can tell apart from the RESULT_OK that the
        // LoginProcess handler sends.
        _mAQ.id(R.id.btn_left).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
        // Opens the support chat page in another instance of this activity. The catch shows a
        // toast if building or starting that activity throws.
        findViewById(R.id.img_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent itt = new Intent(WebActivity.this, WebActivity.class);
                    WebConfig wc = new WebConfig();
                    wc.setMWebURL("http://wpa.b.qq.com/cgi/wpa.php?ln=1&key=YOUR_WPA_KEY");
                    wc.setMWebTitle("在线客服");
                    wc.setMShowRightBtn(false);
                    itt.putExtra("webconfig", wc);
                    startActivity(itt);
                } catch(Exception e){
                    Toast.makeText(WebActivity.this, "未安装手机QQ或安装的版本不支持", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // ACTION_CALL places the call directly and needs the CALL_PHONE permission. The bridge's
        // "Call" handler uses ACTION_DIAL instead, which only opens the dialer.
        findViewById(R.id.img_tel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent =new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
                startActivity(intent);
            }
        });
        initWebView();
    }


    @Override
    protected void onDestroy() {
        // Release memory resources
        _mBridge.destroy();

        super.onDestroy();
    }

    /**
     * 初始化Web容器（刷新控件，填充地址）
     */
    void initWebView() {
        // Must run after onCreate has set _mWC, since this method reads its URL for both the
        // cookie sync and the load.
        _mBridge = findViewById(R.id.webView);
        _mBridge.setHorizontalScrollBarEnabled(false);
        _mBridge.setVerticalScrollBarEnabled(false);
        _mBridge.setDefaultHandler(new DefaultHandler());
        // With LOAD_NO_CACHE, every load, including pull-to-refresh, goes to the network rather
        // than the cache.
        _mBridge.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        _mSwipeLayout = findViewById(R.id.swipe_container);
        _mSwipeLayout.setOnRefreshListener(this);
        // Cookies are pushed for the URL before loadUrl so the first request carries the user's
        // stored cookies. onRefresh repeats this for the same reason.
        CookieManager.getInstance().syncCookie(_mWC.getMWebURL(),this,CookieManager.getInstance().getUserCookieMap(this));
        _mBridge.loadUrl(_mWC.getMWebURL());
        // Extending BridgeWebViewClient and calling super in both overrides keeps the library's
        // own page handling while adding the refresh-state tracking.
        _mBridge.setWebViewClient(new BridgeWebViewClient(_mBridge) {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                // Example: a pull calls onRefresh, onPageStarted sets the flag, and onPageFinished
                // then hides the spinner and clears the flag. Any later page start sets the flag
                // again.
                if (_mIsRefresh) {
                    _mSwipeLayout.setRefreshing(false);
                    _mIsRefresh = false;
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(final WebView view, final String url,
                                      final Bitmap favicon) {
                _mIsRefresh = true;
                super.onPageStarted(view, url, favicon);
            }
        });
        setWebViewEvent();
    }

    /**
     * 注册JS交互
     */
    public void setWebViewEvent() {
        // In every handler below, a JSONException is printed and otherwise ignored, so a malformed
        // payload does nothing. The one exception is LoginProcess, whose finish call sits outside
        // the try.
        _mBridge.registerHandler("GotoUrl", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i("JSBridge", "handler = submitFromWeb, data from web = " + data);
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    // If the page asks for login and the user isn't logged in, the login page
                    // opens instead of the target. The requested URL is not kept, so the page must
                    // ask again after login.
                    if (jsonObj.optBoolean("isneedlogin") && !DataManager.getInstance().getIsLogin(WebActivity.this)) {
                        Intent itt = new Intent(WebActivity.this, WebActivity.class);
                        WebConfig wc = new WebConfig();
                        wc.setMWebURL("http://app.futures.example/login.aspx");
                        wc.setMWebTitle("登录");
                        wc.setMShowRightBtn(false);
                        itt.putExtra("webconfig", wc);
                        startActivity(itt);
                    } else {
                        Intent itt;
                        // A target containing the room page opens WebMenuActivity. Any other
                        // target opens this activity.
                        if (jsonObj.optString("url").contains("http://app.futures.example/room.aspx")) {
                            itt = new Intent(WebActivity.this, WebMenuActivity.class);
                        } else {
                            itt = new Intent(WebActivity.this, WebActivity.class);
                        }
                        // When the current page is the room or vip page, it is reloaded before the
                        // new page opens, so it is refreshed behind it.
                        if(_mWC.getMWebURL().contains("http://app.futures.example/room.aspx")||_mWC.getMWebURL().contains("http://app.futures.example/vip.aspx")){
                            _mBridge.reload();
                        }
                        WebConfig wc = new WebConfig();
                        // optString returns an empty string for a missing key, so a payload
                        // without "url" launches a page with an empty URL and an empty title.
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
        // Stores one cookie through CookieManager. getString throws when "name" or "value" is
        // absent, so both are required. Nothing is pushed into the current page here.
        _mBridge.registerHandler("SetCookie", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i("JSBridge", "handler = submitFromWeb");
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    CookieManager.getInstance().setUserCookie(WebActivity.this,jsonObj.getString("name"), jsonObj.getString("value"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Marks the user logged in and flags the login state as changed. The required "IsPush"
        // value is saved, and when it is false, push delivery is stopped on this device.
        _mBridge.registerHandler("LoginProcess", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i("JSBridge", "handler = submitFromWeb, data from web = " + data);
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    DataManager.getInstance().setIsLogin(WebActivity.this,true);
                    DataManager.getInstance().setLoginStateisChange(true);
                    DataManager.getInstance().setIsPush(WebActivity.this, jsonObj.getBoolean("IsPush"));
                    if(!jsonObj.getBoolean("IsPush")){
                        JPushInterface.stopPush(WebActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after the try, so the activity returns RESULT_OK and closes even when
                // parsing failed and no login state was saved.
                Intent intent=new Intent();
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        // The page sends {"enable": false} to turn off the swipe gesture and true to turn it back
        // on. A missing key throws and changes nothing.
        _mBridge.registerHandler("EnableSwiperefresh", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    _mSwipeLayout.setEnabled(jsonObj.getBoolean("enable"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Types 1 to 5 each map to one app package: if it is installed it is opened, otherwise its
        // download link opens in a viewer. Any other type falls through the switch and does
        // nothing.
        _mBridge.registerHandler("GotoExchange", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    switch (jsonObj.getInt("type")){
                        case 1:
                            if(UnitHelper.isAvailable(WebActivity.this,"cn.holysky.android.app.xhsp")){
                                UnitHelper.openApp(WebActivity.this, "cn.holysky.android.app.xhsp");
                            }else{
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://update.cnme.net.cn/download/real/trade/androidclient_XHSP.apk")));
                            }
                            break;
                        case 2:
                            if(UnitHelper.isAvailable(WebActivity.this,"com.zscfappview.cjlh")){
                                UnitHelper.openApp(WebActivity.this,"com.zscfappview.cjlh");
                            }else{
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.cjmex.cn/resource/file/20161103/ChangJiangJiaoYiBao.apk")));
                            }
                            break;
                        case 3:
                            if(UnitHelper.isAvailable(WebActivity.this,"com.zscfappview.dayingtong")){
                                UnitHelper.openApp(WebActivity.this,"com.zscfappview.dayingtong");
                            }else{
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=gnnt.MEBS.FrameWork120")));
                            }
                            break;
                        case 4:
                            if(UnitHelper.isAvailable(WebActivity.this,"com.muchinfo.xbdz")){
                                UnitHelper.openApp(WebActivity.this,"com.muchinfo.xbdz");
                            }else{
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.futures.example/download/xbdz/XBDZ_az.apk")));
                            }
                            break;
                        case 5:
                            if(UnitHelper.isAvailable(WebActivity.this,"com.happyinsource.dalian.prd.sp")){
                                UnitHelper.openApp(WebActivity.this,"com.happyinsource.dalian.prd.sp");
                            }else{
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.futures.example/download/dldz/dldz-az.apk")));
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        _mBridge.registerHandler("Call", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    // Uri.fromParts encodes the number from "phone", so characters such as "#"
                    // stay in the number instead of being read as a URI fragment. ACTION_DIAL
                    // opens the dialer without placing a call.
                    Intent intent =new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", jsonObj.getString("phone"), null));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onRefresh() {
        // While a load is in flight, a pull starts nothing new. The spinner shown by the gesture
        // is cleared by that load's onPageFinished.
        if (!_mIsRefresh) {
            CookieManager.getInstance().syncCookie(_mWC.getMWebURL(),this,CookieManager.getInstance().getUserCookieMap(this));
            _mBridge.loadUrl(_mWC.getMWebURL());
        }
    }
}
