/*
 * Stand-in for ShareSDK's OnekeyShare (Mob's share GUI, served by no registry; a share service).
 * show() lists the buttons that the app added (setCustomerLogo) and a "Share…" item that hands
 * the image to the system's share sheet; no share platform or Mob server is reached.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a plain dialog of the app's custom buttons plus a last item that sends the title, text and
 * image file through the system chooser, unlike ShareSDK, whose panel lists share platforms;
 * disableSSOWhenAuthorize does nothing here.
 */
public class OnekeyShare {
    private final List<String> mLabels = new ArrayList<>();
    private final List<View.OnClickListener> mListeners = new ArrayList<>();
    private String mTitle;
    private String mText;
    private String mImagePath;

    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        mLabels.add(label);
        mListeners.add(listener);
    }

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    public void show(final Context context) {
        final List<String> items = new ArrayList<>(mLabels);
        items.add("Share…");
        new AlertDialog.Builder(context)
                .setTitle(mTitle)
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which < mListeners.size()) {
                            mListeners.get(which).onClick(null);
                            return;
                        }
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType("image/*");
                        send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
                        send.putExtra(Intent.EXTRA_TEXT, mText);
                        if (mImagePath != null) {
                            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mImagePath)));
                        }
                        Intent chooser = Intent.createChooser(send, mTitle);
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(chooser);
                    }
                })
                .show();
    }
}
