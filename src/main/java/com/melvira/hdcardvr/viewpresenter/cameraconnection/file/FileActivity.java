/*
 * Opens the remote-file screen by adding one file fragment, chosen from the REMOTE_FILE extra.
 * Later fragments are stacked on top with slide animations. Back removes the top stacked fragment
 * and closes the activity only when none is left.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.viewpresenter.ChangeFragmentExecutor;
import com.melvira.hdcardvr.viewpresenter.ContainerActivity;

public class FileActivity extends ContainerActivity implements ChangeFragmentExecutor {

    private static final String TAG = "FileActivity";
    public static final String REMOTE_FILE="REMOTE_FILE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A missing REMOTE_FILE value falls back to "mstar". "mstar" and "mstar2" both get
        // FileFragment with the type passed through, "lianyong" gets LYFileFragment, and any other
        // value adds no fragment.
        String type=getIntent().getExtras().getString(REMOTE_FILE,"mstar");
        Log.d(TAG, "onCreate: " + type);
        if(type.equals("mstar")){
            addFragment(FileFragment.newInstance(type));
        }else if(type.equals("lianyong"))
            addFragment(LYFileFragment.newInstance());
        else if(type.equals("mstar2"))
            addFragment(FileFragment.newInstance(type));
        enableHideInputMethodWhenTouchOther(true);
    }

    @Override
    public void changeFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        // Adding instead of replacing leaves the current fragment under the new one, and the
        // back-stack entry lets onBackPressed pop it.
        ft.add(R.id.fragment_container, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }
}
