package com.melvira.hdcardvr.domain.storage;

import android.app.Application;
import android.os.Environment;
import android.os.StatFs;

/**
 * A storage on the app's external files area: it exists while external storage is mounted.
 */
public class BaseStorage implements Storage {
    private final Application mApplication;

    public BaseStorage(Application application) {
        mApplication = application;
    }

    public Application getApplication() {
        return mApplication;
    }

    @Override
    public boolean exists() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && mApplication.getExternalFilesDir(null) != null;
    }

    /** Free bytes on the external files area, 0 when it is absent. */
    public long getAvailableSize() {
        if (!exists()) {
            return 0;
        }
        StatFs statFs = new StatFs(mApplication.getExternalFilesDir(null).getPath());
        return statFs.getAvailableBytes();
    }
}
