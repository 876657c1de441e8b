/*
 * Lists remote camera files in a RecyclerView, with a multi-select mode and thumbnails loaded one
 * at a time. setFileList replaces or extends the list depending on camera type. Each bind fills a
 * row's text, check state and local-copy marker, queues its holder and starts a background loop if
 * none is running. The loop takes queued holders in bind order, asks the presenter for a thumbnail
 * and takes no other holder until that request emits or fails; stopLoad and retryLoad pause and
 * resume it. A tap opens an image or video player over all listed URLs, or toggles the row's check
 * in multi-select.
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

import butterknife.ButterKnife;

import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.domain.device.file.LYRemoteFile;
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
import java.util.Collections;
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
import rx.subscriptions.CompositeSubscription;

public class LYFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MultiChoiceAdapter {

    private LocalStorage mStorage;
    private static final String TAG = "LYFileAdapter";


    /**
     * Holds one row's views plus the file and list position of its latest bind; onBindViewHolder
     * sets both, and click() and the thumbnail loop read them.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder {
        private int mPosition;
        private LYRemoteFile mFile;

        // Views and listeners are bound by LYFileAdapter$VideoViewHolder$$ViewBinder.
        ImageView mThumbImageView;
        TextView mName;
        TextView mDuration;
        TextView mSize;
        ImageView mCheckView;
        LinearLayout mLayout;
        LinearLayout mDownloadLayout;

        private VideoViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Outside multi-select, the URL list is rebuilt from mFileList in list order, so mPosition
         * from the latest bind is the index of this row's URL in what the player receives.
         */
        public void click() {
            if (!isMultiChoiceMode()) {
                Log.i(TAG, "name: " + mFile.getName() + "url: " + mFile.getUrl());
                ArrayList<String> urls = new ArrayList<String>();
                for (LYRemoteFile file : mFileList) {
                    urls.add(file.getUrl());
                }
                // Only the exact string "Photo" selects the image player; every other file type
                // opens the video player, which also gets the file name and an HTTP type.
                if(mFileType.equals("Photo")){
                    Intent intent = new Intent(mContext.getContext(), ImagePlayerActivity.class);
                    intent.putExtra("current_media_url_index_key", mPosition);
                    intent.putExtra("media_urls_key", urls);
                    mContext.startActivity(intent);
                } else {
                    Log.i(TAG, "click: download");
                    Intent intent = new Intent(mContext.getContext(), HdIjkPlayerActivity.class)
                            .putExtra("current_media_url_index_key", mPosition)
                            .putExtra("video_type", "HTTP")
                            .putExtra("file_name", mFile.getName())
                            .putExtra("media_urls_key", urls);
                    mContext.startActivity(intent);
                }

            } else {
                // In multi-select a tap flips the check in the helper and updates this row's views
                // directly without a rebind; later binds draw the same state from isChecked.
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
         * Returning true consumes the long press, so click() does not also run for it.
         */
        public boolean longClick() {
            return true;
        }
    }

    private String mCameraType = FRONT;
    /**
     * True from the moment a thumbnail loop is started until that loop finds the queue empty;
     * startLoad and keepLoading change it under the adapter's lock.
     */
    private volatile boolean mLoadView = false;
    /**
     * True from taking a holder until its thumbnail request emits or fails; while it is set, the
     * loop takes no new holder.
     */
    private volatile boolean mThumbDownload = false;
    /**
     * Pause flag set by stopLoad and cleared by retryLoad; while it is set, the loop takes no
     * holders but keeps iterating as long as the queue is non-empty.
     */
    private volatile boolean mControlLoad = false;
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * Holders waiting for a thumbnail, in bind order. Every bind adds the holder again, so one
     * holder can be queued more than once.
     */
    private LinkedBlockingQueue<VideoViewHolder> mHolders;
    private Fragment mContext;
    private LYFilePresenter mPresenter;
    private ChangeFragmentExecutor mChangeFragmentExecutor;
    private ChangeActivityExecutor mChangeActivityExecutor;
    private String mFileType;

    public static final String FRONT = "FRONT";
    public static final String REAR = "REAR";
    public static final String SINGLE = "SINGLE";
    public static final String FILE = "FILE";

    private SupportMultiChoiceAdapterHelper mMultiChoiceAdapterHelper;
    private List<LYRemoteFile> mFileList;

    public LYFileAdapter(Fragment context, LYFilePresenter presenter, String fileType, MultiChoiceListener listener) {
        mContext = context;
        mPresenter = presenter;
        mFileType = fileType;
        mFileList = new ArrayList<LYRemoteFile>();
        mHolders = new LinkedBlockingQueue<VideoViewHolder>();
        mMultiChoiceAdapterHelper = new SupportMultiChoiceAdapterHelper(context.getActivity(), listener);
    }

    public void clearFileList() {
        if (mFileList != null && !mFileList.isEmpty()) {
            mFileList.clear();
        }
    }

    /**
     * A camera type different from the current one drops the old files and queued holders first.
     * The same type appends. The shown list is turned back to arrival order, the new files are
     * appended and the whole list is reversed: pages [a, b] then [c] give [c, b, a].
     */
    public void setFileList(List<LYRemoteFile> fileList, String cameraType) {
        if (!mCameraType.equals(cameraType)) {
            if (mFileList != null && !mFileList.isEmpty() ) {
                mFileList.clear();
            }
            if(mHolders != null){
                mHolders.clear();
            }
            mCameraType = cameraType;
        }
        Collections.reverse(mFileList);
        mFileList.addAll(mFileList.size(), fileList);
        Collections.reverse(mFileList);
        // Rebinding the visible rows queues their holders again for thumbnails.
        notifyDataSetChanged();
    }

    /**
     * Each given file is removed by an equals() match on its first occurrence; files not in the
     * list are ignored. Null or empty input returns without a notify.
     */
    public void deleteFileList(List<LYRemoteFile> deletedFileList) {
        if (deletedFileList == null || deletedFileList.isEmpty()) {
            return;
        }

        for (LYRemoteFile file : deletedFileList) {
            mFileList.remove(file);
            Log.i(TAG, "deleteFile: success");
        }
        notifyDataSetChanged();
    }

    public LYRemoteFile getFile(int position) {
        return mFileList.get(position);
    }

    public void setChangeFragmentExecutor(ChangeFragmentExecutor changeFragmentExecutor) {
        mChangeFragmentExecutor = changeFragmentExecutor;
    }

    public void setChangeActivityExecutor(ChangeActivityExecutor changeActivityExecutor) {
        mChangeActivityExecutor = changeActivityExecutor;
    }

    /**
     * The pause only takes effect when holders are queued; with an empty queue the call does
     * nothing.
     */
    public void stopLoad(){
        if(mHolders!=null && !mHolders.isEmpty()){
            mControlLoad = true;
        }
    }

    /**
     * A paused loop is still iterating over its non-empty queue, so clearing the flag lets it take
     * the next holder.
     */
    public void retryLoad(){
        mControlLoad = false;
    }

    public void setStorage(LocalStorage storage){
        this.mStorage = storage;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext.getContext()).inflate(R.layout.view_normal_file_item, parent, false);
        LYFileAdapter.VideoViewHolder videoViewHolder = new LYFileAdapter.VideoViewHolder(view);
        // Fills the holder's view fields and connects the row's click and long-click to the
        // holder.
        ButterKnife.bind(videoViewHolder, view);
        Log.d(TAG, "onCreateViewHolder: 1");
        return videoViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Stored on the holder so that click() and the thumbnail loop read this bind's file and
        // position.
        final LYRemoteFile file = mFileList.get(position);
        final VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
        videoViewHolder.mFile = file;
        videoViewHolder.mPosition = position;


        // The check icon is visible only in multi-select, but its image and the row's activated
        // state are set on every bind, so a recycled row never keeps another file's check.
        if (isMultiChoiceMode()) {
            videoViewHolder.mCheckView.setVisibility(View.VISIBLE);
        } else {
            videoViewHolder.mCheckView.setVisibility(View.GONE);
        }

        if (isChecked(position)) {
            videoViewHolder.mCheckView.setImageResource(R.drawable.ic_select_success);
            videoViewHolder.mLayout.setActivated(true);
        } else {
            videoViewHolder.mCheckView.setImageResource(R.drawable.ic_select_empty);
            videoViewHolder.mLayout.setActivated(false);
        }


        // The name label shows the file's time value, not its name.
        videoViewHolder.mName.setText(videoViewHolder.mFile.getTime());
        videoViewHolder.mSize.setText(String.format(mContext.getString(R.string.string_holder),
                FileDisplayUtil.getSizeString(videoViewHolder.mFile.getSize(), mContext.getContext())));

        // Marks rows whose file already exists locally; the name is appended to the image or video
        // directory string with no separator added. Without storage, the marker keeps whatever
        // visibility the recycled row last had.
        if(mStorage != null){
            File localFile;
            if(mFileType.equals("Photo")){
                localFile = new File(mStorage.imageDir() + file.getName());
            }else {
                localFile = new File(mStorage.videoDir() + file.getName());
            }
            if(localFile.exists()){
                videoViewHolder.mDownloadLayout.setVisibility(View.VISIBLE);
            } else {
                videoViewHolder.mDownloadLayout.setVisibility(View.GONE);
            }
        }

        // Queued on every bind, even if already queued; the loop's file check keeps a stale result
        // off a rebound row.
        mHolders.add(videoViewHolder);




        // startLoad lets only one loop start at a time, and later binds just add to the queue. The
        // loop runs on a new thread after a 50 ms timer.
        if(startLoad()){
            Observable.timer(50, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.newThread())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            fillImageView();
                        }
                    });
        }
        Log.d(TAG, "onBindViewHolder: 2");
    }

    @Override
    public int getItemCount() {
        return mFileList.size();
    }

    /**
     * Takes one holder only when no thumbnail is in flight and loading is not paused.
     * mThumbDownload is cleared once the presenter emits or fails, which lets the next holder go.
     */
    private void fillImageView() {
//      逐个取出队列中的 holder，同一时间只加载一张缩略图。
        while(keepLoading()) {
            try {
                if (!mThumbDownload && !mControlLoad) {
                    mThumbDownload = true;
                    final VideoViewHolder holder = mHolders.take();
                    final LYRemoteFile file = holder.mFile;
                    mPresenter.getLocalVideoThumb(file.getName(), file.getRealPath())
                            .flatMap(new Func1<Bitmap, Observable<Bitmap>>() {
                                @Override
                                public Observable<Bitmap> call(Bitmap bmp) {
                                    // The flag is cleared as soon as the presenter emits, before
                                    // the bitmap reaches the main thread, so the next holder can
                                    // be taken while this one is still being drawn.
                                    mThumbDownload = false;
                                    if (bmp != null) {
                                        return Observable.just(bmp);
                                    } else {
                                        return Observable.just(null);
                                    }
                                }
                            }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<Bitmap>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    mThumbDownload = false;
                                }

                                @Override
                                public void onNext(Bitmap bitmap) {
                                    // A null bitmap leaves the current image in place. Errors only
                                    // release the in-flight flag.
                                    if (bitmap != null && holder.mFile == file) {
                                        holder.mThumbImageView.setImageBitmap(bitmap);
                                    }
                                }
                            });
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Under the adapter lock, an empty queue ends the loop and clears mLoadView in the same step,
     * so the next bind's startLoad can start a fresh loop.
     */
    private synchronized boolean keepLoading() {
        if (!mHolders.isEmpty()) {
            return true;
        }
        mLoadView = false;
        return false;
    }

    /**
     * Test-and-set of mLoadView under the same lock as keepLoading; true tells the caller to start
     * the loop.
     */
    private synchronized boolean startLoad() {
        if (mLoadView) {
            return false;
        }
        mLoadView = true;
        return true;
    }

    private void fillThumbView(final VideoViewHolder holder) {
        mPresenter.getLocalVideoThumb(holder.mFile.getName(), holder.mFile.getRealPath())
                .flatMap(new Func1<Bitmap, Observable<Bitmap>>() {
                    @Override
                    public Observable<Bitmap> call(Bitmap bmp) {
                        if(bmp != null){
                            return Observable.just(bmp);
                        } else {
                            return Observable.just(null);
                        }
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Bitmap>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        Log.d(TAG, "onNext: 3");
                        if(bitmap != null) {
                            holder.mThumbImageView.setImageBitmap(bitmap);
                        } else {
                            Log.d(TAG, "bitmap = null");
                        }
                    }
                });
    }

    /**
     * Starting or finishing multi-select rebinds every row so that the check icons appear or
     * disappear.
     */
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
    public void checkItem(int position, boolean check) {
        // Passes the file at that position, not the position itself, to the helper; isChecked
        // looks the file up the same way.
        mMultiChoiceAdapterHelper.checkItem(getFile(position), check);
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
    public boolean isChecked(int position) {
        return mMultiChoiceAdapterHelper.isChecked(getFile(position));
    }

    /**
     * Ids equal positions, so a row's id changes whenever items are added ahead of it.
     */
    @Override
    public long getItemId(int position) {
        return ((long) position);
    }
}
