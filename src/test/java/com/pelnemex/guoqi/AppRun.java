/*
 * Walks through the app as one user session on a simulated device and records what each screen
 * loaded. It launches the welcome screen, follows it into the tabs, allows every requested
 * permission, waits for the update prompt, visits all five tabs (logging in through the page
 * bridge when a tab asks), then opens a room page and its menu. Each stop prints the loaded URL
 * and writes a PNG under target/screens.
 */
package com.pelnemex.guoqi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.pelnemex.guoqi.Activity.MainTabActivity;
import com.pelnemex.guoqi.Activity.PermissionsActivity;
import com.pelnemex.guoqi.Activity.WebActivity;
import com.pelnemex.guoqi.Activity.WebMenuActivity;
import com.pelnemex.guoqi.Activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host's part. Run with the README's start command, not in the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        screenshot(welcome.getWindow().getDecorView(), "welcome");
        // Real time must pass the welcome screen's delay of about two seconds before it has
        // started the main screen.
        Thread.sleep(2100);
        Intent toMain = shadowOf(welcome).getNextStartedActivity();
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, toMain).setup().get();

        // the user allows every permission the app asks for
        Intent ask = shadowOf(main).getNextStartedActivity();
        // Same key as the permission screen's private extra constant.
        String[] permissions = ask.getStringArrayExtra("com.pelnemex.guoqi.permission.extra_permission");
        shadowOf(main.getApplication()).grantPermissions(permissions);
        PermissionsActivity asking = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        // Removes the system request intent from the queue so it is not taken for a later start.
        shadowOf(asking).getNextStartedActivity(); // the system's permission request
        // A fresh int array is all zeros, which equals PERMISSION_GRANTED, so the screen returns
        // 0.
        asking.onRequestPermissionsResult(0, permissions, new int[permissions.length]);
        shadowOf(main).receiveResult(ask, shadowOf(asking).getResultCode(), null);
        // The update answer arrives from a background thread, so the looper is polled until a
        // dialog appears.
        Page.await(() -> ShadowDialog.getLatestDialog() != null);
        System.out.println("update dialog shown: " + (ShadowDialog.getLatestDialog() != null));

        for (int i = 0; i < 5; i++) {
            main.mAPSTS.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // An intent started by the click means the tab wants a login first.
            Intent login = shadowOf(main).getNextStartedActivity();
            if (login != null) {
                // 我 asks for login first: the login page sets the user's cookies and logs in
                WebActivity page = Robolectric.buildActivity(WebActivity.class, login).setup().get();
                System.out.println("login page: " + Page.url(Page.of(page)));
                Page.call(Page.of(page), "SetCookie", "{\"name\":\"uid\",\"value\":\"1001\"}");
                Page.call(Page.of(page), "SetCookie", "{\"name\":\"ukey\",\"value\":\"key1001\"}");
                Page.call(Page.of(page), "LoginProcess", "{\"IsPush\":true}");
                // Returns the login page's result to the main screen as its activity result.
                shadowOf(main).receiveResult(login, shadowOf(page).getResultCode(), null);
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the pager's scroll
            // instantiateItem returns the pager's fragment at i, so its page can be read.
            Fragment tab = (Fragment) main.mVP.getAdapter().instantiateItem(main.mVP, i);
            System.out.println("tab " + main.mVP.getAdapter().getPageTitle(i) + " (shown: " + main.mVP.getCurrentItem()
                    + "): " + Page.url(Page.of(tab.getView())));
            screenshot(main.getWindow().getDecorView(), "tab" + i);
        }

        // 直播: a room link opens the room page, whose menu comes from the web service
        main.mAPSTS.getChildAt(3).performClick();
        View live = ((Fragment) main.mVP.getAdapter().instantiateItem(main.mVP, 3)).getView();
        Page.call(Page.of(live), "GotoUrl", "{\"url\":\"http://app.portal-sample.example/room.aspx?rid=8\",\"title\":\"直播间\"}");
        Activity room = Robolectric.buildActivity(WebMenuActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits until the room's loading dialog has closed before opening the menu.
        Page.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        room.findViewById(R.id.txt_more).performClick();
        // The menu opened by the more button is the latest popup window.
        PopupWindow popup = shadowOf(room.getApplication()).getLatestPopupWindow();
        ListView menu = (ListView) popup.getContentView();
        System.out.println("room page: " + Page.url(Page.of(room)) + ", menu of " + menu.getAdapter().getCount() + " items");
        screenshot(room.getWindow().getDecorView(), "room");
        // The list is measured and laid out at the popup's exact size so the screenshot has an
        // area to draw.
        menu.measure(View.MeasureSpec.makeMeasureSpec(popup.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(popup.getHeight(), View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, popup.getWidth(), popup.getHeight());
        screenshot(menu, "room_menu");
    }

    private static void screenshot(View view, String name) throws Exception {
        // The view must already have a nonzero width and height, since createBitmap rejects zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Relative to the working directory; mkdirs does nothing when it exists.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
