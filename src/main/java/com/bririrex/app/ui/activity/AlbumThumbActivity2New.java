/*
 * Shows album files through an AlbumListDisplay with a custom action bar view that switches
 * between browse and select mode. Intent extras choose delete mode, which enters select mode
 * shortly after every resume, its media type, and whether the page was opened from the cameras
 * screen. The page closes when a device disconnects and refreshes the list on message 197635 only
 * when opened from the cameras screen. The selection callback caches the all-selected and
 * has-selection flags, updates the count and select-all text, and rebuilds the action bar only
 * when has-selection flips. Listeners registered in onCreate are removed in onDestroy.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.DeviceListener;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.ui.handlerview.AlbumListDisplay;
import com.bririrex.app.ui.util.ToastUtils;

import java.text.MessageFormat;

/**
 * 相册空间文件列表界面
 *
 */
public class AlbumThumbActivity2New extends AbsActionbarActivity implements View.OnClickListener, DeviceListener, MessageListener {
    private AlbumListDisplay listDisplay;
    private ActionBar actionBar;
    private View customSelectView;
    private RelativeLayout backLay;
    private TextView cancelView;
    private TextView selectAllView;
    private TextView selectNumView;
    /**
     * Set when the intent carries the delete-mode key, whatever its value.
     */
    private boolean deleteMode = false;
    private boolean fromCameras = false; // 是否从相机界面进入
    /**
     * 0 shows the image title; any other value shows the video title.
     */
    private int deleteModeType; // 照片OR 视频
    /**
     * Cached from the selection callback; decides whether the select-all button clears or selects.
     */
    private boolean allSelected = false;
    /**
     * Compared with each callback so the action bar is rebuilt only when this changes.
     */
    private boolean hasSelection = false;

    /**
     * 初始化ActionBar
     */
    private void setupActionBar() {
        actionBar = getSupportActionBar();
        updateActionBarMenu();
    }

    /**
     * 全选和取消全选文案更新
     */
    private void updateSelectAllText(){
        // The label changes only in select mode; in browse mode the button is hidden.
        if(listDisplay.isSelectMode()){
            if(allSelected){
                selectAllView.setText(R.string.album_fragment_select_file_un_select);
            }
            else{
                selectAllView.setText(R.string.comm_btn_check_all);
            }
        }
    }

    @Override
    public void onDeviceDisconnected(CameraDevice device) {
        // The toast names the device only when one is given; the page closes either way.
        if (device != null) {
            ToastUtils.show(MessageFormat.format(getString(R.string.device_msg_disconncet), device.getName()));
        }
        finish();
    }

    @Override
    public void onDeviceConnected(CameraDevice device) {

    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    public boolean msgArrival(int msgId, Object msg) {
        switch (msgId) {
            case 197635:
                // Only a list opened from the cameras screen reacts to this message; false is
                // always returned.
                if (fromCameras) listDisplay.notifyListChanged();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves select mode and closes the page only from browse mode.
        if(listDisplay.isSelectMode()){
            listDisplay.exitSelectMode();
        }
        else{
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.custom_select_all){
            // Uses the cached allSelected flag, so the button clears when all are selected and
            // selects all otherwise.
            if (allSelected) {
                listDisplay.clearSelection();
            }
            else {
                listDisplay.selectAll();
            }
        }else if(view.getId() == R.id.custom_select_cancel){
            // The cancel view toggles between browse and select mode.
            if(listDisplay.isSelectMode()){
                listDisplay.exitSelectMode();
            }
            else{
                listDisplay.enterSelectMode(null);
            }
        }else if(view.getId() == R.id.album_back_lay){
            finish();
        }
    }

    /**
     * 相册文件列表有两种模式：浏览模式和选择模式，选择模式下可全选或取消。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listDisplay = new AlbumListDisplay(this);
        setContentView(listDisplay);
        // Paired with removal in onDestroy.
        SdkManager.getInstance().deviceListeners.addListener(this);

        // 获取 删除 照片 的 传过来的 值
        Bundle data = this.getIntent().getExtras();
        if (data != null) {
            deleteMode = data.containsKey("key_delete_mode_id");
            fromCameras = data.getBoolean("is_from_camerasfragment", false);
            deleteModeType = data.getInt("key_delete_mode_type", 0);
        }

        SdkManager.getInstance().messageListeners.addListener(197635, this);

        //初始化自定义 ActionBar 显示布局
        customSelectView = View.inflate(this, R.layout.album_custom_select_layout, null);
        cancelView = (TextView) customSelectView.findViewById(R.id.custom_select_cancel);
        selectAllView = (TextView) customSelectView.findViewById(R.id.custom_select_all);
        selectNumView = (TextView) customSelectView.findViewById(R.id.custom_select_num);
        backLay = (RelativeLayout) customSelectView.findViewById(R.id.album_back_lay);
        // Starts in browse mode: select-all is hidden and the back area is shown.
        selectAllView.setVisibility(View.GONE);
        backLay.setVisibility(View.VISIBLE);
        cancelView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        backLay.setOnClickListener(this);

        listDisplay.setOnFileSelectListener(new AlbumListDisplay.FileSelectListener() {
            @Override
            public void onSelectChanged(int selectCount, boolean hasSelection, boolean allSelected) {
                AlbumThumbActivity2New.this.allSelected = allSelected;
                // In delete mode the count is not shown; the media title set in
                // updateActionBarMenu stays.
                if (!deleteMode) {
                    selectNumView.setText(MessageFormat.format(getString(R.string.comm_title_choice_nums), selectCount));
                }
                updateSelectAllText();
                // For example, selecting the first file flips hasSelection from false to true and
                // rebuilds the bar once; selecting more files does not rebuild it.
                if (AlbumThumbActivity2New.this.hasSelection != hasSelection) {
                    AlbumThumbActivity2New.this.hasSelection = hasSelection;
                    updateActionBarMenu();
                }
            }
        });

        // The action bar is built only after the custom views and the selection listener exist,
        // since updateActionBarMenu reads them.
        setupActionBar();
        listDisplay.handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        listDisplay.release();
        SdkManager.getInstance().messageListeners.removeListener(this);
        SdkManager.getInstance().deviceListeners.removeListener((DeviceListener) this);
    }

    @Override
    public boolean onHorizentalSlide(boolean dirctionLeft, int slidePecentToInt) {
        // A left slide closes the page only in browse mode and returns true to report it handled.
        if (listDisplay != null && !listDisplay.isSelectMode()) {
            if (dirctionLeft) {
                finish();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        listDisplay.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (deleteMode) {
            // In delete mode select mode is entered 20 ms after each resume, posted to the
            // application-wide handler.
            VApplication.getApplication().globalUiHanlder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listDisplay.enterSelectMode(null);
                }
            }, 20);
        }
    }

    /**
     * 更新ActionBar Menu
     */
    @Override
    public void updateActionBarMenu(){
        // Select mode shows select-all and hides back; browse mode does the reverse. The title
        // text also depends on deleteMode and deleteModeType.
        if(listDisplay.isSelectMode()){
            selectAllView.setVisibility(View.VISIBLE);
            backLay.setVisibility(View.GONE);
            // 删除 照片
            if (deleteMode) {
                String title = getString(deleteModeType == 0 ? R.string.image_lable_descr_text : R.string.main_fragment_video);
                selectNumView.setText(title);
            }
            cancelView.setText(R.string.album_fragment_select_file_back);
        }
        else{
            // 删除 照片
            if (deleteMode) {
                String title = getString(deleteModeType == 0 ? R.string.image_lable_descr_text : R.string.main_fragment_video);
                selectNumView.setText(title);
            } else {
                selectNumView.setText(R.string.activity_title_remote_filelist);
            }
            selectAllView.setVisibility(View.GONE);
            backLay.setVisibility(View.VISIBLE);
            cancelView.setText(R.string.share_already_select);
        }
        // Only the custom view is shown, so the default title and home items are replaced by it.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        actionBar.setCustomView(customSelectView, layoutParams);
        //去除左右的padding值，让视图置顶显示
        if (customSelectView.getParent() instanceof Toolbar) {
            Toolbar p = (Toolbar) customSelectView.getParent();
            p.setPadding(0, 0, 0, 0);
            p.setContentInsetsAbsolute(0, 0);
        }
    }
}
