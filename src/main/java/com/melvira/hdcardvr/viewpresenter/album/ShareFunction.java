/*
 * Offers a share sheet for a title, text and local image through the ShareSDK one-key share UI,
 * with an extra custom button that saves that image into the device photo album. The button's
 * listener inserts the file into MediaStore, then connects a MediaScannerConnection that scans the
 * path once connected and disconnects when the scan finishes.
 */
package com.melvira.hdcardvr.viewpresenter.album;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.mob.MobSDK;
import com.melvira.hdcardvr.R;

public class ShareFunction {
    private Context mContext;
    private ContentResolver mContentResolver;
    private MediaScannerConnection msc;

    public ShareFunction(Context context, ContentResolver contentResolver) {
        this.mContext = context;
        this.mContentResolver = contentResolver;
    }
    public void showShare(String title, String text, final String imagepath, String filepath) {

        MobSDK.init(mContext);
        // The SDK is initialised on every call, before the share object is built.
        OnekeyShare oks = new OnekeyShare();
        // 自定义按钮：保存图片到本地相册
        oks.setCustomerLogo(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.f_album_photo_3x), mContext.getString(R.string.local_album), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try
                {
                    // Copies the file at imagepath into the system image store; if this throws,
                    // the catch shows the failure toast and no scan is started.
                    MediaStore.Images.Media.insertImage(mContentResolver, imagepath, "", "");

                    // Kept in a field so the anonymous client below can reach the connection from
                    // its callbacks; it is assigned before connect() can trigger them.
                    msc = new MediaScannerConnection(mContext, new MediaScannerConnection.MediaScannerConnectionClient() {

                        @Override
                        public void onMediaScannerConnected() {
                            // The MIME type passed is JPEG whatever the file's extension.
                            msc.scanFile(imagepath, "image/jpeg");
                        }

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            msc.disconnect();
                        }
                    });
                    msc.connect();
                    // Shown as soon as connect() returns, while the scan may still be running.
                    Toast.makeText(mContext, mContext.getString(R.string.save_to_local_album_success), Toast.LENGTH_SHORT).show();
                }
                catch (Exception e)
                {
                    Toast.makeText(mContext, mContext.getString(R.string.save_to_local_album_failed), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }
        });
        oks.disableSSOWhenAuthorize();


// title标题
        oks.setTitle(title);
// text是分享文本
        oks.setText(text);
// imagePath是图片的本地路径
        oks.setImagePath(imagepath);

// 启动分享GUI
        oks.show(mContext);
    }
}
