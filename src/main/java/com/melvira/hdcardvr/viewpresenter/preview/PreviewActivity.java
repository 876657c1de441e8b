/*
 * Hosts the preview screen: it inflates a container layout, can place one fragment into that
 * container, closes on Back, and flips the requested screen orientation between portrait and
 * landscape on demand.
 */
package com.melvira.hdcardvr.viewpresenter.preview;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.melvira.hdcardvr.R;

public class PreviewActivity extends AppCompatActivity {
    private static final String TAG = "PreviewActivity";
    private PreviewFragment mFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_preview_container);
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        finish();
    }

    /**
     * Adds the fragment only when the container is still empty and the argument is non-null, so
     * repeated calls never stack fragments; otherwise the started transaction is left uncommitted.
     */
    protected void addFragment(Fragment fragment) {
        FragmentManager fm=getSupportFragmentManager();
        FragmentTransaction trans=fm.beginTransaction();
        if (fm.findFragmentById(R.id.preview_fragment_container) == null        ) {
            if(fragment != null)
                trans.add(R.id.preview_fragment_container, fragment).commit();
        }
    }
    /**
     * Any portrait variant switches to landscape; every other requested value, including
     * unspecified, switches to portrait, so repeated calls alternate.
     */
    public void toggleFullScreen() {
        int currentOrientation = getRequestedOrientation();
        if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ||
                currentOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ||
                currentOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
