/*
 * Warning screen shown before an update, with confirm and cancel buttons. The answer goes back
 * through the static pendingCallback, which another class sets before opening this screen. Leaving
 * through the home button reports false and clears the callback.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.callback.ResultCallback;

public class UpdateWarnActivity extends AbsActionbarActivity implements View.OnClickListener {
    //升级警告的回调
    public static ResultCallback pendingCallback;

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_warn_activity_layout);
        getSupportActionBar().setTitle(R.string.activity_title_update_warn);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        findViewById(R.id.confirm_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The callback is answered with false and then set to null, so it fires at most once
            // and is not reused by a later warning screen.
            if (pendingCallback != null) {
                pendingCallback.onResult(false);
                pendingCallback = null;
            }
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
