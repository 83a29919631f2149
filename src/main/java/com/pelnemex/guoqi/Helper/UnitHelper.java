/*
 * Static helpers for screens: an exit prompt wired to the application's exit, a ready-made loading
 * dialog, and checks for launching another installed app by package name.
 */
package com.pelnemex.guoqi.Helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.pelnemex.guoqi.GQApplication;

public class UnitHelper {

    /**
     * 退出提示框，确定后关闭所有界面
     */
    public static void showExitDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage("确定要退出吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming finishes every screen registered with the application; the
                        // negative button only closes the dialog.
                        GQApplication.getInstance().exit();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 加载中进度框（未显示）
     */
    public static ProgressDialog GetLoadingProgressDialog(Context context) {
        ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage("加载中...");
        // Not cancelable, so Back does not close it; the caller must show and dismiss it.
        pd.setCancelable(false);
        return pd;
    }

    /**
     * 判断应用是否已安装
     */
    public static boolean isAvailable(Context context, String packageName) {
        try {
            // A lookup with flags 0 only tests presence: NameNotFoundException means the package
            // is not installed, giving false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 打开已安装的应用
     */
    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // The launch intent is null when the package is missing or has no launcher entry, and then
        // nothing is started.
        if (intent != null) {
            context.startActivity(intent);
        }
    }
}
