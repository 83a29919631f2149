/*
 * Shows the home page in a bridge web view inside a pull-to-refresh layout, with a circular
 * progress view and two buttons for a support chat page and a phone call. The page controls the
 * app through named bridge handlers: GotoUrl opens a page in WebActivity, EnableSwiperefresh
 * toggles pull-to-refresh, TabChange switches the host activity's pager, and Call opens the
 * dialer. Cookies are synced for the page URL before each load. _mIsRefresh runs from page start
 * to page finish, so pulls are ignored during a load. On resume, the page reloads only when
 * DataManager's home flag is set; either tab's GotoUrl handler can set it.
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

import com.github.rahatarmanahmed.cpv.CircularProgressView;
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

import org.json.JSONException;
import org.json.JSONObject;

public class TabHomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    private TbsBridgeWebView  _mBridge;
    private View _ContextView;
    private SwipeRefreshLayout _mSwipeLayout;
    private CircularProgressView _mProgressView;
    /**
     * True from onPageStarted until onPageFinished for any load, not just one started by a pull.
     */
    private boolean _mIsRefresh = false;
    public static TabHomeFragment instance(){
        return new TabHomeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the fragment attaches the returned view itself.
        _ContextView = inflater.inflate(R.layout.fragment_home,null);
        // Runs after _ContextView is set, because it looks up the web view and swipe layout inside
        // it.
        initWebView();
        // Looked up after initWebView; the page-load callbacks read this field, so it has to be
        // set before they fire.
        _mProgressView = _ContextView.findViewById(R.id.progress_view);
        _ContextView.findViewById(R.id.img_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If starting WebActivity throws, the exception is caught and a short toast is
                // shown instead.
                try {
                    Intent itt = new Intent(getActivity(), WebActivity.class);
                    WebConfig wc = new WebConfig();
                    wc.setMWebURL("http://wpa.b.qq.com/cgi/wpa.php?ln=1&key=XzkzODA0ODA0NF80MzQ0OTFfNDAwNjIwMDE4OF8yXw");
                    wc.setMWebTitle("在线客服");
                    wc.setMShowRightBtn(false);
                    itt.putExtra("webconfig",wc);
                    startActivity(itt);
                }catch (Exception e){
                    Toast.makeText(getContext(),"未安装手机QQ或安装的版本不支持",Toast.LENGTH_SHORT).show();
                }
            }
        });
        _ContextView.findViewById(R.id.img_tel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call directly and needs the CALL_PHONE permission; the
                // Call bridge handler only opens the dialer.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
                startActivity(intent);
            }
        });

        return _ContextView;
    }

    void initWebView(){
        _mBridge = _ContextView.findViewById(R.id.webView);

        _mBridge.setHorizontalScrollBarEnabled(false);
        _mBridge.setVerticalScrollBarEnabled(false);
        _mBridge.setDefaultHandler(new DefaultHandler());

        // Disables the cache so each load and refresh fetches the page from the server.
        _mBridge.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        _mSwipeLayout = _ContextView.findViewById(R.id.swipe_container);
        _mSwipeLayout.setOnRefreshListener(this);

        // Cookies are synced before the first loadUrl so the first request carries the user's
        // session.
        CookieManager.getInstance().syncCookie("http://app.vendor.example/find.aspx",getContext(),CookieManager.getInstance().getUserCookieMap(getContext()));

        _mBridge.loadUrl("http://app.vendor.example/find.aspx");
        _mBridge.setWebViewClient(new BridgeWebViewClient(_mBridge){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the progress view and stops its animation when any page finishes.
                _mProgressView.setVisibility(View.GONE);
                _mProgressView.stopAnimation();
                // The spinner is cleared only for a load that onPageStarted flagged, and the flag
                // is reset so new pulls work.
                if(_mIsRefresh){
                    _mSwipeLayout.setRefreshing(false);
                    _mIsRefresh = false;
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                _mProgressView.startAnimation();
                _mIsRefresh = true;
                super.onPageStarted(view, url, favicon);
            }
        });
        setWebViewEvent();
    }

    /**
     * Handlers receive JSON strings from the page. A JSONException is only printed, so the
     * requested action doesn't happen.
     */
    public void setWebViewEvent(){
        _mBridge.registerHandler("GotoUrl", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i("JSBridge", "handler = submitFromWeb, data from web = " + data);
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    Intent itt = new Intent(getActivity(),WebActivity.class);

                    WebConfig wc = new WebConfig();
                    // optString yields an empty string for a missing key, so the title check below
                    // is never called on null.
                    wc.setMWebURL(jsonObj.optString("url"));
                    wc.setMWebTitle(jsonObj.optString("title"));
                    // Adding to the watchlist changes both tabs, so reload them on resume
                    if(wc.getMWebTitle().equals("添加自选")) {
                        DataManager.getInstance().setNeedHangQingRefresh(true);
                        DataManager.getInstance().setNeedHomeRefresh(true);
                    }
                    wc.setMShowRightBtn(false);
                    itt.putExtra("webconfig",wc);
                    startActivity(itt);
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
                    // getBoolean throws when "enable" is missing or not a boolean, leaving the
                    // swipe state unchanged.
                    _mSwipeLayout.setEnabled(jsonObj.getBoolean("enable"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        _mBridge.registerHandler("TabChange", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    // getInt("index") picks the pager page, for example 1 selects the second tab.
                    // Only JSONException is caught, so a host that is not MainTabActivity throws
                    // from the cast.
                    JSONObject jsonObj = new JSONObject(data);

                    ((MainTabActivity) getActivity()).mVP.setCurrentItem(jsonObj.getInt("index"));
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

                    // The phone value becomes the number of a tel URI, and ACTION_DIAL opens the
                    // dialer pre-filled without calling.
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
        // A pull during a load is ignored; that load's onPageFinished stops the spinner.
        if(!_mIsRefresh) {
            CookieManager.getInstance().syncCookie("http://app.vendor.example/find.aspx",getContext(),CookieManager.getInstance().getUserCookieMap(getContext()));
            _mBridge.loadUrl("http://app.vendor.example/find.aspx");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared right after the reload, so each GotoUrl that sets it causes exactly
        // one reload on a later resume.
        if(DataManager.getInstance().isNeedHomeRefresh()) {
            CookieManager.getInstance().syncCookie("http://app.vendor.example/find.aspx",getContext(),CookieManager.getInstance().getUserCookieMap(getContext()));
            _mBridge.loadUrl("http://app.vendor.example/find.aspx");
            DataManager.getInstance().setNeedHomeRefresh(false);
        }
    }
}
