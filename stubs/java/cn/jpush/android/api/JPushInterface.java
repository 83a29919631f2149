/*
 * Stand-in for the JPush SDK's JPushInterface (a push service, not rebuilt here): it lets the app's
 * calls to stop and resume push run, and only logs them.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {

    public static void stopPush(Context context) {
        Log.i("JPush", "stopPush");
    }

    public static void resumePush(Context context) {
        Log.i("JPush", "resumePush");
    }
}
