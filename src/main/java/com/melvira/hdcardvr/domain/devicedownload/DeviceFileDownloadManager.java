/*
 * Downloads files from a connected device over HTTP into local storage directories through one
 * process-wide instance. Callers register one progress listener per file with addDownloadListener,
 * then pass the file list to download, which pairs each queued file with the next listener and
 * starts it through startDownload; the mDownloadNow flag makes the loop start a file only after
 * the previous one has ended. Each transfer writes to a ".temp" sibling, renames it to the final
 * name on success and deletes it on failure, while progress percentages travel through an RxJava
 * pipeline to the main thread. When the last paired download completes, the OnCompleteListener
 * receives true, and any error reports false. Storage and the completion listener must be set
 * before downloading.
 */
package com.melvira.hdcardvr.domain.devicedownload;

import android.util.Log;

import com.melvira.hdcardvr.domain.device.DeviceDomain;
import com.melvira.hdcardvr.domain.device.file.BaseFile;
import com.melvira.hdcardvr.domain.storage.LocalStorage;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.DeviceFileDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Holds the shared download state; callers reach it through getImpl, so the queues, flag and
 * current call are shared by every caller.
 */
public class DeviceFileDownloadManager {
    private static final String TAG="DeviceFileDownloadManager";
    private LocalStorage mStorage;
    /**
     * Last list handed to download; used there only to fill mDownloadList.
     */
    private List<BaseFile> mList=new ArrayList<>();
    /**
     * Files waiting to start: filled by download, drained one per file the loop takes, emptied by
     * stopDownload.
     */
    private LinkedBlockingDeque<BaseFile> mDownloadList = new LinkedBlockingDeque<>();
    /**
     * Listeners waiting to be paired with files, in the order added; each file the loop takes
     * consumes one.
     */
    private LinkedBlockingQueue<DeviceFileDownloadListener> mDeviceFileDownloadListeners = new LinkedBlockingQueue<>();
    /**
     * True while a transfer started by the download loop is running; set on the caller's thread
     * and cleared by the main-thread subscriber, hence volatile.
     */
    private volatile boolean mDownloadNow = false;
    private OkHttpClient mOkHttpClient = new OkHttpClient();
    private DeviceDomain mDeviceDomain;
    /**
     * Listener paired with the file most recently taken by download.
     */
    private DeviceFileDownloadListener mDownloadListener;
    /**
     * Last percentage emitted by the progress-reporting startDownload; shared by every transfer
     * and reset to 0 when one ends or when the target already exists.
     */
    private int mProgress=0;
    /**
     * Most recent OkHttp call from either startDownload variant; stopDownload cancels it.
     */
    private Call mDownloadCall;
    private OnCompleteListener mCompletelistener;

    /**
     * Initialization-on-demand holder: the JVM creates INSTANCE on the first getImpl call, once
     * and thread-safely.
     */
    private static final class HolderClass {
        private static final DeviceFileDownloadManager INSTANCE = new DeviceFileDownloadManager();
    }

    public static DeviceFileDownloadManager getImpl() {
        return HolderClass.INSTANCE;
    }

    public void setDeviceDomain(DeviceDomain mDeviceDomain) {
        this.mDeviceDomain = mDeviceDomain;
    }

    public void setStorage(LocalStorage storage){
        this.mStorage=storage;
    }

    public void setOnCompleteListener(OnCompleteListener listener){
       this.mCompletelistener=listener;
    }

    /**
     * Queues every file in list, then starts them one at a time while both a queued file and an
     * unused listener remain; files left when listeners run out stay queued. dir "Photo" writes to
     * the image directory, anything else to the video directory. Requires setStorage first.
     */
    public void download(List<BaseFile> list,String dir){
        this.mList=list;

        // add all files to download task list.
        for (BaseFile f : this.mList){
            mDownloadList.add(f);
        }

        // take a download file task and a file download listener in turn.
        // => real download task => real download listener.
        while (!mDownloadList.isEmpty() && !mDeviceFileDownloadListeners.isEmpty()){
            try {
                // While a transfer runs, the loop spins here re-reading the volatile flag until
                // the main-thread subscriber of startDownload clears it.
                if (mDownloadNow==false){
                    mDownloadNow = true;
                    // Pairs the head file with the head listener; the pair stays fixed for this
                    // transfer.
                    BaseFile bfToDownload = mDownloadList.take();
                    mDownloadListener = mDeviceFileDownloadListeners.take();
                    String urlToDownload = bfToDownload.getUrl();
                    Log.i(TAG, "download: url "+urlToDownload);
                    String pathToWrite;
                    // The name is appended as-is, with no separator added.
                    if (dir.equals("Photo")){
                        pathToWrite = mStorage.imageDir() + bfToDownload.getName();
                    }else {
                        pathToWrite = mStorage.videoDir() + bfToDownload.getName();
                    }
                    Log.i(TAG, "download: path "+pathToWrite);
                    String baseDir = dir.equals("Photo") ? mStorage.imageDir() : mStorage.videoDir();
                    // Rejects names that resolve outside the chosen directory, such as ones
                    // containing "../"; the flag is reset so the next file can start, and the
                    // listener already taken is not put back.
                    if (!isInsideDir(baseDir, pathToWrite)){
                        Log.i(TAG, "download: skip file outside storage dir "+pathToWrite);
                        mDownloadNow = false;
                        continue;
                    }
                    // Returns at once; the transfer runs asynchronously and clears mDownloadNow
                    // when it ends.
                    startDownload(urlToDownload, pathToWrite, mDownloadListener);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the GPS track for a video: both names have every ".MOV" replaced by ".NMEA", so
     * local "A.MOV" becomes gpsdataDir plus "A.NMEA". Uses the silent startDownload, so no
     * listener, progress, completion callback or mDownloadNow change is involved.
     */
    public void download(String remoteName,String localName){
        String localPath = mStorage.gpsdataDir() + localName.replace(".MOV",".NMEA");
        if (!isInsideDir(mStorage.gpsdataDir(), localPath)){
            Log.i(TAG, "download: skip file outside storage dir "+localPath);
            return;
        }
        startDownload(remoteName.replace(".MOV",".NMEA")
                , localPath
        );
    }

    /**
     * Reports whether path lies strictly below dir after resolving ".", ".." and symbolic links
     * through canonical paths; any IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String path){
        try {
            // Appending "." and taking the parent turns a dir with a trailing separator into the
            // directory itself: "/data/img/" gives "/data/img/.", parent "/data/img". Without the
            // separator, "/data/img" gives "/data/img.", whose parent is "/data".
            File base = new File(dir + ".").getAbsoluteFile().getParentFile().getCanonicalFile();
            File target = new File(path).getAbsoluteFile().getCanonicalFile();
            // Walks the target's ancestors starting from its parent, so a path equal to the base
            // returns false; "/data/img/../x.jpg" becomes "/data/x.jpg", whose ancestors "/data"
            // and "/" never match "/data/img".
            for (File f = target.getParentFile(); f != null; f = f.getParentFile()){
                if (f.equals(base)){
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Downloads url to savePath, reporting percentages to listener on the main thread, and drives
     * the download loop's state: it clears mDownloadNow and notifies the OnCompleteListener on
     * completion or error.
     */
    public void startDownload(String url, String savePath, DeviceFileDownloadListener listener){

        Observable.create(
                new Observable.OnSubscribe<Integer>() {
                    @Override
                    public void call(Subscriber<? super Integer> subscriber) {
                        File saveFile = new File(savePath);
                        // An existing final file counts as done: 100 is emitted and the stream
                        // completes with no request.
                        if (saveFile.exists()){
                            mProgress = 0;
                            subscriber.onNext(100);
                            subscriber.onCompleted();
                            return;
                        }

                        // Bytes go to savePath plus ".temp" first, so savePath only appears after
                        // a full transfer, which is what the exists check above relies on.
                        String tempName = savePath + ".temp";
                        File file = new File(tempName);
                        File file_dir = new File(file.getParent());

                        try {
                            // Directory creation is serialised on the class lock because two
                            // transfers may try to create the same directory at once.
                            synchronized (DeviceFileDownloadManager.class){
                                if (!file_dir.exists() && !file_dir.mkdirs()) {
                                    Log.i(TAG,"race condition? <if (!file_dir.exists() && !file_dir.mkdirs()) {>");
                                    subscriber.onError(new IOException("cannot create dir " + file_dir));
                                    return ;
                                }
                            }

                            // A leftover temp file from an earlier attempt is removed and a fresh
                            // empty one created; failure of either step ends the stream with an
                            // IOException.
                            if (file.exists() && !file.delete()){
                                Log.i(TAG, "call: delete old file ");
                                subscriber.onError(new IOException("cannot delete " + tempName));
                                return;
                            }

                            if (!file.exists() && !file.createNewFile()){
                                Log.i(TAG, "Download: create file failed!");
                                subscriber.onError(new IOException("cannot create " + tempName));
                                return;
                            }

                        } catch (IOException e) {
                            Log.i(TAG, "Download: ---------");
                            e.printStackTrace();
                            subscriber.onError(e);
                            return;
                        }

                        Request request = new Request.Builder().url(url).build();

                        // enqueue runs the request on OkHttp's own threads, so the callbacks below
                        // emit from there rather than from the io scheduler.
                        mOkHttpClient.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {

                                Log.d(TAG,"onFailure: ");
                                // The failed call is recorded and cancelled, the partial temp file
                                // removed, and the error passed on so the subscriber resets state
                                // and reports failure.
                                mDownloadCall = call;
                                mDownloadCall.cancel();

                                File brokenFile = new File(tempName);
                                if (brokenFile.exists()){
                                    if (brokenFile.delete()){
                                        Log.i(TAG, "onFailure: delete broken file");
                                    }
                                }
                                e.printStackTrace();
                                subscriber.onError(e);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                mDownloadCall = call;

                                InputStream is = null;
                                // Each read takes up to 2 MiB (2,097,152 bytes) before writing it
                                // out.
                                byte[] buf = new byte[1024 * 1024 * 2];    //2M buf
                                int len = 0;
                                FileOutputStream fos = null;

                                try {
                                    // Non-2xx status codes go to the catch block below, which
                                    // deletes the temp file and emits the error.
                                    if (!response.isSuccessful()) {
                                        throw new IOException("HTTP " + response.code());
                                    }
                                    is = response.body().byteStream();
                                    // contentLength is -1 when the server sends no length; the
                                    // percentage below is then negative and no progress is
                                    // emitted.
                                    long total = response.body().contentLength();

                                    fos = new FileOutputStream(file);
                                    long sum = 0;
                                    int progress;


                                    while ((len = is.read(buf)) != -1) {
                                        fos.write(buf, 0, len);
                                        sum += len;
                                        // Percentage of bytes received: 3,000,000 of 12,000,000
                                        // bytes gives 25.
                                        progress = (int) (sum * 1.0f / total * 100);
                                        //下载中

                                        if (progress - mProgress >= 1){
                                            mProgress = progress;
                                            Log.d("h_bl", "progress=" + mProgress);
                                            subscriber.onNext(mProgress);
                                        }

                                    }
                                    fos.flush();
                                    //下载完成
                                    Log.d(TAG,"文件下载成功");

                                    // The temp file becomes the final file; the stream completes
                                    // whether or not the rename succeeds.
                                    File downloadedFile = new File(tempName);
                                    if (downloadedFile.exists()){
                                        if (downloadedFile.renameTo(new File(savePath)))
                                            Log.i(TAG, "onResponse: rename");
                                    }
                                    subscriber.onCompleted();
                                } catch (Exception e) {
                                    Log.d(TAG,"文件下载失败");

                                    // Any failure while reading or writing deletes the partial
                                    // temp file so a later attempt starts clean.
                                    File brokenFile = new File(tempName);
                                    if (brokenFile.exists() && brokenFile.delete()){
                                            Log.i(TAG, "onFailure: delete broken file");
                                    }

                                    e.printStackTrace();
                                    subscriber.onError(e);
                                } finally {
                                    if (is != null)
                                        try {
                                            is.close();
                                        } catch (IOException e) {
                                        }
                                    if (fos != null)
                                        try {
                                            fos.close();
                                        } catch (IOException e) {
                                        }
                                    // Reset for the next transfer, since mProgress is shared
                                    // across transfers.
                                    mProgress = 0;
                                }
                            }
                        });
                    }
                }
        )
        .subscribeOn(Schedulers.io())
        .debounce(200, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
                new Subscriber<Integer>() {
                    // Runs on the main thread via observeOn. debounce passes a value only after
                    // 200 ms without a newer one, so the listener sees a thinned sequence; the
                    // last pending value is still delivered when the stream completes.
                    @Override
                    public void onCompleted() {
                        Log.i(TAG, "onCompleted: ");
                        mDownloadNow = false;
                        // Success is reported only when no file and no listener remain, that is
                        // after the last paired download.
                        if (mDownloadList.isEmpty() && mDeviceFileDownloadListeners.isEmpty()){
                            mCompletelistener.complete(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        mDownloadNow = false;
                        // Any single failure reports false, even while files are still queued;
                        // mCompletelistener must be set beforehand.
                        mCompletelistener.complete(false);
                        Log.i(TAG, "onError: ");
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Integer integer) {
                        Log.i(TAG, "onNext: "+integer);
                        // Delivers the debounced percentage to the listener paired with this file.
                        listener.progress(integer);
                    }
                }
        );
    }

    /**
     * Same temp-file download as the listener variant, without progress: setup failures only log
     * and return without signalling the subscriber, the subscriber only logs, and mProgress,
     * mDownloadNow and the completion listener are left untouched.
     */
    public void startDownload(String url, String path){

        Observable.create(
                new Observable.OnSubscribe<Integer>() {
                    @Override
                    public void call(Subscriber<? super Integer> subscriber) {
                        File saveFile = new File(path);
                        // An existing target completes at once with no request.
                        if (saveFile.exists()){
                            subscriber.onCompleted();
                            return;
                        }

                        String tempName = path + ".temp";
                        File file = new File(tempName);
                        File file_dir = new File(file.getParent());

                        try {
                            synchronized (DeviceFileDownloadManager.class){
                                if (!file_dir.exists() && !file_dir.mkdirs()) {
                                    Log.i(TAG,"race condition? <if (!file_dir.exists() && !file_dir.mkdirs()) {>");
                                    return ;
                                }
                            }

                            if (file.exists() && !file.delete()){
                                Log.i(TAG, "call: delete old file ");
                                return;
                            }

                            if (!file.exists() && !file.createNewFile()){
                                Log.i(TAG, "Download: create file failed!");
                                return;
                            }

                        } catch (IOException e) {
                            Log.i(TAG, "Download: ---------");
                            e.printStackTrace();
                            return;
                        }

                        Request request = new Request.Builder().url(url).build();

                        mOkHttpClient.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {

                                Log.d(TAG,"onFailure: ");
                                // Recorded and cancelled as in the other variant; the temp file is
                                // deleted but the error is only logged, not passed to the
                                // subscriber.
                                mDownloadCall = call;
                                mDownloadCall.cancel();

                                File brokenFile = new File(tempName);
                                if (brokenFile.exists()){
                                    if (brokenFile.delete()){
                                        Log.i(TAG, "onFailure: delete broken file");
                                    }
                                }
                                e.printStackTrace();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                mDownloadCall = call;

                                InputStream is = null;
                                byte[] buf = new byte[1024 * 1024 * 2];    //2M buf
                                int len = 0;
                                FileOutputStream fos = null;

                                try {
                                    if (!response.isSuccessful()) {
                                        throw new IOException("HTTP " + response.code());
                                    }
                                    is = response.body().byteStream();
                                    response.body().contentLength();

                                    fos = new FileOutputStream(file);

                                    while ((len = is.read(buf)) != -1) {
                                        fos.write(buf, 0, len);
                                    }
                                    fos.flush();
                                    //下载完成
                                    Log.d(TAG,"文件下载成功");

                                    File downloadedFile = new File(tempName);
                                    if (downloadedFile.exists()){
                                        if (downloadedFile.renameTo(new File(path)))
                                            Log.i(TAG, "onResponse: rename");
                                    }
                                    subscriber.onCompleted();
                                } catch (Exception e) {
                                    Log.d(TAG,"文件下载失败");

                                    File brokenFile = new File(tempName);
                                    if (brokenFile.exists() && brokenFile.delete()){
                                            Log.i(TAG, "onFailure: delete broken file");
                                    }

                                    e.printStackTrace();
                                    subscriber.onError(e);
                                } finally {
                                    if (is != null)
                                        try {
                                            is.close();
                                        } catch (IOException e) {
                                        }
                                    if (fos != null)
                                        try {
                                            fos.close();
                                        } catch (IOException e) {
                                        }
                                }
                            }
                        });
                    }
                }
        )
        .subscribeOn(Schedulers.io())
        .debounce(200, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
                new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                        Log.i(TAG, "onCompleted: ");
                    }

                    @Override
                    public void onError(Throwable e) {

                        Log.i(TAG, "onError: ");
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Integer integer) {
                        Log.i(TAG, "onNext: "+integer);
                    }
                }
        );
    }

    /**
     * Drops all queued files and unused listeners, cancels the most recent call from either
     * startDownload variant, and clears the flag.
     */
    public void stopDownload(){
        if (!mDownloadList.isEmpty()){
            mDownloadList.clear();
        }

        if (!mDeviceFileDownloadListeners.isEmpty()){
            mDeviceFileDownloadListeners.clear();
        }

        if (mDownloadCall!=null){
            if (!mDownloadCall.isCanceled()){
                mDownloadCall.cancel();
            }
        }
        // Cleared here as well as in the subscriber, so a new download can start without waiting
        // for the cancelled transfer's callbacks.
        mDownloadNow=false;
    }

    /**
     * Call once per file before download, since download starts a file only when an unused
     * listener is queued; listeners are consumed in the order added.
     */
    public void addDownloadListener(DeviceFileDownloadListener listener){
        mDeviceFileDownloadListeners.add(listener);
    }

    /**
     * Receives true after the last paired download completes and false on any download error.
     */
    public interface OnCompleteListener {
        void complete(boolean success);
    }

}
