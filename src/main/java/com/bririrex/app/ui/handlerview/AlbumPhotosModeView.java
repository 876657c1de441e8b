/*
 * Shows the album's folders in a two-column grid, opens a tapped folder's contents in
 * AlbumThumbActivity, and on long press enters a selection mode for deleting whole folders. The
 * grid reads folderList, which refreshData reloads from the folder DAO when the media manager
 * sends message 196611; FolderAdapter binds each cell and loads names and covers through VItemTask
 * workers held in FolderHolder. Selection mode ties together the support ActionMode, the bottom
 * menu dialog and the selectedFolders set, and setContainer must supply the fragment before any
 * long press. Deletion copies the selection, leaves selection mode, then deletes on a VRunnable
 * thread and asks the manager to update folders.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.view.ActionMode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.album.dao.AlbumFolderDao;
import com.bririrex.app.sdk.bz.album.model.AlbumFolder;
import com.bririrex.app.sdk.bz.album.service.MediaManager;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.track.manager.TrackManager;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.bean.VItemTask;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.AlbumThumbActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.fragment.AbsFragment;
import com.bririrex.app.ui.fragment.AlbumFragment;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.dialog.BottomMenuDialog;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * 照片模式view
 * 
 */
public class AlbumPhotosModeView extends AbsHandlerView implements MessageListener {
    private Context                                      viewContext;
    private GridView                                     folderGridView;
    private List<AlbumFolder>                            folderList;
    private View                                         emptyView;
    private FolderAdapter                                folderAdapter;
    /**
     * Pixel height of every grid cell, set once by initItemSize and applied to each cell in
     * getView.
     */
    public int                                           itemHeight   = 0;
    /**
     * True between enterSelectMode and exitSelectMode; it switches item taps from opening a folder
     * to toggling its selection.
     */
    private boolean                                      selectMode   = false;
    private DisplayMetrics                               displayMetrics;
    private AlbumFragment                                albumFragment;
    private ActionMode                                   actionMode;
    private String                                       selectCountFormat;
    /**
     * Folders picked in selection mode; its size is shown in the action mode title, and its
     * contents are copied before a delete.
     */
    private HashSet<AlbumFolder>                         selectedFolders;
    private MediaManager                                 albumMgr;
    private AlbumFolderDao                               albumDataSource;
    private BottomMenuDialog                             bottomMenu;
    private MainActivity                                 mainActivity;
    /**
     * Set when a folder tap launches AlbumThumbActivity and cleared only in hideList, so further
     * taps are ignored until then.
     */
    private boolean                                      clickBusy    = false;
    /**
     * Decides whether exitSelectMode calls updateFolders; enterSelectMode sets it true, and the
     * delete confirmation sets it false because the delete thread updates folders itself after
     * deleting.
     */
    private boolean                                      refreshOnExit = true;

    public AlbumPhotosModeView(Context context) {
        super(context);
        viewContext = context;
        // The cast throws ClassCastException unless the view is created with a MainActivity
        // context; initBottomMenu also casts the same context to Activity.
        mainActivity = (MainActivity) context;
        initView();
    }

    public AlbumPhotosModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewContext = context;
        mainActivity = (MainActivity) context;
        initView();
    }

    @Override
    public void onInit(Bundle bundle) {}

    @Override
    public void refresh() {}

    @Override
    public void hideList() {
        // Clearing the flag re-enables folder taps blocked since the last launch of
        // AlbumThumbActivity, and the reload then picks up changes made meanwhile.
        clickBusy = false;
        refreshData();
    }

    @Override
    public void release() {
        // Removes this view from the media manager's listeners, undoing the registrations made in
        // initView.
        albumMgr.unregisterListener(this);
    }

    /**
     * Shared by every grid cell; the FolderHolder stored as the cell's tag tells which folder was
     * tapped.
     */
    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            FolderHolder holder = (FolderHolder) view.getTag();
            // In selection mode a tap toggles membership and the check mark directly on the cell,
            // then refreshes the count in the title.
            if (selectMode) {
                if (selectedFolders.contains(holder.folder)) {
                    selectedFolders.remove(holder.folder);
                    holder.selectTagImg.setVisibility(View.GONE);
                } else {
                    selectedFolders.add(holder.folder);
                    holder.selectTagImg.setVisibility(View.VISIBLE);
                }
                updateTitle();
            } else {
                // Folders with no files open nothing.
                if (holder.folder.fileNum <= 0) {
                    return;
                }
                // the track folder (-50) opens no thumbnail list
                if (holder.folder.id == -50) {
                    return;
                }
                // Drops repeat taps while a launch is pending; hideList clears the flag.
                if (clickBusy) {
                    return;
                }
                clickBusy = true;
                Intent intent = new Intent();
                // The folder id goes to AlbumThumbActivity as file_list_key; the title is a fixed
                // label for the -20, -10, -30 and -40 folders, the stored name for positive ids,
                // and stays empty for any other id.
                intent.putExtra("file_list_key", holder.folder.id);

                String titleStr = "";
                if (holder.folder.id == -20) {
                    titleStr = mainActivity.getString(R.string.album_lable_folder_all_video);
                } else if (holder.folder.id == -10) {
                    titleStr = mainActivity.getString(R.string.album_lable_folder_all_image);
                } else if (holder.folder.id == -30) {
                    titleStr = mainActivity.getString(R.string.album_lable_folder_all_warn);
                } else if (holder.folder.id == -40) {
                    titleStr = mainActivity.getString(R.string.album_lable_folder_all_fave);
                } else if (holder.folder.id > 0) {
                    titleStr = albumMgr.getFolderName(holder.folder.id);
                }
                intent.putExtra("title_key", titleStr);
                intent.setClass(viewContext, AlbumThumbActivity.class);
                viewContext.startActivity(intent);
            }
        }
    };
    /**
     * A long press starts selection mode with the pressed cell selected, and returning true keeps
     * the same press from also firing the click listener.
     */
    private OnLongClickListener itemLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            enterSelectMode(view);
            return true;
        }
    };

    /**
     * Returns early when already selecting, so a long press in selection mode neither restarts the
     * action mode nor toggles the cell.
     */
    private void enterSelectMode(View view) {
        if (selectMode) {
            return;
        }
        // albumFragment comes from setContainer, so that call must have happened before this
        // point.
        albumFragment.setCustomVisible(false);
        selectMode = true;
        bottomMenu.showMenu();
        refreshOnExit = true;
        // Any running media load task is stopped before selection starts.
        if (SdkManager.getInstance().mediaMgr.loadTask != null) {
            SdkManager.getInstance().mediaMgr.loadTask.stop();
        }
        // The callback runs exitSelectMode when the mode is destroyed, so closing the action bar
        // also leaves selection mode.
        actionMode = mainActivity.startSupportActionMode(new SelectActionCallback());
        // selectMode is already true here, so this simulated click takes the selection branch and
        // selects the long-pressed folder, making the title count one.
        view.performClick();
    }

    /**
     * Runs from onDestroyActionMode and also directly from the delete confirmation, so one delete
     * passes through it twice; the second pass repeats the same resets.
     */
    private void exitSelectMode() {
        albumFragment.setCustomVisible(true);
        selectMode = false;
        bottomMenu.dismiss();
        // Clears the set and redraws the grid so no check marks remain.
        selectAll(false);
        // Skipped after a delete confirmation, whose thread calls updateFolders once the files are
        // gone.
        if (refreshOnExit) {
            albumMgr.updateFolders();
        }

    }

    /**
     * Runs on the delete thread: gathers the files behind each folder into one list, deletes them
     * in a single deleteFiles call, then shows a toast. -10 takes every image, -20 every video,
     * -30 the warn images and videos from queryWarnFiles(0), -40 the favourite images and videos,
     * and any other id the images and videos stored under that folder id.
     */
    private void deleteFolders(Collection<AlbumFolder> folders) {
        List deletFiles = new ArrayList();
        List files = null;
        for (AlbumFolder folder : folders) {
            if (folder.id == -10) {
                files = SdkManager.getInstance().mediaMgr.imageDao.queryAll();
                deletFiles.addAll(files);
            } else if (folder.id == -20) {
                files = SdkManager.getInstance().mediaMgr.videoDao.queryAll();
                deletFiles.addAll(files);
            } else if (folder.id == -30) {
                files = SdkManager.getInstance().mediaMgr.imageDao.queryWarnFiles(0);
                deletFiles.addAll(files);
                files = SdkManager.getInstance().mediaMgr.videoDao.queryWarnFiles(0);
                deletFiles.addAll(files);
            } else if (folder.id == -40) {
                files = SdkManager.getInstance().mediaMgr.imageDao.queryFavorite(true);
                deletFiles.addAll(files);
                files = SdkManager.getInstance().mediaMgr.videoDao.queryFavorite(true);
                deletFiles.addAll(files);
            }else if (folder.id == -50) {
                VLog.v("AlbumPhotosModeView",  "doDeleteFolder KEY_ALL_TRACK");
                // Track fragments are not added to the file list; each is deleted through
                // TrackManager instead.
                TrackManager trackManager = TrackManager.getInstance();
               List<Resfrag> fraglist = trackManager.queryAllFrags();
               for (Resfrag resfrag : fraglist) {
                   trackManager.deleteFrag(resfrag);
               }
               // When no files have been gathered so far in this loop, message 196611 is sent here
               // so listeners reload the folder list after the fragments are removed.
               if (deletFiles.isEmpty()) {   
                   SdkManager.getInstance().mediaMgr.notifyMessage(196611, null);
               }
            } else {
                files = SdkManager.getInstance().mediaMgr.imageDao.queryByFolder(folder.id);
                deletFiles.addAll(files);
                files = SdkManager.getInstance().mediaMgr.videoDao.queryByFolder(folder.id);
                deletFiles.addAll(files);
            }
            // Each processed folder object is marked empty at once, so a cell still bound to it
            // shows 0 and ignores taps.
            folder.fileNum = 0;
        }
        albumMgr.deleteFiles(deletFiles);
        ToastUtils.showToast(R.string.album_msg_all_folder_deleted);
    }

    /**
     * Always returns false. Message 196611 reloads the folder list and 198657 only redraws the
     * cells; both post their work to the application's global UI handler instead of running it on
     * the caller's thread.
     */
    @Override
    public boolean msgArrival(int what, Object obj) {
        switch (what) {
            // folder list changed
            case 196611:
            	Handler handler;
                VLog.v("AlbumPhotosModeView",  "AlbumPhotosModeView activity.isActivityShow() = " + mainActivity.isActivityShow());
                // While MainActivity reports it is not shown, the message is ignored and no reload
                // is queued.
                if(!mainActivity.isActivityShow()){
                    return false;
                }
                handler = VApplication.getApplication().globalUiHanlder;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshData();
                    }
                });
                break;
            // folder name changed
            case 198657:
            	// A redraw is enough, since getView restarts nameTask for positive-id cells and so
            	// fetches their names again.
            	handler = VApplication.getApplication().globalUiHanlder;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        folderAdapter.notifyDataSetChanged();
                    }
                });
                break;
        }
        return false;
    }

    /**
     * Called from both constructors; takes the media manager and its folder DAO, inflates the grid
     * layout, and registers for messages 196611 and 198657, which release unregisters.
     */
    private void initView() {
        albumMgr = SdkManager.getInstance().mediaMgr;
        albumDataSource =  albumMgr.folderDao;
        folderList = new ArrayList<AlbumFolder>();

        View.inflate(viewContext, R.layout.album_handler_photo_grid, this);
        folderGridView = (GridView) findViewById(R.id.folder_layout_girdView);
        // Two columns match initItemSize, which gives each cell half of the shorter screen side.
        folderGridView.setNumColumns(2);
        folderAdapter = new FolderAdapter();
        folderGridView.setAdapter(folderAdapter);
        folderGridView.setVerticalScrollBarEnabled(false);
        // A transparent selector hides the press highlight; selection is shown by selectTagImg
        // instead.
        folderGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        initItemSize();
        // Format for the action mode title; updateTitle fills in the selected count.
        selectCountFormat = viewContext.getString(R.string.comm_title_choice_nums);
        selectedFolders = new HashSet<AlbumFolder>();
        initBottomMenu();
        albumMgr.registerListener(196611, this);
        albumMgr.registerListener(198657, this);
    }

    private void refreshData() {
        // Does nothing while the view is hidden; otherwise it swaps in the DAO's current list and
        // notifies the adapter.
        if (getVisibility() != View.VISIBLE) {
            return;
        }

        List<AlbumFolder> folders = albumDataSource.queryFolders(true);
        // If the DAO hands back the very list object already shown, nothing is redrawn.
        if (folderList == folders) {
            return;
        }
        // The empty view is looked up and attached on the first reload only, after which the grid
        // shows it whenever folderList is empty.
        if (emptyView == null) {
            emptyView = findViewById(R.id.folder_layout_girdView_emptyview);
            emptyView.setVisibility(View.VISIBLE);
            folderGridView.setEmptyView(emptyView);
        }
        // The adapter is invalidated before folderList is replaced and notified of the change
        // after.
        folderAdapter.notifyDataSetInvalidated();
        folderList = folders;

        folderAdapter.notifyDataSetChanged();
    }

    /**
     * Reads folderList directly, so every reload must be followed by a notify call, as refreshData
     * does.
     */
    public class FolderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return folderList.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null instead of throwing.
            if (position >= folderList.size() || position < 0) {
                return null;
            } else {
                return folderList.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id changes when folders before it are added or
            // removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are inflated once and then reused; the FolderHolder in the tag keeps the child
            // views, and the click and long-click listeners are attached only on inflation.
            FolderHolder holder;
            if (convertView == null) {
                holder = new FolderHolder();
                convertView = View.inflate(viewContext, R.layout.album_griditem_folder_layout, null);
                holder.root = convertView.findViewById(R.id.root);
                holder.coverImg = (ImageView) convertView.findViewById(R.id.folder_cover_img);
                holder.warnTagImg = (ImageView) convertView.findViewById(R.id.warn_tag_img);
                holder.selectTagImg = (ImageView) convertView.findViewById(R.id.select_tag_img);
                holder.folderNameText = (TextView) convertView.findViewById(R.id.folder_name_text);
                holder.fileNumText = (TextView) convertView.findViewById(R.id.folder_file_num_text);
                convertView.setTag(holder);
                convertView.setOnLongClickListener(itemLongClickListener);
                convertView.setOnClickListener(itemClickListener);
            } else {
                holder = (FolderHolder) convertView.getTag();
            }
            // The cell height is reapplied on every bind; AbsListView params are created when the
            // root has none.
            ViewGroup.LayoutParams params = holder.root.getLayoutParams();
            if (params == null) {
                params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
            }
            params.height = itemHeight;
            holder.root.setLayoutParams(params);

            // Position and folder are stored on each bind, so a reused cell reports the folder it
            // now shows.
            holder.position = position;
            AlbumFolder folder = folderList.get(position);
            holder.folder = folder;
            // The check mark shows only for a selected folder in selection mode, which also clears
            // stale marks on reused cells.
            if (selectMode && selectedFolders.contains(folder)) {
                holder.selectTagImg.setVisibility(View.VISIBLE);
            } else {
                holder.selectTagImg.setVisibility(View.GONE);
            }

            String titleStr = "";
            // Positive ids are stored folders whose names load in nameTask; other ids get fixed
            // labels, and an id matching none of them gets an empty label that setFolderName turns
            // into the unknown-folder text.
            if (folder.id > 0) {
                holder.nameTask.start(folder);
            } else {
                if (folder.id == -20) {
                    titleStr = mainActivity.getString(R.string.album_lable_folder_all_video);
                } else if (folder.id == -10) {
                    titleStr = mainActivity.getString(R.string.album_lable_folder_all_image);
                } else if (folder.id == -30) {
                    titleStr = mainActivity.getString(R.string.album_lable_folder_all_warn);
                } else if (folder.id == -40) {
                    titleStr = mainActivity.getString(R.string.album_lable_folder_all_fave);
                }else if (folder.id == -50) {
                    titleStr = mainActivity.getString(R.string.mine_track);
                }
                holder.setFolderName(titleStr);
            }

            holder.fileNumText.setText(String.valueOf(folder.fileNum));
            // Folders with files load their cover in coverTask; empty folders get the blank cover,
            // or the track picture for the -50 folder.
            if (folder.fileNum > 0) {
                holder.coverTask.start(folder);
            } else {
                holder.coverImg.setImageResource(R.drawable.album_folder_null_cover_img);
                if(folderList.get(position).id == -50){
                    holder.coverImg.setImageResource(R.drawable.album_photo_virtual_track_pic);
                }

            }
            return convertView;
        }
    }

    /**
     * item根据屏幕大小动态设置大小
     */
    private void initItemSize() {
        displayMetrics = getResources().getDisplayMetrics();

        int coverPadding = mainActivity.getResources().getDimensionPixelSize(R.dimen.album_folder_item_cover_padding);
        int itemVerticalSpacing = mainActivity.getResources().getDimensionPixelSize(R.dimen.album_folder_item_vertical_spacing);

        // Uses the shorter screen side, so the result is the same in either orientation: for
        // example, 1080 by 1920 pixels with 20 spacing and 10 padding gives (1080 - 20 - 20) / 2 =
        // 520.
        itemHeight = (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) - itemVerticalSpacing * 1 - coverPadding * 2) / 2;
    }

    /**
     * Per-cell holder kept as the cell view's tag; it holds the child views, the bound folder, and
     * two background tasks, one for the name and one for the cover.
     */
    public static class FolderHolder {
        public View                      root;
        public ImageView                 coverImg;
        public ImageView                 warnTagImg;
        public ImageView                 selectTagImg;
        public TextView                  folderNameText;
        public TextView                  fileNumText;

        public int                       position;
        public AlbumFolder               folder;
        /**
         * One group name, obtained once and shared by the name and cover tasks of every holder.
         */
        public static String             groupName  = VItemTask.obtainGroupName();;

        /**
         * Null or empty names fall back to the unknown-folder label.
         */
        public void setFolderName(String name) {
            if (StringUtils.isEmpty(name)) {
                name = VApplication.getContext().getString(R.string.album_lable_folder_all_unknown);
            }
            folderNameText.setText(name);
        }

        /**
         * doBackground looks up the name by the holder's folder id, and doPost passes the result
         * to setFolderName.
         */
        public VItemTask<AlbumFolder, String>  nameTask   = new VItemTask(groupName) {

                                                    protected String queryName(AlbumFolder item) {
                                                        return SdkManager.getInstance().mediaMgr.getFolderName(folder.id);
                                                    }

                                                    protected void applyName(String name) {
                                                        setFolderName(name);
                                                    }

                                                    @Override
                                                    protected Object doBackground(Object param) {
                                                        return queryName((AlbumFolder) param);
                                                    }

                                                    @Override
                                                    protected void doPost(Object result) {
                                                        applyName((String) result);
                                                    }
                                                };

        public VItemTask<AlbumFolder, Bitmap> coverTask = new VItemTask(groupName) {

                                                    // Decodes the full cover file from its local path. A
                                                    // missing path gives null, an OutOfMemoryError calls
                                                    // System.gc() and gives null, and any other
                                                    // exception is logged and gives null.
                                                    protected Bitmap decodeCover(AlbumFolder item) {
                                                        try {
                                                            if(item.coverFile != null && !StringUtils.isEmpty(item.coverFile.localPath)) {
                                                                return BitmapFactory.decodeFile(item.coverFile.localPath);
                                                            } else {
                                                                return null;
                                                            }
                                                        } catch (OutOfMemoryError e) {
                                                            System.gc();
                                                        } catch (Exception e) {
                                                            VLog.e("AlbumPhotosModeView", e);
                                                        }

                                                        return null;
                                                    }

                                                    // A null bitmap shows the track picture for the -50
                                                    // folder and the blank cover for others, matching
                                                    // the empty-folder case in getView.
                                                    protected void applyCover(Bitmap bitmap) {
                                                        if (bitmap != null) {
                                                            coverImg.setImageBitmap(bitmap);
                                                        } else {
                                                            if (folder.id == -50){
                                                                coverImg.setImageResource(R.drawable.album_photo_virtual_track_pic);
                                                            } else{
                                                                coverImg.setImageResource(R.drawable.album_folder_null_cover_img);
                                                            }
                                                            
                                                        }
                                                    }

                                                    @Override
                                                    protected Object doBackground(Object param) {
                                                        return decodeCover((AlbumFolder) param);
                                                    }

                                                    @Override
                                                    protected void doPost(Object result) {
                                                        applyCover((Bitmap) result);
                                                    }
                                                };
    }

    /**
     * true adds every folder currently listed and false empties the set; both then refresh the
     * title count and redraw the grid so the check marks follow.
     */
    private void selectAll(boolean selectAll) {
        if (selectAll) {
            for (AlbumFolder folder : folderList) {
                selectedFolders.add(folder);
            }
        } else {
            selectedFolders.clear();
        }
        updateTitle();
        folderAdapter.notifyDataSetChanged();
    }

    /**
     * Acts only while an action mode exists; with three folders selected, for example, the title
     * is selectCountFormat with its {0} replaced by 3.
     */
    private void updateTitle() {
        if (actionMode != null) {
            actionMode.setTitle(MessageFormat.format(selectCountFormat, selectedFolders.size()));
        }
    }

    /**
     * Drives the selection action bar: it inflates the menu, handles the select-all toggle, and
     * leaves selection mode when the bar closes.
     */
    public class SelectActionCallback implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, android.view.MenuItem item) {
            // The select-all item works from its checked state: checked clears the selection,
            // unchecked selects everything, and the icon swaps to match.
            switch (item.getItemId()) {
                case R.id.menu_select:
                    int imageId = -1;
                    if (item.isChecked()) {
                        selectAll(false);
                        item.setChecked(false);
                        imageId = R.drawable.comm_img_actionbar_checkall_not_nor;
                    } else {
                        selectAll(true);
                        item.setChecked(true);
                        imageId = R.drawable.comm_img_actionbar_checkall_nor;
                    }
                    item.setIcon(imageId);
                    return true;
            }
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {
            mode.getMenuInflater().inflate(R.menu.comm_select_opt_menu, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            exitSelectMode();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, android.view.Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

    }

    /**
     * Builds the bottom menu and its delete button; a delete needs a non-empty selection and a
     * confirmation before anything is removed.
     */
    private void initBottomMenu() {
        View contextView = View.inflate(getContext(), R.layout.album_folder_bottommenu_layout, null);
        bottomMenu = new BottomMenuDialog((Activity) viewContext, contextView);
        View deleteBtn = contextView.findViewById(R.id.root_detele_btn_lay);
        deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View btn) {
                // With nothing selected, only a toast is shown.
                if (selectedFolders.isEmpty()) {
                    ToastUtils.showToast(R.string.album_msg_select_zero);
                    return;
                }
                final ConfirmDialog dialog = DialogFactory.createConfirmDialog(viewContext, viewContext.getString(R.string.album_con_confirm_delete_folder));
                dialog.warnStyle = true;
                dialog.setConfirmListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Turned off so the exits below skip updateFolders; the delete thread
                        // calls it after deleting.
                        refreshOnExit = false;
                        // The selection is copied first because exitSelectMode clears
                        // selectedFolders.
                        final HashSet<AlbumFolder> snapshot = new HashSet<AlbumFolder>();
                        snapshot.addAll(selectedFolders);
                        exitSelectMode();
                        // Finishing the action mode makes onDestroyActionMode run exitSelectMode a
                        // second time on the already cleared state.
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                        dialog.dismiss();
                        // Files are deleted off the UI thread, and the folders are updated once
                        // all of them are gone.
                        new VRunnable("doDeleteFolder") {
                            @Override
                            public void vrun() {
                                deleteFolders(snapshot);
                                SdkManager.getInstance().mediaMgr.updateFolders();
                            }
                        }.start();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Must run before any long press: enterSelectMode and exitSelectMode use albumFragment, and
     * the cast requires an AlbumFragment.
     */
    @Override
    public void setContainer(AbsActionbarActivity activity, AbsFragment absFragment, Bundle bundle) {
        albumFragment = (AlbumFragment) absFragment;

    }
}
