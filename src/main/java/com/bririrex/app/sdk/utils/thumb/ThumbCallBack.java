/*
 * Callback given a CropFileInfo and a path, returning an int result.
 */
package com.bririrex.app.sdk.utils.thumb;

import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;

public interface ThumbCallBack {
    int thumbCall(CropFileInfo cropFileInfo, String path);
}
