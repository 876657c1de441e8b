/*
 * Drives a sticky-header list of local photos and videos grouped by calendar day. A flat list
 * position is mapped onto the ordered DateGroupedFiles list by walking the groups and summing each
 * group's video and image counts. getView fills a recycled row for that file, and getHeaderView
 * fills the day header for its group. Thumbnails and durations that are not already available are
 * loaded after a 500 ms delay on the io scheduler and delivered on the main thread; each row's
 * loads are cancelled when the row is recycled or detached. Selection is delegated to
 * SupportMultiChoiceAdapterHelper, keyed by LocalFile objects.
 */
package com.melvira.hdcardvr.viewpresenter.album;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.domain.localfiles.DateGroupedFiles;
import com.melvira.hdcardvr.domain.localfiles.LocalFile;
import com.melvira.hdcardvr.domain.localfiles.LocalImageFile;
import com.melvira.hdcardvr.domain.localfiles.LocalVideoFile;
import com.melvira.hdcardvr.viewpresenter.ChangeActivityExecutor;
import com.melvira.hdcardvr.viewpresenter.ChangeFragmentExecutor;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FileDisplayUtil;
import com.melvira.multichoiceadapter.MultiChoiceAdapter;
import com.melvira.multichoiceadapter.MultiChoiceListener;
import com.melvira.multichoiceadapter.SupportMultiChoiceAdapterHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class LocalFilesAdapter extends BaseAdapter implements StickyListHeadersAdapter, MultiChoiceAdapter {
    private static final String TAG = "LocalFilesAdapter";

    public static final int REQUESTCAPTURE = 1;
    private static final int THUMB_WIDTH = 320;
    private static final int THUMB_HEIGHT = 180;

    //check the number of different file in one group
    private int mImageNum = 0;
    /**
     * Written by getHeaderView with the counts of the group whose header was drawn last.
     */
    private int mVideoNum = 0;

    /**
     * Groups in display order. onAddFile keeps new groups in descending calendar order. Every
     * position-based lookup walks this list from the front, so its order defines list positions.
     */
    private List<DateGroupedFiles> mDateGroupedFilesList;
    private AlbumPresenter mPresenter;
    private Fragment mContext;
    private ChangeFragmentExecutor mChangeFragmentExecutor;
    private ChangeActivityExecutor mChangeActivityExecutor;
    /**
     * Holds the checked set and the mode flag. Items are stored as LocalFile objects rather than
     * positions, so selections follow the file when rows shift.
     */
    private SupportMultiChoiceAdapterHelper mMultiChoiceAdapterHelper;

    public LocalFilesAdapter(AlbumPresenter presenter, Fragment context,
            FragmentActivity mainActivity, MultiChoiceListener multiChoiceListener) {
        mPresenter = presenter;
        mContext = context;
        mDateGroupedFilesList = new LinkedList<>();
        mMultiChoiceAdapterHelper = new SupportMultiChoiceAdapterHelper(mainActivity,
                multiChoiceListener);
    }

    /**
     * Multi-choice mode is ended first because the checked set holds LocalFile objects from the
     * previous list, which would no longer match any row.
     */
    public void setDateGroupedFiles(List<DateGroupedFiles> dateGroupedFilesList) {
        if (isMultiChoiceMode()) {
            finishMultiChoiceMode();
        }
        mDateGroupedFilesList = dateGroupedFilesList;
        this.notifyDataSetChanged();
    }

    public void setChangeFragmentExecutor(ChangeFragmentExecutor changeFragmentExecutor) {
        mChangeFragmentExecutor = changeFragmentExecutor;
    }

    public void setChangeActivityExecutor(ChangeActivityExecutor changeActivityExecutor) {
        mChangeActivityExecutor = changeActivityExecutor;
    }

    /**
     * Adds the file to the group for its day, creating that group if needed. A file whose name is
     * already in the group is not added a second time.
     */
    public void onAddFile(LocalFile localFile) {
        // find the group for the file's day
        DateGroupedFiles dateGroupedFiles = findProperGroup(localFile);
        if (dateGroupedFiles == null) {
            // insert a new header
            dateGroupedFiles = new DateGroupedFiles(
                    (Calendar) localFile.getCalendar().clone(), false);
            boolean insert = false;
            // Inserts before the first group that is earlier, keeping groups newest first. For
            // example, with groups [Mar 5, Mar 3] a Mar 4 file compares below Mar 5 and above Mar
            // 3, so it lands at index 1. Because the clone keeps the time of day, comparisons use
            // full timestamps.
            for (int i = 0; i < mDateGroupedFilesList.size(); i++) {
                if (dateGroupedFiles.getCalendar()
                        .compareTo(mDateGroupedFilesList.get(i).getCalendar()) > 0) {
                    mDateGroupedFilesList.add(i, dateGroupedFiles);
                    insert = true;
                    break;
                }
            }
            // No earlier group was found (or the list is empty), so the new group is oldest and
            // goes at the end.
            if (!insert) {
                mDateGroupedFilesList.add(mDateGroupedFilesList.size(), dateGroupedFiles);
            }
        }

        if (dateGroupedFiles.findFile(localFile.getName()) == null) {
            dateGroupedFiles.addFile(localFile, true);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Lookup is by day plus an exact path match, so a file not present in the list is a no-op and
     * triggers no refresh.
     */
    public void onDeleteFile(LocalFile localFile) {
        DateGroupedFiles dateGroupedFiles = getGroup(localFile);
        if (dateGroupedFiles == null) {
            return;
        }
        if (dateGroupedFiles.findFile(localFile.getName()) != null) {
            LocalFile file = dateGroupedFiles.findFile(localFile.getName());
            dateGroupedFiles.remove(file);
            // Unchecks the removed object so the selection count does not include a file that no
            // longer has a row.
            mMultiChoiceAdapterHelper.checkItem(file, false);
            // A group left empty is dropped so no header remains with zero counts.
            if (dateGroupedFiles.getLocalFiles().size() == 0) {
                mDateGroupedFilesList.remove(dateGroupedFiles);
            }
            this.notifyDataSetChanged();
        }
    }

    // BaseAdapter related

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_NUM;
    }

    private static final int VIEW_TYPE_IMAGE = 0;
    private static final int VIEW_TYPE_VIDEO = 0;
    /* videos and images share one view type */
    private static final int VIEW_TYPE_NUM = 1;

    /**
     * Total rows is the sum over groups of video plus image counts. getGroup and getFile use the
     * same sums, so the three stay consistent.
     */
    @Override
    public int getCount() {
        int num = 0;
        for (DateGroupedFiles dateGroupedFiles : mDateGroupedFilesList) {
            num = num + dateGroupedFiles.getLocalVideoFiles().size() +
                    dateGroupedFiles.getLocalImageFiles().size();
        }
        Log.i(TAG, "getCount: " + num);
        return num;
    }

    @Override
    public Object getItem(int position) {
        return getFile(position);
    }

    /**
     * The id is just the position, so ids are not stable across data changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Recycles the row view and its FileViewModel, cancels any loads still pending from its
     * previous file, then fills text, selection state and the type-specific thumbnail and
     * duration.
     */
    @Override
    public View getView(final int mPosition, View convertView, ViewGroup parent) {
        final FileViewModel holder;
        if (convertView == null) {
            holder = new FileViewModel();
            convertView = LayoutInflater.from(mContext.getContext()).inflate(R.layout.local_filelist_item, null);
            // Binding happens only when a view is first inflated; recycled views keep their holder
            // in the tag.
            ButterKnife.bind(holder, convertView);
            holder.mCompositeSubscription = new CompositeSubscription();
            convertView.setTag(holder);
            // When a row leaves the window, its pending thumbnail and duration loads are cancelled
            // so they don't finish into a view no longer shown.
            convertView.addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {}

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                            FileViewModel detHolder = (FileViewModel)v.getTag();
                            if (detHolder != null) {
                                if (detHolder.mCompositeSubscription.hasSubscriptions()) {
                                    detHolder.mCompositeSubscription.unsubscribe();
                                }
                            }
                        }
                    });
        } else {
            holder = (FileViewModel) convertView.getTag();
            // A CompositeSubscription that has been unsubscribed immediately unsubscribes anything
            // added later. Each reuse therefore cancels the old loads and starts a fresh
            // container, so the next file's loads can run.
            if (holder.mCompositeSubscription.hasSubscriptions()) {
                holder.mCompositeSubscription.unsubscribe();
            }
            holder.mCompositeSubscription = new CompositeSubscription();
        }

        final LocalFile file = getFile(mPosition);
        // A position past the data (for example, after a removal but before a refresh) leaves the
        // row as it was.
        if (file == null) {
            return convertView;
        }

        holder.mFile = file;
        holder.mPosition = mPosition;

        holder.mName.setText(file.getName());
        holder.mSize.setText(String.format(
                mContext.getString(R.string.string_holder), FileDisplayUtil
                        .getSizeString(file.getSize(), mContext.getContext())));

        // Both branches are set because a recycled row still carries the activated state of the
        // file it showed before.
        if (isChecked(mPosition)) {
            holder.mItem.setActivated(true);
        } else {
            holder.mItem.setActivated(false);
        }

        if (file instanceof LocalVideoFile) {
            fillVideoView(holder, (LocalVideoFile) file);
        } else {
            fillImageView(holder, (LocalImageFile) file);
        }

        return convertView;
    }

    /**
     * Shows the duration field and fills thumbnail and duration for an intact video. Each value is
     * taken from the file's cached value if present; otherwise a placeholder is shown and an async
     * load is queued on the holder's subscription container.
     */
    private void fillVideoView(final FileViewModel holder, final LocalVideoFile video_file) {
        holder.mDuration.setVisibility(View.VISIBLE);
        if (video_file.isIntact()) {
            Bitmap bitmap = video_file.tryGetThumb();
            if (bitmap != null) {
                holder.mThumb.setImageBitmap(bitmap);
            }
            else {
                holder.mThumb.setImageResource(R.drawable.ic_video_thumb_default);
                // The 500 ms timer means a row that is scrolled past and recycled within that time
                // cancels the load before any thumbnail work starts. The bitmap is decoded at
                // 320x180 on io and set on the main thread.
                Subscription subscription = Observable.timer(500, TimeUnit.MILLISECONDS)
                        .flatMap(new Func1<Long, Observable<Bitmap>>() {
                            @Override
                            public Observable<Bitmap> call(Long aLong) {
                                return video_file.getThumbObservable(THUMB_WIDTH, THUMB_HEIGHT);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Bitmap>() {
                            @Override
                            public void onCompleted() {}

                            @Override
                            public void onError(Throwable e) {
                                // A failed load swaps the placeholder for the error image.
                                holder.mThumb.setImageResource(R.drawable.ic_image_error);
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(Bitmap bitmap) {
                                holder.mThumb.setImageBitmap(bitmap);
                            }
                        });
                holder.mCompositeSubscription.add(subscription);
            }

            long duration = video_file.tryGetDuration();
            // A negative value from tryGetDuration means no duration is known yet, so the
            // invalid_duration text is shown until the delayed load delivers one.
            if (duration >= 0) {
                holder.mDuration.setText(String.format(
                        mContext.getString(R.string.string_holder),
                        FileDisplayUtil.getDurationString(duration, mContext.getContext())));
            }
            else {
                holder.mDuration.setText(R.string.invalid_duration);
                Subscription subscription = Observable.timer(500, TimeUnit.MILLISECONDS)
                        .flatMap(new Func1<Long, Observable<Long>>() {
                            @Override
                            public Observable<Long> call(Long aLong) {
                                return video_file.getDurationObservable();
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Long>() {
                            @Override
                            public void onCompleted() {}

                            @Override
                            public void onError(Throwable e) {}

                            @Override
                            public void onNext(Long duration) {
                                holder.mDuration.setText(String.format(
                                        mContext.getString(R.string.string_holder),
                                        FileDisplayUtil.getDurationString(
                                                duration, mContext.getContext())));
                            }
                        });
                holder.mCompositeSubscription.add(subscription);
            }
        } else {
            // A non-intact video gets only the default thumbnail; no loads are queued.
            holder.mThumb.setImageResource(R.drawable.ic_video_thumb_default);
        }
    }

    /**
     * Same flow as fillVideoView for the thumbnail only. The duration field is made INVISIBLE
     * rather than GONE, so image and video rows keep the same layout width.
     */
    private void fillImageView(final FileViewModel holder, final LocalImageFile image_file) {
        holder.mDuration.setVisibility(View.INVISIBLE);
        if (image_file.isIntact()) {
            Bitmap bitmap = image_file.tryGetThumb();
            if (bitmap != null) {
                holder.mThumb.setImageBitmap(bitmap);
            }
            else {
                holder.mThumb.setImageResource(R.drawable.ic_image_thumb_default);
                Subscription subscription = Observable.timer(500, TimeUnit.MILLISECONDS)
                        .flatMap(new Func1<Long, Observable<Bitmap>>() {
                            @Override
                            public Observable<Bitmap> call(Long aLong) {
                                return image_file.getThumbObservable(THUMB_WIDTH, THUMB_HEIGHT);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Bitmap>() {
                            @Override
                            public void onCompleted() {}

                            @Override
                            public void onError(Throwable e) {
                                holder.mThumb.setImageResource(R.drawable.ic_image_error);
                            }

                            @Override
                            public void onNext(Bitmap bitmap) {
                                holder.mThumb.setImageBitmap(bitmap);
                            }
                        });
                holder.mCompositeSubscription.add(subscription);
            }
        } else {
            holder.mThumb.setImageResource(R.drawable.ic_image_thumb_default);
        }
    }

    /**
     * Both type constants are 0, so every row reports type 0. That stays inside the range of 0 to
     * getViewTypeCount() minus 1, which the list requires.
     */
    @Override
    public int getItemViewType(int position) {
        final LocalFile file = getFile(position);

        if (file instanceof LocalVideoFile) {
            return VIEW_TYPE_VIDEO;
        } else {
            return VIEW_TYPE_IMAGE;
        }
    }

    /**
     * Reports empty when the group list is null or every group has no videos and no images, even
     * if empty groups are present.
     */
    @Override
    public boolean isEmpty() {
        if (mDateGroupedFilesList != null) {
            for (DateGroupedFiles groupFiles : mDateGroupedFilesList) {
                if (groupFiles.getLocalVideoFiles().size() > 0) {
                    return false;
                }
                if (groupFiles.getLocalImageFiles().size() > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    // StickyList related

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final HeaderViewModel header;
        if (convertView == null) {
            header = new HeaderViewModel();
            convertView = LayoutInflater.from(mContext.getContext()).inflate(R.layout.local_filelist_header, null);
            ButterKnife.bind(header, convertView);
            convertView.setTag(header);
        } else {
            header = (HeaderViewModel) convertView.getTag();
        }

        DateGroupedFiles files = getGroup(position);
        mImageNum = files.getLocalImageFiles().size();
        mVideoNum = files.getLocalVideoFiles().size();

        if (files != null) {
            header.mVideoCount.setText(String.format(mContext.getString(R.string.string_holder), String.valueOf(files.getLocalVideoFiles().size())));
            header.mImageCount.setText(String.format(mContext.getString(R.string.string_holder), String.valueOf(files.getLocalImageFiles().size())));

            header.mYear.setText(String.format(mContext.getString(R.string.string_holder), FileDisplayUtil.getYearString(files.getCalendar(), mContext.getContext())));
            header.mMonth.setText(String.format(mContext.getString(R.string.string_holder), FileDisplayUtil.getMonthString(files.getCalendar(), mContext.getContext())));
            header.mDay.setText(String.format(mContext.getString(R.string.string_holder), FileDisplayUtil.getDayString(files.getCalendar(), mContext.getContext())));
        }

        return convertView;
    }

    /**
     * All rows of one group share that group's calendar millis, which is how the sticky list knows
     * where one header ends and the next begins. Positions with no group get 0.
     */
    @Override
    public long getHeaderId(int position) {
        DateGroupedFiles dateGroupedFiles = getGroup(position);
        if (dateGroupedFiles != null) {
            Log.i(TAG, "getHeaderId....1");
            return dateGroupedFiles.getCalendar().getTimeInMillis();
        }
        Log.i(TAG, "getHeaderId....2");
        return 0;
    }

    // below are util functions

    public DateGroupedFiles getGroup(int position) {
        int pre_num = 0;
        for (DateGroupedFiles dateGroupedFiles : mDateGroupedFilesList) {
            if (pre_num + dateGroupedFiles.getLocalVideoFiles().size() + dateGroupedFiles.getLocalImageFiles().size() > position) {
                int num = 0;
                // The offset is counted over getLocalFiles, so this assumes that list has exactly
                // video-plus-image count entries.
                for (LocalFile file : dateGroupedFiles.getLocalFiles()) {
                    if (num + pre_num == position) {
                        return dateGroupedFiles;
                    }
                    num++;
                }
                continue;
            }
            pre_num = pre_num + dateGroupedFiles.getLocalVideoFiles().size() + dateGroupedFiles.getLocalImageFiles().size();
        }
        return null;
    }

    /*Find the matched day of localFile for DateGroupedFiles*/
    public DateGroupedFiles findProperGroup(LocalFile localFile) {
        Calendar cal;
        Calendar fcal;
        for (DateGroupedFiles dateGroupedFiles : mDateGroupedFilesList) {
            cal = dateGroupedFiles.getCalendar();
            fcal = localFile.getCalendar();
            if (cal.get(Calendar.DAY_OF_MONTH) == fcal.get(Calendar.DAY_OF_MONTH)
                    && cal.get(Calendar.MONTH) == fcal.get(Calendar.MONTH)
                    && cal.get(Calendar.YEAR) == fcal.get(Calendar.YEAR)) {
                return dateGroupedFiles;
            }
        }
        return null;
    }

    /*Find the group belongs to the localFile*/
    public DateGroupedFiles getGroup(LocalFile localFile) {
        Calendar cal;
        Calendar fcal;
        for (DateGroupedFiles dateGroupedFiles : mDateGroupedFilesList) {
            cal = dateGroupedFiles.getCalendar();
            fcal = localFile.getCalendar();
            if (cal.get(Calendar.DAY_OF_MONTH) == fcal.get(Calendar.DAY_OF_MONTH)
                    && cal.get(Calendar.MONTH) == fcal.get(Calendar.MONTH)
                    && cal.get(Calendar.YEAR) == fcal.get(Calendar.YEAR)) {
                for (LocalFile file : dateGroupedFiles.getLocalFiles()) {
                    if (file.getPath().equals(localFile.getPath())) {
                        return dateGroupedFiles;
                    }
                }

            }
        }
        return null;
    }

    /**
     * Same walk as getGroup(int), but returns the file at the offset within its group's
     * getLocalFiles order, or null past the end.
     */
    public LocalFile getFile(int position) {
        int pre_num = 0;
        for (DateGroupedFiles dateGroupedFiles : mDateGroupedFilesList) {
            if (pre_num + dateGroupedFiles.getLocalVideoFiles().size() + dateGroupedFiles.getLocalImageFiles().size() > position) {
                int num = 0;
                for (LocalFile file : dateGroupedFiles.getLocalFiles()) {
                    if (num + pre_num == position) {
                        return file;
                    }
                    num++;
                }
                continue;
            }
            pre_num = pre_num + dateGroupedFiles.getLocalVideoFiles().size() + dateGroupedFiles.getLocalImageFiles().size();
        }
        return null;
    }


    public void deleteAll() {
        List<LocalFile> localFiles = new ArrayList();

        for (DateGroupedFiles dateGroupedFiles: mDateGroupedFilesList) {
            for (LocalFile file : dateGroupedFiles.getLocalVideoFiles()) {
                localFiles.add(file);
            }

            for (LocalFile file : dateGroupedFiles.getLocalImageFiles()) {
                localFiles.add(file);
            }
        }
    }


    // MultiChoiceAdapter
    @Override
    public void startMultiChoiceMode() {
        mMultiChoiceAdapterHelper.startMultiChoiceMode();
    }

    /**
     * Refreshes the list after leaving the mode so every row redraws with its activated state
     * cleared.
     */
    @Override
    public void finishMultiChoiceMode() {
        mMultiChoiceAdapterHelper.finishMultiChoiceMode();
        this.notifyDataSetChanged();
    }

    @Override
    public boolean isMultiChoiceMode() {
        return mMultiChoiceAdapterHelper.isMultiChoiceMode();
    }

    /**
     * Converts the position to its LocalFile before handing it to the helper, because the checked
     * set is keyed by file objects.
     */
    @Override
    public void checkItem(int position, boolean checked) {
        mMultiChoiceAdapterHelper.checkItem(getFile(position), checked);
    }

    @Override
    public Set<Object> getCheckedItems() {
        return mMultiChoiceAdapterHelper.getCheckedItems();
    }

    @Override
    public long getCheckedItemCount() {
        return mMultiChoiceAdapterHelper.getCheckedItemCount();
    }

    /**
     * Checked state is looked up by file, so the result follows the file even after positions
     * shift.
     */
    @Override
    public boolean isChecked(int position) {
        return mMultiChoiceAdapterHelper.isChecked(getFile(position));
    }

    /**
     * Row holder, reused across files. mPosition and mFile are overwritten on every getView, so
     * the handlers always act on the file currently shown. mCompositeSubscription collects that
     * file's pending loads.
     */
    class FileViewModel {
        @BindView(R.id.list_item)
        LinearLayout mItem;
        @BindView(R.id.file_thumb)
        ImageView mThumb;
        @BindView(R.id.file_name)
        TextView mName;
        @BindView(R.id.file_duration)
        TextView mDuration;
        @BindView(R.id.file_size)
        TextView mSize;
        @BindView(R.id.button_share)
        LinearLayout mShare;
        @BindView(R.id.button_delete)
        LinearLayout mDelete;

        int mPosition;
        LocalFile mFile;
        CompositeSubscription mCompositeSubscription;

        /**
         * Outside multi-choice mode, a tap gathers the paths of the same-type files in the tapped
         * file's day group. Inside it, a tap toggles the file's checked state and the row's
         * activated look directly, without refreshing the whole list.
         */
        @OnClick(R.id.list_item)
        public void click() {
            if (!isMultiChoiceMode()) {
                Log.i(TAG, "play. name = " + mFile.getName() + ", path = " + mFile.getPath());
                DateGroupedFiles groupedFiles = getGroup(mFile);
                if (null != groupedFiles) {
                    int cpos = 0;
                    if (mFile instanceof LocalVideoFile) {
                        ArrayList<String> videoFilesPaths = new ArrayList<>();
                        for (LocalVideoFile videoFile : groupedFiles.getLocalVideoFiles()) {
                            videoFilesPaths.add(videoFile.getRightPath());
                        }
                        if (videoFilesPaths.size() > 0) {
                            // indexOf returns -1 if the tapped path is not in the group's list.
                            cpos = videoFilesPaths.indexOf(mFile.getRightPath());
                        }
                    } else if (mFile instanceof LocalImageFile) {
                        ArrayList<String> imageFilesPaths = new ArrayList<>();
                        for (LocalImageFile imageFile : groupedFiles.getLocalImageFiles()) {
                            imageFilesPaths.add(imageFile.getRightPath());
                        }
                        imageFilesPaths.size();
                    }
                }
            } else if (!isChecked(mPosition)) {
                checkItem(mPosition, true);
                mItem.setActivated(true);
            } else {
                checkItem(mPosition, false);
                mItem.setActivated(false);
            }
        }

        /**
         * Enters multi-choice mode and checks the pressed row. The mode is checked again after
         * starting because the helper may not have entered it.
         */
        @OnLongClick(R.id.list_item)
        public boolean longClick() {
            if (!isMultiChoiceMode()) {
                startMultiChoiceMode();
                if (isMultiChoiceMode()) {
                    checkItem(mPosition, true);
                    mItem.setActivated(true);
                }
            }
            // Always consumes the long press, so a click is not also delivered for the same
            // gesture.
            return true;
        }

        @OnClick(R.id.button_delete)
        public void delete() {
            Log.i(TAG, "delete. name = " + mFile.getName() + ", path = " + mFile.getPath());
            List<LocalFile> list = new LinkedList<>();
            list.add(mFile);
            mPresenter.localFilesDelete(list);
        }

    }

    /**
     * Header holder, reused across groups; it holds only the text views that getHeaderView fills.
     */
    class HeaderViewModel {
        @BindView(R.id.day)
        TextView mDay;
        @BindView(R.id.month)
        TextView mMonth;
        @BindView(R.id.year)
        TextView mYear;
        @BindView(R.id.video_count)
        TextView mVideoCount;
        @BindView(R.id.image_count)
        TextView mImageCount;
    }
}
