/*
 * Checks runtime permissions against the application context and reports true when any requested
 * permission is denied.
 */
package com.pelnemex.guoqi.Helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionsHelper {
    private final Context mContext;

    /**
     * @param context 使用 Application 的 Context
     */
    public PermissionsHelper(Context context) {
        // Keeps the application context rather than the one passed in, so the helper does not hold
        // an activity.
        mContext = context.getApplicationContext();
    }

    /**
     * 判断权限集合
     * permissions 权限数组，例如：android.Manifest.permission.WRITE_EXTERNAL_STORAGE
     *
     * @return true-表示没有改权限，false-表示权限已开启
     */
    public boolean lacksPermissions(String... permissions) {
        // Stops at the first denied permission; an empty argument list returns false.
        for (String permission : permissions) {
            if (lacksPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    // 判断是否缺少权限
    private boolean lacksPermission(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_DENIED;
    }
}
