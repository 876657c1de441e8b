/*
 * Builds directory paths, each ending in the separator, under the app's external files and
 * external cache areas. When an id is set, most paths gain an id segment so each device's data
 * stays apart. The cache subfolders are built on cacheDir(), so they inherit that segment. A path
 * is null when the platform gives no external directory. Three static lock objects are handed out
 * so callers can synchronize on the video, image and cache trees.
 */
package com.melvira.hdcardvr.domain.storage;

import android.app.Application;
import android.os.Environment;

import java.io.File;

public class LocalStorage extends BaseStorage {

    private static final String THUMB_CACHE = "thumb";
    private static final String FIRMWARE = "firmware";
    private static final String STAGE = "stage";
    private static final String REMOTE_THUMB = "remote_thumb";
    private static final String LOCAL_THUMB = "local_thumb";
    private static final String DOCUMENTS = "Documents";
    private static final String COMMUNITY = "Community";
    private static final String INTEREST = "Interest";


    /**
     * Device id; null or empty keeps paths at the root of each area. Replaceable through setId, so
     * later path calls reflect the new value.
     */
    private String mId;

    /**
     * Static, so one monitor is shared by all LocalStorage instances whatever their id, not one
     * per device.
     */
    private static Object mVideoDirLock = new Object();
    private static Object mImageDirLock = new Object();
    private static Object mCacheDirLock = new Object();

    public LocalStorage(Application application, String id) {
        super(application);
        mId = id;
    }


    /**
     * True only for a non-null, non-empty id; any other value takes the no-segment branch in the
     * path methods.
     */
    public boolean belongsToDevice(){
        return (mId != null) && !mId.isEmpty();
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * With id "cam1" this yields "<movies>/cam1/", without an id just "<movies>/".
     * getExternalFilesDir returns null when external storage is unavailable, and that null is
     * passed on.
     */
    public String videoDir() {
        File videoDir = getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (videoDir != null) {
            if (belongsToDevice()) {
                return videoDir.toString() + File.separator + mId + File.separator;
            } else {
                return videoDir.toString() + File.separator;
            }
        } else {
            return null;
        }
    }

    public Object videoDirLock() {
        return mVideoDirLock;
    }

    public String imageDir() {
        File pictureDir = getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (pictureDir != null) {
            if (belongsToDevice()) {
                return pictureDir.toString() + File.separator + mId + File.separator;
            } else {
                return pictureDir.toString() + File.separator;
            }
        } else {
            return null;
        }
    }

    public Object imageDirLock() {
        return mImageDirLock;
    }

    /**
     * Uses the external cache area, not the files area; this string is the base every cache
     * subfolder method appends to.
     */
    public String cacheDir() {
        File cacheDir = getApplication().getExternalCacheDir();
        if (cacheDir != null) {
            if (belongsToDevice()) {
                return cacheDir.toString() + File.separator + mId + File.separator;
            } else {
                return cacheDir.toString() + File.separator;
            }

        } else {
            return null;
        }
    }

    public Object cacheDirLock() {
        return mCacheDirLock;
    }

    /**
     * With id "cam1" this gives "<cache>/cam1/thumb/". Only the string is built; nothing here
     * creates the directory. The next four methods follow the same pattern.
     */
    public String thumbCacheDir() {
        String cacheDir = cacheDir();
        if (cacheDir != null) {
            return cacheDir + THUMB_CACHE + File.separator;
        } else {
            return null;
        }
    }

    public String firmwareDir() {
        String cacheDir = cacheDir();
        if (cacheDir != null) {
            return cacheDir + FIRMWARE + File.separator;
        } else {
            return null;
        }
    }

    public String stageDir() {
        String cacheDir = cacheDir();
        if (cacheDir != null) {
            return cacheDir + STAGE + File.separator;
        } else {
            return null;
        }
    }

    public String remoteThumbDir() {
        String cacheDir = cacheDir();
        if (cacheDir != null) {
            return cacheDir + REMOTE_THUMB + File.separator;
        } else {
            return null;
        }
    }

    public String localThumbDir() {
        String cacheDir = cacheDir();
        if (cacheDir != null) {
            return cacheDir + LOCAL_THUMB + File.separator;
        } else {
            return null;
        }
    }
    /**
     * Uses the custom type name "Documents" under the external files area, split per id like the
     * media paths.
     */
    public String gpsdataDir() {
        File videoDir = getApplication().getExternalFilesDir(DOCUMENTS);
        if (videoDir != null) {
            if (belongsToDevice()) {
                return videoDir.toString() + File.separator + mId + File.separator;
            } else {
                return videoDir.toString() + File.separator;
            }
        } else {
            return null;
        }
    }

    /**
     * Ignores mId and appends the id passed in; null or empty gives the Community root.
     */
    public String CommunityDir(String  id) {
        File videoDir = getApplication().getExternalFilesDir(COMMUNITY);
        if (videoDir != null) {
            if (id!=null&&!id.isEmpty()) {
                return videoDir.toString() + File.separator + id + File.separator;
            } else {
                return videoDir.toString() + File.separator;
            }
        } else {
            return null;
        }
    }

    public String DownloadDir() {
        File videoDir = getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (videoDir != null) {
            if (belongsToDevice()) {
                return videoDir.toString() + File.separator + mId + File.separator;
            } else {
                return videoDir.toString() + File.separator;
            }
        } else {
            return null;
        }
    }

    /**
     * The appended segment is the fixed Interest folder, not the id, so every device with an id
     * shares "<movies>/Interest/". Without an id it falls back to the Movies root.
     */
    public String interestDir() {
        File videoDir = getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (videoDir != null) {
            if (belongsToDevice()) {
                return videoDir.toString() + File.separator + INTEREST+ File.separator;
            } else {
                return videoDir.toString() + File.separator;
            }
        } else {
            return null;
        }
    }
}
