/*
 * Shows a web page inside a tab, in a bridge web view with pull-to-refresh, where the page can
 * call native code through named handlers. onCreateView inflates the layout and then calls
 * initWebView. That method sets up the view and syncs the stored user cookie map for the page URL
 * through CookieManager. It then loads the page, installs a client that tracks whether a load is
 * running, and calls setWebViewEvent to register the handlers. The flag _mIsRefresh is shared by
 * that client and onRefresh, so a swipe starts a new load only when none is in progress. Two
 * header icons open a chat page in WebActivity or place a phone call.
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

import com.hjhrq1991.library.tbs.BridgeHandler;
import com.hjhrq1991.library.tbs.BridgeWebViewClient;
import com.hjhrq1991.library.tbs.CallBackFunction;
import com.hjhrq1991.library.tbs.DefaultHandler;
import com.hjhrq1991.library.tbs.TbsBridgeWebView;
import com.pelnemex.guoqi.Activity.WebActivity;
import com.pelnemex.guoqi.Helper.UnitHelper;
import com.pelnemex.guoqi.Manager.CookieManager;
import com.pelnemex.guoqi.Model.WebConfig;
import com.pelnemex.guoqi.R;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab fragment that acts as the swipe layout's refresh listener, so onRefresh runs when the user
 * pulls down.
 */
public class TabExchangeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * Root view inflated in onCreateView; initWebView looks up its children here, so it can only
     * run after inflation.
     */
    private View _ContextView;
    private TbsBridgeWebView _mBridge;
    private SwipeRefreshLayout _mSwipeLayout;
    /**
     * True from a page's onPageStarted until its onPageFinished; onRefresh skips reloading while
     * it is set, and onPageFinished uses it to know the spinner must be stopped.
     */
    private boolean _mIsRefresh = false;

    public TabExchangeFragment()
    {
    }

    /**
     * Creates the fragment with no arguments, so no Bundle has to be restored later.
     */
    public static TabExchangeFragment instance() {
        return new TabExchangeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied here;
        // initWebView must come after this line because it reads children of this view.
        _ContextView = inflater.inflate(R.layout.fragment_exchange, null);
        initWebView();
        _ContextView.findViewById(R.id.img_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The chat page opens in WebActivity, configured by a WebConfig extra under
                    // the key "webconfig" with the right-hand button hidden. Any exception from
                    // building or starting the activity becomes a short toast instead of a crash.
                    Intent itt = new Intent(getActivity(),
                            WebActivity.class);
                    WebConfig wc = new WebConfig();
                    wc.setMWebURL("http://wpa.b.qq.com/cgi/wpa.php?ln=1&key=YOUR_WPA_KEY");
                    wc.setMWebTitle("在线客服");
                    wc.setMShowRightBtn(false);
                    itt.putExtra("webconfig",wc);
                    startActivity(itt);

                }catch (Exception e){
                    Toast.makeText(getContext(), "未安装手机QQ或安装的版本不支持", Toast.LENGTH_SHORT).show();
                }
            }
        });
        _ContextView.findViewById(R.id.img_tel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_CALL places the call to the fixed number at once, unlike the Call bridge
                // handler, which uses ACTION_DIAL and only fills in the dialer.
                Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse("tel:4001234567"));
                startActivity(intent);
            }
        });
        return _ContextView;
    }

    /**
     * Sets up the web view and swipe layout found in _ContextView, loads the page and registers
     * the bridge handlers.
     */
    void initWebView(){
        _mBridge = _ContextView.findViewById(R.id.webView);
        _mBridge.setHorizontalScrollBarEnabled(false);
        _mBridge.setVerticalScrollBarEnabled(false);
        _mBridge.setDefaultHandler(new DefaultHandler());
        // With LOAD_NO_CACHE, every load, swipe refreshes included, is fetched from the network.
        _mBridge.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        //下拉刷新
        _mSwipeLayout = _ContextView.findViewById(R.id.swipe_container);
        _mSwipeLayout.setOnRefreshListener(this);
        // Cookies are synced before loadUrl so that the very first request already carries the
        // user's values.
        CookieManager.getInstance().syncCookie("http://app.portal-sample.example/exchange.aspx", getContext(),
                CookieManager.getInstance().getUserCookieMap(getContext()));
        // WebView加载web资源
        _mBridge.loadUrl("http://app.portal-sample.example/exchange.aspx");
        _mBridge.setWebViewClient(new BridgeWebViewClient(_mBridge) {
            @Override
            public void onPageFinished(WebView webView, String s) {
                // The spinner is cleared only when a load was recorded as started, and the flag is
                // reset so the next swipe can reload again.
                if(_mIsRefresh) {
                    _mSwipeLayout.setRefreshing(false);
                    _mIsRefresh = false;
                }
                super.onPageFinished(webView, s);
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                // Marks a load as running: a swipe that arrives now is ignored by onRefresh, and
                // the spinner stays up until onPageFinished clears it.
                _mIsRefresh = true;
                super.onPageStarted(webView, s, bitmap);
            }
        });
        setWebViewEvent();
    }
    /**
     * Registers the handlers that the page calls by name through the bridge. Each handler parses
     * its data string as a JSON object, and input that is not valid JSON is only logged.
     */
    public void setWebViewEvent(){
        _mBridge.registerHandler("GotoUrl", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i("JSBridge", "handler = submitFromWeb, data from web = "+data);
                try {
                    // optString turns a missing url or title into an empty string, so a message
                    // without a url still opens WebActivity.
                    JSONObject jsonObj= new JSONObject(data);
                    Intent itt = new Intent(getActivity(), WebActivity.class);
                    WebConfig wc = new WebConfig();
                    wc.setMWebURL(jsonObj.optString("url"));
                    wc.setMWebTitle(jsonObj.optString("title"));
                    wc.setMShowRightBtn(false);
                    itt.putExtra("webconfig",wc);
                    startActivity(itt);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        _mBridge.registerHandler("EnableSwiperefresh", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    // getBoolean accepts true/false or their string forms; if enable is missing or
                    // of another type it throws, and the layout keeps its current enabled state.
                    _mSwipeLayout.setEnabled(jsonObj.getBoolean("enable"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        _mBridge.registerHandler("GotoExchange", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    // type selects one of five external app packages: if that package is installed
                    // it is launched, otherwise its download page opens with ACTION_VIEW. A type
                    // outside 1 to 5 matches no case and does nothing, and a missing type throws
                    // and is only logged.
                    JSONObject jsonObj= new JSONObject(data);
                    // open the installed trading app, otherwise fetch its download
                    switch (jsonObj.getInt("type")) {
                        case 1:
                            if(UnitHelper.isAvailable(getActivity(), "cn.holysky.android.app.xhsp")) {
                                UnitHelper.openApp(getActivity(), "cn.holysky.android.app.xhsp");
                            }else{
                                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://update.exchange-one.example/download/real/trade/androidclient_XHSP.apk")));
                            }
                            break;
                        case 2:
                            if(UnitHelper.isAvailable(getActivity(), "com.zscfappview.cjlh")) {
                                UnitHelper.openApp(getActivity(), "com.zscfappview.cjlh");
                            }else{
                                getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://www.exchange-two.example/resource/file/20161103/TradeClient.apk")));
                            }
                            break;
                        case 3:
                            if(UnitHelper.isAvailable(getActivity(), "com.zscfappview.dayingtong")) {
                                UnitHelper.openApp(getActivity(), "com.zscfappview.dayingtong");
                            }else{
                                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=gnnt.MEBS.FrameWork120")));
                            }
                            break;
                        case 4:
                            if(UnitHelper.isAvailable(getActivity(), "com.muchinfo.xbdz")) {
                                UnitHelper.openApp(getActivity(), "com.muchinfo.xbdz");
                            }else{
                                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.portal-sample.example/download/xbdz/XBDZ_az.apk")));
                            }
                            break;
                        case 5:
                            if(UnitHelper.isAvailable(getActivity(), "com.happyinsource.dalian.prd.sp")) {
                                UnitHelper.openApp(getActivity(), "com.happyinsource.dalian.prd.sp");
                            }else{
                                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.portal-sample.example/download/dldz/dldz-az.apk")));
                            }
                            break;

                    }


                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        _mBridge.registerHandler("Call", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    // Uri.fromParts escapes the phone string, and ACTION_DIAL only fills in the
                    // dialer, so the user still has to place the call; a missing phone field
                    // throws and nothing opens.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", jsonObj.getString("phone"), null));
                    startActivity(intent);
                }  catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onRefresh() {
        // If a load is already running, nothing is reloaded, and that load's onPageFinished stops
        // the spinner the swipe started.
        if(!_mIsRefresh) {
            CookieManager.getInstance().syncCookie("http://app.portal-sample.example/exchange.aspx", getContext(),
                    CookieManager.getInstance().getUserCookieMap(getContext()));
            _mBridge.loadUrl("http://app.portal-sample.example/exchange.aspx");
        }
    }
}
