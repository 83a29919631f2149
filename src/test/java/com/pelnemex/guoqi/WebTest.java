/*
 * Robolectric tests for the single web screen, the room screen with its menu, and the QQ and phone
 * buttons that every screen carries. Each screen is built from an intent made by page, carrying a
 * WebConfig with an address and a title. The tests then call the page's handlers through
 * Page.call, click views, and read back started intents, DataManager values, activity results,
 * toasts and menu labels. A room menu is opened with menu only after the screen's loading dialog
 * has closed, and its labels are read with texts, which builds each row from the adapter.
 */
package com.pelnemex.guoqi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hjhrq1991.library.tbs.TbsBridgeWebView;
import com.pelnemex.guoqi.Activity.MainTabActivity;
import com.pelnemex.guoqi.Activity.NoticeActivity;
import com.pelnemex.guoqi.Activity.WebActivity;
import com.pelnemex.guoqi.Activity.WebMenuActivity;
import com.pelnemex.guoqi.Manager.DataManager;
import com.pelnemex.guoqi.Model.WebConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12, 13 and 14: a web page with login, the room menu, the contact buttons. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

    @Before
    public void setUp() throws Exception {
        Page.start();
    }

    /**
     * The WebConfig goes in as an extra under webconfig; its title appears in the title bar, and
     * the tests also pass an empty title.
     */
    private static Intent page(String url, String title) {
        WebConfig wc = new WebConfig();
        wc.setMWebURL(url);
        wc.setMWebTitle(title);
        return new Intent().putExtra("webconfig", wc);
    }

    @Test
    public void webPageLogsInWithTheCookiesThePageSets() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                page("http://app.futures.example/login.aspx", "登录")).setup().get();
        assertEquals("登录", ((TextView) web.findViewById(R.id.txt_title)).getText().toString());
        TbsBridgeWebView bridge = Page.of(web);
        assertEquals("http://app.futures.example/login.aspx", Page.url(bridge));

        // The page's SetCookie calls for uid and ukey also become the stored user id and token.
        Page.call(bridge, "SetCookie", "{\"name\":\"uid\",\"value\":\"42\"}");
        Page.call(bridge, "SetCookie", "{\"name\":\"ukey\",\"value\":\"k42\"}");
        assertEquals("42", DataManager.getInstance().getUserId(web));
        assertEquals("k42", DataManager.getInstance().getUserToken(web));
        Page.call(bridge, "GotoUrl", "{\"url\":\"http://app.futures.example/room.aspx?rid=1\",\"title\":\"直播间\"}");
        assertEquals(WebMenuActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        // Type 5 maps to a different download than type 2 on the trade tab; its app is not
        // installed here, so the download opens.
        Page.call(bridge, "GotoExchange", "{\"type\":5}");
        assertEquals("http://www.futures.example/download/dldz/dldz-az.apk", shadowOf(web).getNextStartedActivity().getDataString());
        Page.call(bridge, "Call", "{\"phone\":\"4003\"}");
        assertEquals(Intent.ACTION_DIAL, shadowOf(web).getNextStartedActivity().getAction());

        bridge.loadUrl("about:blank");
        // onRefresh reloads the address the screen was started with, not whatever the view holds
        // now.
        web.onRefresh();
        assertEquals("http://app.futures.example/login.aspx", Page.url(bridge));

        // LoginProcess stores the login with the page's IsPush value and marks the login state
        // changed. It then sets result -1 (Activity.RESULT_OK) and finishes, which is the answer
        // the tab screen's login request waits for.
        Page.call(bridge, "LoginProcess", "{\"IsPush\":false}");
        assertTrue(DataManager.getInstance().getIsLogin(web));
        assertFalse(DataManager.getInstance().getIsPush(web));
        assertTrue(DataManager.getInstance().isLoginStateisChange());
        assertEquals(-1, shadowOf(web).getResultCode());
        assertTrue(web.isFinishing());

        WebActivity back = Robolectric.buildActivity(WebActivity.class, page("http://app.futures.example/a.aspx", "")).setup().get();
        // The left title button closes without a login, giving result 0
        // (Activity.RESULT_CANCELED).
        back.findViewById(R.id.btn_left).performClick();
        assertEquals(0, shadowOf(back).getResultCode());
        assertTrue(back.isFinishing());
    }

    private static ListView menu(WebMenuActivity room) throws Exception {
        // Waits for the latest dialog, which the room screen shows while it fetches the menu
        // state, to stop showing; then opens the popup from the more button and returns its list.
        Page.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        room.findViewById(R.id.txt_more).performClick();
        return (ListView) shadowOf(room.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static List<String> texts(ListView menu) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each row is built from the adapter with no view to reuse, so the labels reflect the
            // adapter's current data, not what was last drawn.
            View item = menu.getAdapter().getView(i, null, menu);
            texts.add(((TextView) item.findViewById(R.id.trm_menu_item_text)).getText().toString());
        }
        return texts;
    }

    @Test
    public void roomMenuShowsAndTogglesTheStateTheServiceKeeps() throws Exception {
        // The id and token are stored on the application before the room screen is built, so its
        // first fetch of the menu state is made as this user.
        DataManager.getInstance().setUserId(RuntimeEnvironment.getApplication(), "77");
        DataManager.getInstance().setUserToken(RuntimeEnvironment.getApplication(), "k77");
        Intent roomPage = page("http://app.tradeapp.example/room.aspx?rid=5", "直播间");
        WebMenuActivity room = Robolectric.buildActivity(WebMenuActivity.class, roomPage).setup().get();
        ListView menu = menu(room);
        assertEquals("[设为顾问间, 订阅短信, 我的提问, 分析师介绍]", texts(menu).toString());

        // Row 1 subscribes; its label changes only after the service answers, so the test waits
        // for the toast first.
        menu.performItemClick(null, 1, 1);
        assertTrue(Page.await(() -> "已订阅短信".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("[设为顾问间, 取消订阅, 我的提问, 分析师介绍]", texts(menu).toString());
        // Row 2 opens the question page for the room, with rid 5 copied from the room address.
        menu.performItemClick(null, 2, 2);
        assertEquals("http://app.tradeapp.example/my_question.aspx?rid=5",
                Page.config(shadowOf(room).getNextStartedActivity()).getMWebURL());
        Page.call(Page.of(room), "Call", "{\"phone\":\"4005\"}");
        assertEquals(Intent.ACTION_DIAL, shadowOf(room).getNextStartedActivity().getAction());

        // a new room page shows what the service keeps, and cancels it
        WebMenuActivity again = Robolectric.buildActivity(WebMenuActivity.class, roomPage).setup().get();
        ListView menuAgain = menu(again);
        assertEquals("[设为顾问间, 取消订阅, 我的提问, 分析师介绍]", texts(menuAgain).toString());
        menuAgain.performItemClick(null, 1, 1);
        assertTrue(Page.await(() -> "已取消订阅".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("[设为顾问间, 订阅短信, 我的提问, 分析师介绍]", texts(menuAgain).toString());

        // logged out, the service refuses and the item stays
        DataManager.getInstance().setUserToken(again, "");
        menuAgain.performItemClick(null, 0, 0);
        assertTrue(Page.await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("设为顾问间", texts(menuAgain).get(0));
    }

    @Test
    public void roomAddressesWithoutRidAndAFailedRequest() throws Exception {
        WebMenuActivity plain = Robolectric.buildActivity(WebMenuActivity.class,
                page("http://app.tradeapp.example/room.aspx", "")).setup().get();
        // Without rid, the question address ends in rid=null; with rid but no value, as in
        // a=1&rid, it ends in rid= with nothing after.
        menu(plain).performItemClick(null, 2, 2);
        assertEquals("http://app.tradeapp.example/my_question.aspx?rid=null",
                Page.config(shadowOf(plain).getNextStartedActivity()).getMWebURL());
        WebMenuActivity noValue = Robolectric.buildActivity(WebMenuActivity.class,
                page("http://app.tradeapp.example/room.aspx?a=1&rid", "")).setup().get();
        menu(noValue).performItemClick(null, 2, 2);
        assertEquals("http://app.tradeapp.example/my_question.aspx?rid=",
                Page.config(shadowOf(noValue).getNextStartedActivity()).getMWebURL());

        // With no service to answer, the menu fetch fails: the list has no rows, and the latest
        // dialog is the progress dialog.
        Page.useNoService();
        WebMenuActivity failed = Robolectric.buildActivity(WebMenuActivity.class,
                page("http://app.tradeapp.example/room.aspx?rid=5", "")).setup().get();
        assertEquals(0, menu(failed).getAdapter().getCount());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void twoRoomPagesEachKeepTheirOwnPage() {
        Intent roomPage = page("http://app.tradeapp.example/room.aspx?rid=5", "直播间");
        ActivityController<WebMenuActivity> first = Robolectric.buildActivity(WebMenuActivity.class, roomPage).setup();
        Page.call(Page.of(first.get()), "GotoUrl", "{\"url\":\"http://app.tradeapp.example/room.aspx?rid=6\"}");
        // The second room screen is built from the intent the first one started and then
        // destroyed; the first must still reload its own rid 5 address afterwards, so the two
        // screens share no page state.
        Robolectric.buildActivity(WebMenuActivity.class, shadowOf(first.get()).getNextStartedActivity()).setup().destroy();
        Page.of(first.get()).loadUrl("about:blank");
        first.get().onRefresh();
        assertEquals("http://app.tradeapp.example/room.aspx?rid=5", Page.url(Page.of(first.get())));
        first.destroy();
    }

    @Test
    public void qqAndPhoneButtonsOnEveryScreen() {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        List<Activity> screens = new ArrayList<Activity>();
        screens.add(Robolectric.buildActivity(WebActivity.class, page("http://app.futures.example/a.aspx", "")).setup().get());
        screens.add(Robolectric.buildActivity(NoticeActivity.class).setup().get());
        List<View> buttons = new ArrayList<View>();
        for (int i = 0; i < 5; i++) {
            // Page.screen gives the view of each of the five tabs, and the other screens are
            // searched from their window's root view.
            buttons.add(Page.screen(main, i));
        }
        for (Activity screen : screens) {
            buttons.add(screen.getWindow().getDecorView());
        }
        for (View screen : buttons) {
            screen.findViewById(R.id.img_qq).performClick();
            // Every intent is read through main's shadow, since Robolectric keeps one record of
            // started activities for the whole application.
            Intent qq = shadowOf(main).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), qq.getComponent().getClassName());
            assertEquals("在线客服", Page.config(qq).getMWebTitle());
            screen.findViewById(R.id.img_tel).performClick();
            Intent call = shadowOf(main).getNextStartedActivity();
            // The phone button places the call with ACTION_CALL, unlike the page's Call handler,
            // which only dials.
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertTrue(call.getDataString().startsWith("tel:400"));
        }
    }
}
