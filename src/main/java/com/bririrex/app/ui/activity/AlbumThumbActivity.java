/*
 * Displays media records as a vertical list of days, each with a four-column thumbnail grid, for
 * one album, for all images, all videos or favourites, or for a delete-only view. The user can
 * open, download, select, share, filter, favourite and delete items. loadItems queries the image
 * and video DAOs inside VTasks, groupByDay buckets the results into itemsByDay by dayLabel, and
 * DayAdapter sorts the day keys so today comes first. DayAdapter then gives each day's list to a
 * FileGridAdapter, whose GridItemHolders load thumbnails and video durations through VItemTasks
 * that share taskGroupName. Download events come in through DownloadCallback, are posted to
 * uiHandler, and are matched by url against every GridItemHolder the grids have inflated. A long
 * press starts select mode, which shows the bottom action bar and an ActionMode title that counts
 * selectedItems; in delete mode the screen opens straight into selection and closes when the
 * action mode ends.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.view.ActionMode;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.core.common.DeviceCapability;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.bz.download.DownloadCallback;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.download.downloadtask.DownloadTask;
import com.bririrex.app.sdk.bz.download.downloadtask.ImageFile;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaFile;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaHelper;
import com.bririrex.app.sdk.bz.download.manager.DownloadManager;
import com.bririrex.app.sdk.bz.album.service.MediaManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.media.VideoFrameUtils;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VItemTask;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.util.ConnectUtils;
import com.bririrex.app.ui.util.ShareHelper;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.dialog.BottomMenuDialog;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.DialogHelper;
import com.bririrex.app.ui.widget.gridview.NoScrollGridView;
import com.bririrex.app.ui.widget.progresswheel.SimpleDownProgress;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 文件列表界面
 */
public class AlbumThumbActivity extends AbsActionbarActivity implements MessageListener {
    /**
     * Views and background tasks for one grid cell. The holder is stored as the cell view's tag
     * and reused when the grid recycles the view, so position and item are overwritten on each
     * getView. Both click listeners read the holder back from the tag to find the item.
     */
    public static class GridItemHolder{
        // 行位置
        public int            position;
        //taskgoup name
        String taskGroup;

        public ImageView      coverImage;
        public ImageView      favoriteTag;
        public ImageView      selectTag;
        public ImageView      videoTag;
        public TextView       durationText;
        public SimpleDownProgress downloadProgress;

        /**
         * The MediaFile currently bound to this cell. The download handlers find cells by
         * comparing this item's url with the task url. It stays null until the first bind.
         */
        public MediaFile      item;

        public VItemTask<MediaFile, Bitmap> thumbTask;
        public VItemTask<CropFileInfo, String> durationTask;

        /**
         * Both tasks are created with the activity's group name, so VItemTask.destroyTaskGroup in
         * onDestroy reaches every cell's tasks. The view fields are filled in by getView after
         * construction and before either task is started, and the doPost callbacks depend on them.
         */
        public GridItemHolder(String taskGroup){
            this.taskGroup = taskGroup;
            thumbTask = new VItemTask<MediaFile, Bitmap>(taskGroup){
            @Override
            protected Bitmap doBackground(MediaFile item) {
                return loadThumb(item);
            }
            // Returns null when the item or its url is null. Otherwise it asks the item to create
            // its thumbnail and then decodes the file at item.localPath. The code relies on
            // createThumb leaving a readable file there.
            protected Bitmap loadThumb(MediaFile item){
                try {
                    if(item != null && item.url != null) {
                        item.createThumb();
                        return BitmapFactory.decodeFile(item.localPath);
                    }
                } catch (OutOfMemoryError e) {
                    // An OutOfMemoryError is caught here instead of reaching the thread. The
                    // method asks for a collection, logs the error and falls through to return
                    // null, which blanks the cell.
                    System.gc();
                    VLog.e("AlbumThumbActivity","OutOfMemoryError");
                } catch (Exception e) {
                    VLog.e("AlbumThumbActivity",e);
                }
                return null;
            }
            @Override
            protected void doPost(Bitmap result) {
                showThumb(result);
            }
            // A null bitmap clears the image. This stops a recycled cell from still showing the
            // previous item's thumbnail after a failed or empty load.
            protected void showThumb(Bitmap bm){
                if (bm != null) {
                    coverImage.setImageBitmap(bm);
                } else {
                    try {
                        coverImage.setImageDrawable(null);
                    } catch (Exception e) {
                        VLog.e("AlbumThumbActivity",e);
                    }
                }
            }
        };
            durationTask = new VItemTask<CropFileInfo, String>(taskGroup){

            @Override
            protected String doBackground(CropFileInfo item) {
                return loadDuration(item);
            }
            // Starts at -1, so a failed or non-positive probe falls back to
            // item.getDurationText(). When the probe gets a positive duration, the value is stored
            // in item.duration before it is formatted. shareSelected later passes that cached
            // duration to the share helper.
            protected String loadDuration(CropFileInfo item){
                long duration = -1;
                try {
                    // Any exception from VideoFrameUtils is logged and leaves duration at -1, so
                    // the fallback text is used.
                    duration = VideoFrameUtils.getDuration(item.url);
                }catch (Exception e) {
                    VLog.e("AlbumThumbActivity",e);
                }

                if (duration > 0) {
                    item.duration = duration;
                    return TimeUtils.generateTimeMinSec(duration);
                }
                return item.getDurationText();
            }
            @Override
            protected void doPost(String result) {
                showDuration(result);
            }

            protected void showDuration(String durationStr){
                durationText.setText(durationStr);
            }
        };
        }
    }

    /**
     * View state for one day row. It holds the date header, the grid and its adapter, plus the day
     * key and that day's item list. One DayHolder is created per inflated row and reused as the
     * ListView recycles rows.
     */
    public static class DayHolder {
        public TextView dateText;
        public NoScrollGridView grid;
        public FileGridAdapter adapter;

        private String dayKey;
        /**
         * DayAdapter.getView replaces this with the list object stored in itemsByDay for the row's
         * key. The grid therefore reads the same list that groupByDay built and sorted, not a
         * copy.
         */
        private List<MediaFile> items = new ArrayList<MediaFile>();
    }

    /**
     * Adapter for one day's grid. It reads its items through the owning DayHolder, so when the row
     * is rebound to another day the same adapter shows the new list without being recreated.
     */
    private class FileGridAdapter extends BaseAdapter{
        private DayHolder dayHolder;
        /**
         * Every GridItemHolder this adapter has inflated. getAllGridHolders gathers these sets so
         * that download progress, cancel, error and finish events can update cells directly,
         * without rebinding the whole list.
         */
        private HashSet<GridItemHolder> holders = new HashSet<GridItemHolder>();

        public FileGridAdapter(DayHolder dayHolder) {
            super();
            this.dayHolder = dayHolder;
        }

        public MediaFile getItemAt(int position) {
            return dayHolder.items.get(position);
        }

        /**
         * Cells are square: thumbHeight is set from thumbSize in initState. The download progress
         * overlay gets the same height so it covers the whole thumbnail.
         */
        private void layoutThumb(GridItemHolder holder) {
            ViewGroup.LayoutParams lp = holder.coverImage.getLayoutParams();
            lp.height = thumbHeight;
            holder.coverImage.setLayoutParams(lp);

            lp = holder.downloadProgress.getLayoutParams();
            lp.height = thumbHeight;
            holder.downloadProgress.setLayoutParams(lp);
        }

        private void bindSelectState(GridItemHolder holder, MediaFile item) {
            if (item.favorite) {
                holder.favoriteTag.setVisibility(View.VISIBLE);
            } else {
                holder.favoriteTag.setVisibility(View.GONE);
            }
            ImageView selectTag = holder.selectTag;
            if (selectedItems.contains(item)) {
                selectTag.setVisibility(View.VISIBLE);
            } else {
                selectTag.setVisibility(View.GONE);
            }
        }

        /**
         * Maps download state onto the progress widget. A downloaded item shows 100, an item in
         * progress shows the task's progress (0 when the manager returns no task), and every other
         * item shows -1.
         */
        private void bindProgress(GridItemHolder holder, MediaFile item) {
            if (item.downloaded) {
                holder.downloadProgress.setProgress(100);
            } else {
                // This refreshes item.downloading from the download manager on each bind.
                // itemClickListener toggles this flag, so the toggle starts from the manager's
                // real state.
                item.downloading = downloadManager.isDownloading(item);
                if (item.downloading) {
                    DownloadTask task = downloadManager.getTask(item);
                    holder.downloadProgress.setProgress(task != null ? task.getProgress() : 0);
                } else {
                    holder.downloadProgress.setProgress(-1);
                }
            }

        }

        @Override
        public int getCount() {
            // Returns 0 when the day has no list or an empty one, so the grid draws no cells.
            return dayHolder.items != null && !dayHolder.items.isEmpty() ? dayHolder.items.size() : 0 ;
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return getItemAt(position).id;
        }

        /**
         * New cells are inflated and wired once. Recycled cells reuse their holder from the tag.
         * Either way the code then re-lays out the thumbnail, rebinds the item and position, and
         * restarts the per-cell tasks for the newly bound item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridItemHolder holder;
            if (convertView == null) {
                holder = new GridItemHolder(taskGroupName);
                holders.add(holder);
                convertView = View.inflate(AlbumThumbActivity.this, R.layout.album_griditem_file_layout, null);
                holder.coverImage = (ImageView) convertView.findViewById(R.id.file_cover_img);
                holder.favoriteTag = (ImageView) convertView.findViewById(R.id.fave_tag_img);
                holder.selectTag = (ImageView) convertView.findViewById(R.id.select_tag_img);
                holder.videoTag = (ImageView) convertView.findViewById(R.id.video_tag_img);
                holder.durationText = (TextView) convertView.findViewById(R.id.video_durationg_txt);
                holder.downloadProgress = (SimpleDownProgress) convertView.findViewById(R.id.down_progress);
                // The activity-wide click and long-click listeners are shared by all cells. Each
                // listener finds its item through the GridItemHolder set as the view tag just
                // below.
                convertView.setOnLongClickListener(itemLongClickListener);
                convertView.setOnClickListener(itemClickListener);
                convertView.setTag(holder);
            } else {
                holder = (GridItemHolder) convertView.getTag();
            }
            layoutThumb(holder);

            MediaFile item = getItemAt(position);
            holder.position = position;
            holder.item = item;

            // Tags the cover image with its row position, separate from the holder tag on the cell
            // view.
            holder.coverImage.setTag(position);
            bindProgress(holder, item);
            bindSelectState(holder, item);
            // The thumbnail task is started on every bind, including binds of recycled views. Its
            // doPost writes into this holder's coverImage, which belongs to whichever cell the
            // holder is bound to at that moment.
            holder.thumbTask.start(item);

            if (item.isVideo()) {
                holder.videoTag.setVisibility(View.VISIBLE);
                holder.durationText.setVisibility(View.VISIBLE);
                // Any item reporting isVideo is cast to CropFileInfo here; shareSelected makes the
                // same cast. The duration task runs only for videos, and for images the tag and
                // text are hidden.
                holder.durationTask.start((CropFileInfo) item);
            } else {
                holder.videoTag.setVisibility(View.GONE);
                holder.durationText.setVisibility(View.GONE);
            }

            return convertView;
        }

    }

    /**
     * Adapter for the list of days. dayKeys holds the labels from itemsByDay in display order.
     * Each row binds the key's list from itemsByDay into its own FileGridAdapter.
     */
    private class DayAdapter extends BaseAdapter{
        List<String> dayKeys = new ArrayList<String>();
        Set<DayHolder> dayHolders = new HashSet<DayHolder>();
        /**
         * Puts the localised "today" label first, then orders every other label in descending
         * string order. dayLabel formats other dates as zero-padded year, month and day, so a
         * descending string compare lists the newest day first. Equal labels return 0 before the
         * today checks.
         */
        Comparator<String> dayOrder = new Comparator<String>() {

            String todayLabel = getString(R.string.date_today);
            @Override
            public int compare(String lhs, String rhs) {
                if (lhs.equals(rhs)) {
                    return 0;
                }
                if (lhs.equals(todayLabel)) {
                    return -1;
                }
                if (rhs.equals(todayLabel)) {
                    return 1;
                }
                // The arguments are swapped on purpose to reverse natural string order, which
                // makes later dates come first.
                return rhs.compareTo(lhs);
            }
        };

        /**
         * Sizes the grid to hold every row, because NoScrollGridView sits inside the outer
         * ListView. The row count is the ceiling of items/4. For 9 items: 9/4 = 2 with remainder
         * 1, so 3 rows, and height = 3*thumbHeight + 2*gridSpacing + headerPadding.
         */
        private void layoutGrid(DayHolder holder) {
            int rowCount = holder.items.size() / 4;
            if (holder.items.size() % 4 > 0) {
                rowCount++;
            }

            android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) holder.grid.getLayoutParams();
            lp.width = thumbWidth;
            // There are rowCount-1 vertical gaps between rows. headerPadding is added once for the
            // whole grid.
            lp.height = thumbHeight * rowCount + gridSpacing * (rowCount - 1) + headerPadding;
            holder.grid.setLayoutParams(lp);
        }

        public String getDayKey(int position) {
            return dayKeys.get(position);
        }
        /**
         * Rebuilds the key list from the current itemsByDay, sorts it with dayOrder and redraws.
         * Call it after itemsByDay changes so rows and getAllItems follow the new map.
         */
        public void refresh() {
            dayKeys.clear();
            dayKeys.addAll(itemsByDay.keySet());
            Collections.sort(dayKeys, dayOrder);
            notifyDataSetChanged();
        }

        /**
         * Joins every day's list in dayKeys order, which is the order shown on screen. openItem
         * relies on this order for the image pager. Days missing from the map are skipped. If an
         * exception occurs, it is logged and the list built so far is returned.
         */
        public List<MediaFile> getAllItems() {
            List<MediaFile> allItems = new ArrayList<MediaFile>();
            try {
                for (String day : dayKeys) {
                    List<MediaFile> dayItems = itemsByDay.get(day);
                    if (dayItems != null) {
                        allItems.addAll(dayItems);
                    }
                }
            }catch (Exception e){
                VLog.e("AlbumThumbActivity",e);
            }
            return allItems;
        }
        /**
         * Gathers the cell holders of every day row this adapter has inflated, so the download
         * handlers can search all cells for a matching url.
         */
        public List<GridItemHolder> getAllGridHolders(){
            List<GridItemHolder> all = new ArrayList<GridItemHolder>();
            for (DayHolder dayHolder : dayHolders) {
                all.addAll(dayHolder.adapter.holders);
            }
            return all;
        }
        @Override
        public int getCount() {
            return dayKeys.size();
        }

        @Override
        public Object getItem(int position) {
            return getDayKey(position);
        }

        @Override
        public long getItemId(int position) {
            // A day's id is its label's hash code, which is stable for as long as the label is.
            return getDayKey(position).hashCode();
        }

        /**
         * Inflates the day row once, with a four-column grid backed by its own FileGridAdapter. On
         * each bind it points the holder at the day key and that day's list from itemsByDay.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DayHolder dayHolder;
            if (convertView == null) {
                dayHolder = new DayHolder();
                dayHolders.add(dayHolder);

                convertView = View.inflate(AlbumThumbActivity.this, R.layout.album_day_files_list_item, null);
                dayHolder.dateText = (TextView) convertView.findViewById(R.id.date_tv);
                dayHolder.grid = (NoScrollGridView) convertView.findViewById(R.id.gridview);
                dayHolder.adapter = new FileGridAdapter(dayHolder);
                // Four columns, matching the division by 4 that initState uses to compute
                // thumbSize and the ceiling by 4 in layoutGrid.
                dayHolder.grid.setNumColumns(4);
                dayHolder.grid.setAdapter(dayHolder.adapter);
                dayHolder.grid.setVerticalScrollBarEnabled(false);

                convertView.setTag(dayHolder);
            } else {
                dayHolder = (DayHolder) convertView.getTag();
            }

            dayHolder.dayKey = getDayKey(position);
            dayHolder.dateText.setText(dayHolder.dayKey);
            // The grid is invalidated before its list is swapped and notified after the new list
            // is in place and the grid resized. This way the grid never keeps data from the
            // previous day while the row is rebound.
            dayHolder.adapter.notifyDataSetInvalidated();
            dayHolder.items = itemsByDay.get(dayHolder.dayKey);
            layoutGrid(dayHolder);
            dayHolder.adapter.notifyDataSetChanged();
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

    }

    /**
     * Callback for the select-mode action bar. It creates an empty mode and handles no menu
     * actions. Its main job is to end select mode, or close the screen, when the mode is
     * dismissed.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemID = item.getItemId();
            if (itemID == R.id.menu_select) {

            }
            return false;

        }

        /**
         * In delete mode, ending the action mode closes the activity. Otherwise it leaves select
         * mode with false, because the mode is already being torn down and must not be finished
         * again.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (deleteMode) {
                finish();
            } else {
                exitSelectMode(false);
            }

        }
    }

    /**
     * gridSpacing, headerPadding and the two side paddings in initState all read the same
     * dimension resource. Changing that resource changes all four together.
     */
    private int gridSpacing;
    private int thumbWidth;
    /**
     * thumbHeight equals thumbSize, the width of one of four columns. layoutGrid and layoutThumb
     * use it for cell height.
     */
    private int thumbHeight;
    private int thumbSize;
    private int headerPadding;
    /**
     * The boundary, computed once in initState, that dayLabel compares timestamps against. Items
     * with a positive timestamp at or before it get a date label, and all others are labelled
     * today.
     */
    private long todayStartMillis;
    private Date today;
    private DisplayMetrics displayMetrics;

    private ListView daysList;
    private DayAdapter dayAdapter;
    /**
     * Day label to that day's files. It is replaced as a whole by the showItems step of loadItems,
     * and DayAdapter reads rows from it.
     */
    private HashMap<String, List<MediaFile>> itemsByDay;
    /**
     * Every loaded item, flattened in display order. setAllSelected uses it for select-all, and
     * deleteSelected and favoriteSelected use it to tell when nothing is left and the screen
     * should close.
     */
    private List<MediaFile> allItems;

    private BottomMenuDialog bottomPopup;
    private View bottomView;
    private ActionMode actionMode;
    private DialogHelper deleteDialog;

    private MediaManager dataManager;
    private DownloadManager downloadManager;
    private DownloadCallback downloadCallback;

    /**
     * Message codes for uiHandler. The DownloadCallback posts the first four with the DownloadTask
     * as msg.obj. MSG_REFRESH reloads the full list.
     */
    public final int MSG_PROGRESS = 1;
    public final int MSG_CANCEL = 2;
    public final int MSG_ERROR = 3;
    public final int MSG_DONE = 4;
    public final int MSG_REFRESH = 5;
    /**
     * Routes posted download events to the matching handler method, and MSG_REFRESH to a full
     * reload. Any exception from a handler is logged and dropped, so a bad message cannot escape
     * handleMessage. onDestroy calls release() on it.
     */
    public WeakHandler<AlbumThumbActivity> uiHandler = new WeakHandler<AlbumThumbActivity>(AlbumThumbActivity.this) {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_PROGRESS:
                        updateDownloadProgress((DownloadTask) msg.obj);
                        break;
                    case MSG_CANCEL:
                        onDownloadCancelled((DownloadTask) msg.obj);
                        break;
                    case MSG_ERROR:
                        onDownloadFailed((DownloadTask) msg.obj);
                        break;
                    case MSG_DONE:
                        onDownloadDone((DownloadTask) msg.obj);
                        break;
                    case MSG_REFRESH:
                        loadItems(false);
                        break;
                }
            }catch (Exception e){
                VLog.e("AlbumThumbActivity",e);
            }
        }
    };

    /**
     * Name of the launching screen from the intent. When it matches RemoteLivePlayerActivity
     * (case-insensitive), the auto-download menu is not shown.
     */
    private String fromActivity;
    /**
     * Chooses what loadItems queries. -10 means images only, -20 videos only, -30 both filtered by
     * type 0, and -40 favourites. Any other value is used as an album id. The initial value is
     * replaced in onCreate when the intent has extras.
     */
    private int listType = -1000;
    /**
     * In delete mode, 0 loads images; any other value loads videos.
     */
    private int deleteModeType;
    /**
     * The selected items. bindSelectState reads it to show the tick, and the share, filter,
     * favourite and delete actions work on a snapshot of it.
     */
    private HashSet<MediaFile> selectedItems;
    /**
     * Pattern for the action-mode title, formatted with the selection count as argument 0.
     */
    private String selectCountPattern;
    private Context activityContext;

    private boolean selectMode = false;
    private boolean firstShow = true;
    /**
     * Set when the intent contains the delete-mode key. It makes loading pick the image or video
     * set by deleteModeType, opens select mode on resume, hides every bottom button except delete,
     * and makes closing the action mode finish the screen.
     */
    private boolean deleteMode;
    private boolean fromCameras;
    /**
     * Stops a second tap from starting another open or download while one is being handled. When
     * an item is opened it stays true until onResume or onStop clears it. The download path clears
     * it before returning.
     */
    private boolean busy;
    private String titleText = "";
    /**
     * Set to true only when a query returned images. Together with the device capability check, it
     * decides whether the filter button is shown.
     */
    private boolean hasData;
    /**
     * Album id of the device associated with this album's device. onCreate sets it only when the
     * screen came from the cameras list and the device has an associated child. loadItems then
     * merges that album's files in.
     */
    private int associatedDevId = -1000;

    private CameraDevice device;
    /**
     * Group name shared by all per-cell VItemTasks of this activity instance, so onDestroy can end
     * them all at once.
     */
    private String taskGroupName = VItemTask.obtainGroupName();

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    /**
     * 获取排好序的并且各个点所在的位置
     * @param mediaFiles
     * @return
     */
    private int sortAndFindIndex(List<MediaFile> mediaFiles, ArrayList<String> sortedList, String curPath){
        // Orders by ascending timestamp. A null on either side counts as equal. Collections.sort
        // is stable, so such elements keep their relative order.
        Comparator<MediaFile> comparator = new Comparator<MediaFile>() {
            @Override
            public int compare(MediaFile lhs, MediaFile rhs) {
                return compareByTime(lhs, rhs);
            }
            //根据时间排序
            public int compareByTime(MediaFile lhs, MediaFile rhs) {
                if (lhs == null || rhs == null) {
                    return 0;
                }
                if (lhs.timestamp < rhs.timestamp) {
                    return -1;
                } else if (lhs.timestamp > rhs.timestamp) {
                    return 1;
                }
                return 0;
            }
        };
        Collections.sort(mediaFiles, comparator);
        sortedList.clear();
        int position = 0;
        // Rebuilds sortedList from the sorted files and records the index whose url equals
        // curPath. The loop does not stop at a match, so with duplicate urls the last index wins.
        // With no match it returns 0.
        for (int i = 0; i < mediaFiles.size(); i++) {
            if(mediaFiles.get(i).url.equals(curPath)){
                position = i;
            }
            sortedList.add(mediaFiles.get(i).url);
        }
        return position;
    }

    /**
     * Must run before the intent is read, because onCreate needs dataManager to look up the
     * device. It sets up the empty collections, the today boundary and the pixel sizes that the
     * adapters use for layout.
     */
    private void initState() {
        displayMetrics = getResources().getDisplayMetrics();
        activityContext = this;
        setGestureEnable(true);

        dataManager = SdkManager.getInstance().mediaManager;
        downloadManager = dataManager.downloadManager;

        itemsByDay = new HashMap<String, List<MediaFile>>();
        allItems = new ArrayList<MediaFile>();
        selectedItems = new HashSet<MediaFile>();
        today = new Date();
        todayStartMillis = TimeUtils.weeHours(today, 0).getTime();

        int sidePadding = getResources().getDimensionPixelSize(R.dimen.onroad_category_listitem_spacing);
        int sidePadding2 = getResources().getDimensionPixelSize(R.dimen.onroad_category_listitem_spacing);
        gridSpacing = getResources().getDimensionPixelSize(R.dimen.onroad_category_listitem_spacing);
        // The grid spans the shorter screen side minus both side paddings, so the layout is the
        // same in either orientation.
        thumbWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) - sidePadding - sidePadding2;
        headerPadding = getResources().getDimensionPixelSize(R.dimen.onroad_category_listitem_spacing);
        // For example, with a shorter side of 1080 px and each padding and spacing at 10 px: (1080
        // - 30 - 20) / 4 = 257 after integer division, and thumbWidth = 1060.
        thumbSize = (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) - gridSpacing * 3 - sidePadding - sidePadding2) / 4;
        thumbHeight = thumbSize;
    }

    /**
     * Does nothing if already selecting. It shows the bottom bar, clears any previous selection,
     * stops the media manager's active task and starts the action mode. When v is the long-pressed
     * cell, performClick then runs itemClickListener with selectMode already true, so that cell
     * becomes the first selected item.
     */
    private void enterSelectMode(View v) {
        if (selectMode) {
            return;
        }
        selectMode = true;
        bottomPopup.showAtBottom();
        setAllSelected(false);
        if(SdkManager.getInstance().mediaManager.activeTask != null){
            SdkManager.getInstance().mediaManager.activeTask.stop();
        }
        actionMode = startSupportActionMode(new ActionModeCallback());
        if (v != null) {
            v.performClick();
        }
    }

    /**
     * Finished tasks are ignored here because MSG_DONE marks them complete. Every inflated cell
     * currently bound to the same url gets the task's progress.
     */
    private void updateDownloadProgress(DownloadTask task) {
        if (task.isFinished()) {
            return;
        }
        List<GridItemHolder> grids = dayAdapter.getAllGridHolders();
        for (GridItemHolder itemHolder : grids) {
            if (itemHolder.item != null && task.url.equals(itemHolder.item.url)) {
                itemHolder.downloadProgress.setProgress(task.getProgress());
            }
        }
    }

    /**
     * Images open in a pager over every non-video item of all days, in display order, with the
     * tapped image's index (0 if it is not found). Videos open in the player over their day's videos
     * sorted by time; a video whose day is not in the map is played alone.
     */
    private void openItem(MediaFile file) {

        if (!file.isVideo()) {
            List<MediaFile> curDayItems = dayAdapter.getAllItems();
            List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
            List<String> urlList = new ArrayList<String>();
            for(int i=0; i<curDayItems.size(); i++){
                if(!curDayItems.get(i).isVideo()){
                    urlList.add(curDayItems.get(i).url);
                    mediaFiles.add(curDayItems.get(i));
                }
            }
            // The match uses MediaFile.equals and stops at the first hit. pos stays 0 when the
            // tapped file is not in the list.
            int pos = 0;
            for (int i = 0; i < mediaFiles.size(); i++) {
                if (file.equals(mediaFiles.get(i))) {
                    pos = i;
                    break;
                }
            }
            String[] arr = urlList.toArray(new String[urlList.size()]);
            Intent intent = new Intent(this, ImagePagerActivity.class);
            intent.putExtra("imgs_extr", arr);
            intent.putExtra("img_pos", pos);
            startActivityForResult(intent, 0);
        } else {
            // Uses the same dayLabel as groupByDay, so the file's day key matches its entry in
            // itemsByDay.
            String day = dayLabel(file);
            if (itemsByDay.containsKey(day)) {
                List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
                for (MediaFile dayItem : itemsByDay.get(day)) {
                    if (dayItem.isVideo()) {
                        mediaFiles.add(dayItem);
                    }
                }
                ArrayList<String> sortedList = new ArrayList<String>();
                //根据时间进行排序获取当前视频在排序的位置
                int position = sortAndFindIndex(mediaFiles, sortedList, file.url);
                String[] arr = sortedList.toArray(new String[sortedList.size()]);
                Intent intent = new Intent(this, LocalPlayerActivity.class);
                intent.putExtra("extra", arr);
                intent.putExtra("position", position);
                startActivity(intent);
            } else {
                String[] arr = new String[1];
                arr[0] = file.url;
                Intent intent = new Intent(this, LocalPlayerActivity.class);
                intent.putExtra("extra", arr);
                intent.putExtra("position", 0);
                startActivity(intent);
            }
        }

    }

    /**
     * Appends each file to the list for its dayLabel, creating the list on first use. Lists
     * already in outputMap are extended, not replaced. Each day's list is then sorted by
     * MediaFile's natural order.
     */
    private void groupByDay(List<MediaFile> mediaFiles, HashMap<String, List<MediaFile>> outputMap) {
        for (MediaFile media : mediaFiles) {
            String dayLabel = dayLabel(media);
            List<MediaFile> items;
            if (outputMap.containsKey(dayLabel)) {
                items = outputMap.get(dayLabel);
            } else {
                items = new ArrayList<MediaFile>();
                outputMap.put(dayLabel, items);
            }

            items.add(media);
        }

        Comparator<MediaFile> comparator = new Comparator<MediaFile>() {

            @Override
            public int compare(MediaFile lhs, MediaFile rhs) {
                return lhs.compareTo(rhs);
            }
        };

        // Sorting happens after every file has been bucketed, so each list is sorted once,
        // whatever order the input was in.
        for (List<MediaFile> dayItems : outputMap.values()) {
            Collections.sort(dayItems, comparator);
        }
    }

    /**
     * Clears hasData and builds the query tasks. With useBuffer, a first task reads at most 40
     * rows per query. Outside delete mode the method returns right after building that task. In
     * delete mode, or without useBuffer, it goes on to a task that reads every matching row.
     */
    private void loadItems(boolean useBuffer) {
        hasData = false;
        if (useBuffer) {
            new VTask<Object, HashMap<String, List<MediaFile>>>() {

                @Override
                protected HashMap<String, List<MediaFile>> doBackground(Object input) {
                    return queryItems(input);
                }

                protected HashMap<String, List<MediaFile>> queryItems(Object input){
                    HashMap<String, List<MediaFile>> result = new HashMap<String, List<MediaFile>>();
                    List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
                    List<? extends MediaFile> list;
                    // In delete mode only one DAO is read: images when deleteModeType is 0, videos
                    // otherwise.
                    if (deleteMode) {
                        int type = deleteModeType;
                        if(type == 0) {
                            list = dataManager.imageDao.queryTopSize(40);
                        }else{
                            list =  dataManager.videoDao.queryTopSize(40);
                        }
                        mediaFiles.addAll(list);
                    } else {
                        // Each branch adds images first and then videos. hasData is set only when
                        // images were found, because the filter action works on images only.
                        if (listType == -10) {
                            list = dataManager.imageDao.queryTopSize(40);
                            if (list != null && list.size() > 0) {
                                mediaFiles.addAll(list);
                                hasData = true;
                            }

                        } else if (listType == -20) {
                            list = dataManager.videoDao.queryTopSize(40);
                            mediaFiles.addAll(list);
                        } else if (listType == -30) {
                            list = dataManager.imageDao.queryTopSizeByType(0, 40);
                            if (list != null && list.size() > 0) {
                                mediaFiles.addAll(list);
                                hasData = true;
                            }
                            list = dataManager.videoDao.queryTopSizeByType(0, 40);
                            mediaFiles.addAll(list);
                        } else if(listType == -40){
                            list = dataManager.imageDao.queryTopSizeByFavorite(true, 40);
                            if (list != null && list.size() > 0) {
                                mediaFiles.addAll(list);
                                hasData = true;
                            }
                            list = dataManager.videoDao.queryTopSizeByFavorite(true, 40);
                            mediaFiles.addAll(list);
                        }else {
                            list = dataManager.imageDao.queryTopSizeByAlbumId(listType, 40);
                            if (list != null && list.size() > 0) {
                                mediaFiles.addAll(list);
                                hasData = true;
                            }
                            // When opened from the cameras list with a valid associated album,
                            // that album's top rows are added after this album's rows. Each album
                            // is capped at 40 separately.
                            if(fromCameras && MediaHelper.isValidAlbum(associatedDevId, true)) {
                                VLog.v("AlbumThumbActivity","imageDao.queryTopSizeByAlbumId associateDev");
                                list = dataManager.imageDao.queryTopSizeByAlbumId(associatedDevId, 40);
                                if (list != null && list.size() > 0) {
                                    mediaFiles.addAll(list);
                                    hasData = true;
                                }
                            }
                            list = dataManager.videoDao.queryTopSizeByAlbumId(listType, 40);
                            mediaFiles.addAll(list);
                            if(fromCameras && MediaHelper.isValidAlbum(associatedDevId, true)) {
                                VLog.v("AlbumThumbActivity","videoDao.queryTopSizeByAlbumId associateDev");
                                list = dataManager.videoDao.queryTopSizeByAlbumId(associatedDevId, 40);
                                mediaFiles.addAll(list);
                            }
                        }
                    }

                    groupByDay(mediaFiles, result);

                    return result;
                }

                @Override
                protected void doPost(HashMap<String, List<MediaFile>> result) {
                    showItems(result);
                }

                protected void showItems(HashMap<String, List<MediaFile>> result) {
                    dayAdapter.notifyDataSetInvalidated();
                    itemsByDay.clear();
                    itemsByDay.putAll(result);

                    dayAdapter.refresh();
                    allItems.clear();
                    allItems.addAll(dayAdapter.getAllItems());
                }
            };
            // With useBuffer outside delete mode, only the 40-row task above is built. In delete
            // mode the full task below is also built.
            if (!deleteMode) {
                return;
            }
        }
        new VTask<Object, HashMap<String, List<MediaFile>>>() {

            @Override
            protected HashMap<String, List<MediaFile>> doBackground(Object input) {
                return queryItems(input);
            }

            protected HashMap<String, List<MediaFile>> queryItems(Object input) {
                HashMap<String, List<MediaFile>> result = new HashMap<String, List<MediaFile>>();
                List<MediaFile> mediaFiles = new ArrayList<>();
                List<? extends MediaFile> list;

                // Reads every matching row. Apart from the missing limit, the branching on
                // deleteMode and listType matches the buffered task above.
                if (deleteMode) {
                    int type = deleteModeType;
                    if (type == 0) {
                        list = dataManager.imageDao.queryAll();
                    } else {
                        list = dataManager.videoDao.queryAll();
                    }
                    mediaFiles.addAll(list);
                } else {
                    if (listType == -10) {
                        list = dataManager.imageDao.queryAll();
                        if (list != null && list.size() > 0) {
                            mediaFiles.addAll(list);
                            hasData = true;
                        }

                    } else if (listType == -20) {
                        list = dataManager.videoDao.queryAll();
                        mediaFiles.addAll(list);
                    } else if (listType == -30) {
                        list = dataManager.imageDao.queryAllByType(0);
                        if (list != null && list.size() > 0) {
                            mediaFiles.addAll(list);
                            hasData = true;
                        }
                        list = dataManager.videoDao.queryAllByType(0);
                        mediaFiles.addAll(list);
                    }  else if(listType == -40){
                        list = dataManager.imageDao.queryAllByFavorite(true);
                        if (list != null && list.size() > 0) {
                            mediaFiles.addAll(list);
                            hasData = true;
                        }
                        list = dataManager.videoDao.queryAllByFavorite(true);
                        mediaFiles.addAll(list);
                    }else {
                        list = dataManager.imageDao.queryAllByAlbumId(listType);
                        if (list != null && list.size() > 0) {
                            mediaFiles.addAll(list);
                            hasData = true;
                        }
                        if(fromCameras && MediaHelper.isValidAlbum(associatedDevId, true)) {
                            VLog.v("AlbumThumbActivity","imageDao.queryAllByAlbumId associateDev");
                            list = dataManager.imageDao.queryAllByAlbumId(associatedDevId);
                            if (list != null && list.size() > 0) {
                                mediaFiles.addAll(list);
                                hasData = true;
                            }
                        }
                        // The video DAO is passed the album id cast to long; the image calls above
                        // pass the int unchanged.
                        list = dataManager.videoDao.queryAllByAlbumId((long) listType);
                        mediaFiles.addAll(list);
                        if(fromCameras && MediaHelper.isValidAlbum(associatedDevId, true)) {
                            VLog.v("AlbumThumbActivity","videoDao.queryAllByAlbumId associateDev");
                            list = dataManager.videoDao.queryAllByAlbumId((long) associatedDevId);
                            mediaFiles.addAll(list);
                        }
                    }
                }

                groupByDay(mediaFiles, result);

                return result;
            }

            @Override
            protected void doPost(HashMap<String, List<MediaFile>> result) {
                showItems(result);
            }

            protected void showItems(HashMap<String, List<MediaFile>> result) {
                // An empty or null result closes the screen. Otherwise the map is swapped in,
                // which replaces itemsByDay's contents, then the day keys are resorted and
                // allItems is rebuilt in display order. In either case the bottom buttons are
                // refreshed, since hasData may have changed.
                if (result == null || result.isEmpty()) {
                    finish();
                } else {
                    dayAdapter.notifyDataSetInvalidated();
                    itemsByDay.clear();
                    itemsByDay.putAll(result);
                    dayAdapter.refresh();
                    allItems.clear();
                    allItems.addAll(dayAdapter.getAllItems());
                }
                updateBottomButtons();
            }
        };
    }

    /**
     * A null media maps to the empty label. A positive timestamp at or before todayStartMillis is
     * formatted as a zero-padded date. Anything later, and any timestamp of 0 or less, is labelled
     * today.
     */
    private String dayLabel(MediaFile media) {
        if (media == null) {
            return "";
        }
        if (media.timestamp <= todayStartMillis && media.timestamp > 0) {
            return TimeUtils.format(media.timestamp, "yyyy年MM月dd日", true);
        } else {
            return getString(R.string.date_today);
        }
    }

    /**
     * Builds the bottom action bar and the dialog that shows it. All four buttons share one
     * listener, which does nothing but show a toast while the selection is empty.
     */
    private void initBottomBar() {
        android.view.View.OnClickListener click = new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectedItems.isEmpty()) {
                    ToastUtils.showShort(R.string.album_msg_select_zero);
                    return;
                }
                // The button ids are distinct, so only one action runs per click even though
                // delete and filter are tested in separate if statements.
                if (v.getId() == R.id.file_share_btn_lay) {
                    shareSelected();
                } else if (v.getId() == R.id.file_fave_btn_lay) {
                    favoriteSelected();
                }
                if (v.getId() == R.id.file_delete_btn_lay) {
                    confirmDelete();
                }
                if (v.getId() == R.id.file_filter_btn_lay) {
                    filterSelected();
                }

            }
        };

        bottomView = View.inflate(this, R.layout.album_file_bottom_layout, null);
        bottomView.findViewById(R.id.file_share_btn_lay).setOnClickListener(click);
        bottomView.findViewById(R.id.file_fave_btn_lay).setOnClickListener(click);
        bottomView.findViewById(R.id.file_delete_btn_lay).setOnClickListener(click);
        bottomView.findViewById(R.id.file_filter_btn_lay).setOnClickListener(click);

        bottomPopup = new BottomMenuDialog(this, bottomView);
        
        ImageView faveImg = (ImageView) bottomView.findViewById(R.id.file_fave_btn_img);
        // In the favourites list (-40) the favourite button removes favourites, so it gets the
        // other icon. favoriteSelected makes the same -40 check.
        faveImg.setImageResource(listType == -40 ? R.drawable.mine_collect_save_img : R.drawable.mine_collect_img);
        updateBottomButtons();
    }

    /**
     * Marks every bound cell with this url as downloaded and shows a full progress bar. Later taps
     * on those cells open the file instead of starting a download.
     */
    private void onDownloadDone(DownloadTask task) {
        List<GridItemHolder> grids = dayAdapter.getAllGridHolders();
        for (GridItemHolder itemHolder : grids) {
            if (itemHolder.item != null && task.url.equals(itemHolder.item.url)) {
                itemHolder.item.downloading = false;
                itemHolder.item.downloaded = true;
                itemHolder.downloadProgress.setProgress(100);
            }
        }
    }

    /**
     * True adds every loaded item to the selection; false clears it. In both cases the title count
     * is updated and all grids are redrawn so the ticks match.
     */
    private void setAllSelected(boolean isSelectAll) {
        if (isSelectAll) {
            for (MediaFile item : allItems) {
                selectedItems.add(item);
            }
        } else {
            selectedItems.clear();
        }

        updateSelectTitle();
        dayAdapter.notifyDataSetChanged();
    }

    /**
     * Returns early when called before initBottomBar has created the bar. Delete mode hides
     * everything except delete. Otherwise filter appears only when images were loaded and
     * DeviceCapability.isFilterSupported(null) is true.
     */
    private void updateBottomButtons() {
        if (bottomView == null) {
            return;
        }
        bottomView.findViewById(R.id.file_share_btn_lay).setVisibility(View.VISIBLE);
        bottomView.findViewById(R.id.file_fave_btn_lay).setVisibility(View.VISIBLE);
        bottomView.findViewById(R.id.file_delete_btn_lay).setVisibility(View.VISIBLE);
        if (deleteMode) {
            bottomView.findViewById(R.id.file_share_btn_lay).setVisibility(View.GONE);
            bottomView.findViewById(R.id.file_fave_btn_lay).setVisibility(View.GONE);
            bottomView.findViewById(R.id.file_filter_btn_lay).setVisibility(View.GONE);
        } else {
            boolean show = hasData && DeviceCapability.isFilterSupported(null);
            bottomView.findViewById(R.id.file_filter_btn_lay).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Clears the downloading flag and progress on every bound cell with this url, then shows a
     * toast naming the file, taken from the task url.
     */
    private void onDownloadCancelled(DownloadTask task) {
        List<GridItemHolder> grids = dayAdapter.getAllGridHolders();
        for (GridItemHolder itemHolder : grids) {
            if (itemHolder.item != null && task.url.equals(itemHolder.item.url)) {
                itemHolder.item.downloading = false;
                itemHolder.downloadProgress.setProgress(-1);
            }
        }

        ToastUtils.showShort(MessageFormat.format(getString(R.string.download_msg_cancel_down_success), FileUtils.getFileName(task.url)));

    }

    /**
     * Passing true also finishes the action mode, which makes the framework call
     * onDestroyActionMode. That callback closes the screen in delete mode, or calls back here with
     * false. The selection is cleared and the grids redrawn so no ticks remain.
     */
    private void exitSelectMode(boolean isEndModel1) {
        if (actionMode != null && isEndModel1) {
            actionMode.finish();
        }
        selectMode = false;
        bottomPopup.dismiss();
        selectedItems.clear();
        dayAdapter.notifyDataSetChanged();
    }

    /**
     * Shares only downloaded files. Images take priority: when any image is shareable, the videos
     * are not shared and a toast says mixing is not supported. For videos, only the first one is
     * shared, along with its duration.
     */
    private void shareSelected() {
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        ArrayList<Uri> videoUris = new ArrayList<Uri>();
        ArrayList<Long> durations = new ArrayList<Long>();
        boolean hasNotDownload = false;

        List<MediaFile> items =new ArrayList<MediaFile>(selectedItems.size());
        items.addAll(selectedItems);

        // A copy of the set is sorted by MediaFile's natural order, so the first video shared is
        // the first one in that order.
        Collections.sort(items);
        for (MediaFile item : items) {
            if (!item.downloaded) {
                hasNotDownload = true;
                continue;
            }
            if (item.isVideo()) {
                videoUris.add(Uri.parse(CropFileInfo.toUriString(item.url)));
                // Durations are added at the same time as their uris, so durationArry[0] belongs
                // to videoUris.get(0).
                durations.add(((CropFileInfo) item).duration);
            } else {
                imageUris.add(Uri.parse(ImageFile.toUriString(item.url)));
            }
        }
        long[] durationArry = new long[durations.size()];
        for (int i = 0; i < durations.size(); i++) {
            durationArry[i] = durations.get(i);
        }
        boolean shareImage = false;
        // One image is shared by its single uri, and several images as a list.
        if (!imageUris.isEmpty()) {
            if (imageUris.size() == 1) {
                ShareHelper.getInstance().share(this, false, "", imageUris.get(0), ShareHelper.TYPE_IMAGE);
            } else {
                ShareHelper.getInstance().share(this, false, "", imageUris, ShareHelper.TYPE_IMAGE);
            }
            shareImage = true;
        }
        if (!videoUris.isEmpty()) {
            if (shareImage) {
                ToastUtils.showShort(R.string.album_msg_not_support_share_img_video);
            } else {
                if (videoUris.size() == 1) {
                    ShareHelper.getInstance().share(this, false, "", videoUris.get(0), durationArry[0], ShareHelper.TYPE_VIDEO);
                } else {
                    // With several videos, a toast explains that only one can be shared, and the
                    // first one is shared.
                    ToastUtils.showLong(R.string.share_video_only_one_video_support);
                    ShareHelper.getInstance().share(this, false, "", videoUris.get(0), durationArry[0], ShareHelper.TYPE_VIDEO);
                }
            }

        }

        // Stays in select mode only when nothing could be shared because every selected file is
        // still downloading. Otherwise select mode ends.
        if (hasNotDownload && imageUris.isEmpty() && videoUris.isEmpty()) {
            ToastUtils.showShort(R.string.album_msg_not_support_share_incomplete_file);
        } else {
            exitSelectMode(true);
        }
    }

    /**
     * Resets the progress of matching cells to idle and shows a toast naming the failed file.
     * Unlike cancellation, it leaves item.downloading unchanged.
     */
    private void onDownloadFailed(DownloadTask task) {
        List<GridItemHolder> grids = dayAdapter.getAllGridHolders();
        for (GridItemHolder itemHolder : grids) {
            if (itemHolder.item != null && task.url.equals(itemHolder.item.url)) {
                itemHolder.downloadProgress.setProgress(-1);
            }
        }
        ToastUtils.showShort(MessageFormat.format(getString(R.string.download_msg_fiel_down_error), FileUtils.getFileName(task.url)));
    }

    /**
     * Opens the image filter on the first downloaded image in sorted order. Videos and files not
     * yet downloaded are skipped.
     */
    private void filterSelected() {
        ArrayList<String> imgUrls = new ArrayList<String>();
        boolean hasNotDownload = false;

        List<MediaFile> items =new ArrayList<MediaFile>(selectedItems.size());
        items.addAll(selectedItems);
        Collections.sort(items);
        for (MediaFile item : items) {
            if (!item.downloaded) {
                hasNotDownload = true;
                continue;
            }
            if (item.isVideo()) {
                continue;
            } else {
                imgUrls.add(item.url);
            }
        }

        if(!imgUrls.isEmpty()){
            // With more than one image, a toast warns that only one is supported, but the first
            // image is still opened.
            if(imgUrls.size() > 1){
                ToastUtils.showShort(R.string.album_msg_not_support_share_multi_file);
            }
            Intent i = new Intent(this, ImgFilterActivity.class);
            i.putExtra("img_url", imgUrls.get(0));
            startActivity(i);
        }

        // When no image qualifies, select mode stays open and the toast says whether downloads are
        // incomplete or no image was selected.
        if(imgUrls.isEmpty()){
            ToastUtils.showShort(hasNotDownload ? R.string.album_msg_not_support_filter_incomplete_file : R.string.album_msg_not_support_filter_no);
        }else{
            exitSelectMode(true);
        }
    }

    /**
     * Outside the favourites list it marks the selection as favourite. Inside it, it removes the
     * selected items from the favourites and from the visible list.
     */
    private void favoriteSelected() {
        boolean favorite = listType != -40;
        // 查看存在未下载完成的文件
        if (favorite) {
            // The not-downloaded toast is shown at most once because of the break. setFavorite is
            // still called with the whole selection.
            for (MediaFile item : selectedItems) {
                if (!item.downloaded) {
                    ToastUtils.showShort(R.string.album_msg_not_support_fave_incomplete_file);
                    break;
                }
            }

            dataManager.setFavorite(selectedItems, true);

        } else {
            // Items are removed from allItems and flagged before they are saved. If the list
            // becomes empty the screen closes; otherwise the grids are redrawn.
            dayAdapter.notifyDataSetInvalidated();
            for (MediaFile item : selectedItems) {
                item.favorite = false;
                allItems.remove(item);
            }
            dataManager.setFavorite(selectedItems, false);

            selectedItems.clear();

            if (allItems.isEmpty()) {
                finish();
            } else {
                dayAdapter.notifyDataSetChanged();
            }

        }
        exitSelectMode(true);
    }

    /**
     * Builds a new confirm dialog on each call. Only confirming deletes the selection; dismissing
     * leaves the selection and select mode as they were.
     */
    private void confirmDelete() {
        final ConfirmDialog dialog = DialogFactory.createConfirmDialog(this, getString(R.string.album_con_confirm_delete_file));
        dialog.cancelable = true;
        dialog.setConfirmListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes first, then ends select mode with true. In delete mode that finishes the
                // action mode and so closes the screen.
                deleteSelected();
                dialog.dismiss();
                exitSelectMode(true);
            }
        });
        dialog.show();
    }

    /**
     * Removes the selected items from allItems, passes the set to dataManager.deleteFiles and then
     * clears it. If nothing is left the screen closes; otherwise the grids are redrawn.
     */
    private void deleteSelected() {

        dayAdapter.notifyDataSetInvalidated();

        for (MediaFile item : selectedItems) {
            allItems.remove(item);
        }
        dataManager.deleteFiles(selectedItems);

        selectedItems.clear();

        ToastUtils.showShort(R.string.album_msg_all_file_deleted);

        if (allItems.isEmpty()) {
            finish();
        } else {
            dayAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Does nothing before the action mode exists. Otherwise it shows the current count through
     * selectCountPattern.
     */
    private void updateSelectTitle() {
        if (actionMode != null) {
            actionMode.setTitle(MessageFormat.format(selectCountPattern, selectedItems.size()));
        }
    }
    
    /**
     * Turns each download event except onWaiting into a uiHandler message that carries the task,
     * so handleMessage performs the view updates. The callback is added in onResume and removed in
     * onStop and onDestroy.
     */
    private void initDownloadCallback(){
        downloadCallback = new DownloadCallback() {
            @Override
            public void onWaiting(DownloadTask task) {
            }

            @Override
            public void onFinish(DownloadTask task) {
                uiHandler.sendMessage(uiHandler.obtainMessage(MSG_DONE, task));
            }

            @Override
            public void onProgress(DownloadTask task) {
                uiHandler.sendMessage(uiHandler.obtainMessage(MSG_PROGRESS, task));
            }

            @Override
            public void onError(DownloadTask task) {
                uiHandler.sendMessage(uiHandler.obtainMessage(MSG_ERROR, task));
            }

            @Override
            public void onCancel(DownloadTask task) {
                uiHandler.sendMessage(uiHandler.obtainMessage(MSG_CANCEL, task));
            }
        };
    }


    /**
     * The order matters. initState creates dataManager, which the device lookup needs. The intent
     * is read before the first load because loadItems branches on listType, deleteMode and
     * fromCameras. initBottomBar runs after loadItems(true), and updateBottomButtons returns early
     * until the bar exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_activity_thumb_preview_layout);

        initState();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // When extras exist but the key is missing, getInt returns 0, so listType becomes 0
            // and is used as an album id.
            listType = extras.getInt("file_list_key");
            // Only the presence of the key matters, not its value.
            deleteMode = extras.containsKey("key_delete_mode_id");
            deleteModeType = extras.getInt("key_delete_mode_type", 0);
            fromCameras = extras.getBoolean("is_from_camerasfragment", false);
        }
        device = dataManager.getDeviceByAlbumId(listType);
        titleText = getIntent().getStringExtra("title_key");
        // For a device opened from the cameras list that has an associated child device, the
        // associated device's album id is stored for merged loading and the title switches to the
        // album tab text.
        if(device != null && fromCameras){
            if(device.isAssociated() && device.hasChildDevice()){
                CameraDevice freeDev = device.getAssociatedDevice();
                if(freeDev != null) {
                    associatedDevId = MediaHelper.getAlbumId(freeDev);
                }

                //设定tab title
                titleText = getResources().getString(R.string.device_list_album_tab_text);
            }
        }
        getSupportActionBar().setTitle(titleText);
        fromActivity = getIntent().getStringExtra("from_which_activity");

        selectCountPattern = getString(R.string.comm_title_choice_nums);

        daysList = (ListView) findViewById(R.id.alumb_days_list);
        dayAdapter = new DayAdapter();
        daysList.setAdapter(dayAdapter);
        daysList.setVerticalScrollBarEnabled(false);

        deleteDialog = DialogFactory.createConfirmDialog(this, getString(R.string.album_con_confirm_delete_file));
        deleteDialog.cancelable = true;

        loadItems(true);
        initBottomBar();
        initDownloadCallback();
        // Registers for code 198657. msgArrival reacts only to that code, by redrawing the grids.
        dataManager.registerListener(198657, this);

    }

    /**
     * The auto-download menu appears only when the album belongs to a known device and the screen
     * was not opened from RemoteLivePlayerActivity. A null fromActivity counts as not from it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (device != null && (fromActivity == null || (fromActivity != null && !"RemoteLivePlayerActivity".equalsIgnoreCase(fromActivity))))
            getMenuInflater().inflate(R.menu.album_select_opt_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Ends all cell tasks in this group, stops listening to the media manager and the download
     * manager, and releases the handler.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        VItemTask.destroyTaskGroup(taskGroupName);
        dataManager.unregisterListener(this);
        uiHandler.release();
        if (downloadManager != null) {
            downloadManager.removeCallback(downloadCallback);
        }
    }

    /**
     * A right-to-left swipe closes the screen, but not during selection, where gestures would
     * interfere with picking items.
     */
    @Override
    public boolean onHorizentalSlide(boolean isRightToLeft, int offset) {
        if (!selectMode && isRightToLeft) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * The download item toggles auto-download on the device, and on its first child when it has
     * one. Each flag is flipped separately, so if they differ they stay different. The icon
     * changes to match the device flag.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_download) {
            CameraDevice childDev = null;
            if (device != null) {
                device.autoDownload = !device.autoDownload;
                VLog.v("AlbumThumbActivity", device.name + ", set isAutoDown: "+ device.autoDownload);
                if(device.hasChildDevice()) {
                    //同时设置子设备自动下载
                    childDev = device.childDevices.get(0);
                    childDev.autoDownload = !childDev.autoDownload;
                }

                if (device.autoDownload) {
                    item.setIcon(R.drawable.nav_stop_nor);
                } else if (!device.autoDownload) {
                    item.setIcon(R.drawable.nav_download_nor);
                }

                // Downloads start or stop only on a connected device. With a disconnected device
                // the flag is still toggled, and a toast asks the user to connect.
                if (device.connected) {
                    VLog.d("AlbumThumbActivity", "after set mDev.isAutoDown:" + device.autoDownload);
                    if (device.autoDownload) {
                        downloadManager.startAutoDownload(device);
                        //不下载提示
                        if (!netMgr.isConnected(device)) {
                            ConnectUtils.showConnectTip(this, device, null, true);
                        }
                    } else {
                        downloadManager.stopAutoDownload(device);
                    }

                    // The child is started or stopped only when it is connected; otherwise only
                    // its flag changes.
                    if(childDev != null && childDev.connected){
                        VLog.d("AlbumThumbActivity", "after set childDev.isAutoDown:" + childDev.autoDownload);
                        if(childDev.autoDownload){
                            downloadManager.startAutoDownload(childDev);
                        }else{
                            downloadManager.stopAutoDownload(childDev);
                        }
                    }
                    dayAdapter.notifyDataSetChanged();
                } else {
                    ToastUtils.showShort(R.string.comm_msg_device_connect);
                }
            }
        }else if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * When the screen is closing for good, the shared media manager is released here, before
     * onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.isFinishing()) {
            SdkManager.getInstance().mediaManager.release();
        }
    }

    /**
     * Uses the same visibility condition as onCreateOptionsMenu, so the download item exists
     * whenever its icon is set here. The icon shows stop while auto-download is on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (device != null && (fromActivity == null || (fromActivity != null && !"RemoteLivePlayerActivity".equalsIgnoreCase(fromActivity)))) {
            MenuItem downoloadItem = menu.findItem(R.id.menu_download);
            downoloadItem.setIcon(device.autoDownload ? R.drawable.nav_stop_nor : R.drawable.nav_download_nor);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Clears the tap guard and listens for downloads again. Delete mode enters select mode 20 ms
     * later through the global UI handler, with no view, so nothing is preselected. Otherwise the
     * full list is reloaded, which picks up changes made in screens opened from here.
     */
    @Override
    protected void onResume() {
        busy = false;
        super.onResume();
        downloadManager.addCallback(downloadCallback);

        if (deleteMode) {
            VApplication.getApplication().globalUiHanlder.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            enterSelectMode(null);
                            dayAdapter.notifyDataSetChanged();
                        }
                    }, 20);
        } else {
            loadItems(false);
        }

    }

    /**
     * Stops download updates while the screen is not visible. onResume adds the callback again.
     */
    @Override
    protected void onStop() {
        busy = false;
        super.onStop();
        if (downloadManager != null) {
            downloadManager.removeCallback(downloadCallback);
        }
    }

    /**
     * Handles only code 198657, and redraws the grids through the global UI handler. It returns
     * false.
     */
    @Override
    public boolean msgArrival(int what, Object obj) {
        if(what == 198657){
            VApplication.getApplication().globalUiHanlder.post(new Runnable(){

                @Override
                public void run() {
                    dayAdapter.notifyDataSetChanged();
                }
                
            });
        }
        return false;
    }
    
    /**
     * In select mode a tap toggles the item's selection and tick and updates the title. Otherwise
     * a downloaded item opens. For an item not yet downloaded on a connected device, the tap
     * starts or cancels its download.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            GridItemHolder itemHolder = (GridItemHolder) v.getTag();
            if (selectMode) {
                if (selectedItems.contains(itemHolder.item)) {
                    selectedItems.remove(itemHolder.item);
                    itemHolder.selectTag.setVisibility(View.GONE);
                }else{
                    selectedItems.add(itemHolder.item);
                    itemHolder.selectTag.setVisibility(View.VISIBLE);
                }
                updateSelectTitle();
            } else {
                // Ignores taps while an earlier open is still pending, so an open cannot be
                // started twice.
                if (busy) {
                    return;
                }
                busy = true;

                if (itemHolder.item.downloaded) {
                    openItem(itemHolder.item);
                } else if (device != null) {

                        if (device.connected) {
                            // The flag was refreshed in bindProgress, so flipping it decides the
                            // action: true queues the single-item download with progress 0, and
                            // false cancels it and resets the cell to idle.
                            itemHolder.item.downloading = !itemHolder.item.downloading;
                            ArrayList<MediaFile> tasks = new ArrayList<>();
                            tasks.add(itemHolder.item);
                            if (itemHolder.item.downloading) {
                                downloadManager.addTasks(tasks);
                                itemHolder.downloadProgress.setProgress(0);
                                // The download is queued even when netMgr reports no connection to
                                // the device. In that case a hint about connecting is shown.
                                if (!netMgr.isConnected(device)) {
                                    ConnectUtils.showConnectTip(getContext(), device, null, true);
                                }
                            } else {
                                downloadManager.cancelTasks(tasks);
                                itemHolder.downloadProgress.setProgress(-1);
                            }
                        } else {
                            ToastUtils.showShort(R.string.comm_msg_device_connect);
                        }
                        busy = false;
                } else {
                    busy = false;
                }
            }
        }
    };

    /**
     * Returns true to consume the long press, so no ordinary click follows. enterSelectMode clicks
     * the view itself to select it.
     */
    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            enterSelectMode(v);
            return true;
        }
    };
}
