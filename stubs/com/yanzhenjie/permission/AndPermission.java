/*
 * Stand-in for AndPermission 1.0.x (com.yanzhenjie.permission), whose Fragment API
 * (checkPermission / with().requestCode().permission().send() / onRequestPermissionsResult) no
 * registry serves any more. A small working replacement over the platform's runtime permissions;
 * called members only.
 */
package com.yanzhenjie.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class AndPermission {

    private AndPermission() {
    }

    /** True when every one of {@code permissions} is granted. */
    public static boolean checkPermission(Fragment fragment, String... permissions) {
        Context context = fragment.getContext();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static Request with(Fragment fragment) {
        return new Request(fragment);
    }

    /** Hands the answer of a request made by {@link Request#send()} to {@code listener}. */
    public static void onRequestPermissionsResult(Fragment fragment, int requestCode, String[] permissions,
                                                  int[] grantResults, PermissionListener listener) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            listener.onSucceed(requestCode);
        } else {
            listener.onFailed(requestCode);
        }
    }

    public static class Request {
        private final Fragment mFragment;
        private int mRequestCode;
        private String[] mPermissions = new String[0];

        Request(Fragment fragment) {
            mFragment = fragment;
        }

        public Request requestCode(int requestCode) {
            mRequestCode = requestCode;
            return this;
        }

        public Request permission(String... permissions) {
            mPermissions = permissions;
            return this;
        }

        public void send() {
            mFragment.requestPermissions(mPermissions, mRequestCode);
        }
    }
}
