/*
 * Robolectric tests of the app's start-up behaviour. Before each test Page.start grants the four
 * permissions the app asks for, clears the refresh and login-change marks, and routes HTTP through
 * a local service that reports version 1, so every test starts from the same state. Tests then
 * build screens, feed them intents, bridge calls and results, and check what they start or finish.
 */
package com.pelnemex.guoqi;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.pelnemex.guoqi.Activity.MainTabActivity;
import com.pelnemex.guoqi.Activity.NoticeActivity;
import com.pelnemex.guoqi.Activity.PermissionsActivity;
import com.pelnemex.guoqi.Activity.WebActivity;
import com.pelnemex.guoqi.Activity.WebMenuActivity;
import com.pelnemex.guoqi.Activity.WelcomeActivity;
import com.pelnemex.guoqi.Model.WebConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 3, 4, 5 and 6: launch, push notice, permissions, exit, update check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Page.start();
    }

    /**
     * Only the title is read back, to show the bundle reaches the main screen unchanged.
     */
    private static Bundle push() {
        Bundle push = new Bundle();
        push.putString("title", "快讯");
        return push;
    }

    @Test
    public void launchOpensTheTabsAfterTwoSecondsPassingOnThePush() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent().putExtra("jpush", push())).setup().get();
        // The welcome window is fullscreen and starts nothing at once.
        assertTrue((welcome.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNull(shadowOf(welcome).getNextStartedActivity());
        // 2300 ms leaves a margin beyond the welcome delay of about two seconds.
        Thread.sleep(2300);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("快讯", next.getBundleExtra("jpush").getString("title"));
    }

    @Test
    public void pushOpensTheNewsPageWithItsHandlers() throws Exception {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class,
                new Intent().putExtra("jpush", push())).setup().get();
        // A push extra makes the main screen open the notice page straight away.
        Intent toNotice = shadowOf(main).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), toNotice.getComponent().getClassName());
        NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class, toNotice).setup().get();
        assertEquals("http://app.sample-host.example/news_recommend.aspx", Page.url(Page.of(notice)));

        // isneedlogin while logged out goes to login first; room links open the room page
        Page.call(Page.of(notice), "GotoUrl", "{\"url\":\"http://app.sample-host.example/a.aspx\",\"isneedlogin\":true}");
        // While logged out, the login page comes first; its WebConfig carries the login URL.
        Intent login = shadowOf(notice).getNextStartedActivity();
        assertEquals("http://app.sample-host.example/login.aspx", Page.config(login).getMWebURL());
        Page.call(Page.of(notice), "GotoUrl", "{\"url\":\"http://app.sample-host.example/room.aspx?rid=2\",\"title\":\"直播间\"}");
        // A room link opens the menu page and keeps the title from the bridge call.
        Intent room = shadowOf(notice).getNextStartedActivity();
        assertEquals(WebMenuActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("直播间", Page.config(room).getMWebTitle());
        Page.call(Page.of(notice), "GotoUrl", "{\"url\":\"http://app.sample-host.example/a.aspx\",\"isneedlogin\":false}");
        // Without the login flag a plain web page opens.
        assertEquals(WebActivity.class.getName(), shadowOf(notice).getNextStartedActivity().getComponent().getClassName());

        Page.call(Page.of(notice), "EnableSwiperefresh", "{\"enable\":false}");
        // The page can switch pull-to-refresh off.
        assertFalse(notice.findViewById(R.id.swipe_container).isEnabled());
        notice.findViewById(R.id.btn_left).performClick();
        // The left button finishes the notice page.
        assertTrue(notice.isFinishing());
    }

    @Test
    public void aRefusedPermissionExitsTheApp() throws Exception {
        // Denying the camera makes the main screen ask through the permission screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());

        PermissionsActivity allowed = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        allowed.onRequestPermissionsResult(0, new String[]{"a", "b"}, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED});
        // All granted gives 0, PERMISSIONS_GRANTED, and that result leaves main open.
        assertEquals(0, shadowOf(allowed).getResultCode());
        shadowOf(main).receiveResult(ask, 0, null);
        assertFalse(main.isFinishing());

        // A second permission screen built from the same intent checks the refusal path.
        PermissionsActivity refused = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        refused.onRequestPermissionsResult(0, new String[]{"a", "b"}, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED});
        // One denial in the array is enough for 1, and that result finishes main.
        assertEquals(1, shadowOf(refused).getResultCode());
        shadowOf(main).receiveResult(ask, 1, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backAsksAndConfirmingClosesEveryScreen() {
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        Intent page = new Intent().putExtra("webconfig", new WebConfig());
        // A second screen is opened so the exit can be seen to close more than main.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel only closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Confirming runs the application's exit, which finishes every registered screen, the web
        // page included.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertTrue(web.isFinishing());
    }

    @Test
    public void updateIsOfferedOnlyWhenTheServiceHasANewerVersion() throws Exception {
        Robolectric.buildActivity(MainTabActivity.class).setup();
        // The check answers on another thread; the sleep gives it time before the looper delivers
        // the answer, and version 1 must bring no dialog.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Switches the proxy to a service that reports version 2 and a matching download link.
        Page.useService(2);
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        assertTrue(Page.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The download button views the link from the answer's Msg.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://app.tradeapp.example/v2.apk", download.getDataString());
    }
}
