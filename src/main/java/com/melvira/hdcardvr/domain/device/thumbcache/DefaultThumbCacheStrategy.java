/*
 * Caches thumbnail bitmaps by file name in a list kept newest-first, bounded by an entry count and
 * by a byte budget of a quarter of the VM's maximum heap. Lookups scan the list linearly. Inserts
 * go to the front, and when either bound is reached a fixed number of the oldest entries is
 * dropped from the back. Reads do not reorder entries, so eviction follows insertion order, not
 * use.
 */
package com.melvira.hdcardvr.domain.device.thumbcache;

import android.graphics.Bitmap;

import java.util.LinkedList;

class DefaultThumbCacheStrategy implements ThumbCacheStrategy{
    private static final int DEFAULT_MAX_CACHE_COUNT = 100;
    private static final int DEFAULT_ABANDON_COUNT = 3;
    /**
     * Read once per instance; for example, a 256 MB max heap gives a 64 MB budget.
     */
    private final long mMaxCacheSizeInByte = Runtime.getRuntime().maxMemory() / 4;
    private int mMaxCacheCount;
    private int mAbandonCount;
    private LinkedList<KeyValue> mList;
    private long mCachedSizeInByte;

    private class KeyValue{
        String name;
        Bitmap bitmap;

        public KeyValue(String name, Bitmap bitmap){
            this.name = name;
            this.bitmap = bitmap;
        }
    }

    public DefaultThumbCacheStrategy(){
        mMaxCacheCount = DEFAULT_MAX_CACHE_COUNT;
        mAbandonCount = DEFAULT_ABANDON_COUNT;
        mList = new LinkedList<>();
        mCachedSizeInByte = 0;
    }

    public DefaultThumbCacheStrategy(int maxCacheCount){
        // Counts below 100 are raised to 100, so 50 becomes 100 while 150 stays 150.
        mMaxCacheCount = maxCacheCount<DEFAULT_MAX_CACHE_COUNT? DEFAULT_MAX_CACHE_COUNT:maxCacheCount;
        mAbandonCount = DEFAULT_ABANDON_COUNT;
        mList = new LinkedList<>();
        mCachedSizeInByte = 0;
    }

    public DefaultThumbCacheStrategy(int maxCacheCount, int abandonCount){
        // Abandon counts below 3 are raised to 3.
        int abcnt = abandonCount<DEFAULT_ABANDON_COUNT? DEFAULT_ABANDON_COUNT:abandonCount;
        mMaxCacheCount = maxCacheCount<DEFAULT_MAX_CACHE_COUNT? DEFAULT_MAX_CACHE_COUNT:maxCacheCount;
        mAbandonCount = abcnt;
        mList = new LinkedList<>();
        mCachedSizeInByte = 0;
    }

    @Override
    public Bitmap getThumb(String filename) {
        KeyValue kv = find(filename);
        if(kv!=null ){
            return kv.bitmap;
        }
        else{
            return null;
        }
    }

    @Override
    public void putThumb(String filename, Bitmap bitmap) {
        // A name already cached is left as is: its bitmap is not replaced and its size is not
        // added again.
        KeyValue kv = find(filename);
        if(kv == null) {
            mList.addFirst(new KeyValue(filename, bitmap));
            mCachedSizeInByte += getBitmapSizeInByte(bitmap);
            // Trimming runs after the insert. With the defaults, the 101st entry pushes the size
            // to 101 and removes the three oldest, leaving 98.
            if (mList.size() > mMaxCacheCount || mCachedSizeInByte >= mMaxCacheSizeInByte) {
                int removeCnt = mAbandonCount;
                if(mList.size() > removeCnt) {
                    for (int i = 0; i < removeCnt; i++) {
                        KeyValue last = mList.removeLast();
                        mCachedSizeInByte -= getBitmapSizeInByte(last.bitmap);
                    }
                }
                else{
                    // Reached when the list holds no more than mAbandonCount entries, for example
                    // when one large bitmap alone passes the byte budget; the bitmap just added is
                    // dropped too.
                    clear();
                }
            }
        }
    }

    @Override
    public void clear() {
        mList.clear();
        mCachedSizeInByte = 0;
    }

    @Override
    public int getCachedCount(){
        return mList.size();
    }

    private KeyValue find(String filename){
        for(KeyValue kv : mList){
            if(kv.name.equals(filename)){
                return kv;
            }
        }
        return null;
    }

    /**
     * Counts pixel storage as row bytes times height; a null bitmap counts as zero bytes.
     */
    private long getBitmapSizeInByte(Bitmap bitmap){
        if(bitmap != null){
            return bitmap.getRowBytes()*bitmap.getHeight();
        }
        else{
            return 0;
        }
    }
}
