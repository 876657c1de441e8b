/*
 * Offers a two-button choice of stream for a crop file; the chosen type is stored in streamType
 * before the dialog closes and the listener is told. When the device reports no small stream only
 * the normal button is shown, while a null device still gets both.
 */
package com.bririrex.app.ui.widget.dialog;

import android.content.Context;
import android.view.View;

import com.cam.cre_app.R;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;

/**
 * Asks which stream a crop downloads: the normal one (streamType 0, right button) or the small
 * one (streamType 1, left button, offered when the camera has it).
 */
public class CropSelectDialog extends DialogHelper {

    public interface OnSelectListener {
        void onSelect();
    }

    public int streamType = 0;
    public final CropFileInfo cropFile;
    private OnSelectListener listener;

    public CropSelectDialog(Context context, CropFileInfo cropFile, CameraDevice device) {
        super(context, "crop_select_dlg");
        this.cropFile = cropFile;
        setMessage(context.getString(R.string.crop_select_stream));
        setLeftBtnText(context.getString(R.string.crop_select_small_stream));
        setRightBtnText(context.getString(R.string.crop_select_normal_stream));
        needCancelBtn = device == null || device.isSmallStreamSupported();
        setLeftBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(1);
            }
        });
        setRightBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(0);
            }
        });
    }

    private void select(int type) {
        // streamType is set before dismiss and the callback, so a listener reading it sees the new
        // choice; it stays 0 if the dialog is closed another way.
        streamType = type;
        dismiss();
        if (listener != null) listener.onSelect();
    }

    public void setOnSelectListener(OnSelectListener l) {
        listener = l;
    }
}
