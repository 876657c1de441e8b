/*
 * Produces an image thumbnail from the thumbnail file the base class saved, or else by decoding
 * the original at reduced resolution and cropping it to the requested size. A bitmap from either
 * source is passed to saveThumb while the storage's image-directory lock is held.
 */
package com.melvira.hdcardvr.domain.localfiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.melvira.hdcardvr.domain.error.FileError;
import com.melvira.hdcardvr.domain.storage.LocalStorage;

public class LocalImageThumbGenerator extends LocalThumbGenerator {

    public LocalImageThumbGenerator(String filePath, LocalStorage localStorage) {
        super(filePath, localStorage);
    }

    @Override
    protected Bitmap generateThumb(int screenWidth, int pixelPerDp) throws FileError {
        try {
            Bitmap bitmap = super.generateThumb(screenWidth, pixelPerDp);
            if(bitmap == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first pass fills only outWidth and outHeight and allocates no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(getFilePath(), options);

                // Uses the smaller ratio, with a minimum of 1. A 4000x3000 source with 400 and 300
                // gives 10 and 10, so it samples by 10. A 300-wide source gives 0, which becomes
                // 1. A zero argument throws ArithmeticException, which ends up as FileError.
                final int w_rate = options.outWidth / screenWidth;
                final int h_rate = options.outHeight / pixelPerDp;
                options.inSampleSize =  w_rate < h_rate ? w_rate : h_rate;
                options.inSampleSize = options.inSampleSize > 0 ? options.inSampleSize : 1;
                options.inJustDecodeBounds = false;

                bitmap = BitmapFactory.decodeFile(getFilePath(), options);
                if(bitmap != null) {
                    // Scales and center-crops to exactly screenWidth by pixelPerDp, and the
                    // recycle flag frees the intermediate decoded bitmap.
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, screenWidth, pixelPerDp, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                }
            }
            if(bitmap != null) {
                synchronized (getLocalStorage().imageDirLock()) {
                    saveThumb(bitmap);
                }
            }
            return bitmap;
        } catch (FileError fileError) {
            throw fileError;
        } catch (Throwable throwable) {
            throw new FileError("unknown error");
        }
    }
}
