/*
 * Callback for a CropFileInfo's video thumbnail and metadata updates, one method each.
 */
package com.bririrex.app.sdk.utils.thumb;

import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;

public interface IVideoInfoListener {
    public void videoThumbUpdate(final CropFileInfo cropFileInfo);
    public void videoMetaInfoUpdate(final CropFileInfo cropFileInfo);
}
