package com.bririrex.app.ui.util;

import android.content.Context;
import android.content.Intent;

/**
 * Announces a finished video thumbnail, so a screen that shows the file can reload it. The file
 * is taken as Object: the module names its cropped-file model under several packages.
 */
public class ThumbUtils {
    public static final String ACTION_THUMB_DONE = "vyou_action_name_thumb_done";
    public static final String EXTRA_THUMB_PATH = "thumb_path";

    public static void onThumbDone(Context context, Object fileInfo, String thumbFilePath) {
        if (context == null || thumbFilePath == null) return;
        Intent intent = new Intent(ACTION_THUMB_DONE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_THUMB_PATH, thumbFilePath);
        context.sendBroadcast(intent);
    }
}
