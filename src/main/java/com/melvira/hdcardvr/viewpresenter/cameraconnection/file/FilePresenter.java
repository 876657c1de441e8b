/*
 * Drives a camera's file browser. It asks the device domain for the folder layout, for paged front
 * and rear file lists by category, for video thumbnails and for playback mode changes, and it
 * deletes files one after another. Each list or folder request returns a device Observable whose
 * string reply is parsed by PullXMLUtils on an io thread, then handed to FileView on the Android
 * main thread. The thumbnail methods instead return their Observable to the caller. Most methods
 * resolve mDeviceDomain lazily from the injected DeviceConnectionDomain. Only getLocalVideoThumb
 * sets mStorage, which thumbnail caching through getThumbFilePath reads, and deletion shares mList
 * and mPosition between deleteFileList and deleteFile's reply handler.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.melvira.hdcardvr.domain.DeviceConnectionDomain;
import com.melvira.hdcardvr.domain.device.DeviceDomain;
import com.melvira.hdcardvr.domain.device.file.FileFolder;
import com.melvira.hdcardvr.domain.device.file.VideoFile;
import com.melvira.hdcardvr.domain.error.FileError;
import com.melvira.hdcardvr.domain.storage.LocalStorage;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.pullxmlutils.PullXMLUtils;
import com.melvira.support.file.DirectoryUtil;
import com.melvira.support.mvp.BaseMvpPresenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FilePresenter extends BaseMvpPresenter<FileView>{

    private static final String TAG = "FilePresenter";

    /**
     * Supplied by FilePresenter_MembersInjector; every lazy lookup of the device domain and of
     * local storage goes through its getDeviceInfo().
     */
    @Inject
    DeviceConnectionDomain mDeviceConnectionDomain;

    /**
     * Resolved on first use from mDeviceConnectionDomain and kept afterwards;
     * getVideoThumbTryAgain, deleteFileList and deleteFile read it without resolving it, so
     * another method must have run first.
     */
    private DeviceDomain mDeviceDomain;
    private String mDeviceType;
    /**
     * Assigned only in getLocalVideoThumb; getThumbFilePath builds every cache path from its
     * remoteThumbDir().
     */
    private LocalStorage mStorage;
    /**
     * The batch given to deleteFileList; deleteFile's reply handler compares the accepted count
     * with this list's size, not with its own argument.
     */
    private List<VideoFile> mList;

    /**
     * Overwritten from the parser after each non-null folder reply in getFileFolder.
     */
    private String mVersion;


    /**
     * Count of accepted delete replies in the current batch; set to 0 by deleteFileList and again
     * after the last accepted reply.
     */
    private int mPosition = 0;

    /**
     * Resolves the device domain if needed and passes the type to setDeviceAPI; the type is also
     * kept for getDeviceType, which returns null until this runs.
     */
    public void setDeviceDomain(String deviceType) {
        if (mDeviceDomain == null) {
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }

        mDeviceType = deviceType;
        mDeviceDomain.setDeviceAPI(deviceType);
    }

    public String getDeviceType() { return mDeviceType; }

    /**
     * Sends get with Camera.Menu.Property, parses the reply into a FileFolder and passes it to the
     * view. A null reply reaches the view as a null folder; an error is only printed, so the view
     * gets no callback then.
     */
    public void getFileFolder(){
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
         mDeviceDomain.getFileFolder("get", "Camera.Menu.Property")
                .flatMap(new Func1<String, Observable<FileFolder>>() {
                    @Override
                    public Observable<FileFolder> call(String s) {
                        if (s != null) {
                            Log.i(TAG, " getFileFolder onNext: "+ s);
                            FileFolder mFileFolder;
                            // A new parser per reply; the version is read back from the same
                            // instance right after parsing, so folder and version come from one
                            // reply.
                            PullXMLUtils mPullXMLUtils = new PullXMLUtils();
                            mFileFolder = mPullXMLUtils.PullXmlParserFileFolder(s);
                            mVersion = mPullXMLUtils.getmVersion();

                            Log.i(TAG, "onNext: " + mVersion);

                            return Observable.just(mFileFolder);
                        }
                        return Observable.just(null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<FileFolder>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();

                    }

                    @Override
                    public void onNext(FileFolder folder) {
                        getMvpView().getFileFolder(folder);
                    }
                });
    }

    /**
     * 获取Normal视频文件
     * @param from list起始位置位置
     */
    public void getNormalFileList(final int from){
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }

        // The caller's from is sent with the request and passed back to the view on success and on
        // error, so the view can tell which offset a result belongs to.
        mDeviceDomain.getNormalFileList("dir",
                "Normal", "all", 10, from)
                .flatMap(new Func1<String, Observable<List<VideoFile>>>() {
                    @Override
                    public Observable<List<VideoFile>> call(String s) {
                        // A null reply becomes a null list through onNext rather than an error, so
                        // the view sees the same null as on failure.
                        if (s != null) {
                            Log.i(TAG, " getFileFolder onNext: " + s);
                            List<VideoFile> mVideoFileList;
                            mVideoFileList = new PullXMLUtils().PullXmlParserNormalFile(s);
                            return Observable.just(mVideoFileList);
                        }
                        return Observable.just(null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<VideoFile>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // On failure the view is still called, with a null list and the same from.
                        getMvpView().getNormalFileList(null, from);

                    }

                    @Override
                    public void onNext(List<VideoFile> list) {
                        getMvpView().getNormalFileList(list, from);
                    }
                });

    }


    /**
     * 获取Event视频文件
     * @param from list起始位置位置
     */
    public void getEventFileList(final int from){
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }

        // Same flow as getNormalFileList, with the Event list name, the Event parser and the
        // view's Event callback.
        mDeviceDomain.getEventFileList("dir",
                "Event", "all", 10, from)
                .flatMap(new Func1<String, Observable<List<VideoFile>>>() {
                    @Override
                    public Observable<List<VideoFile>> call(String s) {
                        if (s != null) {
                            Log.i(TAG, " getFileFolder onNext: " + s);
                            List<VideoFile> mVideoFileList;
                            mVideoFileList = new PullXMLUtils().PullXmlParserEventFile(s);
                            return Observable.just(mVideoFileList);
                        }
                        return Observable.just(null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<VideoFile>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        getMvpView().getEventFileList(null, from);

                    }

                    @Override
                    public void onNext(List<VideoFile> list) {
                        getMvpView().getEventFileList(list, from);
                    }
                });

    }


    /**
     * 获取Parking视频文件
     * @param from list起始位置位置
     */
    public void getParkingFileList(final int from){
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }

        // Same flow as getNormalFileList, for the Parking list and its parser and view callback.
        mDeviceDomain.getParkingFileList("dir",
                "Parking", "all", 10, from)
                .flatMap(new Func1<String, Observable<List<VideoFile>>>() {
                    @Override
                    public Observable<List<VideoFile>> call(String s) {
                        if (s != null) {
                            Log.i(TAG, " getFileFolder onNext: " + s);
                            List<VideoFile> mVideoFileList;
                            mVideoFileList = new PullXMLUtils().PullXmlParserParkingFile(s);
                            return Observable.just(mVideoFileList);
                        }
                        return Observable.just(null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<VideoFile>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        getMvpView().getParkingFileList(null, from);

                    }

                    @Override
                    public void onNext(List<VideoFile> list) {
                        getMvpView().getParkingFileList(list, from);
                    }
                });

    }


    /**
     * 获取Photo视频文件
     * @param from list起始位置位置
     */
    public void getPhotoFileList(final int from){
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }

        // Same flow as getNormalFileList, for the Photo list and its parser and view callback.
        mDeviceDomain.getPhotoFileList("dir",
                "Photo", "all", 10, from)
                .flatMap(new Func1<String, Observable<List<VideoFile>>>() {
                    @Override
                    public Observable<List<VideoFile>> call(String s) {
                        if (s != null) {
                            Log.i(TAG, " getFileFolder onNext: " + s);
                            List<VideoFile> mVideoFileList;
                            mVideoFileList = new PullXMLUtils().PullXmlParserPhotoFile(s);
                            return Observable.just(mVideoFileList);
                        }
                        return Observable.just(null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<VideoFile>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        getMvpView().getPhotoFileList(null, from);

                    }

                    @Override
                    public void onNext(List<VideoFile> list) {
                        getMvpView().getPhotoFileList(list, from);
                    }
                });

    }

    /**
     * 获取Rear Normal文件
     * @param from list起始位置位置
     */
    public void getRearNormalFileList(final int from) {
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }

        // Identical to getNormalFileList except that the command is reardir instead of dir and the
        // result goes to getRearNormalFileList on the view.
        mDeviceDomain.getNormalFileList("reardir",
                "Normal", "all", 10, from)
                .flatMap(new Func1<String, Observable<List<VideoFile>>>() {
                    @Override
                    public Observable<List<VideoFile>> call(String s) {
                        if (s != null) {
                            Log.i(TAG, " getRearNormalFileList onNext: " + s);
                            List<VideoFile> mVideoFileList;
                            mVideoFileList = new PullXMLUtils().PullXmlParserNormalFile(s);
                            return Observable.just(mVideoFileList);
                        }
                        return Observable.just(null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<VideoFile>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        getMvpView().getRearNormalFileList(null, from);

                    }

                    @Override
                    public void onNext(List<VideoFile> list) {
                        getMvpView().getRearNormalFileList(list, from);
                    }
                });

    }

    /**
     * 获取Rear Event文件
     * @param from list起始位置位置
     */
    public void getRearEventFileList(final int from) {
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }

        // Rear counterpart of getEventFileList: reardir command, Event parser, rear Event view
        // callback.
        mDeviceDomain.getEventFileList("reardir",
                "Event", "all", 10, from)
                .flatMap(new Func1<String, Observable<List<VideoFile>>>() {
                    @Override
                    public Observable<List<VideoFile>> call(String s) {
                        if (s != null) {
                            Log.i(TAG, " getRearEventFileList onNext: " + s);
                            List<VideoFile> mVideoFileList;
                            mVideoFileList = new PullXMLUtils().PullXmlParserEventFile(s);
                            return Observable.just(mVideoFileList);
                        }
                        return Observable.just(null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<VideoFile>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        getMvpView().getRearEventFileList(null, from);

                    }

                    @Override
                    public void onNext(List<VideoFile> list) {
                        getMvpView().getRearEventFileList(list, from);
                    }
                });
    }

    /**
     * 获取Rear Parking文件
     * @param from list起始位置位置
     */
    public void getRearParkingFileList(final int from) {
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }

        // Rear counterpart of getParkingFileList: reardir command, Parking parser, rear Parking
        // view callback.
        mDeviceDomain.getParkingFileList("reardir",
                "Parking", "all", 10, from)
                .flatMap(new Func1<String, Observable<List<VideoFile>>>() {
                    @Override
                    public Observable<List<VideoFile>> call(String s) {
                        if (s != null) {
                            Log.i(TAG, " getRearParkingFileList onNext: " + s);
                            List<VideoFile> mVideoFileList;
                            mVideoFileList = new PullXMLUtils().PullXmlParserParkingFile(s);
                            return Observable.just(mVideoFileList);
                        }
                        return Observable.just(null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<VideoFile>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        getMvpView().getRearParkingFileList(null, from);

                    }

                    @Override
                    public void onNext(List<VideoFile> list) {
                        getMvpView().getRearParkingFileList(list, from);
                    }
                });
    }

    /**
     * 获取Rear Photo文件
     * @param from list起始位置位置
     */
    public void getRearPhotoFileList(final int from) {
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }

        // Rear counterpart of getPhotoFileList: reardir command, Photo parser, rear Photo view
        // callback.
        mDeviceDomain.getPhotoFileList("reardir",
                "Photo", "all", 10, from)
                .flatMap(new Func1<String, Observable<List<VideoFile>>>() {
                    @Override
                    public Observable<List<VideoFile>> call(String s) {
                        if (s != null) {
                            Log.i(TAG, " getRearPhotoFileList onNext: " + s);
                            List<VideoFile> mVideoFileList;
                            mVideoFileList = new PullXMLUtils().PullXmlParserPhotoFile(s);
                            return Observable.just(mVideoFileList);
                        }
                        return Observable.just(null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<VideoFile>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        getMvpView().getRearPhotoFileList(null, from);

                    }

                    @Override
                    public void onNext(List<VideoFile> list) {
                        getMvpView().getRearPhotoFileList(list, from);
                    }
                });
    }

    /**
     * Fallback used by getVideoThumb. It sends set Playback enter, and only when the reply
     * contains OK does it wait 500 ms and fetch the thumbnail again. Any other reply, null
     * included, yields a null bitmap. A fetched bitmap is cached exactly as in getVideoThumb, and
     * this method makes no further attempt, so the retry chain ends here.
     */
    public Observable<Bitmap> getVideoThumbTryAgain(final String fileName, String folder, String type) {
        return mDeviceDomain.getThumbPrepare("set", "Playback", "enter")
            .subscribeOn(Schedulers.io())
            .flatMap(new Func1<String, Observable<Bitmap>>() {
                @Override
                public Observable<Bitmap> call(String s) {
                    if (s != null && s.contains("OK")) {
                        // Observable.timer runs on RxJava's computation scheduler by default, so
                        // the second fetch starts there 500 ms after the OK reply.
                        return Observable.timer(500, TimeUnit.MILLISECONDS)
                            .flatMap(new Func1<Long, Observable<Bitmap>>() {
                                @Override
                                public Observable<Bitmap> call(Long aLong) {
                                    return mDeviceDomain.getVideoThumb(fileName, folder, type);
                                }
                            });
                    }

                    return Observable.just(null);
                }
            })
            .flatMap(new Func1<Bitmap, Observable<Bitmap>>() {
                @Override
                public Observable<Bitmap> call(Bitmap bitmap) {
                    if (bitmap != null) {
                        String thumb_path = getThumbFilePath(fileName);
                        File thumb_file = new File(thumb_path);
                        File file_dir = new File(thumb_file.getParent());
                        // Directory creation is serialized across all presenter instances, because
                        // several thumbnail fetches on io threads may reach this point at once; a
                        // false result from mkdirs is only logged.
                        synchronized (FilePresenter.class) {
                            if (!file_dir.exists()) {
                                if (!file_dir.mkdirs()) {
                                    Log.i(TAG, "race condition? <if (!file_dir.exists() && !file_dir.mkdirs()) {>");
                                }
                            }
                        }
                        try {
                            // An existing cache file is never overwritten; the JPEG is written at
                            // quality 100 only when no file exists yet. A write failure is
                            // printed, and the bitmap is still emitted.
                            if (!thumb_file.exists()) {
                                FileOutputStream fOut = new FileOutputStream(thumb_file);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                fOut.flush();
                                fOut.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return Observable.just(bitmap);
                    }

                    return Observable.just(null);
                }
            });
    }

    /**
     * Fetches the thumbnail directly from the device. A non-null bitmap is written to the cache
     * path and emitted, while a null one triggers a single getVideoThumbTryAgain. No observeOn is
     * applied, so the caller chooses the thread that receives the result.
     */
    public Observable<Bitmap> getVideoThumb(final String fileName, String folder, String type) {
        if (mDeviceDomain == null) {
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }

        return mDeviceDomain.getVideoThumb(fileName, folder, type)
            .subscribeOn(Schedulers.io())
            .flatMap(new Func1<Bitmap, Observable<Bitmap>>() {
                @Override
                public Observable<Bitmap> call(Bitmap bitmap) {
                    if (bitmap != null) {
                        // getThumbFilePath throws IllegalArgumentException for a name that
                        // resolves outside the thumb directory; thrown inside flatMap, it reaches
                        // the subscriber as onError.
                        String thumb_path = getThumbFilePath(fileName);
                        File thumb_file = new File(thumb_path);
                        File file_dir = new File(thumb_file.getParent());
                        synchronized (FilePresenter.class) {
                            if (!file_dir.exists()) {
                                if (!file_dir.mkdirs()) {
                                    Log.i(TAG, "race condition? <if (!file_dir.exists() && !file_dir.mkdirs()) {>");
                                }
                            }
                        }
                        try {
                            if (!thumb_file.exists()) {
                                FileOutputStream fOut = new FileOutputStream(thumb_file);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                fOut.flush();
                                fOut.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return Observable.just(bitmap);
                    }

                    // Only this null branch reaches the retry, and its result, which may again be
                    // null, is emitted unchanged.
                    return getVideoThumbTryAgain(fileName, folder, type);
                }
            });
    }


    // 首先检查本地是否存在缓存
    // 如果本地不存在，就去获取
    public Observable<Bitmap> getLocalVideoThumb(final String fileName, final String folder, final String type) {
        if (mDeviceDomain == null) {
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }

        // Storage is resolved here so that the cache path can be built; getVideoThumb's cache
        // write also reads it.
        if (mStorage == null) {
            mStorage = mDeviceConnectionDomain.getDeviceInfo().getLocalStorage();
        }

        // No scheduler is set on this read, so the disk access runs on whatever thread subscribes
        // unless the caller adds subscribeOn.
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                try {
                    File thumb_file = new File(getThumbFilePath(fileName));
                    // A directory sitting at the cache path is removed first, so the exists check
                    // below succeeds only for a file.
                    if (thumb_file.exists() && thumb_file.isDirectory()) {
                        DirectoryUtil.remove(thumb_file);
                    }

                    Bitmap bitmap = null;
                    if (thumb_file.exists()) {
                        FileInputStream fis = new FileInputStream(thumb_file);
                        // BitmapFactory.decodeStream returns null for data it cannot decode, and
                        // that name then goes to the device just like a missing file.
                        bitmap = BitmapFactory.decodeStream(fis);
                        fis.close();
                    }

                    subscriber.onNext(bitmap);
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    // Any failure, including the IllegalArgumentException from getThumbFilePath,
                    // is reported as a single FileError, and the device fallback is skipped.
                    subscriber.onError(new FileError("unknown error"));
                }
            }
        })
        .flatMap(new Func1<Bitmap, Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call(Bitmap bitmap) {
                // Only a missing or undecodable cache file falls through to the device. For
                // example, the first call for a name fetches the thumbnail and writes name plus
                // SUFFIX, and a later call decodes that file without contacting the camera.
                if (bitmap == null) {
                    return getVideoThumb(fileName, folder, type);
                }
                return Observable.just(bitmap);
            }
        });
    }

    /**
     * Sends set Playback with the given value. The view gets setPlayBack(value) on any error, but
     * on success only when the reply is non-null and value equals enter; any other value produces
     * no view call on success.
     */
    public void setPlayBackFile(final String value){
        if (mDeviceDomain == null) {
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }

        mDeviceDomain.getThumbExit("set", "Playback", value)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        getMvpView().setPlayBack(value);
                    }

                    @Override
                    public void onNext(String s) {
                        Log.i(TAG, "onNext: " + s);

                        if(s != null){
                            if(value.equals("enter")){
                                getMvpView().setPlayBack(value);
                            }
                        }
                    }
                });
    }

    /**
     * 删除文件
     * @param mList 文件list
     */
    public void deleteFileList(List<VideoFile> mList){
        // Stores the batch and resets the counter before starting, so the reply handler in
        // deleteFile measures progress against this list.
        this.mList = mList;
        mPosition = 0;
        deleteFile(mList);
    }

    /**
     * Deletes one file at a time: concatMap waits for each device reply before sending the next
     * request, in list order. An empty list completes with no view callback. An error calls
     * deleteFailed, and because the stream then terminates, the remaining deletes are not sent.
     */
    public void deleteFile(List<VideoFile> list) {
        Observable
                .from(list)
                .concatMap(new Func1<VideoFile, Observable<String>>() {
                    @Override
                    public Observable<String> call(VideoFile videoFile) {
                        // Every slash in the name is replaced by a dollar sign before sending; for
                        // example, a/b.mp4 is sent as a$b.mp4.
                        return mDeviceDomain.deleteFile("del", videoFile.getName().replace("/", "$"));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        getMvpView().deleteFailed();

                    }

                    @Override
                    public void onNext(String s) {
                        // The camera answers "0\nOK" for a file it deleted; any other first line
                        // (e.g. "-1" for a file it no longer has) is a refusal.
                        if(s != null && s.split("\n")[0].trim().equals("0")){
                            // Only accepted replies count toward completion. After the last one,
                            // the counter resets to 0 and the view receives the whole list once.
                            mPosition++;
                            // Example with three files: replies of 0, 0 and 0 raise mPosition to
                            // 3, and the view receives the list. If the second reply is a refusal,
                            // deleteFailed fires, the count reaches only 2 after the third reply,
                            // and the view gets no deleteFile call for this batch.
                            if(mPosition == mList.size()){
                                mPosition = 0;

                                getMvpView().deleteFile(mList);
                            }
                        }
                        else {
                            // A null or refused reply from the device is treated as a failed delete.
                            getMvpView().deleteFailed();
                        }
                    }
                });
    }

    /**
     * Joins remoteThumbDir, a separator, fileName and SUFFIX, then checks that the canonical form
     * of that path stays under the canonical thumb directory. For example, fileName ../x
     * canonicalizes to a path beside the thumb directory, so IllegalArgumentException is thrown.
     * An IOException from canonicalization is rethrown wrapped in the same exception type.
     */
    private String getThumbFilePath(String fileName) {
        String thumbDir = mStorage.remoteThumbDir() + File.separator;
        String thumbPath = thumbDir + fileName + SUFFIX;
        try {
            String basePath = new File(thumbDir).getCanonicalPath();
            // The trailing separator makes the prefix test match whole directory names: without
            // it, a base of /t would also accept /t2/x.jpg.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            if (!new File(thumbPath).getCanonicalPath().startsWith(basePath)) {
                throw new IllegalArgumentException("invalid thumb file name: " + fileName);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return thumbPath;
    }


    /**
     * Appended to the raw file name, so a.mp4 is cached as a.mp4.jpg.
     */
    public static final String SUFFIX = ".jpg";

}
