/*
 * Camera screen that shows a preview fragment and handles full screen by orientation and app exit.
 * onCreate adds the preview fragment once. The back key walks three cases in order: leave
 * landscape, pop a fragment, or start the double-press exit. toggleFullScreen flips between
 * portrait and landscape, and the back handler relies on it setting exactly
 * SCREEN_ORIENTATION_LANDSCAPE.
 */
package com.melvira.hdcardvr.viewpresenter;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;

import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.melvira.hdcardvr.ApplicationComponentContext;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.viewpresenter.preview.PreviewFragment;

import javax.inject.Inject;

public class MstarCameraActivity extends AppCompatActivity
        implements ChangeActivityExecutor {
    private static final String TAG = "MstarCameraActivity";

    @Inject
    Application mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_preview_container);
        ButterKnife.bind(this);
        ((ApplicationComponentContext) getApplication()).getComponent().inject(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment legacyExistFragment = fragmentManager.findFragmentById(R.id.preview_fragment_container);
        // After recreation the manager restores the existing PreviewFragment, so a new one is
        // added only into an empty container.
        if (legacyExistFragment == null) {
            transaction.add(R.id.preview_fragment_container, PreviewFragment.newInstance()).commit();
        }

        getWindow().setFormat(PixelFormat.TRANSLUCENT);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Pops one stacked fragment, if there is any, before the default up handling.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
        return super.onSupportNavigateUp();
    }


    @Override
    public void changeActivity(Class<? extends ContainerActivity> clazz, Intent extras) {
        extras.setClass(getApplicationContext(), clazz);
        startActivity(extras);
    }



    /**
     * Time of the last back press that showed the quit hint; starting at 0 makes the first press
     * always show it.
     */
    long exitTime = 0;

    @Override
    public void onBackPressed() {
        // Matches exactly what toggleFullScreen sets, so back first leaves full screen instead of
        // navigating. Other landscape variants fall through.
        if (getRequestedOrientation() == SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            exitApp();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // A second back press within two seconds quits the app
    public void exitApp() {
        // Example: the hint shows at t. A press at t+1500 is within 2000 ms and exits; a press at
        // t+2500 shows the hint again and restarts the timer.
        if (System.currentTimeMillis() - exitTime > 2000) {
            Toast.makeText(getApplicationContext(), getString(R.string.quit_app), Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
             finish();
            // Ends the whole process after finishing, not just this activity.
            System.exit(0);
        }
    }

    public Toolbar getToolbar() {
        // This screen exposes no toolbar; callers get null.
        return null;
    }

    public void toggleFullScreen() {
        final int orientation = getRequestedOrientation();
        // Every portrait variant, including sensor and user, counts as not full screen and
        // switches to landscape. Anything else, landscape or unspecified, goes back to portrait.
        if (orientation == SCREEN_ORIENTATION_PORTRAIT
                || orientation == SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || orientation == SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || orientation == SCREEN_ORIENTATION_USER_PORTRAIT) {
            setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
