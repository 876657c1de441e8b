/*
 * Produces a video thumbnail from the saved thumbnail file when one exists, or else from a frame
 * that ThumbnailUtils extracts and then crops to the requested size. Any result is saved while the
 * storage's video-directory lock is held.
 */
package com.melvira.hdcardvr.domain.localfiles;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.melvira.hdcardvr.domain.error.FileError;
import com.melvira.hdcardvr.domain.storage.LocalStorage;

public class LocalVideoThumbGenerator extends LocalThumbGenerator {

    public LocalVideoThumbGenerator(String filePath, LocalStorage localStorage) {
        super(filePath, localStorage);
    }

    @Override
    protected Bitmap generateThumb(int screenWidth, int pixelPerDp) throws FileError {
        try {
            Bitmap bitmap = super.generateThumb(screenWidth, pixelPerDp);
            if(bitmap == null) {
                // Returns null when no frame can be extracted. Nothing is saved then, and
                // LocalVideoFile marks the file not intact.
                bitmap = ThumbnailUtils.createVideoThumbnail(getFilePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                if (bitmap != null){
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, screenWidth, pixelPerDp, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                }
            }
            if(bitmap != null) {
                synchronized (getLocalStorage().videoDirLock()) {
                    saveThumb(bitmap);
                }
            }
            return bitmap;
        } catch (FileError fileError) {
            // A FileError passes through unchanged, and any other failure becomes a generic
            // FileError.
            throw fileError;
        } catch (Throwable throwable) {
            throw new FileError("unknown error");
        }
    }

}
