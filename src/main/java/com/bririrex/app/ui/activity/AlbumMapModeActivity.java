/*
 * Full-screen host for an AlbumMapModeView, with an action bar title, that passes lifecycle and
 * state events through to the view.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.cam.cre_app.R;
import com.bririrex.app.ui.handlerview.AlbumMapModeView;

/**
 * 地图模式选择页面
 *
 */
public class AlbumMapModeActivity extends InternetNeedActivity {
    private AlbumMapModeView mapModeView;
    private ActionBar actionBar;

    /**
     * 初始化ActionBar
     */
    private void initActionBar(){
        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.album_btn_custom_map));
    }

    @Override
    protected void onInternetReady(boolean internet) {

    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is built with the saved state before it becomes the content, so it can restore
        // itself.
        mapModeView = new AlbumMapModeView(this, savedInstanceState);
        setContentView(mapModeView);
        // A transparent window background keeps only the map view visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        initActionBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapModeView.release();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Low memory triggers a refresh of the map view.
        mapModeView.refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the page and still calls the superclass.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapModeView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapModeView.onResume();
        // The list is hidden after the view resumes, so the page comes back in its map-only state.
        mapModeView.hideList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The outgoing bundle is passed to the view's onInit to store its state.
        mapModeView.onInit(outState);
    }
}
