/*
 * Exposes local file operations as RxJava Observables built with Observable.create, so no disk
 * work happens until subscription, and it then runs on the subscribing thread or scheduler.
 * Loading delegates to LocalFilesScanner, which returns date groups. Deletion covers a raw path,
 * one LocalFile with its GPS file, or a batch. Size queries and cache cleanup measure or remove
 * directories named by LocalStorage through DirectoryUtil, each while holding a lock object taken
 * from LocalStorage.
 */
package com.melvira.hdcardvr.domain.localfiles;

import com.melvira.hdcardvr.domain.error.FileError;
import com.melvira.hdcardvr.domain.storage.LocalStorage;
import com.melvira.support.file.DirectoryUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class LocalFilesDomain {
    /**
     * Shared with the scanner, and also used as the monitor for getAvailableSize.
     */
    private final LocalStorage mLocalStorage;
    private final LocalFilesScanner mLocalFilesScanner;


    public LocalFilesDomain(LocalStorage localStorage) {
        mLocalStorage = localStorage;
        mLocalFilesScanner = new LocalFilesScanner(mLocalStorage);
    }

    public LocalStorage getLocalStorage() {
        return mLocalStorage;
    }

    /**
     * The scan runs synchronously inside call; a FileError becomes onError, while other exceptions
     * are not caught here.
     */
    public Observable<List<DateGroupedFiles>> load(final boolean ascending) {
        return Observable.create(new Observable.OnSubscribe<List<DateGroupedFiles>>() {
            @Override
            public void call(Subscriber<? super List<DateGroupedFiles>> subscriber) {
                try {
                    subscriber.onNext(mLocalFilesScanner.scan(ascending));
                    subscriber.onCompleted();
                } catch(FileError error) {
                    subscriber.onError(error);
                }
            }
        });
    }

    /**
     * Takes a raw path, so unlike the LocalFile overload it removes no GPS file.
     */
    public Observable<String> deleteFile(final String path) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                File file = new File(path);
                if(!file.exists()) {
                    // A missing file is an error, not a no-op, so deleting the same path twice
                    // fails the second time with code -3.
                    subscriber.onError(new FileError("file not exists"));
                    return;
                }

                if(!file.delete()) {
                    subscriber.onError(new FileError("unknown error"));
                    return;
                }

                subscriber.onNext(path);
                subscriber.onCompleted();
            }
        });
    }

    public Observable<LocalFile> deleteFile(final LocalFile localFile) {
        return Observable.create(new Observable.OnSubscribe<LocalFile>() {
            @Override
            public void call(Subscriber<? super LocalFile> subscriber) {
                File file = new File(localFile.getPath());
                if(!file.exists()) {
                    subscriber.onError(new FileError("file not exists"));
                    return;
                }

                if(!file.delete()) {
                    subscriber.onError(new FileError("unknown error"));
                    return;
                }

                // The GPS file shares the video name with .MOV replaced by .NMEA, e.g. A.MOV ->
                // gpsdata dir/A.NMEA, as it is downloaded. It is removed only after the main file is gone, and a failed
                // removal is ignored.
                String gpsDataDir = mLocalStorage.gpsdataDir();
                // replace is case-sensitive, so for a lowercase .mov or an image name the lookup
                // uses the unchanged name inside the GPS directory.
                File gpsDataFile = new File(gpsDataDir, localFile.getName().replace(".MOV", ".NMEA"));
                if(gpsDataFile.exists()) {
                    gpsDataFile.delete();
                }

                subscriber.onNext(localFile);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Never signals an error: files that are missing or fail to delete are left out of the emitted
     * list, which holds only the removed files in input order.
     */
    public Observable<List<LocalFile>> deleteFiles(final List<LocalFile> localFiles) {
        return Observable.create(new Observable.OnSubscribe<List<LocalFile>>() {
            @Override
            public void call(Subscriber<? super List<LocalFile>> subscriber) {

                // Sized for the case where every file is deleted.
                List<LocalFile> deletedLocalFiles = new ArrayList<>(localFiles.size());

                for(LocalFile localFile : localFiles) {
                    File file = new File(localFile.getPath());

                    String gpsDataDir = mLocalStorage.gpsdataDir();
                    File gpsDataFile = new File(gpsDataDir, localFile.getName().replace(".MOV", ".NMEA"));

                    // The GPS file is removed only when its main file was actually deleted.
                    if(file.exists() && file.delete()) {
                        deletedLocalFiles.add(localFile);
                        if (gpsDataFile.exists()) {
                            gpsDataFile.delete();
                        }
                    }
                }

                // An empty input list yields an empty emitted list.
                subscriber.onNext(deletedLocalFiles);

                subscriber.onCompleted();
            }
        });
    }

    /**
     * Reads free space while holding the storage object's monitor; any Throwable thrown inside
     * goes to onError.
     */
    public Observable<Long> getAvailableSize() {
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                synchronized (mLocalStorage) {
                    try {
                        subscriber.onNext(mLocalStorage.getAvailableSize());
                        subscriber.onCompleted();
                    } catch (Throwable throwable) {
                        subscriber.onError(throwable);
                    }
                }
            }
        });
    }

    public Observable<Long> getCacheSize() {
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                synchronized (mLocalStorage.cacheDirLock()) {
                    try {
                        // Sums the thumbnail cache, firmware, remote thumbnail, local thumbnail
                        // and stage directories; starting from 0L keeps the sum a long.
                        subscriber.onNext(0L +
                                DirectoryUtil.size(new File(mLocalStorage.thumbCacheDir())) +
                                DirectoryUtil.size(new File(mLocalStorage.firmwareDir())) +
                                DirectoryUtil.size(new File(mLocalStorage.remoteThumbDir())) +
                                DirectoryUtil.size(new File(mLocalStorage.localThumbDir())) +
                                DirectoryUtil.size(new File(mLocalStorage.stageDir())));
                        subscriber.onCompleted();
                    } catch (Throwable throwable) {
                        subscriber.onError(throwable);
                    }
                }
            }
        });
    }

    /**
     * Removes the same five directories getCacheSize measures, under the same lock, so a size read
     * cannot run midway through a cleanup.
     */
    public Observable<Void> cleanCache() {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                synchronized (mLocalStorage.cacheDirLock()) {
                    try {
                        DirectoryUtil.remove(new File(mLocalStorage.thumbCacheDir()));
                        DirectoryUtil.remove(new File(mLocalStorage.firmwareDir()));
                        DirectoryUtil.remove(new File(mLocalStorage.remoteThumbDir()));
                        DirectoryUtil.remove(new File(mLocalStorage.localThumbDir()));
                        DirectoryUtil.remove(new File(mLocalStorage.stageDir()));

                        // A Void stream can only carry null, so subscribers get one null onNext
                        // and then onCompleted.
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    } catch (Throwable throwable) {
                        subscriber.onError(throwable);
                    }
                }
            }
        });
    }

    /**
     * Measures the image directory under its own lock; unlike the cache methods, nothing here
     * routes exceptions to onError explicitly.
     */
    public Observable<Long> getImagesSize() {
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                synchronized (mLocalStorage.imageDirLock()) {
                    subscriber.onNext(DirectoryUtil.size(new File(mLocalStorage.imageDir())));
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Same as getImagesSize, but for the video directory and its lock.
     */
    public Observable<Long> getVideosSize() {
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                synchronized (mLocalStorage.videoDirLock()) {
                    subscriber.onNext(DirectoryUtil.size(new File(mLocalStorage.videoDir())));
                    subscriber.onCompleted();
                }
            }
        });
    }
}
