/*
 * Asks the system for the permissions passed in its intent and reports back whether all were
 * allowed. A caller starts it through the static helper, which stores the names under a private
 * extra key; onCreate registers the screen with the application and requests them, and the
 * callback turns the grant array into one result code before finishing.
 */
package com.pelnemex.guoqi.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.pelnemex.guoqi.GQApplication;

/**
 * 功能：权限申请界面
 * 描述：申请传入的权限，全部允许返回0，有拒绝返回1
 */
public class PermissionsActivity extends Activity {
    public static final int PERMISSIONS_GRANTED = 0; // 权限授权
    public static final int PERMISSIONS_DENIED = 1; // 权限拒绝

    private static final int PERMISSION_REQUEST_CODE = 0; // 系统权限管理页面的参数
    private static final String EXTRA_PERMISSIONS = "com.pelnemex.guoqi.permission.extra_permission"; // 权限参数

    // 启动当前权限页面的公开接口
    public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GQApplication.getInstance().addActivity(this);
        // The extra must hold the array the helper stored; the screen shows nothing else and only
        // finishes once the callback arrives.
        ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 请求被取消时结果为空，按拒绝处理
        int result = grantResults.length > 0 ? PERMISSIONS_GRANTED : PERMISSIONS_DENIED;
        // Any denial wins: {GRANTED, DENIED} ends as PERMISSIONS_DENIED (1), and only an
        // all-granted array keeps 0.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                result = PERMISSIONS_DENIED;
            }
        }
        setResult(result);
        finish();
    }
}
