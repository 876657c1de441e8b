/*
 * Feeds a sticky-header list of local image files grouped by calendar day, and supports selecting
 * several rows at once. The data is a list of DateGroupedFiles, which onAddFile keeps newest
 * first. A flat row position is mapped to a file or group by walking the groups and adding up
 * their image counts, and getHeaderId gives every row of one day the same header. Rows use
 * FileViewModel holders reused across getView calls, each with an RxJava CompositeSubscription for
 * thumbnail loads that is cancelled when the row is rebound or detached. Selection lives in a
 * SupportMultiChoiceAdapterHelper that is given file objects, so the position-based
 * MultiChoiceAdapter calls translate positions through getFile.
 */
package com.melvira.hdcardvr.viewpresenter.album;

import android.content.Intent;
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

import butterknife.ButterKnife;

import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.domain.localfiles.DateGroupedFiles;
import com.melvira.hdcardvr.domain.localfiles.LocalFile;
import com.melvira.hdcardvr.domain.localfiles.LocalImageFile;
import com.melvira.hdcardvr.domain.localfiles.LocalVideoFile;
import com.melvira.hdcardvr.viewpresenter.ChangeActivityExecutor;
import com.melvira.hdcardvr.viewpresenter.ChangeFragmentExecutor;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.FileDisplayUtil;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.file.player.ImagePlayerActivity;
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

public class LocalImageFilesAdapter extends BaseAdapter implements StickyListHeadersAdapter, MultiChoiceAdapter  {
    private static final String TAG = "LocalFilesAdapter";
    /**
     * Groups in display order. This is the same list object the caller passed to
     * setDateGroupedFiles, and onAddFile and onDeleteFile change it in place.
     */
    private List<DateGroupedFiles> mDateGroupedFilesList;


    private AlbumPresenter                  mPresenter;
    /**
     * The hosting Fragment, used for strings, as the inflater's context and to start the image
     * player.
     */
    private Fragment                        mContext;
    private ChangeFragmentExecutor mChangeFragmentExecutor;

    private ChangeActivityExecutor mChangeActivityExecutor;


    public static final int REQUESTCAPTURE = 1;

    /**
     * Requested thumbnail size in pixels, passed to getThumbObservable.
     */
    private static final int THUMB_WIDTH = 320;
    private static final int THUMB_HEIGHT = 180;
    private static final int VIEW_TYPE_VIDEO= 0;
    private static final int VIEW_TYPE_IMAGE= 0;
    /**
     * getItemViewType must return a value below this count, and it always returns VIEW_TYPE_IMAGE,
     * which is 0.
     */
    private static final int VIEW_TYPE_NUM = 1;
    private int mVideoNum=0;
    private int mImageNum=0;

    private SupportMultiChoiceAdapterHelper mMultiChoiceAdapterHelper;

    public LocalImageFilesAdapter(
            AlbumPresenter presenter,
            Fragment context,
            FragmentActivity activity,
            MultiChoiceListener multiChoiceListener
    ) {
        mPresenter = presenter;
        mContext = context;
        // Starts empty so counting and lookups work before setDateGroupedFiles is called.
        mDateGroupedFilesList = new LinkedList<>();
        mMultiChoiceAdapterHelper = new SupportMultiChoiceAdapterHelper(activity, multiChoiceListener);
    }

    public void setDateGroupedFiles(List<DateGroupedFiles> data){
        // Multi-choice mode ends before the list is replaced, so no selection spans the old and
        // new files.
        if (isMultiChoiceMode()) {
            finishMultiChoiceMode();
        }
        mDateGroupedFilesList = data;
        notifyDataSetChanged();
    }

    public void setChangeFragmentExecutor(ChangeFragmentExecutor changeFragmentExecutor) {
        mChangeFragmentExecutor = changeFragmentExecutor;
    }

    public void setChangeActivityExecutor(ChangeActivityExecutor changeActivityExecutor) {
        mChangeActivityExecutor = changeActivityExecutor;
    }

    /**
     * Files of an existing day reuse that group, and a file whose name is already in the group is
     * not added a second time. The adapter is notified even when nothing changed.
     */
    public void onAddFile(LocalFile file){
        DateGroupedFiles dateGroupedFiles = findProperGroup(file);

        if (dateGroupedFiles == null) {
            // new date
            dateGroupedFiles = new DateGroupedFiles((Calendar)file.getCalendar().clone(), false);
            boolean has_added = false;

            // Inserts before the first group with an earlier calendar. Example: with groups for
            // Mar 5 and Mar 3, a new Mar 4 group compares below Mar 5, is skipped there, then
            // compares above Mar 3 and goes in at index 1.
            for(int i=0;i<mDateGroupedFilesList.size();++i){
                if(dateGroupedFiles.getCalendar().compareTo(mDateGroupedFilesList.get(i).getCalendar())>0){
                    mDateGroupedFilesList.add(i,dateGroupedFiles);
                    has_added = true;
                    break;
                }
            }

            // No earlier group was found, which includes the empty list, so the new group goes
            // last.
            if(!has_added){
                mDateGroupedFilesList.add(mDateGroupedFilesList.size(),dateGroupedFiles);
            }
        }
        LocalFile found_file = dateGroupedFiles.findFile(file.getName());
        if(found_file == null){
            dateGroupedFiles.addFile(file, true);
        }
        notifyDataSetChanged();
    }

    /**
     * Finds the group by date and path, then finds the file by name. The check is dropped through
     * the helper even outside multi-choice mode, and a group left with no files of any kind is
     * removed so no empty header remains. If the file is not found, nothing changes and no notify
     * is sent.
     */
    public void onDeleteFile(LocalFile file){
        DateGroupedFiles dateGroupedFiles = getGroup(file);
        if(dateGroupedFiles!=null){
            LocalFile found_file = dateGroupedFiles.findFile(file.getName());
            if(found_file!=null){
                dateGroupedFiles.remove(found_file);
                // Maybe in multichoice mode, so checked should be removed.
                mMultiChoiceAdapterHelper.checkItem(found_file, false);

                if(dateGroupedFiles.getLocalFiles().size()==0){
                    mDateGroupedFilesList.remove(dateGroupedFiles);
                }
                notifyDataSetChanged();
            }
        }
    }
    @Override
    public int getCount() {
        int sum = 0;
        for(DateGroupedFiles group: mDateGroupedFilesList){
            sum += group.getLocalImageFiles().size();
        }
        Log.i(TAG, "getCount: "+sum);
        return sum;
    }

    @Override
    public Object getItem(int position) {
        return getFile(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the row position as the id, so an id does not follow its file when rows shift after
        // an add or delete.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_NUM;
    }
    /**
     * Row holder created once per inflated row and kept in the view's tag. mFile and mPosition are
     * reset on each getView, and the click handlers act on whatever those fields hold at that
     * moment.
     */
    class FileViewModel {

        LinearLayout mItem;
        ImageView mThumb;
        TextView mName;

        TextView mDuration;
        TextView mSize;
        LinearLayout mShare;

        LinearLayout mDelete;
        ImageView mCheckView;


        LocalFile mFile;
        int       mPosition;
        // rx java's
        CompositeSubscription mCompositeSubscription;

        /**
         * Sends a one-element list to the presenter. This method itself leaves the adapter's data
         * unchanged.
         */
        public void delete(){
            Log.i(TAG, "delete. name = "+mFile.getName()+", path = "+mFile.getPath());

            List<LocalFile> files = new LinkedList<>();
            files.add(mFile);
            mPresenter.localFilesDelete(files);

        }
        /**
         * Shares the file at getRightPath with a fixed description string. The last argument is
         * passed as the literal text net_url.
         */
        public void share(){
            Log.i(TAG, "shareSDK"  );
            String source_path = mFile.getRightPath();
            ShareFunction shareFunction = new ShareFunction(mContext.getContext(),mContext.getActivity().getContentResolver());
            shareFunction.showShare(mFile.getName(), mContext.getString(R.string.share_iamge_desc),source_path, "net_url");

        }
        /**
         * Outside multi-choice mode, opens ImagePlayerActivity with the right paths of all images
         * in this file's day group and this file's index among them. In multi-choice mode, it
         * toggles this row's check and updates the row's look directly, without calling
         * notifyDataSetChanged.
         */
        public void click() {
            if(!isMultiChoiceMode()){
                Log.i(TAG, "play. name = "+mFile.getName()+", path = "+mFile.getPath());
                DateGroupedFiles  date_group_file =getGroup(mFile);

                // getGroup matches by both date and path, so a file no longer in the data opens
                // nothing.
                if (   (date_group_file!=  null)
                        &&(mFile instanceof LocalImageFile)  ){
                    List<String> media_urls = new ArrayList<String>();
                    for (LocalImageFile file: date_group_file.getLocalImageFiles()) {
                        media_urls.add( file.getRightPath());
                    }
                    if (media_urls.size()>0){
                        // Example: for paths [a, b, c] with this file at b, the index is 1. It is
                        // -1 if this file's right path matches none of them.
                        int current_media_url_index= media_urls.indexOf(mFile.getRightPath());
                        Intent intent_play = new Intent( mContext.getContext(), ImagePlayerActivity.class);
                        intent_play.putExtra("current_media_url_index_key", current_media_url_index);
                        intent_play.putExtra("media_urls_key", (ArrayList)media_urls);
                        mContext.startActivity(intent_play);
                    }


                }
            }
            else{
                if(! isChecked(mPosition)){
                    checkItem(mPosition, true);
                    mItem.setActivated(true);
                    mCheckView.setImageResource(R.drawable.ic_select_success);
                }
                else{
                    checkItem(mPosition, false);
                    mItem.setActivated(false);
                    mCheckView.setImageResource(R.drawable.ic_select_empty);
                }
            }
        }
        /**
         * Returning true marks the long press as consumed, so no click follows it.
         */
        public boolean longClick() {
            return true;
        }
    }
    /**
     * Inflates and binds a row the first time; a recycled view reuses the holder from its tag.
     * Either way, earlier thumbnail loads are cancelled before binding, so a late result for the
     * previous file cannot land on the reused row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FileViewModel holder;
        View view = convertView;
        if(convertView==null){
            holder = new FileViewModel();
            view = LayoutInflater.from(mContext.getContext()).inflate(R.layout.local_filelist_item, null);
            ButterKnife.bind(holder, view);
            holder.mCompositeSubscription = new CompositeSubscription();
            view.setTag(holder);
            // Cancels pending loads once the row leaves the window.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View attachedView) {
                }
                @Override
                public void onViewDetachedFromWindow(View detachedView) {
                    FileViewModel holder = (FileViewModel)detachedView.getTag();
                    if(holder!=null){
                        if(holder.mCompositeSubscription.hasSubscriptions()) {
                            holder.mCompositeSubscription.unsubscribe();
                        }
                    }
                }
            });
        }
        else{
            holder = (FileViewModel)view.getTag();
            // Unsubscribing ends the old container for good, so a fresh one is created on the next
            // line.
            if(holder.mCompositeSubscription.hasSubscriptions()) {
                holder.mCompositeSubscription.unsubscribe();
            }
            holder.mCompositeSubscription = new CompositeSubscription();
        }

        LocalFile file = getFile(position);
        // getFile returns null past the last image row, and the holder is then left as it was.
        if(file!=null){
            holder.mFile = file;
            holder.mPosition = position;
            holder.mName.setText(file.getName());
            holder.mSize.setText(String.format(mContext.getString(R.string.string_holder), FileDisplayUtil.getSizeString(file.getSize(),mContext.getContext())));
            holder.mShare.setVisibility(View.VISIBLE);

            // Check marks show only in multi-choice mode, but the activated state below follows
            // isChecked in either mode.
            if (isMultiChoiceMode()) {
                holder.mCheckView.setVisibility(View.VISIBLE);
            } else {
                holder.mCheckView.setVisibility(View.GONE);
            }

            if (isChecked(position)) {
                holder.mItem.setActivated(true);
                holder.mCheckView.setImageResource(R.drawable.ic_select_success);
            } else {
                holder.mItem.setActivated(false);
                holder.mCheckView.setImageResource(R.drawable.ic_select_empty);
            }

             // getFile returns only image files, so every bound row goes through fillImageView.
             if(file instanceof LocalImageFile){
                fillImageView(holder,(LocalImageFile) file);
            }
        }
        return view;
    }
    private void fillVideoView(final FileViewModel holder, final LocalVideoFile video_file) {
        holder.mDuration.setVisibility(View.VISIBLE);
        if(video_file.isIntact()){
            Bitmap thumb = video_file.tryGetThumb();
            if(thumb!=null){
                holder.mThumb.setImageBitmap(thumb);
            }
            else{
                holder.mThumb.setImageResource(R.drawable.ic_video_thumb_default);
                Subscription getThumbSubscription = Observable.timer(500,TimeUnit.MILLISECONDS)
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
                            public void onError(Throwable throwable) {
                                holder.mThumb.setImageResource(R.drawable.ic_image_error);
                                throwable.printStackTrace();
                            }
                            @Override
                            public void onNext(Bitmap bitmap) {
                                holder.mThumb.setImageBitmap(bitmap);
                            }
                        });
                holder.mCompositeSubscription.add(getThumbSubscription);
            }

            long duration = video_file.tryGetDuration();
            if(duration >= 0){
                holder.mDuration.setText(String.format(mContext.getString(R.string.string_holder), FileDisplayUtil.getDurationString(duration, mContext.getContext())));
            }else{
                holder.mDuration.setText(R.string.invalid_duration);
                Subscription getDurationSubscription = Observable.timer(500,TimeUnit.MILLISECONDS)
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
                            @Override
                            public void onError(Throwable throwable) {

                            }
                            @Override
                            public void onNext(Long duration) {
                                holder.mDuration.setText(String.format(mContext.getString(R.string.string_holder), FileDisplayUtil.getDurationString(duration, mContext.getContext())));
                            }
                        });
                holder.mCompositeSubscription.add(getDurationSubscription);
            }
        }
        else{
            holder.mThumb.setImageResource(R.drawable.ic_video_thumb_default);
        }
    }


    /**
     * Hides the duration with INVISIBLE, which keeps its layout space. A thumbnail from
     * tryGetThumb is shown at once; otherwise the default image stays while one is loaded
     * asynchronously. A file that is not intact shows only the default image.
     */
    private void fillImageView(final FileViewModel holder, final LocalImageFile image_file) {
        holder.mDuration.setVisibility(View.INVISIBLE);
        if(image_file.isIntact()){
            Bitmap thumb = image_file.tryGetThumb();
            if(thumb!=null){
                holder.mThumb.setImageBitmap(thumb);
            }
            else{
                holder.mThumb.setImageResource(R.drawable.ic_image_thumb_default);
                // The thumbnail is requested 500 ms after subscribing, and the result is delivered
                // on the main thread. If the subscription is cancelled within those 500 ms, as a
                // rebind or detach does, the thumbnail is never requested.
                Subscription getThumbSubscription = Observable.timer(500,TimeUnit.MILLISECONDS)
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
                            public void onError(Throwable throwable) {
                                // A failed load shows the error image in place of the default.
                                holder.mThumb.setImageResource(R.drawable.ic_image_error);
                            }
                            @Override
                            public void onNext(Bitmap bitmap) {
                                holder.mThumb.setImageBitmap(bitmap);
                            }
                        });
                holder.mCompositeSubscription.add(getThumbSubscription);
            }
        }
        else{
            holder.mThumb.setImageResource(R.drawable.ic_image_thumb_default);
        }

    }

    @Override
    public int getItemViewType(int position){
        LocalFile file = getFile(position);
        if(file instanceof LocalVideoFile){
        }
        return VIEW_TYPE_IMAGE;
    }
    @Override
    public boolean isEmpty(){
        if(mDateGroupedFilesList != null){
            for(DateGroupedFiles group: mDateGroupedFilesList){
                if (group.getLocalImageFiles().size()>0){
                    return false;
                }
            }
        }
        return true;
    }
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        final HeaderViewModel holder;
        View view = convertView;
        if (convertView == null) {
            holder =new HeaderViewModel();
            view = LayoutInflater.from(mContext.getContext()).inflate(R.layout.local_filelist_header, null);
            ButterKnife.bind(holder, view);
            view.setTag(holder);
        }
        else{
            holder = (HeaderViewModel)view.getTag();
        }
        holder.mVideoNum.setVisibility(View.GONE);
        holder.mVideoCount.setVisibility(View.GONE);
        DateGroupedFiles group = getGroup(position);
        mImageNum = group.getLocalImageFiles().size();
        if (group != null) {
            holder.mImageCount.setText(String.format(mContext.getString(R.string.string_holder), String.valueOf(group.getLocalImageFiles().size())));
            holder.mYear.setText(String.format(mContext.getString(R.string.string_holder), FileDisplayUtil.getYearString(group.getCalendar(),mContext.getContext())));
            holder.mMonth.setText(String.format(mContext.getString(R.string.string_holder), FileDisplayUtil.getMonthString(group.getCalendar(),mContext.getContext())));
            holder.mDay.setText(String.format(mContext.getString(R.string.string_holder), FileDisplayUtil.getDayString(group.getCalendar(),mContext.getContext())));
        }

        return view;
    }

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
     * Maps a flat row position to its group by adding up image counts. Example: with groups of 3
     * and 2 images and position 4, the first group ends at 3, which is not past 4, so iter becomes
     * 3. The second group ends at 5, so its files are walked with iter 3 then 4, and that group is
     * returned. A position at or past the total returns null.
     */
    public DateGroupedFiles getGroup(int position){
        int iter = 0;
        for(DateGroupedFiles group: mDateGroupedFilesList){
            int next_iter = iter + group.getLocalImageFiles().size();

            if(next_iter>position){
                for(LocalFile file: group.getLocalImageFiles()){
                    if(iter==position){
                        return group;
                    }
                    ++iter;
                }
            }
            else{
                iter = next_iter;
            }
        }
        return null;
    }



    /**
     * Returns the first group with the same day, month and year as the file, ignoring time of day,
     * so a 09:00 file and a 23:30 file from one day share a group.
     */
    public DateGroupedFiles findProperGroup(LocalFile file){
        for(DateGroupedFiles group: mDateGroupedFilesList){
            Calendar group_calendar = group.getCalendar();
            Calendar file_calendar = file.getCalendar();
            if(group_calendar.get(Calendar.DAY_OF_MONTH)==file_calendar.get(Calendar.DAY_OF_MONTH)
                    && group_calendar.get(Calendar.MONTH)==file_calendar.get(Calendar.MONTH)
                    && group_calendar.get(Calendar.YEAR)==file_calendar.get(Calendar.YEAR)){
                return group;
            }
        }
        return null;
    }
    /**
     * Like findProperGroup, but the group must also hold a file of any type with the same path, so
     * this finds where a file is, not where it would go.
     */
    public DateGroupedFiles getGroup(LocalFile file){
        for(DateGroupedFiles group: mDateGroupedFilesList){
            Calendar group_calendar = group.getCalendar();
            Calendar file_calendar = file.getCalendar();
            if(group_calendar.get(Calendar.DAY_OF_MONTH)==file_calendar.get(Calendar.DAY_OF_MONTH)
                    && group_calendar.get(Calendar.MONTH)==file_calendar.get(Calendar.MONTH)
                    && group_calendar.get(Calendar.YEAR)==file_calendar.get(Calendar.YEAR)){

                for(LocalFile group_file: group.getLocalFiles()){
                    if(group_file.getPath().equals(file.getPath())){
                        return group;
                    }
                }

            }
        }
        return null;
    }

    /**
     * Same walk as getGroup(int), but returns the image file at the position. Only image files
     * have positions, so video files cannot be reached this way.
     */
    public LocalFile getFile(int position){
        int iter = 0;
        for(DateGroupedFiles group: mDateGroupedFilesList){
            int next_iter = iter + group.getLocalImageFiles().size();
            if(next_iter > position){
                for(LocalImageFile file: group.getLocalImageFiles()){
                    if(iter==position){
                        return file;
                    }
                    ++iter;
                }
            }
            else{
                iter = next_iter;
            }
        }
        return null;
    }

    public void deleteAll(){
        List<LocalFile> all_local_files=new ArrayList<LocalFile>();

        for(DateGroupedFiles group: mDateGroupedFilesList){
            all_local_files.addAll( group.getLocalVideoFiles() );
            all_local_files.addAll( group.getLocalImageFiles() );
        }
    }

    class HeaderViewModel {
        TextView mDay;
        TextView mMonth;
        TextView mYear;
        TextView mVideoCount;
        TextView mImageCount;
        ImageView mVideoNum;
        ImageView mImageNum;

    }



    /**
     * Each mode change notifies the adapter so getView shows or hides the check marks.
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
    public void checkItem(int position, boolean isChecked) {
        mMultiChoiceAdapterHelper.checkItem(getFile(position), isChecked);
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
        return (mMultiChoiceAdapterHelper.isChecked(getFile(position)));
    }
}
