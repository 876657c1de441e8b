/*
 * Hosts video playback in a fragment. It reads the media URL list, start index, file name and
 * video type from the launching intent once in onCreate, then adds a DeviceVideoPlayerFragment to
 * the container, which can read those values back through the getters. Requested orientation
 * doubles as full-screen state, with landscape meaning full screen. A back press in landscape
 * leaves full screen instead of closing the activity.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.melvira.hdcardvr.R;

import java.util.List;

public class DeviceVideoPlayerActivity extends AppCompatActivity {

    private static final String TAG = "DeviceVideoPlayerActivi";
    public static final String MEDIA_URLS_KEY  = "media_urls_key";
    public static final String CURRENT_MEDIA_URL_INDEX_KEY = "current_media_url_index_key";
    public static final String  FILE_NAME = "file_name";
    public static final String  VIDEO_TYPE = "video_type";

    private List<String> mMediaUrls = null;
    private int mCurrentMediaUrlIndex = 0;
    private String mFileName;
    private String mVideoType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        ButterKnife.bind(this);

        Bundle extras = getIntent().getExtras();
        // getStringArrayList yields null when the extra is absent, so getMediaUrls can return
        // null.
        mMediaUrls = extras.getStringArrayList(MEDIA_URLS_KEY);
        mCurrentMediaUrlIndex = extras.getInt(CURRENT_MEDIA_URL_INDEX_KEY, 0);
        // A missing file name defaults to a single space and a missing video type to an empty
        // string.
        mFileName = extras.getString(FILE_NAME, " ");
        mVideoType = extras.getString(VIDEO_TYPE, "");

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        // After a configuration change the fragment manager restores the existing fragment, so
        // adding one only when none is found keeps a second copy from stacking in the container.
        if (fragment == null) {
            fragment = new DeviceVideoPlayerFragment();
            fragmentManager.beginTransaction().add(
                    R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            toggleFullScreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void toggleFullScreen() {
        int current = getRequestedOrientation();
        // Any portrait variant switches to landscape. Every other value goes to portrait,
        // including SCREEN_ORIENTATION_UNSPECIFIED, so a first call on an activity with no
        // requested orientation yields portrait, not landscape.
        switch (current) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    public List<String> getMediaUrls() {
        return mMediaUrls;
    }

    public int getCurrentMediaUrlIndex() {
        return mCurrentMediaUrlIndex;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getVideoType() {
        return mVideoType;
    }
}
