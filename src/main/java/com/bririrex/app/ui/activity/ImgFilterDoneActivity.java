/*
 * Final screen after a filtered image has been saved: onCreate reads the saved path from the extra
 * "save_img_url" and wires two buttons. One shares that image as a file URI through ShareHelper;
 * the other brings MainActivity back showing its album. The network hook inherited from
 * InternetNeedActivity does nothing here.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.bz.download.downloadtask.ImageFile;
import com.bririrex.app.ui.util.ShareHelper;

public class ImgFilterDoneActivity  extends InternetNeedActivity implements View.OnClickListener{
    private TextView shareButton;
    private TextView backToAlbumButton;
    private String imageUrl;
    private void bindClickListeners() {
        shareButton.setOnClickListener(this);
        backToAlbumButton.setOnClickListener(this);
    }
    @Override
    protected void onInternetReady(boolean isNeedDownLoad) {

    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.btn_share){
            // The stored path is turned into a file URI string before parsing, and an empty string
            // is passed as the share text.
            ShareHelper.getInstance().share(this, false, "", Uri.parse(ImageFile.toFileUri(imageUrl)), ShareHelper.shareType);
        }else if(view.getId()==R.id.btn_back_album){

            Intent intent  = new Intent(this,MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity and closes the activities
            // above it; the two extras ask it to show the album at index 1.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("jac_is_show_album",1);
            intent.putExtra("jac_show_album_index",1);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_activity_filter_done_layout);
        getSupportActionBar().setTitle("美化图片");
        // getStringExtra gives null when the caller leaves the extra out, and the share button
        // would then receive that null.
        imageUrl = getIntent().getStringExtra("save_img_url");
        shareButton = (TextView) findViewById(R.id.btn_share);
        backToAlbumButton = (TextView) findViewById(R.id.btn_back_album);
        bindClickListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Uses break rather than return, so super.onOptionsItemSelected still receives the
                // item after finish.
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
