/*
 * Activity container for the local album: on creation it adds a LocalAlbumFragment, and fragments
 * passed to changeFragment are then stacked over it with slide animations and back-stack entries.
 * Pressing back always finishes the activity, and a return from a share request shows a success
 * toast.
 */
package com.melvira.hdcardvr.viewpresenter.album;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.viewpresenter.ChangeFragmentExecutor;
import com.melvira.hdcardvr.viewpresenter.ContainerActivity;

public class AlbumActivity extends ContainerActivity implements ChangeFragmentExecutor {

    private static final String TAG = "DeviceSetActivity";

    /**
     * Request code for the share flow; onActivityResult matches it to decide whether to show the
     * toast.
     */
    public static final int REQUEST_SHARE_FILE_CODE = 120;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addFragment(LocalAlbumFragment.newInstance());

        enableHideInputMethodWhenTouchOther(true);
    }

    @Override
    public void changeFragment(Fragment fragment) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The same slide-in and slide-out pair serves for enter, exit, pop enter and pop exit.
        transaction.setCustomAnimations(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        // add keeps the earlier fragment beneath the new one rather than replacing it.
        transaction.add(R.id.fragment_container, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        // Finishes directly, so back-stack entries pushed by changeFragment are not popped one at
        // a time.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "requestCode=" + requestCode + " resultCode=" + resultCode);

        // Only the request code is checked, so the toast appears for any result code.
        if (requestCode == REQUEST_SHARE_FILE_CODE) {
            Toast.makeText(this, getString(R.string.share_success), Toast.LENGTH_SHORT).show();
        }
    }
}
