/*
 * Reads the list of photo URLs and the start index from the launching intent. It then adds one
 * ImagePlayerFragment for the chosen photo, unless the container already holds a fragment. The
 * index is clamped into the list, and whether the photo is local depends on its scheme.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.melvira.hdcardvr.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts ImagePlayerFragment over the photos in the "media_urls_key" extra, starting at
 * "current_media_url_index_key". Photos on the phone get the share buttons, photos on the camera
 * the save button.
 */
public class ImagePlayerActivity extends AppCompatActivity {
    public static final String MEDIA_URLS_KEY = "media_urls_key";
    public static final String CURRENT_MEDIA_URL_INDEX_KEY = "current_media_url_index_key";

    private List<String> mMediaUrls = null;
    private int mCurrentMediaUrlIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        Bundle extras = getIntent().getExtras();
        mMediaUrls = extras.getStringArrayList(MEDIA_URLS_KEY);
        mCurrentMediaUrlIndex = extras.getInt(CURRENT_MEDIA_URL_INDEX_KEY, 0);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the earlier fragment, so a
        // found fragment is kept and no second one is added.
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment == null && mMediaUrls != null && !mMediaUrls.isEmpty()) {
            // Clamps the index into 0..size-1: with 3 URLs, an index of 7 picks the third photo
            // and -2 picks the first.
            String current = mMediaUrls.get(Math.max(0, Math.min(mCurrentMediaUrlIndex, mMediaUrls.size() - 1)));
            // Anything that does not begin with http, such as a file path, counts as a photo on
            // the phone.
            boolean local = !current.startsWith("http");
            fragment = ImagePlayerFragment.newInstance(current, new ArrayList<>(mMediaUrls), local);
            fragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    public List<String> getMediaUrls() {
        return mMediaUrls;
    }

    public int getCurrentMediaUrlIndex() {
        return mCurrentMediaUrlIndex;
    }
}
