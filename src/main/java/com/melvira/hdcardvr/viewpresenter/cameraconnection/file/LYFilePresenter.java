/*
 * Loads a dashcam's remote file listing, splits it into per-camera and per-folder lists for the
 * view, fetches and caches video thumbnails, and deletes remote files. Every device call goes
 * through a DeviceDomain taken lazily from the injected DeviceConnectionDomain, so that field must
 * be injected before any public method runs. Listing and deletion do their device work on the io
 * scheduler and report to the LYFileView on the main thread. The thumbnail methods return
 * Observables and leave the observing thread to the caller. The category lists and mIndex are
 * shared state that each listing or deletion call overwrites.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.melvira.hdcardvr.domain.DeviceConnectionDomain;
import com.melvira.hdcardvr.domain.device.DeviceDomain;
import com.melvira.hdcardvr.domain.device.command.LYCommand;
import com.melvira.hdcardvr.domain.device.file.LYRemoteFile;
import com.melvira.hdcardvr.domain.error.FileError;
import com.melvira.hdcardvr.domain.storage.LocalStorage;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.pullxmlutils.PullXMLUtils;
import com.melvira.support.file.DirectoryUtil;
import com.melvira.support.mvp.BaseMvpPresenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LYFilePresenter extends BaseMvpPresenter<LYFileView> {
    private static final String TAG = "LYFilePresenter";
    /**
     * Set only by getLocalVideoThumb, but getThumbFilePath reads it, so getLocalVideoThumb has to
     * have run before getVideoThumb is called on its own.
     */
    private LocalStorage mStorage;
    /**
     * Resolved on first use by each public method and reused after that.
     */
    private DeviceDomain mDeviceDomain;

    @Inject
    DeviceConnectionDomain mDeviceConnectionDomain;

    /**
     * Filled by getAllRemoteFiles and cleared rather than replaced, so the view receives the same
     * list objects on every listing and sees their contents change after each clear.
     */
    private List<LYRemoteFile> mRemoteVideoFileFrontList = new ArrayList<>();
    private List<LYRemoteFile> mRemoteVideoFileRearList = new ArrayList<>();
    private List<LYRemoteFile> mRemoteImageFileFrontList = new ArrayList<>();
    private List<LYRemoteFile> mRemoteImageFileRearList = new ArrayList<>();
    private List<LYRemoteFile> mRemoteVideoFileSingleList = new ArrayList<>();
    private List<LYRemoteFile> mRemoteImageFileSingleList = new ArrayList<>();

    /**
     * RO lists hold videos whose device path contains the substring "RO", matched
     * case-sensitively.
     */
    private List<LYRemoteFile> mRemoteVideoFileFrontRoList = new ArrayList<>();
    private List<LYRemoteFile> mRemoteVideoFileRearRoList = new ArrayList<>();
    private List<LYRemoteFile> mRemoteVideoFileSingleRoList = new ArrayList<>();

    /**
     * Countdown of non-null delete replies that deleteFileList still expects; reaching zero
     * reports the whole list as deleted.
     */
    private int mIndex = 0;

    /**
     * Asks the device for its file listing (command 3015), parses the XML into LYRemoteFile
     * objects, sorts them into the category lists and hands every list to the view with caseType,
     * or a null list with -1 on failure.
     */
    public void getAllRemoteFiles(int caseType) {
        if (mDeviceDomain == null) {
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }

        mDeviceDomain.sendCommand(1, 3015)
                .flatMap(new Func1<String, Observable<List<LYRemoteFile>>>() {
                    @Override
                    public Observable<List<LYRemoteFile>> call(String xmlString) {
                        // A null reply is passed on as a null list, so the parser never sees null
                        // and onNext reports the failure.
                        if (xmlString == null) {
                            return Observable.just(null);
                        }
                        PullXMLUtils pullParser = new PullXMLUtils();
                        List<LYRemoteFile> list = pullParser.PullXmlParseRemoteFiles(xmlString);
                        return Observable.just(list);
                    }
                })
                .flatMap(new Func1<List<LYRemoteFile>, Observable<List<LYRemoteFile>>>() {
                    @Override
                    public Observable<List<LYRemoteFile>> call(List<LYRemoteFile> fileList) {
                        // A null list skips sorting, so the category lists keep whatever the
                        // previous listing left in them.
                        if (fileList == null) {
                            return Observable.just(null);
                        }

                        // Sort files into rear ("B" suffix) / front and read-only ("RO" path) lists
                        mRemoteVideoFileFrontList.clear();
                        // Clearing first makes each call replace the previous listing instead of
                        // appending to it; the Single lists and the rear image list are not
                        // touched here.
                        mRemoteVideoFileRearList.clear();
                        mRemoteImageFileFrontList.clear();
                        mRemoteImageFileRearList.clear();
                        mRemoteVideoFileFrontRoList.clear();
                        mRemoteVideoFileRearRoList.clear();
                        // Branch order matters: RO checks come before the plain ones, and "B."
                        // checks before the bare extension, because a name ending "B.MOV" also
                        // ends ".MOV". For example "0001B.MOV" on a path containing "RO" lands in
                        // the rear RO list, while "0001A.MOV" on the same path goes to the front
                        // RO list.
                        for(LYRemoteFile file : fileList){
                            if(file.getName().endsWith("B.MOV") && file.getPath().contains("RO")){
                                mRemoteVideoFileRearRoList.add(file);
                            }else if(file.getName().endsWith(".MOV") && file.getPath().contains("RO")){
                                mRemoteVideoFileFrontRoList.add(file);
                            }else if(file.getName().endsWith("B.MOV")){
                                mRemoteVideoFileRearList.add(file);
                            }else if(file.getName().endsWith(".MOV")){
                                mRemoteVideoFileFrontList.add(file);
                            }else if(file.getName().endsWith(".JPG")){
                                mRemoteImageFileFrontList.add(file);
                            }else if((file.getName().endsWith("B.MP4") || file.getName().endsWith("B.TS")) && file.getPath().contains("RO")){
                                mRemoteVideoFileRearRoList.add(file);
                            }else if((file.getName().endsWith(".MP4") || file.getName().endsWith(".TS")) && file.getPath().contains("RO")){
                                mRemoteVideoFileFrontRoList.add(file);
                            }else if(file.getName().endsWith("B.MP4") || file.getName().endsWith("B.TS")){
                                mRemoteVideoFileRearList.add(file);
                            }else if(file.getName().endsWith(".MP4") || file.getName().endsWith(".TS")){
                                mRemoteVideoFileFrontList.add(file);
                            }else{
                                mRemoteVideoFileFrontList.add(file);
                            }
                        }
                        // Emits the full unsorted list; the sorted lists reach the view through
                        // the fields.
                        return Observable.just(fileList);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<LYRemoteFile>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any error in the chain, from the device call or from parsing, reports a
                        // null list with caseType -1.
                        getMvpView().getAllRemoteFiles(null, -1);
                    }

                    @Override
                    public void onNext(List<LYRemoteFile> remoteList) {
                        if (remoteList == null) {
                            getMvpView().getAllRemoteFiles(null, -1);
                        } else {
                            Log.d(TAG, "onNext: list.length = " + remoteList.size());
                            Log.d(TAG, "-------------------------------------------");
                            for (LYRemoteFile file : remoteList) {
                                Log.d(TAG, "onNext: name = " + file.getName());
                                Log.d(TAG, "onNext: time = " + file.getTime());
                                Log.d(TAG, "onNext: path = " + file.getPath());
                                Log.d(TAG, "-------------------------------------------");
                            }
                            // caseType is replaced by 4 whenever the front video list is empty, so
                            // a listing holding only "0001B.MOV" reports 4 to every callback.
                            int index = caseType;
                            if (mRemoteVideoFileFrontList.isEmpty()) {
                                index = 4;
                            }
                            // An empty but non-null listing notifies the view of nothing, not even
                            // getAllRemoteFiles.
                            if (remoteList.size() > 0) {
                                getMvpView().getAllRemoteFiles(remoteList, index);
                                getMvpView().getRemoteVideoFileFront(mRemoteVideoFileFrontList, index);
                                getMvpView().getRemoteVideoFileRear(mRemoteVideoFileRearList, index);
                                getMvpView().getRemoteImageFileFront(mRemoteImageFileFrontList, index);
                                getMvpView().getRemoteVideoFileRoFront(mRemoteVideoFileFrontRoList, index);
                                getMvpView().getRemoteVideoFileRoRear(mRemoteVideoFileRearRoList, index);
                            }
                        }
                    }

                });
    }

    /**
     * Returns a thumbnail for a remote video. It reads the local cache file named after name when
     * that file can be decoded, and otherwise fetches the image from the device at path through
     * getVideoThumb.
     */
    public Observable<Bitmap> getLocalVideoThumb(String name, String path) {
        if (mDeviceDomain == null) {
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        if (mStorage == null) {
            mStorage = mDeviceConnectionDomain.getDeviceInfo().getLocalStorage();
        }
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            public void call(Subscriber<? super Bitmap> subscriber) {
                try {
                    // getThumbFilePath runs inside the try, so a rejected name becomes a FileError
                    // like any other failure.
                    File file = new File(getThumbFilePath(name));
                    // A directory occupying the thumbnail path is removed so the path can later be
                    // written as a file.
                    if (file.exists() && file.isDirectory()) {
                        DirectoryUtil.remove(file);
                    }
                    Bitmap bitmap = null;
                    // A missing or undecodable file leaves bitmap null, which triggers the device
                    // fetch below.
                    if (file.exists()) {
                        FileInputStream is = new FileInputStream(file);
                        bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                    }

                    subscriber.onNext(bitmap);
                    subscriber.onCompleted();
                } catch (Throwable t) {
                    subscriber.onError(new FileError("unknown error"));
                }
            }
        })
                .flatMap(new Func1<Bitmap, Observable<Bitmap>>() {
                    public Observable<Bitmap> call(Bitmap bitmap) {
                        if (bitmap == null) {
                            return getVideoThumb(name,path);
                        } else {
                            return Observable.just(bitmap);
                        }
                    }
                });
    }

    /**
     * Fetches a thumbnail for path from the device (command 4001) and saves it as a quality-100
     * JPEG at the path derived from name, unless a file already exists there. It emits the bitmap,
     * or null when the device returned none.
     */
    public Observable<Bitmap> getVideoThumb(final String name,String path) {
        if (mDeviceDomain == null) {
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }

        return mDeviceDomain.getThumb(path, 1, 4001)
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<Bitmap, Observable<Bitmap>>() {
                    public Observable<Bitmap> call(Bitmap bitmap) {
                        if (bitmap != null) {
                            String fileName = getThumbFilePath(name);
                            File file = new File(fileName);
                            File file_dir = new File(file.getParent());

                            // Directory creation is serialized on FilePresenter.class. A failed
                            // mkdirs is only logged, after which opening the stream below fails
                            // with an IOException and is handled there.
                            synchronized (FilePresenter.class) {
                                if (!file_dir.exists() && !file_dir.mkdirs()) {
                                    Log.i(TAG, "race condition? <if (!file_dir.exists() && !file_dir.mkdirs()) {>");
                                }
                            }

                            try {
                                // An existing file is kept as it is, so a cached thumbnail is
                                // never overwritten.
                                if (!file.exists()) {
                                    FileOutputStream fos = new FileOutputStream(file);
                                    try {
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                        fos.flush();
                                    } finally {
                                        fos.close();
                                    }
                                }
                            } catch (IOException e) {
                                // Removes any partially written file so getLocalVideoThumb will
                                // not pick it up later; the bitmap is still emitted.
                                file.delete();
                                e.printStackTrace();
                            }

                            return Observable.just(bitmap);
                        }

                        return Observable.just(null);
                    }
                });
    }

    /**
     * Extension appended to every cached thumbnail name.
     */
    public final static String SUFFIX = ".jpg";

    /**
     * Builds remoteThumbDir/name.jpg and rejects any name whose canonical path leaves that
     * directory. With dir "/t", name "a" gives "/t/a.jpg", while "../a" canonicalizes to "/a.jpg",
     * which does not start with "/t/" and so throws IllegalArgumentException.
     */
    private String getThumbFilePath(String name) {
        String dir = String.valueOf(mStorage.remoteThumbDir());
        String path = dir + File.separator + name + SUFFIX;
        try {
            String base = new File(dir + File.separator).getCanonicalPath();
            // The trailing separator stops a sibling such as "/tx/a.jpg" from passing the prefix
            // test for "/t".
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            if (!new File(path).getCanonicalPath().startsWith(base)) {
                throw new IllegalArgumentException("invalid thumbnail name: " + name);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid thumbnail name: " + name, e);
        }
        return path;
    }


    /**
     * Deletes each file on the device in list order, one request at a time (command 4003 with the
     * file's path), and sends command 3021 after each accepted delete. The view gets
     * deleteRemoteFileList once every file has produced a non-null reply, and deleteFailed for
     * each rejection or on an error.
     */
    public void deleteFileList(final List<LYRemoteFile> list) {
        if (mDeviceDomain == null) {
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }

        // An empty list leaves mIndex at 0 and emits nothing, so neither callback fires.
        mIndex = list.size();

        Observable.from(list)
                .concatMap(new Func1<LYRemoteFile, Observable<String>>() {
                    @Override
                    public Observable<String> call(LYRemoteFile remotefile) {
                        return mDeviceDomain.sendCommand(1, 4003, remotefile.getPath());
                    }
                })

                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String str) {
                        PullXMLUtils pullXMLUtils = new PullXMLUtils();
                        return Observable.just(pullXMLUtils.PullXmlParseCommand(str));
                    }
                })

                .concatMap(new Func1<LYCommand, Observable<String>>() {
                    @Override
                    public Observable<String> call(LYCommand command) {
                        Log.d(TAG, "onNext: cmd = " + command.getCmd());
                        Log.d(TAG, "onNext: status = " + command.getStatus());
                        // Only status "0" moves on to command 3021; any other status becomes null
                        // and is reported as deleteFailed.
                        if (command.getStatus().equals("0")) {
                            return mDeviceDomain.sendCommand(1, 3021);
                        } else {
                            return Observable.just(null);
                        }

                    }
                })

                .concatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String str) {
                        // Passes a rejection through as null without parsing.
                        if (str == null) {
                            return Observable.just(null);
                        }
                        PullXMLUtils pullXMLUtils = new PullXMLUtils();
                        return Observable.just(pullXMLUtils.PullXmlParseCommand(str));
                    }
                })

                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LYCommand>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        getMvpView().deleteFailed();
                    }

                    @Override
                    public void onNext(LYCommand command) {
                        // A null here is a rejected delete. The chain continues with the remaining
                        // files, but mIndex is not decremented, so deleteRemoteFileList cannot
                        // fire for this call.
                        if (command == null) {
                            getMvpView().deleteFailed();
                        } else {
                            Log.d(TAG, "onNext: cmd = " + command.getCmd());
                            Log.d(TAG, "onNext: status = " + command.getStatus());

                            // With three files mIndex starts at 3 and falls to 2, 1 and 0, so only
                            // the third successful reply reports the list.
                            mIndex--;
                            if (mIndex == 0)
                                getMvpView().deleteRemoteFileList(list);
                        }

                    }
                });
    }

}
