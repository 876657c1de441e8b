/*
 * Feeds a sticky-header list of local video clips grouped by calendar day: each group supplies one
 * header, and its video files become the flat list rows. Row positions are mapped onto groups by
 * walking mDateGroupedFilesList in order and counting each group's videos. getCount, getFile,
 * getGroup and getHeaderId all count that way, so they agree as long as the list is not changed
 * between calls. Missing thumbnails and durations load in the background through RxJava, and a
 * row's pending loads are cancelled when the row is reused or detached. Selection lives in a
 * multi-choice helper keyed by file object, and row buttons start playback, ask the presenter to
 * delete, or open a share dialog that can also copy a clip into the media store.
 */
package com.melvira.hdcardvr.viewpresenter.album;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.domain.localfiles.DateGroupedFiles;
import com.melvira.hdcardvr.domain.localfiles.LocalFile;
import com.melvira.hdcardvr.domain.localfiles.LocalImageFile;
import com.melvira.hdcardvr.domain.localfiles.LocalVideoFile;
import com.melvira.hdcardvr.viewpresenter.ChangeActivityExecutor;
import com.melvira.hdcardvr.viewpresenter.ChangeFragmentExecutor;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FileDisplayUtil;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.HdIjkPlayerActivity;
import com.melvira.multichoiceadapter.MultiChoiceAdapter;
import com.melvira.multichoiceadapter.MultiChoiceListener;
import com.melvira.multichoiceadapter.SupportMultiChoiceAdapterHelper;

import gdut.bsx.share2.FileUtil;
import gdut.bsx.share2.Share2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

public class LocalVideoFilesAdapter extends BaseAdapter
        implements StickyListHeadersAdapter,MultiChoiceAdapter{

    private final static String TAG = "LocalFilesAdapter";

    /**
     * Size in pixels requested for background thumbnail loads.
     */
    private final static int THUMB_WIDTH = 320;
    private final static int THUMB_HEIGHT = 180;

    private static final int VIEW_TYPE_VIDEO = 0;
    private static final int VIEW_TYPE_IMAGE = 0;
    private static final int VIEW_TYPE_NUM = 1;

    /**
     * mContext is a Fragment, not a Context; it supplies the context, strings, the activity and
     * startActivity.
     */
    private Fragment mContext;
    private FragmentActivity mActivity;
    private ChangeFragmentExecutor mChangeFragmentExecutor;
    private ChangeActivityExecutor mChangeActivityExecutor;
    private SupportMultiChoiceAdapterHelper mMultiChoiceAdapterHelper;
    /**
     * onAddFile inserts new groups so that the newest date comes first, and rows and headers
     * follow this list order.
     */
    private List<DateGroupedFiles> mDateGroupedFilesList;

    private AlbumPresenter mPresenter;

    private int mImageNum = 0;
    private int mVideoNum = 0;

    /**
     * Starts with an empty group list so counting works before setDateGroupedFiles; the
     * multi-choice helper is built on the activity and reports to the given listener.
     */
    public LocalVideoFilesAdapter(AlbumPresenter presenter, Fragment context, FragmentActivity activity, MultiChoiceListener listener) {
        mPresenter = presenter;
        mContext = context;
        mDateGroupedFilesList = new LinkedList<>();
        mMultiChoiceAdapterHelper = new SupportMultiChoiceAdapterHelper(activity, listener);
        mActivity = activity;
    }

    /**
     * Multi-choice mode is ended first because checked items are file objects from the old list;
     * the new list is stored as given, so later adds and deletes change the caller's list.
     */
    public void setDateGroupedFiles(List<DateGroupedFiles> dateGroupedFileList) {
        if (isMultiChoiceMode()) {
            finishMultiChoiceMode();
        }

        mDateGroupedFilesList = dateGroupedFileList;
        notifyDataSetChanged();
    }

    public void setChangeFragmentExecutor(ChangeFragmentExecutor changeFragmentExecutor) {
        mChangeFragmentExecutor = changeFragmentExecutor;
    }

    public void setChangeActivityExecutor(ChangeActivityExecutor changeActivityExecutor) {
        mChangeActivityExecutor = changeActivityExecutor;
    }

    /**
     * Puts the file into the group for its calendar day, creating and inserting a new group when
     * none matches on day, month and year.
     */
    public void onAddFile(LocalFile localFile) {

        DateGroupedFiles group = findProperGroup(localFile);
        if (group == null) {
            boolean has_insert = false;
            // The calendar is cloned so the group does not share a mutable Calendar with the file.
            group = new DateGroupedFiles((Calendar) localFile.getCalendar().clone(), false);

            // groups are kept with the newest date first
            for (int i = 0; i < mDateGroupedFilesList.size(); i++) {
                // compareTo above zero means the new group is later than group i. Example: groups
                // at times 50 and 30 plus a new group at 40; 40 against 50 is negative and 40
                // against 30 is positive, so it goes in at index 1.
                if (group.getCalendar().compareTo(mDateGroupedFilesList.get(i).getCalendar()) > 0) {
                    mDateGroupedFilesList.add(i, group);
                    has_insert = true;
                    break;
                }
            }

            // A group older than every existing one, or the first group in an empty list, goes at
            // the end.
            if (!has_insert) {
                mDateGroupedFilesList.add(mDateGroupedFilesList.size(), group);
            }
        }

        // A file whose name is already in the group is not added again, so a repeated add event
        // does not duplicate the row.
        if (group.findFile(localFile.getName()) == null) {
            group.addFile(localFile, true);
        }
        notifyDataSetChanged();
    }

    /**
     * Finds the group holding this path, removes the file, unchecks it so the selection keeps no
     * stale entry, and drops the group once it is empty so no header is left without rows; an
     * unknown file changes nothing and does not refresh.
     */
    public void onDeleteFile(LocalFile localFile) {
        DateGroupedFiles group = getGroup(localFile);
        if (group != null) {
            if (group.findFile(localFile.getName()) != null) {
                LocalFile file = group.findFile(localFile.getName());
                group.remove(file);
                mMultiChoiceAdapterHelper.checkItem(file, false);
                if (group.getLocalFiles().size() == 0) {
                    mDateGroupedFilesList.remove(group);
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Only video files become rows, so image files in a group add nothing; groups with 3 and 2
     * videos give a count of 5.
     */
    @Override
    public int getCount() {
        int count = 0;

        for(DateGroupedFiles group : mDateGroupedFilesList) {
            count += group.getLocalVideoFiles().size();
        }
        Log.i(TAG, "getCount: "+count);
        return count;
    }

    @Override
    public Object getItem(int position) {
        return getFile(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift whenever rows are added or removed above.
        return position;
    }

    /**
     * A recycled convertView keeps its holder; otherwise the row is inflated, bound, tagged with a
     * new holder and given a listener that cancels its loads on detach.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FileViewModel holder;

        if (convertView == null) {
            holder = new FileViewModel();
            LayoutInflater layoutInflater = LayoutInflater.from(mContext.getContext());
            // With a null parent, the row root's layout params are not resolved against the list.
            convertView = layoutInflater.inflate(R.layout.local_filelist_item, null);
            ButterKnife.bind(holder, convertView);
            // Each row owns a CompositeSubscription that collects its thumbnail and duration
            // loads.
            holder.mCompositeSubscription = new CompositeSubscription();
            convertView.setTag(holder);

            convertView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {

                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    FileViewModel viewModel = (FileViewModel) view.getTag();
                    if (viewModel != null) {
                        // Unsubscribing here stops loads that would otherwise write into a row
                        // that has left the window.
                        if (viewModel.mCompositeSubscription.hasSubscriptions()) {
                            viewModel.mCompositeSubscription.unsubscribe();
                        }
                    }
                }
            });
        } else {
            holder = (FileViewModel) convertView.getTag();
            // A recycled row may still have loads running for the file it showed before, so they
            // are cancelled. A new CompositeSubscription is needed because an unsubscribed one
            // immediately cancels anything added to it afterwards.
            if (holder.mCompositeSubscription.hasSubscriptions()) {
                holder.mCompositeSubscription.unsubscribe();
            }


            holder.mCompositeSubscription = new CompositeSubscription();
        }

        // A position past the last video yields null, and the row then keeps its previous content.
        LocalFile localFile = getFile(position);

        if (localFile != null) {
            holder.mFile = localFile;
            // mFile and mPosition let the holder's click, share and delete act on the file this
            // row shows.
            holder.mPosition = position;

            holder.mName.setText(localFile.getName());
            holder.mSize.setText(String.format(
                    mContext.getString(R.string.string_holder),
                    FileDisplayUtil.getSizeString(localFile.getSize(), mContext.getContext())
            ));
            holder.mShare.setVisibility(View.VISIBLE);


            // The check mark shows only in multi-choice mode, and startMultiChoiceMode and
            // finishMultiChoiceMode refresh the list so every row is redrawn with the current
            // setting.
            if (isMultiChoiceMode()) {
                holder.mCheckView.setVisibility(View.VISIBLE);
            } else {
                holder.mCheckView.setVisibility(View.GONE);
            }

            // The row's activated state and check icon follow the helper's checked state for this
            // file, so a recycled row never shows the previous file's selection.
            if (isChecked(position)) {
                holder.mItem.setActivated(true);
                holder.mCheckView.setImageResource(R.drawable.ic_select_success);
            } else {
                holder.mItem.setActivated(false);
                holder.mCheckView.setImageResource(R.drawable.ic_select_empty);
            }

            if (localFile instanceof LocalVideoFile) {
                LocalVideoFile video_file = (LocalVideoFile) localFile;
                fillVideoView(holder, video_file);
            }

        }

        return convertView;
    }

    /**
     * Shows a video's thumbnail and duration from cached values when tryGetThumb or tryGetDuration
     * return one, and otherwise starts a delayed background load for the missing value. A clip
     * that is not intact only gets the default thumbnail.
     */
    private void fillVideoView(final FileViewModel holder, final LocalVideoFile video_file) {
        holder.mDuration.setVisibility(View.VISIBLE);

        if (video_file.isIntact()) {
            Bitmap thumb = video_file.tryGetThumb();
            if (thumb != null) {
                holder.mThumb.setImageBitmap(thumb);
            } else {
                holder.mThumb.setImageResource(R.drawable.ic_video_thumb_default);

                // The 500 ms delay means a row scrolled past quickly is unsubscribed before any
                // decoding starts. The load runs on the io scheduler and the bitmap is set on the
                // main thread, so the view is only touched from the UI thread.
                Subscription subscription = Observable
                        .timer(500, TimeUnit.MILLISECONDS)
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
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // On failure the row shows the error image instead of the default
                                // thumbnail.
                                holder.mThumb.setImageResource(R.drawable.ic_image_error);
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(Bitmap bitmap) {
                                holder.mThumb.setImageBitmap(bitmap);
                            }
                        });

                // Added to the row's composite so reuse or detach cancels it.
                holder.mCompositeSubscription.add(subscription);
            }

            long duration = video_file.tryGetDuration();
            // A negative value from tryGetDuration means no duration is known yet; placeholder
            // text is shown until the background load delivers one.
            if (duration >= 0) {
                holder.mDuration.setText(String.format(
                        mContext.getString(R.string.string_holder),
                        FileDisplayUtil.getDurationString(duration, mContext.getContext())
                ));
            } else {
                holder.mDuration.setText(R.string.invalid_duration);
                Subscription subscription = Observable
                        .timer(500, TimeUnit.MILLISECONDS)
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
                            public void onCompleted() {

                            }

                            // Duration load errors are ignored, so the placeholder text stays.
                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onNext(Long aLong) {
                                holder.mDuration.setText(String.format(
                                        mContext.getString(R.string.string_holder),
                                        FileDisplayUtil.getDurationString(aLong, mContext.getContext())
                                ));
                            }
                        });

                holder.mCompositeSubscription.add(subscription);
            }
        } else {
            holder.mThumb.setImageResource(R.drawable.ic_video_thumb_default);
        }
    }

    private void fillImageView(final FileViewModel holder, final LocalImageFile image_file) {
        holder.mDuration.setVisibility(View.INVISIBLE);

        if (image_file.isIntact()) {
            Bitmap thumb = image_file.tryGetThumb();
            if (thumb != null) {
                holder.mThumb.setImageBitmap(thumb);
            } else {
                holder.mThumb.setImageResource(R.drawable.ic_image_thumb_default);

                Subscription subscription = Observable
                        .timer(500, TimeUnit.MILLISECONDS)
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
                            public void onCompleted() {

                            }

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

    @Override
    public int getViewTypeCount() {
        // With one view type every row shares one recycle pool, so getView must be able to refill
        // any convertView with any file.
        return VIEW_TYPE_NUM;
    }

    @Override
    public int getItemViewType(int position) {
        if (getFile(position) instanceof LocalVideoFile) {
            return VIEW_TYPE_VIDEO;
        } else {
            return VIEW_TYPE_IMAGE;
        }
    }

    /**
     * Reports empty when no group has a video, even if groups hold images, which matches getCount.
     */
    @Override
    public boolean isEmpty() {
        if (mDateGroupedFilesList != null) {
            for (DateGroupedFiles group : mDateGroupedFilesList) {
                if (group.getLocalVideoFiles().size() > 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Fills the day header for the group that owns this row; the image count and its icon are
     * always hidden, so only the video count shows.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final HeaderViewModel holder;

        if (convertView == null) {
            holder = new HeaderViewModel();
            LayoutInflater layoutInflater = LayoutInflater.from(mContext.getContext());
            convertView = layoutInflater.inflate(R.layout.local_filelist_header, null);
            ButterKnife.bind(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewModel) convertView.getTag();
        }
        holder.mImageNum.setVisibility(View.GONE);
        holder.mImageCount.setVisibility(View.GONE);

        // A position with no group leaves the recycled header's texts unchanged.
        DateGroupedFiles group = getGroup(position);
        if (group != null) {
            mVideoNum = group.getLocalVideoFiles().size();
            holder.mVideoCount.setText(String.format(
                    mContext.getString(R.string.string_holder),
                    String.valueOf(group.getLocalVideoFiles().size())
            ));
            holder.mYear.setText(String.format(
                    mContext.getString(R.string.string_holder),
                    FileDisplayUtil.getYearString(group.getCalendar(), mContext.getContext())
            ));
            holder.mMonth.setText(String.format(
                    mContext.getString(R.string.string_holder),
                    FileDisplayUtil.getMonthString(group.getCalendar(), mContext.getContext())
            ));
            holder.mDay.setText(String.format(
                    mContext.getString(R.string.string_holder),
                    FileDisplayUtil.getDayString(group.getCalendar(), mContext.getContext())
            ));
        }
        return convertView;
    }


    /**
     * All rows of one group share a header because the id is the group calendar's time in
     * milliseconds; a position with no group gets 0.
     */
    @Override
    public long getHeaderId(int position) {
        DateGroupedFiles group = getGroup(position);
        if (group != null) {
            Log.i(TAG, "getHeaderId....1");
            return group.getCalendar().getTimeInMillis();
        }
        Log.i(TAG, "getHeaderId....2");
        return 0;
    }

    /**
     * Skips whole groups whose videos end at or before position, then steps through the group that
     * holds it. With groups of 3 and 2 videos, position 4 skips the first group (3 <= 4) and lands
     * on the second entry of the second group. Returns null past the last row.
     */
    public DateGroupedFiles getGroup(int position) {
        int cur = 0;

        for (DateGroupedFiles group : mDateGroupedFilesList) {
            int temp_count = cur + group.getLocalVideoFiles().size();
            if (temp_count <= position) {
                cur = temp_count;
                continue;
            }

            for (LocalFile file : group.getLocalVideoFiles()) {
                if (cur == position) {
                    return group;
                }
                cur++;
            }
        }

        return null;
    }

    /**
     * Matches each group's day, month and year against the file's calendar and returns the first
     * match, whether or not the file is already in that group.
     */
    public DateGroupedFiles findProperGroup(LocalFile file) {
        for (DateGroupedFiles group : mDateGroupedFilesList) {
            Calendar group_calendar = group.getCalendar();
            Calendar file_calendar = file.getCalendar();

            if (group_calendar.get(Calendar.DAY_OF_MONTH) == file_calendar.get(Calendar.DAY_OF_MONTH)
                    && group_calendar.get(Calendar.MONTH) == file_calendar.get(Calendar.MONTH)
                    && group_calendar.get(Calendar.YEAR) == file_calendar.get(Calendar.YEAR)) {
                return group;
            }
        }

        return null;
    }

    /**
     * Unlike findProperGroup, this also needs a file in the group with the same path, images
     * included, so it returns null for a file that is not listed.
     */
    public DateGroupedFiles getGroup(LocalFile file) {
        for (DateGroupedFiles group : mDateGroupedFilesList) {
            Calendar group_calendar = group.getCalendar();
            Calendar file_calendar = file.getCalendar();

            if (group_calendar.get(Calendar.DAY_OF_MONTH) != file_calendar.get(Calendar.DAY_OF_MONTH)
                    || group_calendar.get(Calendar.MONTH) != file_calendar.get(Calendar.MONTH)
                    || group_calendar.get(Calendar.YEAR) != file_calendar.get(Calendar.YEAR)) {
                continue;
            }

            for (LocalFile group_file : group.getLocalFiles()) {
                if (group_file.getPath().equals(file.getPath())) {
                    return group;
                }
            }
        }

        return null;
    }

    /**
     * Counts positions the same way as getGroup(int) but returns the video itself; with groups of
     * 3 and 2 videos, position 2 is the last video of the first group and position 5 gives null.
     */
    public LocalFile getFile(int position) {
        int cur = 0;

        for (DateGroupedFiles group : mDateGroupedFilesList) {
            int temp_count = cur + group.getLocalVideoFiles().size();

            if (temp_count <= position) {
                cur = temp_count;
                continue;
            }

            for (LocalVideoFile file : group.getLocalVideoFiles()) {
                if (cur == position) {
                    return file;
                }
                cur++;
            }
        }

        return null;
    }


    public void deleteAll() {
        List<LocalFile> deleteList = new ArrayList<>();
        for (DateGroupedFiles group : mDateGroupedFilesList) {
            for (LocalFile file : group.getLocalVideoFiles()) {
                deleteList.add(file);
            }

            for (LocalFile file : group.getLocalImageFiles()) {
                deleteList.add(file);
            }
        }
    }

    /**
     * Mode changes refresh the list so getView shows or hides the check marks on every row.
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

    /**
     * Selection is keyed by the file object, not by the position, so checks stay with their files
     * when rows shift.
     */
    @Override
    public void checkItem(int position, boolean check) {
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


    public final static int REQUESTCAPTURE = 1;
    /**
     * Kept in a field so the scanner callbacks can reach the connection they belong to.
     */
    private MediaScannerConnection mSc;

    /**
     * Builds media-store values for a video file: its name as title and display name, a generic
     * video MIME type, the given time as taken, modified and added time, its absolute path and its
     * length in bytes.
     */
    public static ContentValues getVideoContentValues(Context context,
                                                      File file, long time) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME,
                file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
        values.put(MediaStore.Video.Media.DATE_TAKEN, time);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, time);
        values.put(MediaStore.Video.Media.DATE_ADDED, time);
        values.put(MediaStore.Video.Media.DATA,
                file.getAbsolutePath());
        values.put(MediaStore.Video.Media.SIZE, file.length());

        return values;
    }

    /**
     * Inserts a media-store video row for the file at its right path, fills it with the file's
     * bytes where required, and reports the outcome with a toast.
     */
    private void shareToLocalAlbum(LocalFile file) {
        final String url = file.getRightPath();
        Log.d(TAG, "share: " + url);
        ContentValues values = new ContentValues();
        // Android 10 and later refuse a path (_data) from an app, so on those versions the clip's
        // bytes are copied into the new row.
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (!scoped) values.put(MediaStore.Video.Media.DATA, url);
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        Uri uri = mContext.getActivity().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // A null uri means the insert failed, and in that case no copy is tried.
        if (uri != null && scoped) {
            try (InputStream in = new FileInputStream(url);
                 OutputStream out = mContext.getActivity().getContentResolver().openOutputStream(uri)) {
                byte[] buf = new byte[8192];
                // Copies in 8 KB chunks; the loop stops when read returns -1 at the end of the
                // file.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } catch (IOException e) {
                // On a copy failure the incomplete row is deleted so no broken entry stays in the
                // media store, and uri is cleared so the failure toast is shown.
                mContext.getActivity().getContentResolver().delete(uri, null, null);
                uri = null;
            }
        }

        if (uri == null) {
            Toast.makeText(mContext.getContext(), mContext.getString(R.string.save_to_local_album_failed), Toast.LENGTH_SHORT).show();
        } else {
            try {
                // After the row is created, the file path is passed to the media scanner. scanFile
                // can run only once the connection is up, so it is called from
                // onMediaScannerConnected, and the connection closes when the scan completes.
                mSc = new MediaScannerConnection(
                        mContext.getContext(), new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                        Log.d(TAG, "onMediaScannerConnected: ===");
                        mSc.scanFile(url, "video/mov");
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        mSc.disconnect();
                    }
                });

                mSc.connect();
                // The success toast appears right after connect, before the scan has finished.
                Toast.makeText(mContext.getContext(), mContext.getString(R.string.save_to_local_album_success), Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                Toast.makeText(mContext.getContext(), mContext.getString(R.string.save_to_local_album_failed), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    private void shareToOtherApp(LocalFile file) {
        showShareDialog(file);
    }

    private void showBottomDialog(final LocalFile localFile) {
        final Dialog dialog = new Dialog(mContext.getContext(), R.style.DialogTheme);
        View view = View.inflate(mContext.getContext(), R.layout.dialog_custom_layout, null);
        View tvLocalAlbum = view.findViewById(R.id.tv_local_album);
        View tvOtherApp = view.findViewById(R.id.tv_other_app);
        View tvCancel = view.findViewById(R.id.tv_cancel);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.main_menu_animStyle);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.show();
        tvLocalAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToLocalAlbum(localFile);
                dialog.dismiss();
            }
        });
        tvOtherApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToOtherApp(localFile);
                dialog.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows a full-width dialog at the bottom of the screen with three choices. Two of them send
     * the clip as a video URI to a fixed app component through the system share flow, and the
     * third saves it to the local album; each choice closes the dialog.
     */
    private void showShareDialog(final LocalFile localFile) {

        final Dialog dialog = new Dialog(mContext.getContext(), R.style.DialogTheme);
        View view = View.inflate(mContext.getContext(), R.layout.dialog_share_layout, null);
        View wxImage = view.findViewById(R.id.weixin_img);
        View qqImage = view.findViewById(R.id.qq_img);
        View localImg = view.findViewById(R.id.local_img);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.main_menu_animStyle);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.show();
        wxImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File filePath = new File(localFile.getRightPath());
                String type = "video/*";
                // The file is turned into a URI through the activity before it is handed to the
                // share builder.
                Uri shareFileUri = FileUtil.getFileUri(mActivity, type, filePath);
                new Share2.Builder(mActivity)
                        .setContentType(type)
                        .setShareFileUri(shareFileUri)
                        .setTitle(mContext.getString(R.string.chose_to_share))
                        .setShareToComponent("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
                        .setOnActivityResult(AlbumActivity.REQUEST_SHARE_FILE_CODE)
                        .build()
                        .shareBySystem();
                dialog.dismiss();
            }
        });
        qqImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File filePath = new File(localFile.getRightPath());
                String type = "video/*";
                Uri shareFileUri = FileUtil.getFileUri(mActivity, type, filePath);
                new Share2.Builder(mActivity)
                        .setContentType(type)
                        .setShareFileUri(shareFileUri)
                        .setTitle(mContext.getString(R.string.chose_to_share))
                        .setShareToComponent("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity")
                        .setOnActivityResult(AlbumActivity.REQUEST_SHARE_FILE_CODE)
                        .build()
                        .shareBySystem();
                dialog.dismiss();
            }
        });
        localImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToLocalAlbum(localFile);
                dialog.dismiss();
            }
        });

    }

    /**
     * Holder for one row: its ViewBinder fills the view fields, and getView sets mFile, mPosition
     * and a fresh subscription set each time the row is filled.
     */
    class FileViewModel {
        LocalFile mFile;
        int mPosition;

        LinearLayout mItem;
        ImageView mThumb;
        TextView mName;
        TextView mDuration;
        TextView mSize;
        LinearLayout mShare;
        LinearLayout mDelete;
        ImageView mCheckView;

        CompositeSubscription mCompositeSubscription;


        /**
         * Outside multi-choice mode it starts playback: it collects the right paths of every video
         * in this file's group in display order and passes them with this clip's index, so the
         * player can move through that day's clips. In multi-choice mode it toggles the row's
         * check and updates the row in place without refreshing the whole list.
         */
        public void click() {
            if (!isMultiChoiceMode()) {
                Log.i(TAG, "play. name = " + mFile.getName() + ", path = " + mFile.getPath());
                DateGroupedFiles group = getGroup(mFile);

                if (group != null) {
                    if (mFile instanceof LocalVideoFile) {
                        ArrayList<String> media_urls = new ArrayList<>();
                        for (LocalVideoFile file : group.getLocalVideoFiles()) {
                            media_urls.add(file.getRightPath());
                        }

                        // The index is looked up by path, so the player opens on the clip that was
                        // tapped.
                        int cur_media_pos = media_urls.indexOf(mFile.getRightPath());

                        if (media_urls.size() > 0) {
                            Intent intent = new Intent(mContext.getContext(), HdIjkPlayerActivity.class)
                                    .putExtra("current_media_url_index_key", cur_media_pos)
                                    .putExtra("video_type", "LOCAL")
                                    .putExtra("file_name", mFile.getName())
                                    .putExtra("media_urls_key", media_urls);
                            mContext.startActivity(intent);
                        }
                    }
                }
            } else {
                if (!isChecked(mPosition)) {
                    checkItem(mPosition, true);
                    mItem.setActivated(true);
                    mCheckView.setImageResource(R.drawable.ic_select_success);
                } else {
                    checkItem(mPosition, false);
                    mItem.setActivated(false);
                    mCheckView.setImageResource(R.drawable.ic_select_empty);
                }
            }
        }

        /**
         * Consumes every long press and does nothing else.
         */
        public boolean longClick() {
            return true;
        }

        /**
         * Only asks the presenter to delete this one file; the adapter is not changed here, and
         * the row goes away through onDeleteFile.
         */
        public void delete() {

            Log.i(TAG, "delete. name = " + mFile.getName() + ", path = " + mFile.getPath());
            List<LocalFile> delete_list = new LinkedList<>();
            delete_list.add(mFile);
            mPresenter.localFilesDelete(delete_list);
        }

        public void share() {
            Log.i(TAG, "local video share");
            showShareDialog(mFile);
        }
    }

    /**
     * Holder for one day header; its ViewBinder fills these fields when the header view is
     * inflated.
     */
    class HeaderViewModel {
        TextView mDay;
        TextView mMonth;
        TextView mYear;
        TextView mVideoCount;
        TextView mImageCount;
        ImageView mVideoNum;
        ImageView mImageNum;
    }

}
