/*
 * Robolectric tests for the main tab screen. Each test builds MainTabActivity with a user cookie
 * already stored, then drives it through tab taps, lifecycle steps from the activity controller,
 * and Page.call calls into a tab's web view under a handler name with a JSON argument. Results are
 * read back from several places: the pager's current item, the address a tab's web view holds, the
 * next intent the activity started, DataManager flags and toasts. Many checks first load a blank
 * page into a web view, so that finding the tab's address afterwards proves the step reloaded it.
 * Taps go through tap, which also waits for posted work, and the address of a started page is read
 * through started.
 */
package com.pelnemex.guoqi;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.hjhrq1991.library.tbs.TbsBridgeWebView;
import com.pelnemex.guoqi.Activity.MainTabActivity;
import com.pelnemex.guoqi.Activity.WebActivity;
import com.pelnemex.guoqi.Activity.WebMenuActivity;
import com.pelnemex.guoqi.Manager.CookieManager;
import com.pelnemex.guoqi.Manager.DataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 7 to 11: the five tabs and the page of each. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * Kept beside main so a test can pause, resume or recreate the same screen; after recreate,
     * main must be taken from it again.
     */
    private ActivityController<MainTabActivity> controller;
    private MainTabActivity main;

    @Before
    public void setUp() throws Exception {
        Page.start();
        // Stored before the screen is built, so the tab pages are created with the cookie;
        // homePage checks that uid=7 reached the web view cookie store.
        DataManager.getInstance().setUserCookie(RuntimeEnvironment.getApplication(), "uid=7;");
        // setup drives the activity through create, start, resume and visible, so every tab's web
        // view already holds its first address when a test begins.
        controller = Robolectric.buildActivity(MainTabActivity.class).setup();
        main = controller.get();
    }

    /**
     * The strip's children are the tab views in order, so child i is tab i; running the main
     * looper afterwards lets work posted by the click, such as a page reload, finish before the
     * next assertion.
     */
    private void tap(int i) {
        main.mAPSTS.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String started() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next page
        // that was opened.
        return Page.config(shadowOf(main).getNextStartedActivity()).getMWebURL();
    }

    @Test
    public void fiveTabsAndMeAsksForLoginFirst() {
        String titles = "";
        for (int i = 0; i < 5; i++) {
            titles += ((TextView) main.mAPSTS.getChildAt(i)).getText();
        }
        // The titles are joined with no separator, so the check also fixes their order.
        assertEquals("首页行情交易直播我", titles);
        // pages change through the tabs only: the pager takes no swipe
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0);
        // A down event at x 200, y 100 starts any swipe; the || stops at the first true, so the
        // whole is false only when the pager neither intercepts nor handles the event.
        assertFalse(main.mVP.onInterceptTouchEvent(down) || main.mVP.onTouchEvent(down));
        tap(1);
        assertEquals(1, main.mVP.getCurrentItem());
        // getCompoundDrawables returns left, top, right and bottom, so index 1 is the icon above
        // the text; the selected tab 1 shows its select icon while tab 0 is back to its plain one.
        assertEquals(R.mipmap.tab_discover2, shadowOf(((TextView) main.mAPSTS.getChildAt(1)).getCompoundDrawables()[1]).getCreatedFromResId());
        assertEquals(R.mipmap.tab_home, shadowOf(((TextView) main.mAPSTS.getChildAt(0)).getCompoundDrawables()[1]).getCreatedFromResId());

        // Tab 4 needs a login; with none stored, the tap leaves the pager on 1 and opens the login
        // page for a result instead.
        tap(4);
        assertEquals(1, main.mVP.getCurrentItem());
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainTabActivity.VIEW_FIVE_LOGIN, login.requestCode);
        assertEquals("http://app.sample-host.example/login.aspx", Page.config(login.intent).getMWebURL());
        // Result code 0 is Activity.RESULT_CANCELED: a cancelled login keeps the pager on the tab
        // it was on.
        shadowOf(main).receiveResult(login.intent, 0, null);
        assertEquals(1, main.mVP.getCurrentItem());
        // Blanking the page first means the address checked below can only come from a reload
        // after the login.
        Page.tab(main, 4).loadUrl("about:blank");
        DataManager.getInstance().setIsLogin(main, true);
        // -1 is Activity.RESULT_OK; with the login stored just before, the screen moves to tab 4
        // and reloads its page.
        shadowOf(main).receiveResult(login.intent, -1, null);
        // The move and reload are posted, so the looper must run before the pager and address are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, main.mVP.getCurrentItem());
        assertEquals("http://app.carshop.example/my.aspx", Page.url(Page.tab(main, 4)));

        // 直播 reloads once the login state changed
        DataManager.getInstance().setLoginStateisChange(true);
        // The flag is set and the page blanked before the tap, so the address seen afterwards can
        // only come from the reload that the tap triggers, which also clears the flag.
        Page.tab(main, 3).loadUrl("about:blank");
        tap(3);
        assertEquals("http://app.portal-sample.example/vip.aspx", Page.url(Page.tab(main, 3)));
        assertFalse(DataManager.getInstance().isLoginStateisChange());
    }

    @Test
    public void liveAndMeReloadAfterTheScreenIsRecreated() {
        // recreate builds a new activity instance, so main is read again and later taps reach the
        // new tab views.
        main = controller.recreate().get();
        Page.tab(main, 3).loadUrl("about:blank");
        tap(3);
        tap(0);
        // This test sets no login-change flag, yet the blanked live page holds its address again
        // by the time tab 0 is shown.
        assertEquals("http://app.portal-sample.example/vip.aspx", Page.url(Page.tab(main, 3)));
        tap(4);
        // Tab 4 again asks for login first; the result arrives with RESULT_OK after the login is
        // stored, and the page of the recreated screen reloads.
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        DataManager.getInstance().setIsLogin(main, true);
        Page.tab(main, 4).loadUrl("about:blank");
        shadowOf(main).receiveResult(login.intent, -1, null);
        assertEquals("http://app.carshop.example/my.aspx", Page.url(Page.tab(main, 4)));
    }

    @Test
    public void homePage() {
        TbsBridgeWebView home = Page.tab(main, 0);
        assertEquals("http://app.vendor.example/find.aspx", Page.url(home));
        assertTrue(com.tencent.smtt.sdk.CookieManager.getInstance().getCookie("http://app.vendor.example/find.aspx").contains("uid=7"));
        View spinner = main.findViewById(R.id.progress_view);
        // The progress view stays visible until the client's finish callback; the test calls the
        // start and finish callbacks directly with the home address.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        Page.shadow(home).getWebViewClient().onPageStarted((WebView) home.getView(), Page.url(home), null);
        Page.shadow(home).getWebViewClient().onPageFinished((WebView) home.getView(), Page.url(home));
        assertEquals(View.GONE, spinner.getVisibility());

        // Opening a detail page leaves the home refresh flag clear, while opening the add page
        // sets both the home and the market flags.
        Page.call(home, "GotoUrl", "{\"url\":\"http://app.vendor.example/stock.aspx\",\"title\":\"行情详情\"}");
        assertEquals("http://app.vendor.example/stock.aspx", started());
        assertFalse(DataManager.getInstance().isNeedHomeRefresh());
        Page.call(home, "GotoUrl", "{\"url\":\"http://app.vendor.example/add.aspx\",\"title\":\"添加自选\"}");
        assertEquals("http://app.vendor.example/add.aspx", started());
        assertTrue(DataManager.getInstance().isNeedHomeRefresh());
        assertTrue(DataManager.getInstance().isNeedHangQingRefresh());
        home.loadUrl("about:blank");
        // With home blanked and its flag set, a pause and resume reloads the home address and
        // clears the flag.
        controller.pause().resume();
        assertEquals("http://app.vendor.example/find.aspx", Page.url(home));
        assertFalse(DataManager.getInstance().isNeedHomeRefresh());

        // TabChange selects the pager item given by index, here the trade tab 2.
        Page.call(home, "TabChange", "{\"index\":2}");
        assertEquals(2, main.mVP.getCurrentItem());
        // enable false disables the view that holds the home web view.
        Page.call(home, "EnableSwiperefresh", "{\"enable\":false}");
        assertFalse(((View) home.getParent()).isEnabled());
        // ACTION_DIAL only opens the dialer with the number filled in from phone; no call is
        // placed until the user makes it.
        Page.call(home, "Call", "{\"phone\":\"01012345\"}");
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:01012345", call.getDataString());

        home.loadUrl("about:blank");
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        assertEquals("http://app.vendor.example/find.aspx", Page.url(home));
    }

    @Test
    public void marketPageReloadsOnResumeWhenMarked() {
        TbsBridgeWebView market = Page.tab(main, 1);
        assertEquals("http://app.vendor.example/hangqing.aspx", Page.url(market));
        // Opening the add page from the market tab sets the market refresh flag.
        Page.call(market, "GotoUrl", "{\"url\":\"http://app.vendor.example/add.aspx\",\"title\":\"添加自选\"}");
        assertEquals("http://app.vendor.example/add.aspx", started());
        market.loadUrl("about:blank");
        controller.pause().resume();
        assertEquals("http://app.vendor.example/hangqing.aspx", Page.url(market));
        assertFalse(DataManager.getInstance().isNeedHangQingRefresh());
        // A second pause and resume with the flag now clear leaves the blank page, so the market
        // reloads only when marked.
        market.loadUrl("about:blank");
        controller.pause().resume();
        assertEquals("about:blank", Page.url(market));
        Page.call(market, "Call", "{\"phone\":\"4006\"}");
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void tradePageOpensTheTradingAppOrItsDownload() {
        TbsBridgeWebView trade = Page.tab(main, 2);
        assertEquals("http://app.portal-sample.example/exchange.aspx", Page.url(trade));
        // Type 2 maps to one trading app's package and its download; with the package not
        // installed, the call opens the download with ACTION_VIEW.
        Page.call(trade, "GotoExchange", "{\"type\":2}");
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://www.exchange-two.example/resource/file/20161103/TradeClient.apk", download.getDataString());

        // Both the package and a main launcher activity for it are registered, so the package
        // manager knows the package and can resolve an activity that starts it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.zscfappview.cjlh");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.zscfappview.cjlh";
        info.activityInfo.name = "com.zscfappview.cjlh.Main";
        PackageInfo app = new PackageInfo();
        app.packageName = "com.zscfappview.cjlh";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        shadowOf(main.getPackageManager()).installPackage(app);
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(launcher, info);
        Page.call(trade, "GotoExchange", "{\"type\":2}");
        // With the app present, the same call starts the app itself instead of the download.
        assertEquals("com.zscfappview.cjlh", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

        Page.call(trade, "Call", "{\"phone\":\"4001\"}");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4001", dial.getDataString());
    }

    @Test
    public void livePage() {
        TbsBridgeWebView live = Page.tab(main, 3);
        assertEquals("http://app.portal-sample.example/vip.aspx", Page.url(live));
        // isneedlogin true with no login stored opens the live page's login address instead of the
        // target.
        Page.call(live, "GotoUrl", "{\"url\":\"http://app.portal-sample.example/q.aspx\",\"isneedlogin\":true}");
        assertEquals("http://app.portal-sample.example/login.aspx", started());
        DataManager.getInstance().setIsLogin(main, true);
        // Once logged in, the room address opens WebMenuActivity with that address in its web
        // config, while a page without isneedlogin opens the plain WebActivity.
        Page.call(live, "GotoUrl", "{\"url\":\"http://app.portal-sample.example/room.aspx?rid=4\",\"isneedlogin\":true}");
        Intent room = shadowOf(main).getNextStartedActivity();
        assertEquals(WebMenuActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("http://app.portal-sample.example/room.aspx?rid=4", Page.config(room).getMWebURL());
        Page.call(live, "GotoUrl", "{\"url\":\"http://app.portal-sample.example/q.aspx\"}");
        assertEquals(WebActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // SetCookie adds the name and value to the user cookie, which CookieManager reads back as
        // a map.
        Page.call(live, "SetCookie", "{\"name\":\"jishi\",\"value\":\"3\"}");
        assertEquals("3", CookieManager.getInstance().getUserCookieMap(main).get("jishi"));
        Page.call(live, "Call", "{\"phone\":\"4002\"}");
        assertEquals("tel:4002", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void mePage() throws Exception {
        TbsBridgeWebView me = Page.tab(main, 4);
        assertEquals("http://app.carshop.example/my.aspx", Page.url(me));
        // Moving to tab 3 first lets the logout below show that it returns the pager to tab 0.
        tap(3);
        DataManager.getInstance().setIsLogin(main, true);
        DataManager.getInstance().setIsPush(main, false);
        DataManager.getInstance().setUserId(main, "7");
        DataManager.getInstance().setUserToken(main, "k7");
        DataManager.getInstance().setUserCookie(main, "uid=7;ukey=k7;jishi=1;hangqing=2;");
        // LogoutCallback undoes the stored login: the login flag goes off, push goes back on, id
        // and token are emptied, and the login-change flag is set. uid and ukey are dropped from
        // the user cookie, and the other two entries stay.
        Page.call(me, "LogoutCallback", "{}");
        assertFalse(DataManager.getInstance().getIsLogin(main));
        assertTrue(DataManager.getInstance().getIsPush(main));
        assertEquals("", DataManager.getInstance().getUserId(main));
        assertEquals("", DataManager.getInstance().getUserToken(main));
        assertTrue(DataManager.getInstance().isLoginStateisChange());
        // The check expects jishi before hangqing, the order they have in the stored cookie.
        assertEquals("{jishi=1, hangqing=2}", CookieManager.getInstance().getUserCookieMap(main).toString());
        assertEquals(0, main.mVP.getCurrentItem());

        // IsPushProcess stores the IsPush value and shows a toast saying whether push is now off
        // or on.
        Page.call(me, "IsPushProcess", "{\"IsPush\":false}");
        assertEquals("推送服务关闭", ShadowToast.getTextOfLatestToast());
        assertFalse(DataManager.getInstance().getIsPush(main));
        Page.call(me, "IsPushProcess", "{\"IsPush\":true}");
        assertEquals("推送服务开启", ShadowToast.getTextOfLatestToast());
        assertTrue(DataManager.getInstance().getIsPush(main));

        // One file sits directly in the cache folder and one sits two folders down under
        // webviewCache; after ClearCache, both the file and the whole webviewCache folder are
        // gone.
        File cached = new File(main.getCacheDir(), "page.html");
        File webCache = new File(main.getCacheDir(), "webviewCache/a/b.dat");
        assertTrue(cached.createNewFile());
        webCache.getParentFile().mkdirs();
        assertTrue(webCache.createNewFile());
        Page.call(me, "ClearCache", "{}");
        assertFalse(cached.exists());
        assertFalse(webCache.getParentFile().getParentFile().exists());
        assertEquals("清理成功", ShadowToast.getTextOfLatestToast());
    }
}
