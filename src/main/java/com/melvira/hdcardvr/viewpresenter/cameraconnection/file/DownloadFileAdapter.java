package com.melvira.hdcardvr.viewpresenter.cameraconnection.file;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.domain.device.file.BaseFile;
import com.melvira.hdcardvr.domain.storage.LocalStorage;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.DeviceFileDownloadListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Shows one row per name in mList and queues every row for download when the list is set. Downloads
 * run one at a time: an io-thread loop hands rows to the main thread, which starts each transfer.
 */
public class DownloadFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "DownloadFileAdapter";

    private Context mContext;
    private List<String> mList;
    private List<BaseFile> mFileList;
    private String mType;
    private LocalStorage mStorage;
    private DownloadFileListener mDownloadListener;

    /**
     * Positions of mList, filled from setDownloadList on the main thread and drained by the io-thread
     * loop in startDownload; a blocking deque is used because two threads touch it.
     */
    private LinkedBlockingDeque<Integer> mDownloadList = new LinkedBlockingDeque<>();
    private boolean mIsDownload = false;
    /**
     * True while one transfer is in flight. It is volatile because the io-thread loop reads it
     * while the main thread clears it in completed or in the skip path.
     */
    private volatile boolean mDownloading = false;
    /**
     * Counts rows that finished or were skipped; downloadComplete fires when this reaches
     * mFileList.size().
     */
    private int mDownloadCount = 0;
    /** The holder last bound to each position; it shows that row's progress. */
    private Map<Integer, DownloadHolder> mHolders = new HashMap<>();

    public DownloadFileAdapter(Context mContext, LocalStorage mStorage, String type) {
        this.mContext = mContext;
        this.mStorage = mStorage;
        this.mType=type;
        mList=new ArrayList<>();
        // Must run before FileDownloader.getImpl() is used in download and stopDownload.
        FileDownloader.setup(this.mContext);
    }

    /**
     * onBindViewHolder reads this list and the one from setDownloadFileList by the same position,
     * so both need the same order and at least getItemCount() entries. Every row is queued here,
     * so setDownloadFileList must come first.
     */
    public void setDownloadList(List<String> downloadList) {
        this.mList = downloadList;
        mHolders.clear();
        Log.i(TAG, "setDownloadList: "+mList.size());
        notifyDataSetChanged();
        for (int i = 0; i < mList.size(); i++) {
            startDownload(i);
        }
    }

    public void setDownloadFileList(List<BaseFile> list) {
        this.mFileList=list;
        Log.i(TAG, "setDownloadFileList: "+mFileList.size());
    }

    public void setDownloadListener(DownloadFileListener listener) {
        this.mDownloadListener = listener;
    }

    /**
     * pauseAll and clearAllTaskData act on every FileDownloader task in the process, not only this
     * adapter's. A listener must be set before this is called.
     */
    public void stopDownload() {
        FileDownloader.getImpl().pauseAll();
        FileDownloader.getImpl().clearAllTaskData();
        mDownloadListener.cancelDownload();
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.view_download_item_show, parent, false);
        DownloadHolder holder = new DownloadHolder(view);
        ButterKnife.bind(holder, view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        DownloadHolder downloadHolder = (DownloadHolder)holder;
        downloadHolder.mBaseFile=mFileList.get(position);
        downloadHolder.mFile = mList.get(position);
        downloadHolder.mPosition = position;
        downloadHolder.mFileName.setText(downloadHolder.mFile);

        String url;
        // mType must not be null. "Photo" selects the image directory; any other value selects the
        // video directory.
        if (mType.equals("Photo")) {
            url = mStorage.imageDir() + downloadHolder.mFile;
        } else {
            url = mStorage.videoDir() + downloadHolder.mFile;
        }
        Log.i(TAG, "onBindViewHolder: "+url);

        // A file already on disk shows 100% at once, but it is still queued.
        if (new File(url).exists()) {
            Log.i(TAG, "onBindViewHolder: -----");
            downloadHolder.mProgressSB.setProgress(100);
            downloadHolder.mProgressTV.setText("100%");
        }

        // The holder is kept from being recycled to another row, so the progress shown on it stays
        // with this row's file.
        downloadHolder.setIsRecyclable(false);
        mHolders.put(position, downloadHolder);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Starts the producer unless it runs; mIsDownload stops later calls from starting a second
     * loop, so they just enqueue. Once the loop has ended, the next row starts it again.
     */
    private synchronized void startDownload(final int position) {
        mDownloadList.add(position);
        Log.i(TAG, "startDownload: size = "+mDownloadList.size());

        if (!mIsDownload) {
            mIsDownload = true;
            Observable.create(new Observable.OnSubscribe<Integer>() {
                @Override
                public void call(Subscriber<? super Integer> subscriber) {
                    // take() is only reached after mDownloading is set, so the next row is not
                    // emitted until completed or the skip path clears the flag.
                    while ((!mDownloadList.isEmpty()) || mDownloading || keepLooping()) {
                        if (!mDownloading) {
                            try {
                                mDownloading = true;
                                Log.i(TAG, "startDownloading...");
                                subscriber.onNext(mDownloadList.take());
                            } catch (InterruptedException e) {
                                Log.e(TAG,"startDownload: failed");
                                e.printStackTrace();
                            }
                        }

                    }
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Integer>() {
                        @Override
                        public void call(final Integer position) {
                            BaseFile baseFile = mFileList.get(position);
                            String dir;
                            if (mType.equals("Photo")) {
                                dir = mStorage.imageDir();
                            } else {
                                dir = mStorage.videoDir();
                            }
                            // The target name comes from the device, so the resulting path is
                            // checked before anything is written.
                            String url = dir + baseFile.getName();

                            // A name that resolves outside dir, such as one containing "../", is
                            // skipped but still counted, so the completion check can still fire.
                            if (!isInsideDir(dir, url)) {
                                Log.w(TAG, "skipping file with invalid name: " + baseFile.getName());
                                mDownloading = false;
                                mDownloadCount ++;
                                if (mDownloadCount == mFileList.size()) {
                                    mDownloadListener.downloadComplete();
                                }
                                return;
                            }

                            Log.d(TAG, "URL =  " + baseFile.getUrl());
                            download(baseFile.getUrl(),url,position);
                        }
                    });
        }
    }

    /** The loop's last check, in step with startDownload: it ends only with nothing queued. */
    private synchronized boolean keepLooping() {
        mIsDownload = !mDownloadList.isEmpty();
        return mIsDownload;
    }

    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved before the prefix test.
     * Adding the separator keeps "/x/videos2/a" from matching base "/x/videos". An IOException
     * counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * FileDownloader retries a failed transfer up to 10 times automatically.
     */
    private void download(String url,String path,final int position) {
        FileDownloader.getImpl().create(url)
                .setAutoRetryTimes(10)
                .setPath(path)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        Log.i(TAG, "progress: sofarbytes: " + soFarBytes);
                        Log.i(TAG, "progress: totalbytes: " + totalBytes);
                        // 100L makes the product long, so large byte counts don't overflow int.
                        // Division truncates: 1999 of 2000 bytes gives 99, and 50000000 of
                        // 200000000 gives 25.
                        long percent = (soFarBytes * 100L / totalBytes);

                        Log.i(TAG, "progress: percent " + percent);
                        String tvText = String.valueOf(percent) + "%";
                        DownloadHolder downloadHolder = mHolders.get(position);
                        if (downloadHolder != null) { // a row not yet shown has no holder
                            downloadHolder.mProgressSB.setProgress((int) percent);    //set status
                            downloadHolder.mProgressTV.setText(tvText);
                        }
                    }

                    @Override
                    protected void blockComplete(BaseDownloadTask task) {

                    }

                    @Override
                    protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {

                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        Log.i(TAG, "completed: ");
                        DownloadHolder downloadHolder = mHolders.get(position);
                        if (downloadHolder != null) { // onBindViewHolder shows 100% when it is shown
                            downloadHolder.mProgressSB.setProgress(100);    //set status
                            downloadHolder.mProgressTV.setText("100%");
                        }
                        // Clearing the flag lets the io loop take the next queued row.
                        mDownloading = false;
                        mDownloadCount ++;

                        if (mDownloadCount == mFileList.size()) {
                            mDownloadListener.downloadComplete();
                        }
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        Log.e(TAG, "error: ", e);
                        // A failed row is counted like a finished one so the io loop can go on.
                        mDownloading = false;
                        mDownloadCount ++;

                        if (mDownloadCount == mFileList.size()) {
                            mDownloadListener.downloadComplete();
                        }
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {

                    }
                }).start();
    }

    /**
     * Row views are filled by ButterKnife; mFile is the displayed name, and mBaseFile is the row's
     * file, whose URL and name the download takes from mFileList.
     */
    class DownloadHolder extends RecyclerView.ViewHolder {
        TextView mFileName;
        ProgressBar mProgressSB;
        TextView mProgressTV;

        String mFile;
        BaseFile mBaseFile;
        DeviceFileDownloadListener mListener;
        int mPosition;

        public DownloadHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Implemented by the owner: downloadComplete follows the last counted row, and cancelDownload
     * is called from stopDownload.
     */
    public interface DownloadFileListener {
        void downloadComplete();
        void cancelDownload();
    }
}
