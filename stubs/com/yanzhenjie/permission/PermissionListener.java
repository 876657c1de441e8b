/*
 * Stand-in for AndPermission 1.0.x's listener (see AndPermission.java).
 */
package com.yanzhenjie.permission;

public interface PermissionListener {
    void onSucceed(int requestCode);

    void onFailed(int requestCode);
}
