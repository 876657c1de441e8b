/*
 * Package-private contract for the name-keyed bitmap cache that ThumbMemoryCache delegates to.
 */
package com.melvira.hdcardvr.domain.device.thumbcache;

import android.graphics.Bitmap;

interface ThumbCacheStrategy {
    Bitmap getThumb(String filename);
    void putThumb(String filename, Bitmap bitmap);
    void clear();
    int getCachedCount();
}
