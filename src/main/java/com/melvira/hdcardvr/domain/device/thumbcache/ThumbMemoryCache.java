/*
 * Process-wide singleton wrapping a DefaultThumbCacheStrategy with default limits. Every call
 * synchronizes on the enum instance, so the unsynchronized list-based cache underneath is used by
 * one thread at a time.
 */
package com.melvira.hdcardvr.domain.device.thumbcache;

import android.graphics.Bitmap;

public enum ThumbMemoryCache {

    INSTANCE;

    private ThumbCacheStrategy mThumbCacheStrategy;

    ThumbMemoryCache(){
        mThumbCacheStrategy = new DefaultThumbCacheStrategy();
    }

    public synchronized Bitmap getThumb(String filename){
        return mThumbCacheStrategy.getThumb(filename);
    }

    public synchronized void putThumb(String filename, Bitmap bitmap){
        mThumbCacheStrategy.putThumb(filename,bitmap);
    }

    public synchronized void clear(){
        mThumbCacheStrategy.clear();
    }

    public synchronized int getCachedCount(){
        return mThumbCacheStrategy.getCachedCount();
    }
}
