/*
 * Feeds a RecyclerView with the file list shown for one file type. Each bound row shows the file's
 * time, its size, a marker when a local copy exists, and its check state in multi-choice mode.
 * Thumbnails load off the main thread. Every bind queues its holder in mHolders, and the first
 * bind after an idle period starts a 50 ms timer that runs fillImageView on a new thread. That
 * pass drains the queue one thumbnail request at a time, using mThumbDownload as the gate, and
 * sets each image on the main thread. stopLoad and retryLoad pause and resume the drain through
 * mControlLoad. A row click opens the image or video player, or toggles the row's selection.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.domain.device.file.VideoFile;
import com.melvira.hdcardvr.domain.devicedownload.DeviceFileDownloadManager;
import com.melvira.hdcardvr.domain.storage.LocalStorage;
import com.melvira.hdcardvr.viewpresenter.ChangeActivityExecutor;
import com.melvira.hdcardvr.viewpresenter.ChangeFragmentExecutor;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.HdIjkPlayerActivity;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.ImagePlayerActivity;
import com.melvira.multichoiceadapter.MultiChoiceAdapter;
import com.melvira.multichoiceadapter.MultiChoiceListener;
import com.melvira.multichoiceadapter.SupportMultiChoiceAdapterHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class NormalFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements MultiChoiceAdapter {

    private static final String TAG = "NormalFileAdapter";

    /**
     * Used in click to rewrite URLs and save names by replacing every occurrence of REAR with
     * FRONT.
     */
    public static final String FRONT = "F";
    public static final String REAR = "R";

    /**
     * For the "Event" type in click, EMER is replaced with FILE in the URL.
     */
    public static final String FILE = "FILE";
    public static final String EMER = "EMER";

    private Fragment mContext;
    private FilePresenter mPresenter;
    private String mFileType;
    private List<VideoFile> mVideoFileList;
    /**
     * Holds the holders still waiting for a thumbnail. A recycled holder that is bound again is
     * added again.
     */
    private LinkedBlockingQueue<VideoViewHolder> mHolders;
    /**
     * mLoadView is true while a drain pass is scheduled or running. It is read and written under
     * the mHolders lock at both ends of the pass.
     */
    private volatile boolean mLoadView = false;
    /**
     * mThumbDownload is true while one thumbnail request is in flight, so fillImageView takes the
     * next holder only after it clears.
     */
    private volatile boolean mThumbDownload = false;
    /**
     * mControlLoad, while true, stops fillImageView from taking holders without ending its loop.
     */
    private volatile boolean mControlLoad = false;
    private SupportMultiChoiceAdapterHelper mMultiChoiceAdapterHelper;
    private ChangeFragmentExecutor mChangeFragmentExecutor;
    private ChangeActivityExecutor mChangeActivityExecutor;
    /**
     * The camera type of the current list, compared in setNormalFileList and passed with every
     * thumbnail request.
     */
    private String mCameraType = NormalFileAdapter.FRONT;
    private LocalStorage mStorage;

    public NormalFileAdapter(Fragment context, FilePresenter presenter, String fileType, MultiChoiceListener multiChoiceListener) {
        this.mContext = context;
        this.mPresenter = presenter;
        this.mFileType = fileType;
        this.mVideoFileList = new ArrayList<>();
        this.mHolders = new LinkedBlockingQueue<>();
        mMultiChoiceAdapterHelper = new SupportMultiChoiceAdapterHelper(mContext.getActivity(), multiChoiceListener);
    }

    public void clearFileList() {
        if (mVideoFileList != null && !mVideoFileList.isEmpty()) {
            mVideoFileList.clear();
        }
    }

    /**
     * Appends to the current list. A change of camera type empties the list first. For example,
     * with "F" current, a call with "R" clears the list, stores "R", and then adds the new files.
     */
    public void setNormalFileList(List<VideoFile> list, String cameraType) {
        if (!mCameraType.equals(cameraType)) {
            if (mVideoFileList != null && !mVideoFileList.isEmpty()) {
                mVideoFileList.clear();
            }
            mCameraType = cameraType;
        }
        mVideoFileList.addAll(mVideoFileList.size(), list);
        notifyDataSetChanged();
    }

    /**
     * Removal goes by equals on VideoFile. Files not in the list are skipped, and one notify
     * follows the whole batch.
     */
    public void deleteFile(List<VideoFile> files) {
        if (files == null || files.isEmpty()) {
            return;
        }
        for(VideoFile file: files) {
            mVideoFileList.remove(file);
            Log.i(TAG, "deleteFile: success");
        }
        notifyDataSetChanged();
    }

    public VideoFile getFile(int position) {
        return mVideoFileList.get(position);
    }

    public void setChangeFragmentExecutor(ChangeFragmentExecutor changeFragmentExecutor) {
        this.mChangeFragmentExecutor = changeFragmentExecutor;
    }

    public void setChangeActivityExecutor(ChangeActivityExecutor changeActivityExecutor) {
        this.mChangeActivityExecutor = changeActivityExecutor;
    }

    /**
     * The pause is set only when holders are still queued. With an empty queue, nothing changes.
     */
    public void stopLoad() {
        if (mHolders != null && !mHolders.isEmpty()) {
            mControlLoad = true;
        }
    }

    /**
     * Clearing the flag lets a pass that is still looping resume taking holders. After a pass has
     * ended, the next bind starts a new one.
     */
    public void retryLoad() {
        mControlLoad = false;
    }

    public void setStorage(LocalStorage storage) {
        this.mStorage = storage;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext.getContext()).
                inflate(R.layout.view_normal_file_item, parent, false);
        VideoViewHolder videoViewHolder = new VideoViewHolder(view);
        // Runs the generated binder, which fills the holder's view fields and attaches the row
        // listeners.
        ButterKnife.bind(videoViewHolder, view);
        return videoViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoFile videoFile = mVideoFileList.get(position);

        VideoViewHolder viewHolder = (VideoViewHolder) holder;

        // The holder keeps its file and position for click, and for the stale-result check in
        // fillImageView.
        viewHolder.mFile = videoFile;
        viewHolder.mPosition = position;

        if (isMultiChoiceMode()) {
            viewHolder.mCheckView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mCheckView.setVisibility(View.GONE);
        }

        if (isChecked(position)) {
            viewHolder.mCheckView.setImageResource(R.drawable.ic_select_success);
            viewHolder.mLayout.setActivated(true);
        } else {
            viewHolder.mCheckView.setImageResource(R.drawable.ic_select_empty);
            viewHolder.mLayout.setActivated(false);
        }

        viewHolder.mName.setText(viewHolder.mFile.getTime());

        viewHolder.mSize.setText(String.format(mContext.getString(R.string.string_holder),
                FileDisplayUtil.getSizeString(viewHolder.mFile.getSize(),
                        mContext.getContext())));

        // The download marker is shown only when storage has been set. The path is the directory
        // plus the file name: the image directory for "Photo", otherwise the video directory.
        if (mStorage != null) {
            String fileName;
            if (mFileType.equals("Photo")) {
                fileName = mStorage.imageDir() + videoFile.getFileName();
            } else {
                fileName = mStorage.videoDir() + videoFile.getFileName();
            }
            if (new File(fileName).exists()) {
                viewHolder.mDownloadLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mDownloadLayout.setVisibility(View.GONE);
            }
        }
        mHolders.add(viewHolder);

        // The lock pairs with the one at the end of fillImageView. A holder added as a pass
        // finishes is either seen by that pass's final isEmpty check or starts a new timer here.
        synchronized (mHolders) {
            if (!mLoadView) {
                mLoadView = true;
                // The 50 ms delay lets a burst of binds fill the queue before one pass drains it.
                Observable.timer(50, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.newThread()).subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        fillImageView();
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return mVideoFileList.size();
    }

    /**
     * Loops while holders are queued, starting a request only when none is in flight and loading
     * is not paused. Under the lock, it then marks itself finished unless holders arrived
     * meanwhile, in which case it runs again.
     */
    private void fillImageView() {
        while (!mHolders.isEmpty()) {
            try {
                if (!mThumbDownload && !mControlLoad) {
                    mThumbDownload = true;
                    // Only one pass runs at a time, because mLoadView is set under the lock, so
                    // the queue is not emptied between the isEmpty check and this take.
                    final VideoViewHolder holder = mHolders.take();
                    // The file is captured now so onNext can tell whether the holder was rebound
                    // while the request ran.
                    final VideoFile file = holder.mFile;
                    mPresenter.getLocalVideoThumb(holder.mFile.getFileName(), mCameraType, mFileType)
                            .flatMap(new Func1<Bitmap, Observable<Bitmap>>() {
                                @Override
                                public Observable<Bitmap> call(Bitmap bitmap) {
                                    // The gate is cleared on the io thread as soon as the result
                                    // arrives, before the image is set, so the loop can take the
                                    // next holder.
                                    mThumbDownload = false;
                                    if (bitmap != null) {
                                        return Observable.just(bitmap);
                                    } else {
                                        // A missing thumbnail is passed on as a null item, so
                                        // onNext still runs for it.
                                        return Observable.just(null);
                                    }
                                }
                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<Bitmap>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    // Errors clear the gate too; otherwise the loop could never
                                    // take another holder.
                                    mThumbDownload = false;
                                }

                                @Override
                                public void onNext(Bitmap bitmap) {
                                    // Runs on the main thread. A null result sets the placeholder
                                    // only for "mstar2"; other device types keep whatever image
                                    // the view already had. A holder rebound to another file
                                    // meanwhile is left alone.
                                    if (holder.mFile != file) {
                                        return;
                                    }
                                    if (bitmap != null) {
                                        holder.mThumbImageView.setImageBitmap(bitmap);
                                    } else if (mPresenter.getDeviceType().equals("mstar2")) {
                                        holder.mThumbImageView.setImageResource(R.drawable.ic_video_thumb_m2);
                                    }
                                }
                            });
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Items added after the loop's last check but before this lock make isEmpty false. The
        // flag is then set again and the pass repeats through recursion.
        synchronized (mHolders) {
            mLoadView = false;
            if (mHolders.isEmpty()) {
                return;
            }
            mLoadView = true;
        }
        fillImageView();
    }

    @Override
    public void startMultiChoiceMode() {
        mMultiChoiceAdapterHelper.startMultiChoiceMode();
        notifyDataSetChanged();
    }

    @Override
    public void finishMultiChoiceMode() {
        mMultiChoiceAdapterHelper.finishMultiChoiceMode();
        notifyDataSetChanged();
    }

    @Override
    public boolean isMultiChoiceMode() {
        return mMultiChoiceAdapterHelper.isMultiChoiceMode();
    }

    @Override
    public void checkItem(int adapterPosition, boolean checked) {
        // Selection is keyed on the VideoFile at that position, not on the position itself.
        mMultiChoiceAdapterHelper.checkItem(getFile(adapterPosition), checked);
    }

    @Override
    public Set<Object> getCheckedItems() {
        return mMultiChoiceAdapterHelper.getCheckedItems();
    }

    @Override
    public long getCheckedItemCount() {
        return mMultiChoiceAdapterHelper.getCheckedItemCount();
    }

    @Override
    public boolean isChecked(int adapterPosition) {
        return mMultiChoiceAdapterHelper.isChecked(getFile(adapterPosition));
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it moves with its row when the list changes.
        return position;
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.video_file_thumb)
        ImageView mThumbImageView;
        @BindView(R.id.file_name)
        TextView mName;
        @BindView(R.id.file_duration)
        TextView mDuration;
        @BindView(R.id.file_size)
        TextView mSize;
        @BindView(R.id.check_view)
        ImageView mCheckView;
        @BindView(R.id.video_list_item)
        LinearLayout mLayout;
        @BindView(R.id.download_item)
        LinearLayout mDownloadLayout;

        /**
         * Both are set in onBindViewHolder and read by click and by the thumbnail loader.
         */
        public VideoFile mFile;
        public int mPosition;

        public VideoViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Outside multi-choice mode, builds the URL list for every file (getUrl for "mstar",
         * getUrl2 otherwise) and opens the player at this row's index. In multi-choice mode, it
         * toggles this row's check state instead.
         */
        @OnClick(R.id.video_list_item)
        public void click() {
            if (!isMultiChoiceMode()) {
                Log.i(TAG, "name: " + mFile.getName() + "url: " + mFile.getUrl());
                List<String> list = new ArrayList<>();
                for (VideoFile file : mVideoFileList) {
                    if (mPresenter.getDeviceType().equals("mstar")) {
                        list.add(file.getUrl());
                    } else {
                        list.add(file.getUrl2());
                    }
                }
                if (mFileType.equals("Photo")) {
                    Intent intent = new Intent(mContext.getContext(), ImagePlayerActivity.class);
                    intent.putExtra("current_media_url_index_key", mPosition);
                    intent.putExtra("media_urls_key", (ArrayList<String>) list);
                    mContext.startActivity(intent);
                } else {
                    // For video types, storage is handed to the download manager before any
                    // download starts.
                    DeviceFileDownloadManager.getImpl().setStorage(mStorage);
                    String filename = mFile.getFileName();
                    String gpxFileUrl = mPresenter.getDeviceType().equals("mstar") ? mFile.getUrl() : mFile.getUrl2();
                    Log.d(TAG, "click: gpsFileUrl = " + gpxFileUrl);
                    switch (mFileType) {
                        case "Normal": {
                            // String.replace changes every "R" in the string, so a URL ending
                            // "abcR.ts" becomes "abcF.ts", and so does any other "R" in the
                            // string.
                            String url = gpxFileUrl.replace(REAR, FRONT);
                            String saveName = filename.replace(REAR, FRONT);
                            DeviceFileDownloadManager.getImpl().download(url, saveName);
                            break;
                        }
                        case "Event": {
                            // EMER must be replaced before REAR because "EMER" itself contains
                            // "R". In the other order, "EMER" would become "EMEF" and never match.
                            String fileUrl = gpxFileUrl.replace(EMER, FILE);
                            String url = fileUrl.replace(REAR, FRONT);
                            String saveName = filename.replace(REAR, FRONT);
                            DeviceFileDownloadManager.getImpl().download(url, saveName);
                            break;
                        }
                        // Any other file type downloads nothing before the player opens.
                        default:
                            Log.i(TAG, "click: Parking do not need gps");
                            break;
                    }
                    Log.i(TAG, "click: download");
                    Intent intent = new Intent(mContext.getContext(), HdIjkPlayerActivity.class)
                            .putExtra("current_media_url_index_key", mPosition)
                            .putExtra("video_type", "HTTP")
                            .putExtra("file_name", mFile.getFileName())
                            .putExtra("media_urls_key", (ArrayList<String>) list);
                    mContext.startActivity(intent);
                }
            } else {
                // The helper state and the row visuals are updated directly, without a notify.
                if (!isChecked(mPosition)) {
                    checkItem(mPosition, true);
                    mLayout.setActivated(true);
                    mCheckView.setImageResource(R.drawable.ic_select_success);
                } else {
                    checkItem(mPosition, false);
                    mLayout.setActivated(false);
                    mCheckView.setImageResource(R.drawable.ic_select_empty);
                }
            }
        }

        /**
         * Returning true consumes the long press, so the click handler does not also run for it.
         */
        @OnLongClick(R.id.video_list_item)
        public boolean longClick() {
            return true;
        }
    }
}
