/*
 * Sets up the app at startup: builds the dependency-injection component with a module holding this
 * application, injects into itself, and configures the download library's connections.
 * getComponent returns the field set in onCreate, so a call made before onCreate gets null.
 */
package com.melvira.hdcardvr;

import android.app.Application;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.melvira.hdcardvr.di.ApplicationComponent;
import com.melvira.hdcardvr.di.DaggerApplicationComponent;
import com.melvira.hdcardvr.di.MstarCameraModule;

public class MstarCameraApplication extends Application implements ApplicationComponentContext {

    private ApplicationComponent mComponent;

    @Override
    public void onCreate() {
        super.onCreate();

        mComponent = DaggerApplicationComponent.builder().mstarCameraModule(new MstarCameraModule(this)).build();
        mComponent.inject(this);

        // Both timeouts are 60_000 ms, that is, one minute.
        final FileDownloadUrlConnection.Creator creator = new FileDownloadUrlConnection.Creator(new FileDownloadUrlConnection.Configuration()
                .connectTimeout(60_000)
                .readTimeout(60_000));
        FileDownloader.setupOnApplicationOnCreate(this)
                .connectionCreator(creator)
                .connectionCountAdapter(new FileDownloadHelper.ConnectionCountAdapter() {
                    @Override
                    public int determineConnectionCount(int downloadId, String url, String path, long totalLength) {
                        return 1;
                    }
                })
                .commit();
    }

    @Override
    public ApplicationComponent getComponent() {
        return mComponent;
    }
}
