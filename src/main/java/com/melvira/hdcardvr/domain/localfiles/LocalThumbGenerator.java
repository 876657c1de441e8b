/*
 * Turns a media file into a thumbnail bitmap using two caches. One is ThumbMemoryCache, keyed by
 * the file's base name. The other is a JPEG saved in the storage's local thumbnail directory.
 * getThumb checks that the source exists, then the memory cache, then calls generateThumb. The
 * base generateThumb only loads the saved file. Subclasses produce a fresh bitmap when that yields
 * null and call saveThumb to fill both caches.
 */
package com.melvira.hdcardvr.domain.localfiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melvira.hdcardvr.domain.device.thumbcache.ThumbMemoryCache;
import com.melvira.hdcardvr.domain.error.FileError;
import com.melvira.hdcardvr.domain.storage.LocalStorage;
import com.melvira.support.file.DirectoryUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public abstract class LocalThumbGenerator {

    public static final String SUFFIX = ".jpeg";

    private String mFilePath;
    private LocalStorage mLocalStorage;

    public LocalThumbGenerator(String filePath, LocalStorage localStorage) {
        mFilePath = filePath;
        mLocalStorage = localStorage;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public LocalStorage getLocalStorage() {
        return mLocalStorage;
    }

    /**
     * width and height reach generateThumb as screenWidth and pixelPerDp. The memory cache key is
     * only the file's base name, not its full path.
     */
    public Bitmap getThumb(final int width, final int height) throws FileError {
        Bitmap bitmap;
        File file = new File(mFilePath);
        // A missing source fails even when its thumbnail is still cached.
        if(!file.exists()) {
            throw new FileError("file not exists");
        }
        bitmap = ThumbMemoryCache.INSTANCE.getThumb(getThumbFileName());
        if(bitmap != null) {
            return bitmap;
        }
        return generateThumb(width, height);
    }

    protected Bitmap generateThumb(int screenWidth, int pixelPerDp) throws FileError {
        try {
            Bitmap bitmap = null;
            File thumbFile = new File(getThumbFilePath());
            // A directory sitting at the thumbnail path is removed so the path can hold a file.
            if(thumbFile.exists() && thumbFile.isDirectory()) {
                DirectoryUtil.remove(thumbFile);
            }
            // Returns null when no saved thumbnail exists. decodeStream also yields null for data
            // it cannot decode.
            if(thumbFile.exists()) {
                FileInputStream fis = new FileInputStream(thumbFile);
                bitmap = BitmapFactory.decodeStream(fis);
                fis.close();
            }
            return bitmap;
        } catch (Throwable throwable) {
            throw new FileError("unknown error");
        }
    }

    private String getThumbFileName() {
        // "/a/b/clip.mp4" gives "clip.mp4", so the saved thumbnail becomes "clip.mp4.jpeg" in the
        // thumbnail directory. A path with no separator is returned whole.
        int index = mFilePath.lastIndexOf(File.separator);
        return index < 0 ? mFilePath : mFilePath.substring(index + 1, mFilePath.length());
    }

    private String getThumbFilePath() {
        return getLocalStorage().localThumbDir() + File.separator + getThumbFileName() + SUFFIX;
    }

    protected void saveThumb(Bitmap bitmap) throws FileError {
        try {
            File file = new File(getThumbFilePath());
            File thumbDirectory = new File(file.getParent());
            // A class-wide lock keeps the exists check and mkdirs together across all generator
            // instances.
            synchronized (LocalThumbGenerator.class) {
                if(!thumbDirectory.exists()) {
                    if(!thumbDirectory.mkdirs()) {
                        throw new FileError("unknown error");
                    }
                }
            }
            // The memory cache is refreshed even when the thumbnail file already exists.
            ThumbMemoryCache.INSTANCE.putThumb(getThumbFileName(), bitmap);
            // An existing thumbnail file is left as is. New ones are written as JPEG at quality
            // 80.
            if(!file.exists()) {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        } catch (Throwable throwable) {
            throw new FileError("unknown error");
        }
    }

}
