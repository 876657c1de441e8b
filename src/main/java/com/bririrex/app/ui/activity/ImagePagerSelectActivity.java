/*
 * Full-screen swipeable viewer for a list of local images that lets the user mark some of them as
 * selected and returns their paths to the caller. onCreate reads the image list, the selection
 * limit and a numeric stemFrom mode from the intent extras or saved state, builds ResObj entries,
 * then wires the pager, action-bar title and bottom controls. The value of stemFrom decides which
 * panels and buttons appear and which result code is returned. The pager adapter decodes each
 * page's bitmap on demand and records pages that fail to load, which the page listener reports.
 * Tapping a photo toggles the bars, which hide again through a runnable posted on handler; on exit
 * the selected paths go back in the result intent and, in mode 2, into the shared ResCache.
 */
package com.bririrex.app.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.location.model.CityInfo;
import com.bririrex.app.sdk.bz.selection.cache.ResCache;
import com.bririrex.app.sdk.bz.paiyouq.model.ResObj;
import com.bririrex.app.sdk.format.DateFormatPatterns;
import com.bririrex.app.sdk.core.common.DeviceCapability;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.MemoryHelper;
import com.bririrex.app.ui.util.ScreenUtils;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.InputDialog;
import com.bririrex.app.ui.widget.photoviewer.PhotoView;
import com.bririrex.app.ui.widget.photoviewer.PhotoViewPager;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.videolan.libvlc.Util;

/**
 * 图片显示（预览）面板，支持选中功能
 *
 */
public class ImagePagerSelectActivity extends AbsMediaPageActivity implements View.OnClickListener,PhotoViewPager.TouchInterceptListener {
    private PhotoViewPager pager;
    private View rootView;
    private TextView imageDescEdit;
    private View ctrlMenu;

    private ImageView locationImage;
    private TextView locationText;
    private TextView dateText;
    private View selectTagLayout;
    private ImageView selectTagImage;
    private InputDialog inputDialog;

    private TextView titleText;
    private TextView selectCompleteText;

    private ImagePagerAdapter pagerAdapter;

    private View detailInfoLayout;
    private RelativeLayout.LayoutParams detailLayoutParams;

    private Animation showAnimation;
    private Animation hideAnimation;

    /**
     * Index of the page shown first; initData clamps a value past the end down to the last index.
     */
    private int startPosition;
    private ArrayList<ResObj> resList;
    private ArrayList<ResObj> selectedList;
    private DisplayMetrics displayMetrics;
    private int bottomMenuHeight;

    /**
     * Page view most recently passed to setPrimaryItem; its tag holds the PhotoView used for edge
     * hit tests and zoom reset.
     */
    private View currentView = null;
    /**
     * Milliseconds between showing the bars and hideUiRunnable hiding them again, so 4000 gives
     * four seconds.
     */
    private long autoHideDelay = 4000;
    /**
     * True while the bars are hidden; setUiVisible copies its first argument into it.
     */
    private boolean isUiHidden = false;
    /**
     * Last system UI visibility flags seen by the listener; starting at -1 means the first
     * callback is never taken as a repeat.
     */
    private int lastUiVisibility = -1;
    private ResObj currentRes;
    /**
     * Set when either detail-panel animation ends; onResume re-shows the bars only after this, so
     * a resume before any toggle leaves the layout alone.
     */
    private boolean animationDone;
    private View locationLayout;
    private SimpleDateFormat dateFormat;
    private String completeText;
    /**
     * Mode passed by the caller, default 0; the switch statements in this class branch on its
     * values 0 to 5.
     */
    private int stemFrom = 0;
    /**
     * A limit of 1 makes selection single-choice: toggleSelect replaces the previous pick instead
     * of refusing.
     */
    private int selectMaxNum = 1;
    private boolean selectInterEditPage = false;
    private boolean selectVideoCover = false;
    private ImageView locationMenuImage;
    /**
     * Page indexes whose bitmap could not be decoded; the adapter adds and removes entries,
     * onPageSelected checks them.
     */
    private HashSet<Integer> failedPositions;
    private String coverPath;
    private ResCache resCache;
    private View fileEditButtonLayout;
    private ImageView filterEditLine;
    private View fileLocationButtonLayout;
    private ImageView shareLocationLine;


    private ActionBar actionBar = null;
    /**
     * handleMessage does nothing; the handler is used only to post and remove hideUiRunnable, and
     * is released in onDestroy.
     */
    public WeakHandler<ImagePagerSelectActivity> handler = new WeakHandler<ImagePagerSelectActivity>(
            this) {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Attached to every PhotoView so that a tap on the photo toggles the bars.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleUi();
        }
    };

    /**
     * Passing true as the first argument hides the bars, because setUiVisible stores it as
     * isUiHidden.
     */
    private Runnable hideUiRunnable = new Runnable() {
        @Override
        public void run() {
            setUiVisible(true, true);
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // A page whose decode failed shows no photo, so the user is told the file is gone.
            if (failedPositions.contains(position)) {
                ToastUtils.showLong(R.string.album_con_deleted_file);
            }
            // currentRes must change before the counter and detail refresh, since both read it.
            currentRes = resList.get(position);
            updatePageCounter();
            refreshCurrent();
        }
    };

    /**
     * 创建资源
     */
    private ResObj createResObj(String imgPath) {
        // Null or empty paths yield null so createResList can drop them; every path-based entry
        // gets type 1.
        if(imgPath == null || imgPath.isEmpty()) {
            return null;
        }

        ResObj res = new ResObj();
        res.type = 1;
        res.localPath = imgPath;
        return res;
    }

    private ArrayList<ResObj> createResList(String[] imagePaths) {
        // Never returns null; for example {"a.jpg", "", "b.jpg"} gives two entries because the
        // empty path is skipped.
        ArrayList<ResObj> resList = new ArrayList<ResObj>();
        if (imagePaths == null || imagePaths.length == 0) {
            return resList;
        }

        for (String imagePath : imagePaths) {
            ResObj res = createResObj(imagePath);
            if (res != null) resList.add(res);
        }
        return resList;
    }

    /**
     * Intent extras are read first and saved state then overrides them, so after recreation the
     * parcelable lists win and the path arrays are ignored. selectVideoCover has no saved-state
     * key and always comes from the intent.
     */
    private void initData(Bundle savedInstanceState){
        String[] externalAllResPaths = null;
        String[] externalAddResPaths = null;
        ArrayList<ResObj> externalAddResList = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            stemFrom = bundle.getInt("stem_from", 0);
            selectMaxNum = bundle.getInt("select_max_num", selectMaxNum);
            startPosition = bundle.getInt("start_position", 0);
            externalAllResPaths = bundle.getStringArray("all_res_list");
            externalAddResPaths = bundle.getStringArray("external_select_list");
            selectInterEditPage = bundle.getBoolean("select_inter_editpage",false);
            selectVideoCover = bundle.getBoolean("select_video_cover",false);
        }
        if (savedInstanceState != null) {
            stemFrom = savedInstanceState.getInt("stem_from", 0);
            resList = savedInstanceState.getParcelableArrayList("all_res_list");
            selectMaxNum = savedInstanceState.getInt("select_max_num", selectMaxNum);
            externalAddResList = savedInstanceState.getParcelableArrayList("external_select_list");
            startPosition = savedInstanceState.getInt("start_position", 0);
            selectInterEditPage = savedInstanceState.getBoolean("select_inter_editpage",false);
        }

        // Source of the page list: the path array when it has entries, otherwise the cache's full
        // list in mode 2, otherwise it stays empty.
        if(resList == null){
            resList = new ArrayList<ResObj>();
            if (externalAllResPaths != null && externalAllResPaths.length > 0) {
                resList.addAll(createResList(externalAllResPaths));
            }else {
                if(stemFrom == 2) {
                    resList.addAll(resCache.allResList);
                }
            }
        }

        if(externalAddResList == null){
            externalAddResList = new ArrayList<ResObj>();
            if (externalAddResPaths != null && externalAddResPaths.length > 0) {
                externalAddResList.addAll(createResList(externalAddResPaths));
            }else {
                if(stemFrom == 2) {
                    externalAddResList.addAll(resCache.getSelectedList());
                }
            }
        }

        // Selected entries are matched by path to objects in resList, so selection and pages share
        // instances; a path missing from resList gives null, which addSelected ignores. A path
        // listed twice is added twice.
        selectedList = new ArrayList<ResObj>();
        for (int i = 0; i < externalAddResList.size(); i++) {
            addSelected(findResByPath(externalAddResList.get(i).localPath));
        }

        // With no pages, currentRes stays null; updateDesc, updateSelectIcon and the dialog and
        // filter actions check for that.
        if (resList.isEmpty()) {
            return;
        }

        // Clamp example: five pages and a start of 7 gives 4. Negative values are not adjusted.
        startPosition = (startPosition >= resList.size() ? resList.size() - 1
                : startPosition);
        currentRes = resList.get(startPosition);
        // The cover path is taken from the first page regardless of startPosition.
        if(selectVideoCover) coverPath = resList.get(0).localPath;
    }


    /**
     * 加入已选结果集
     */
    private void addSelected(ResObj resObj) {
        // No duplicate check; callers such as toggleSelect test contains first.
        if (resObj == null) {
            return;
        }

        selectedList.add(resObj);
    }

    /**
     * Only stores the result and updates the cache; the caller must still finish the activity. The
     * launching intent is reused, so the extras the caller sent return along with
     * select_result_list.
     */
    private void finishWithResult(boolean hasResult) {
        Intent intent = getIntent();
        intent.putExtra("select_result_list", selectedPaths());
        int result;
        if (hasResult) {
            result = Activity.RESULT_OK;
        } else {
            // Without a result, modes 0 and 5 report RESULT_FIRST_USER and every other mode
            // reports RESULT_CANCELED.
            result = (stemFrom == 0 || stemFrom == 5) ? Activity.RESULT_FIRST_USER : Activity.RESULT_CANCELED;
        }
        setResult(result, intent);

        // In mode 2 the cache is rebuilt: the selected list is copied, and the full list is either
        // every page or, when keepAllRes is false, only selected pages in page order.
        if (stemFrom == 2 && hasResult) {
            //更新缓存里面照片集合
            resCache.allResList.clear();
            resCache.selectedResList.clear();
            resCache.selectedResList.addAll(selectedList);
            if(resCache.keepAllRes) {
                resCache.allResList.addAll(resList);
            }else {
                for (ResObj res : resList) {
                    if(selectedList.contains(res)) {
                        resCache.allResList.add(res);
                    }
                }
            }
        }
    }

    /**
     * Linear scan returning the first entry whose localPath equals the argument exactly; null or
     * empty input returns null.
     */
    private ResObj findResByPath(String filePath) {
        if(filePath == null || filePath.isEmpty()) {
            return null;
        }
        for (ResObj res : resList) {
            if(filePath.equals(res.localPath)) {
                return res;
            }
        }
        return null;
    }

    /**
     * 删除已选结果集
     */
    private void removeSelected(ResObj resObj) {
        // The loop keeps the last element equal to resObj and removes just that one occurrence;
        // with no match, remove(null) changes nothing because addSelected never stores null.
        ResObj actualRemoved = null;
        if (resObj == null) {
            return;
        }

        for (ResObj inSelResObj : selectedList) {
            if(resObj.equals(inSelResObj)) {
                actualRemoved = inSelResObj;
            }
        }
        selectedList.remove(actualRemoved);
    }

    /**
     * Must run before initData, which reads resCache, and before the adapter, which fills
     * failedPositions.
     */
    private void initFields() {
        resCache = ResCache.getInstance();
        displayMetrics = ScreenUtils.getDisplayMetrics(this);
        bottomMenuHeight = getResources().getDimensionPixelSize(
                R.dimen.buttom_menu_height);
        completeText = getString(R.string.share_select_complete);

        isAutoGrivate = true; // 开启重力感应
        dateFormat = new SimpleDateFormat(
                DateFormatPatterns.getDateTimePattern(), Locale.getDefault());
        failedPositions = new HashSet<Integer>();
    }

    /**
     * Runs after initData because the adapter count and setCurrentItem read resList and
     * startPosition.
     */
    private void initViews() {
        rootView = findViewById(R.id.root);
        ctrlMenu = findViewById(R.id.img_ctrl_menu);
        ctrlMenu.setVisibility(View.VISIBLE);
        filterEditLine = (ImageView) findViewById(R.id.filter_edit_line_img);
        fileEditButtonLayout = findViewById(R.id.file_edit_btn_lay);
        shareLocationLine = (ImageView) findViewById(R.id.share_location_line_img);
        fileLocationButtonLayout = findViewById(R.id.file_location_btn_lay);
        locationMenuImage = (ImageView) findViewById(R.id.location_menu_iv);
        findViewById(R.id.file_edit_btn_lay).setOnClickListener(this);
        findViewById(R.id.file_location_btn_lay).setOnClickListener(this);
        findViewById(R.id.file_filter_btn_lay)
                .setOnClickListener(this);

        // Only on devices where immersive mode is used; the listener reacts to the system bars
        // reappearing.
        if (Util.isICSOrLater() && ScreenUtils.isImmersiveSupported()) {
            // 监听系统ui展现情况
            VLog.v("ImagePagerSelectActivity", "set setOnSystemUiVisibilityChangeListener.");
            rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Repeated identical flags are ignored so the timer is not restarted
                    // needlessly.
                    if (lastUiVisibility == visibility) {
                        return;
                    }
                    // If the user brings the system bars back while our bars are marked hidden,
                    // the hide timer is restarted so they go away again after autoHideDelay.
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                        if (isUiHidden) {
                            cancelAutoHide();
                            scheduleAutoHide();
                        }
                    }
                    lastUiVisibility = visibility;
                }
            });
        }

        // Filter button and its divider are removed when OpenGL ES 2 or the filter feature is
        // unavailable.
        if(!SystemUtils.supportsOpenGLES2(this) || !DeviceCapability.supportsFilter(null)) {
            findViewById(R.id.file_filter_btn_lay).setVisibility(View.GONE);
            findViewById(R.id.share_location_line_img).setVisibility(View.GONE);
        }


        detailInfoLayout = findViewById(R.id.detail_info_ly);
        // Kept so the animation listeners can change the panel's bottom margin after each slide.
        detailLayoutParams = (RelativeLayout.LayoutParams) detailInfoLayout
                .getLayoutParams();

        locationLayout = findViewById(R.id.location_ly);
        locationImage = (ImageView) findViewById(R.id.location_img);
        locationText = (TextView) findViewById(R.id.location_info_text);
        dateText = (TextView) findViewById(R.id.date_info_text);
        selectTagLayout = findViewById(R.id.select_tag_ly);
        selectTagImage = (ImageView) findViewById(R.id.select_tag_img);
        imageDescEdit = (TextView) findViewById(R.id.image_desc_edit);
        // Lets a description longer than the view be scrolled inside it.
        imageDescEdit.setMovementMethod(ScrollingMovementMethod.getInstance());

        pager = (PhotoViewPager) findViewById(R.id.pager);
        pagerAdapter = new ImagePagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(pageChangeListener);

        // The pager calls hitTestArea on this activity to learn whether a touch lies at an image
        // edge.
        pager.setOnInterceptTouchListener(this);

        pager.setCurrentItem(startPosition);

        selectTagLayout.setOnClickListener(this);
        locationText.setOnClickListener(this);
        locationImage.setOnClickListener(this);
        // Location button is removed when location is not supported.
        if(!DeviceCapability.supportsLocation(null)) {
            fileLocationButtonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 清空所有已选图片
     */
    private void clearSelected() {
        selectedList.clear();
    }

    /**
     * 根据不同情况，更新底部菜单可见性
     */
    private void updateBottomMenuVisibility() {
        // Modes 0, 1 and 4 hide the whole bottom menu; 3 and 5 keep it but remove the location and
        // edit buttons with their dividers, leaving the filter; 2 keeps everything.
        switch (stemFrom) {
            case 0:
            case 1:
                ctrlMenu.setVisibility(View.GONE);
                break;
            case 3:
            case 5: {
                fileLocationButtonLayout.setVisibility(View.GONE);
                shareLocationLine.setVisibility(View.GONE);
                fileEditButtonLayout.setVisibility(View.GONE);
                filterEditLine.setVisibility(View.GONE);
                break;
            }
            case 4:
            ctrlMenu.setVisibility(View.GONE);
            break;
            case 2:
                break;
            default:
                break;
        }
    }

    /**
     * 根据不同情况，隐藏选中和详情面板
     */
    private void hideDetailViews() {
        // Modes 3 and 4 hide the whole detail panel, 0 and 5 hide location and description, 1
        // hides only the select tag, 2 hides nothing.
        switch (stemFrom) {
            case 3:
            case 4:
                detailInfoLayout.setVisibility(View.GONE);
                break;
            case 2:
                break;
            case 0:
            case 5:
                locationLayout.setVisibility(View.GONE);
                imageDescEdit.setVisibility(View.GONE);
                break;
            case 1:
                selectTagLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Redraws description, location and select icon from currentRes; called on start and after
     * each page change.
     */
    private void refreshCurrent() {
        updateDesc();
        updateLocationInfo();
        updateSelectIcon();
    }

    /**
     * Removing before posting keeps a single pending hide, so each call restarts the full delay
     * instead of stacking runnables.
     */
    private void scheduleAutoHide() {
        handler.removeCallbacks(hideUiRunnable);
        handler.postDelayed(hideUiRunnable, autoHideDelay);
    }

    private void cancelAutoHide() {
        handler.removeCallbacks(hideUiRunnable);
    }

    /**
     * Needs bottomMenuHeight from initFields. showAnimation slides the panel down by the menu
     * height and ends with bottom margin 0; hideAnimation slides it up and ends with that margin
     * set. With a 48 px menu the panel moves 48 px each way; clearAnimation drops the translation
     * so it does not add to the new margin.
     */
    private void initAnimations() {
        showAnimation = new TranslateAnimation(0, 0, 0, bottomMenuHeight);
        showAnimation.setDuration(300);
        showAnimation
                .setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        detailLayoutParams.setMargins(0, 0, 0, 0);
                        detailInfoLayout
                                .setLayoutParams(detailLayoutParams);
                        detailInfoLayout.clearAnimation();
                        animationDone = true;
                    }
                });

        hideAnimation = new TranslateAnimation(0, 0, 0, -bottomMenuHeight);
        hideAnimation.setDuration(300);
        hideAnimation
                .setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        detailLayoutParams.setMargins(0, 0, 0,
                                bottomMenuHeight);
                        detailInfoLayout
                                .setLayoutParams(detailLayoutParams);
                        detailInfoLayout.clearAnimation();

                        animationDone = true;
                    }
                });
    }

    /**
     * The dialog is built once and reused, later calls only resetting its text. The confirm
     * listener reads currentRes when pressed, so the text goes to the page shown at that moment.
     */
    private void showDescDialog() {
        if(currentRes == null) {
            return;
        }
        final InputDialog dialog = inputDialog;
        String imgDesc = currentRes.des;

        if (dialog == null) {
            inputDialog = DialogFactory.createInputDialog(this, imgDesc);
            this.inputDialog.editable = true;
            this.inputDialog.setOnConfirmListener(new View.OnClickListener (){
                @Override
                public void onClick(View v) {
                    currentRes.des = inputDialog.getInputText();
                    inputDialog.dismiss();
                    updateDesc();
                }
            });
        } else {
            dialog.setInputText(imgDesc);
        }
        inputDialog.show();
        // Focus and the soft keyboard are requested after show so typing can start at once.
        if (inputDialog.getEditView() != null) {
            inputDialog.getEditView().requestFocus();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(inputDialog.getEditView(), 0);
        }
    }

    /**
     * 打开滤镜界面
     */
    private void openFilter() {
        // Request code 2 is matched in onActivityResult, which swaps in the edited file's path.
        if(currentRes == null) {
            return;
        }
        Intent intent = new Intent(this, ImgFilterActivity.class);
        intent.putExtra("img_url", currentRes.localPath);
        intent.putExtra("enter_doshare_key", false);
        startActivityForResult(intent, 2);
    }

    private void openLocation() {
    }

    /**
     * 切换选择标志
     */
    private void toggleSelect() {
        // Picking an item already selected removes it. With a limit of 1 the old pick is cleared
        // first, so with A selected, tapping B leaves [B]; with limit 3 and three items selected,
        // a toast names the limit and nothing changes.
        if (selectedList.contains(currentRes)) {
            removeSelected(currentRes);
        } else {
            if (selectMaxNum == 1) {
                clearSelected();
            }
            if (selectedList.size() >= selectMaxNum) {
                ToastUtils.show(MessageFormat.format(
                        getString(R.string.share_select_limit_image), selectMaxNum));
                return;
            }
            addSelected(currentRes);
        }
    }

    /**
     * Icon reflects whether currentRes is in selectedList; null counts as unselected.
     */
    private void updateSelectIcon() {
        int id;
        if (currentRes != null && selectedList.contains(currentRes)) {
            id = R.drawable.share_select_bg;
        } else {
            id = R.drawable.share_un_select_bg;
        }

        selectTagImage.setBackgroundResource(id);
    }

    private void updateDesc() {
        imageDescEdit.setText(currentRes == null ? "" : currentRes.des);
    }

    /**
     * Mode 2 only, using the cache's location record. No record shows the no-info text and an
     * empty date; a record without a valid city shows the date and no-info text; a valid city
     * shows its address and disables the button when isLocked.
     */
    private void updateLocationInfo(){

        if(stemFrom != 2) {
            return;
        }
        ResCache.ResLocation resLocation = resCache.getLocation(currentRes);

        int id;
        if (resLocation == null) {
            locationText.setText(R.string.location_choose_no_location_info);
            dateText.setText("");
            fileLocationButtonLayout.setEnabled(true);
            id = R.drawable.location_menu_able;
        } else {
            dateText.setText(dateFormat.format(resLocation.time));
            if (resLocation.cityInfo == null || !resLocation.cityInfo.isValid()) {
                locationText.setText(R.string.location_choose_no_location_info);
                fileLocationButtonLayout.setEnabled(true);
                id = R.drawable.location_menu_able;
            } else {
                locationText.setText(resLocation.cityInfo.getAddress());
                if(resLocation.isLocked) {
                    fileLocationButtonLayout.setEnabled(false);
                    id = R.drawable.location_menu_disable;
                }else {
                    fileLocationButtonLayout.setEnabled(true);
                    id = R.drawable.location_menu_able;
                }
            }
        }
        locationMenuImage.setBackgroundResource(id);

    }

    private void onTravelsComplete() {
    }

    private void onSelectCompleteExtra() {

    }


    /**
     * Paths come out in selection order, matching selectedList.
     */
    private String[] selectedPaths() {
        String[] paths = new String[selectedList.size()];
        for (int i = 0; i < selectedList.size(); i++) {
            paths[i] = selectedList.get(i).localPath;
        }
        return paths;
    }

    @Override
    public PhotoViewPager.TouchArea hitTestArea(float x, float y) {
        boolean left = false;
        boolean right = false;
        if (currentView != null) {
            left = ((PhotoView) currentView.getTag()).isLeftEdge(x,
                    y);
            right = ((PhotoView) currentView.getTag()).isRightEdge(x,
                    y);
        }
        if (left) {
            return right ? PhotoViewPager.TouchArea.BOTH
                    : PhotoViewPager.TouchArea.LEFT;
        } else {
            return right ? PhotoViewPager.TouchArea.RIGHT
                    : PhotoViewPager.TouchArea.NONE;
        }
    }

    /**
     * Needs titleText and selectCompleteText from updateActionBarMenu and pager from initViews.
     * The title is the 1-based page over the total, so item 0 of 5 shows "1/5"; the button text
     * fills completeText with the selected count and limit. Mode 3 has no title, other values
     * clear both.
     */
    protected void updatePageCounter() {
        String pageTitle = "";
        String rightBtnName = "";
        switch (stemFrom) {
            case 0:
            case 2:
            case 5:
                pageTitle = (pager.getCurrentItem() + 1) + "/" + resList.size();
                rightBtnName = MessageFormat.format(completeText,
                        selectedList.size(), selectMaxNum);
                break;
            case 1:
            case 4:
                pageTitle = (pager.getCurrentItem() + 1) + "/" + resList.size();
                selectCompleteText.setVisibility(View.GONE);
                break;
            case 3:
                rightBtnName = getString(R.string.share_edit_travels_cover);
                break;
            default:
                break;
        }

        titleText.setText(pageTitle);
        selectCompleteText.setText(rightBtnName);
    }

    /**
     * A true first argument hides: it becomes isUiHidden, then the action bar, system bars and
     * bottom menu go away, the timer stops and the detail panel slides except in modes 0, 1 and 4.
     * The false path reverses this and may schedule a hide; in modes 0, 1 and 4 the bottom menu is
     * never shown again.
     */
    protected void setUiVisible(boolean visible, boolean autoHide) {
        // rootView is null after onDestroy, so a hide runnable firing late does nothing.
        if (rootView == null) {
            return;
        }
        isUiHidden = visible;
        if (isUiHidden) {
            actionBar.hide();
            if (Util.isICSOrLater()
                    && ScreenUtils.isImmersiveSupported()) {
                ScreenUtils.setSystemUiHidden(this, pager, true, true);
            }
            if (ctrlMenu.getVisibility() != View.GONE) {
                ctrlMenu.setVisibility(View.GONE);
                ctrlMenu.setAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.fade_out_bottom));
            }

            cancelAutoHide();
            switch (stemFrom) {
                case 0:
                case 1:
                case 4:
                    break;
                default:
                    detailInfoLayout.startAnimation(showAnimation);
                    break;
            }
        } else {
            if (Util.isICSOrLater()
                    && ScreenUtils.isImmersiveSupported()) {
                ScreenUtils.setSystemUiHidden(this, pager,
                        false, true);
            }
            actionBar.show();
            if (autoHide) {
                scheduleAutoHide();
            }
            switch (stemFrom) {
                case 0:
                case 1:
                case 4:
                    break;
                default:
                    ctrlMenu.setVisibility(View.VISIBLE);
                    ctrlMenu.setAnimation(AnimationUtils.loadAnimation(
                            this, R.anim.fade_in_bottom));
                    detailInfoLayout.startAnimation(hideAnimation);
                    break;
            }
        }
    }

    public void toggleUi() {
        // Inverts the current state: with the bars shown, isUiHidden is false, so true is passed
        // and they hide.
        setUiVisible(!isUiHidden, true);
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Request 1 returns early when canceled; otherwise the location extras are read into a
        // CityInfo and the location panel is redrawn.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }
            String address = intent.getStringExtra("dataAddrs");
            double lat = intent.getDoubleExtra("dataLat", 0);
            double lnt = intent.getDoubleExtra("dataLnt", 0);
            int gpsType = intent.getIntExtra("gpsType", 0);

            CityInfo cityInfo = null;
            if (address != null && !address.isEmpty()) {
                cityInfo = new CityInfo(address);
            } else {
                cityInfo = new CityInfo();
            }
            cityInfo.lat = lat;
            cityInfo.lng = lnt;
            cityInfo.gpsType = gpsType;

            updateLocationInfo();
        } else if (requestCode == 2) {
            if(resultCode == Activity.RESULT_CANCELED) {
                return;
            }
            String url = intent.getStringExtra("save_url_key");
            if(url == null || url.isEmpty()) {
                return;
            }
            // The location record is read before localPath is replaced, then stored again under
            // the new path so updateLocationInfo still finds it.
            ResCache.ResLocation resLocation = resCache.getLocation(currentRes);
            currentRes.localPath = url;
            if(resLocation != null) {
                resCache.putLocation(url, resLocation.cityInfo);
            }
            // Because getItemPosition returns POSITION_NONE, this rebuilds every page, decoding
            // the edited file.
            pagerAdapter.notifyDataSetChanged();
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Back counts as confirming in mode 3 (RESULT_OK); in other modes it returns without a
        // result.
        finishWithResult(stemFrom == 3);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.file_edit_btn_lay) {
            //编辑照片
            showDescDialog();
        } else if (v.getId() == R.id.file_location_btn_lay) {
            //设置照片地点
            openLocation();
        } else if (v.getId() == R.id.file_filter_btn_lay) {
            //滤镜
            openFilter();
        } else if (v.getId() == R.id.select_complete_text) {
            // In mode 3 the complete button calls onTravelsComplete and leaves the screen open.
            if (stemFrom == 3) {
                onTravelsComplete();
                return;
            }

            // When selectInterEditPage is set, an empty selection is refused with a toast instead
            // of finishing.
            if(selectedList.size() <= 0 && selectInterEditPage) {
                ToastUtils.show(R.string.share_select_some_image);
                return;
            }

            finishWithResult(true);
            if(selectInterEditPage) {
                onSelectCompleteExtra();
            }
            finish();
        } else if (v.getId() == R.id.title_text) {
            // Tapping the title behaves like back: confirm in mode 3, no result otherwise.
            if (stemFrom == 3) {
                finishWithResult(true);
            }else {
                finishWithResult(false);
            }
            finish();
        } else if (v.getId() == R.id.select_tag_ly) {
            // The counter is refreshed too because the complete button text shows the selected
            // count.
            toggleSelect();
            updateSelectIcon();
            updatePageCounter();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_pager_select_activity_layout);
        initFields();
        initData(savedInstanceState);
        updateActionBarMenu();
        initViews();
        updatePageCounter();
        updateBottomMenuVisibility();
        hideDetailViews();
        refreshCurrent();
        initAnimations();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(pager != null) {
            pager.destroyDrawingCache();
            int childCount = pager.getChildCount();
            for (int i = 0; i < childCount; i++) {
                Object child = pager.getChildAt(i).getTag();
                if (child != null && child instanceof PhotoView) {
                    PhotoView photoView = ((PhotoView) child);
                    if (photoView.getPhoto() != null && !photoView.getPhoto().isRecycled()) {
                        photoView.getPhoto().recycle();
                    }
                    photoView.release();
                }
            }
            pager.removeAllViews();
            pager = null;
        }

        rootView = null;
        handler.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (stemFrom == 3) {
                    finishWithResult(true);
                }else {
                    finishWithResult(false);
                }
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (animationDone) {
            setUiVisible(false, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("start_position",
                pager.getCurrentItem());
        outState.putParcelableArrayList("all_res_list", resList);

        outState.putParcelableArrayList("external_select_list", selectedList);
        outState.putInt("stem_from", stemFrom);
        outState.putInt("select_max_num", selectMaxNum);
        outState.putBoolean("select_inter_editpage",selectInterEditPage);
    }

    @Override
    public void updateActionBarMenu() {
        super.updateActionBarMenu();
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true); // 使自定义的普通View能显示

        View actionBarCustom = getLayoutInflater().inflate(
                R.layout.image_pager_activity_custom_layout, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(actionBarCustom, params);
        ViewParent parent = actionBarCustom.getParent();
        // Zeroing the toolbar's padding and content insets lets the custom view span the full bar
        // width.
        if(parent instanceof Toolbar){
            ((Toolbar)parent).setPadding(0,0,0,0);
            ((Toolbar)parent).setContentInsetsAbsolute(0,0);
        }
        titleText = (TextView) actionBarCustom
                .findViewById(R.id.title_text);
        selectCompleteText = (TextView) actionBarCustom
                .findViewById(R.id.select_complete_text);
        selectCompleteText.setOnClickListener(this);
        titleText.setOnClickListener(this);
        // The theme background is applied only when theming is enabled and the configured product
        // type matches.
        if(SdkManager.getInstance().themeConfig.enabled){
            if(AppConfig.productType == AppConfig.DeviceType.DDPai){
                actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.theme_menu_color));
            }
        }

    }

    /**
     * One page per resList entry; each page view's tag holds its PhotoView, which destroyItem,
     * onDestroy, hitTestArea and setPrimaryItem read back.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        ImagePagerAdapter() {
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            Object tag = view.getTag();
            if (tag != null && tag instanceof PhotoView) {
                PhotoView photoView = ((PhotoView) tag);
                if (photoView.getPhoto() != null && !photoView.getPhoto().isRecycled()) {
                    photoView.getPhoto().recycle();
                }
                photoView.release();
            }
            ((ViewPager) container).removeView(view);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return resList == null ? 0 : resList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Forces notifyDataSetChanged to rebuild all pages, needed after a filter edit changes
            // a page's path.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.image_listitem_pager_image,
                    view, false);
            PhotoView photoView = (PhotoView) imageLayout.findViewById(R.id.image);
            photoView.setMaxInitialScale(1.0f);
            photoView.setZoomable(true);

            photoView.setOnClickListener(clickListener);
            Bitmap imgBitmap = null;
            try {
                imgBitmap = ImgUtils.getImageThumbnail(resList.get(position).localPath,
                        displayMetrics.widthPixels, displayMetrics.heightPixels, false);
                if(imgBitmap == null) {//读取图片失败
                    // Recorded so onPageSelected warns the user when this page is reached.
                    failedPositions.add(position);
                    VLog.i("ImagePagerSelectActivity", "load image faild:"+resList.get(position).localPath);
                }else{
                    // A later successful decode clears an earlier failure for this index.
                    failedPositions.remove(position);
                    photoView.setPhoto(imgBitmap);
                }
            } catch (OutOfMemoryError e) {
                VLog.e("ImagePagerSelectActivity", e);
                if (imgBitmap != null) {
                    imgBitmap.recycle();
                }
                MemoryHelper.instance.clearCache();
                System.gc();
                try{
                    imgBitmap = ImgUtils.getImageThumbnail(
                            resList.get(position).localPath,
                            displayMetrics.widthPixels / 2,
                            displayMetrics.heightPixels / 2, false);
                    photoView.setPhoto(imgBitmap);
                    if(imgBitmap == null) {//读取图片失败
                        failedPositions.add(position);
                        VLog.i("ImagePagerSelectActivity", "load image faild:"+resList.get(position).localPath);
                    }else{
                        failedPositions.remove(position);
                    }
                } catch (OutOfMemoryError e1) {
                    failedPositions.add(position);
                    VLog.e("ImagePagerSelectActivity", e1);
                }
            }

            // The tag links the page layout to its PhotoView for later cleanup and hit tests.
            imageLayout.setTag(photoView);
            ((ViewPager) view).addView(imageLayout, 0);

            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            // Resets zoom on the view stored by the previous call before storing the new primary
            // page, so a page left zoomed returns at normal scale.
            if (currentView != null && currentView.getTag() != null
                    && currentView.getTag() instanceof PhotoView) {
                PhotoView photoView = ((PhotoView) (currentView
                        .getTag()));
                photoView.resetZoom();
            }
            currentView = (View) object;
        }

        @Override
        public void startUpdate(View container) {
        }
    }
}
