/*
 * Loads and deletes local album files for an AlbumView, running each domain call on the I/O
 * scheduler and delivering results on the Android main thread. The files domain is taken from the
 * injected device connection domain on the first load and kept, so localFilesDelete depends on an
 * earlier localFilesLoaded. Loaded groups lose their zero-size videos before they reach the view,
 * and errors from either call are only logged.
 */
package com.melvira.hdcardvr.viewpresenter.album;

import android.util.Log;

import com.melvira.hdcardvr.domain.DeviceConnectionDomain;
import com.melvira.hdcardvr.domain.localfiles.DateGroupedFiles;
import com.melvira.hdcardvr.domain.localfiles.LocalFile;
import com.melvira.hdcardvr.domain.localfiles.LocalFilesDomain;
import com.melvira.hdcardvr.domain.localfiles.LocalVideoFile;
import com.melvira.support.mvp.BaseMvpPresenter;

import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AlbumPresenter extends BaseMvpPresenter<AlbumView> {

    private static final String TAG = "AlbumPresenter";

    /**
     * Set by the members injector; it has to be injected before localFilesLoaded, which
     * dereferences it on first use.
     */
    @Inject
    DeviceConnectionDomain mDeviceConnectionDomain;
    /**
     * Cached after the first load and reused by later loads and by deletes.
     */
    private LocalFilesDomain mLocalFilesDomain;

    public void localFilesLoaded(boolean forceLoad) {
        if (mLocalFilesDomain == null) {
            mLocalFilesDomain = mDeviceConnectionDomain.getDeviceInfo().getLocalFilesDomain();
        }
        // subscribeOn moves the load onto an I/O thread, and observeOn delivers onNext on the main
        // thread, where the view can be touched.
        Observable<List<DateGroupedFiles>> observable = mLocalFilesDomain.load(forceLoad)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        Subscriber<List<DateGroupedFiles>> subscriber = new Subscriber<List<DateGroupedFiles>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "local files load failed", e);
            }

            @Override
            public void onNext(List<DateGroupedFiles> dateGroupedFilesList) {
                Log.i(TAG, "video files loaded success");
                for (DateGroupedFiles dateGroupedFiles : dateGroupedFilesList) {
                    Log.i(TAG, "group: " + dateGroupedFiles.getCalendar());
                    // Drop empty files while iterating, via the iterator
                    Iterator<LocalVideoFile> iterator = dateGroupedFiles.getLocalVideoFiles().iterator();
                    while (iterator.hasNext()) {
                        LocalVideoFile file = iterator.next();
                        Log.i(TAG, "\tfile: " + file.getName());

                        Log.i(TAG, "\tpath: " + file.getRightPath());
                        // Zero-size files are removed from the group's own list in place; a group
                        // with files of size 0, 12 and 0 keeps one file, and a group left with no
                        // files is still passed to the view.
                        if (file.getSize() == 0) {
                            iterator.remove();
                        }
                    }
                }
                // The whole filtered list goes to the view in a single call.
                getMvpView().localFilesLoaded(dateGroupedFilesList);
            }
        };

        observable.subscribe(subscriber);
    }

    public void localFilesDelete(List<LocalFile> files) {

        // Uses the domain cached by localFilesLoaded.
        Observable<List<LocalFile>> observable = mLocalFilesDomain.deleteFiles(files)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        Subscriber<List<LocalFile>> subscriber = new Subscriber<List<LocalFile>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "local files delete failed", e);
            }

            @Override
            public void onNext(List<LocalFile> localFileList) {
                // Passes on the list the delete emits, so the view removes exactly those files
                // from its adapter.
                getMvpView().localFilesDelete(localFileList);
            }
        };

        observable.subscribe(subscriber);
    }

}
