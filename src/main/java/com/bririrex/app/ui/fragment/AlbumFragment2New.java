/*
 * Hosts the album screen as a tab fragment with three pages (video, photos and urgent recordings),
 * shown in a ViewPager tied to a SlidingTabLayout. onCreateView builds the content frame, the
 * normal tab bar and the multi-select bar, and registers for three message ids. The pager content
 * is inflated either at once, when the is_delay_init argument is false, or on the first
 * onTabSelected(true). Tab taps and page swipes both lead into the selectXTab methods, which keep
 * currentTabIndex in step with the pager and with handlerViews, whose order matches the index
 * constants. Selection changes reported by the page views set selectMode, lock swiping and update
 * the select bar, and getTabView returns whichever bar matches selectMode.
 */
package com.bririrex.app.ui.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.bz.resmgr.theme.ActionBarTheme;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.core.common.MessageCenter;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.AlbumMapModeActivity;
import com.bririrex.app.ui.handlerview.AbsHandlerView;
import com.bririrex.app.ui.handlerview.AlbumListDisplay;
import com.bririrex.app.ui.handlerview.AlbumPhotosModeView2New;
import com.bririrex.app.ui.handlerview.AlbumUrgentModeView2New;
import com.bririrex.app.ui.handlerview.AlbumVideoModeView2New;
import com.bririrex.app.ui.widget.MyViewPager;

import ddp.com.flyco.tablayout.SlidingTabLayout;
import ddp.com.flyco.tablayout.listener.OnTabSelectListener;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * 相册
 */
public class AlbumFragment2New extends AbsTabFragment implements View.OnClickListener, MessageListener {
    /**
     * Swiping on this pager is switched off while select mode is on, through setScrollEenable in
     * the selection callback.
     */
    private MyViewPager viewPager;

    /**
     * Each of these three views is both a pager page, returned as-is by the adapter, and a list
     * controller held in handlerViews.
     */
    private AlbumPhotosModeView2New photosView;
    private AlbumVideoModeView2New videoView;
    private AlbumUrgentModeView2New urgentView;

    private ModePagerAdapter modePagAdapter;
    private PageChangeListener pageChangeListener;
    private int currentIndex = 0;
    private LayoutInflater inflater;

    private FrameLayout contentLayout;
    private View tabBarView;
    private ImageView mapButton;
    private TextView selectTextView;
    private SlidingTabLayout slidingTabLayout;

    private View selectBarView;
    private TextView cancelView;
    private TextView selectAllView;
    private TextView selectNumView;

    /**
     * These values fix the page order. handlerViews, tabTitleIds and the adapter's switch
     * statements all follow it, so adding or reordering a tab means changing each of them
     * together.
     */
    private final int videoTabIndex = 0;
    private final int photosTabIndex = 1;
    private final int urgentTabIndex = 2;

    private boolean scrollable = true;
    private boolean ready = true;
    // 自定义Tab的索引
    private int currentTabIndex = 0;
    /**
     * Filled once in createHandlerViews. It stays empty until the content is inflated, so loops
     * over it before then do nothing.
     */
    private ArrayList<AlbumListDisplay> handlerViews = new ArrayList<AlbumListDisplay>();

    /**
     * Mirrored from the page views' selection callback. selectMode decides which bar getTabView
     * returns and whether back presses are consumed.
     */
    public boolean selectMode = false;
    public boolean allSelected = false;

    /**
     * Its size drives the adapter's getCount, so the pager has no pages until initTabTitles has
     * run.
     */
    private ArrayList<Integer> tabTitleIds = new ArrayList<Integer>(); // 页面标題id
    /**
     * Guards the one-time inflation, because a ViewStub is gone from the layout after inflate and
     * a second lookup would find nothing.
     */
    private boolean viewInflated = false;// 相册视图初始化标记

    /**
     * Tab栏布局
     * 
     * @param inflater
     */
    private void initTabBar(LayoutInflater inflater) {
        // Inflated without a parent because getTabView hands it out later.
        tabBarView = inflater.inflate(R.layout.album_custom_layout_2new, null);
        slidingTabLayout = (SlidingTabLayout) tabBarView.findViewById(R.id.album_custom_tab);
        // Tab taps go through selectTab, which maps the position to the matching selectXTab
        // method.
        slidingTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                selectTab(position);
            }

            @Override
            public void onTabReselect(int position) {}
        });
        ActionBarTheme theme = SdkManager.getInstance().actionBarTheme;
        // The themed background is applied only when the theme is enabled, the device type matches
        // and the theme folder exists. Otherwise the layout's own background stays.
        if (theme.enabled && AppConfig.deviceType == AppConfig.DeviceType.DDPai) {
            String string = PathUtils.ROOT_PATH + "old_resource/" + theme.getThemeName() + "/";
            if (new File(string).exists()) {
                Drawable d = theme.loadDrawable(getActivity(), string + "navBar_background.png", 180, 48);
                slidingTabLayout.setBackgroundDrawable(d);
            }
        }

        mapButton = (ImageView) tabBarView.findViewById(R.id.custom_map_img);
        selectTextView = (TextView) tabBarView.findViewById(R.id.custom_select_text);
        mapButton.setOnClickListener(this);
        selectTextView.setOnClickListener(this);
    }

    /**
     * Viewpager页
     * 
     * @param inflater
     * @param parent
     */
    private void initViewPager(final LayoutInflater inflater, View parent) {
        // The pager lives in the stub layout, so this must run after the ViewStub has been
        // inflated.
        viewPager = (MyViewPager) parent.findViewById(R.id.pager);
        modePagAdapter = new ModePagerAdapter(inflater);
        viewPager.setAdapter(modePagAdapter);
        pageChangeListener = new PageChangeListener();
        viewPager.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * Order matters here: the views and titles must exist before the adapter is attached, since
     * getCount reads tabTitleIds and instantiateItem returns the views. setViewPager comes after
     * setAdapter so the tab strip can read the page titles.
     */
    private void initContent(final LayoutInflater inflater, final FrameLayout parent) {
        // 获得View
        createHandlerViews();
        // 创建标题
        initTabTitles();
        initViewPager(inflater, parent);
        slidingTabLayout.setViewPager(viewPager);
        Intent intent = getActivity().getIntent();
        // The starting tab comes from the launching intent and defaults to 0. With 0,
        // currentTabIndex is already 0, so selectVideoTab returns without doing anything.
        int index = intent.getIntExtra("jac_show_album_index", 0);
        slidingTabLayout.setCurrentTab(index);
    }

    /**
     * 多选TabBar
     * 
     * @param inflater
     */
    private void initSelectBar(LayoutInflater inflater) {
        selectBarView = inflater.inflate(R.layout.album_custom_select_layout, null);
        cancelView = (TextView) selectBarView.findViewById(R.id.custom_select_cancel);
        selectAllView = (TextView) selectBarView.findViewById(R.id.custom_select_all);
        selectNumView = (TextView) selectBarView.findViewById(R.id.custom_select_num);
        cancelView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
    }

    /**
     * 选择TAB
     * 
     * @param position
     */
    private void selectTab(int position) {
        // Positions outside 0 to 2 are ignored.
        if (1 == position) {
            selectPhotosTab();
        } else if (position == 0) {
            selectVideoTab();
        } else if (2 == position) {
            selectUrgentTab();
        }
    }

    /**
     * 
     * 选择页
     * 
     * @param itemPosition
     */
    private void switchPage(int itemPosition) {
        VLog.d("AlbumFragment2New", "selectView() itemPosition:" + itemPosition);
        // The null check covers calls made before the content is inflated. Passing false jumps
        // straight to the page without animating.
        if (null != viewPager && viewPager.getCurrentItem() != itemPosition) {
            viewPager.setCurrentItem(itemPosition, false);
        }
    }

    /**
     * viewPager 切换页面
     * 
     * @param index
     */
    private void onTabChanged(int index) {
        // Records the index, calls hideList on the view at that position, then sends the hosting
        // activity an onMsg with that id and no payload.
        this.currentIndex = index;
        int count = handlerViews.size();
        if (this.currentIndex > count) {
            this.currentIndex = 0;
        }
        for (int i = 0; i < count; i++) {
            if (currentIndex == i) {
                handlerViews.get(i).hideList();
            }
        }
        ((AbsActionbarActivity) activity).onMsg(16908801, null);
    }

    /**
     * The views are added in video, photos, urgent order so that list positions equal the tab
     * index constants.
     */
    private void createHandlerViews() {
        photosView = new AlbumPhotosModeView2New(getContext());
        videoView = new AlbumVideoModeView2New(getContext());
        urgentView = new AlbumUrgentModeView2New(getContext());

        handlerViews.add(videoView);
        handlerViews.add(photosView);
        handlerViews.add(urgentView);
        for (int i = 0; i < handlerViews.size(); i++) {
            // All three views share the same callback, which updates the fragment-wide selection
            // state whichever page reported.
            handlerViews.get(i).setOnFileSelectListener(new AlbumListDisplay.FileSelectListener() {

                @Override
                public void onSelectChanged(int selectedNum, boolean selectMode, boolean isSelectAll) {
                    AlbumFragment2New.this.selectMode = selectMode;
                    AlbumFragment2New.this.allSelected = isSelectAll;
                    // Locking swipes while selecting keeps the selection on one page.
                    viewPager.setScrollEenable(!AlbumFragment2New.this.selectMode);
                    // selectedNum is passed as the first MessageFormat argument of the
                    // album_select_num string.
                    selectNumView.setText(MessageFormat.format((getString(R.string.album_select_num)), selectedNum));
                    updateSelectAllText();
                }
            });
        }
    }

    /** 创建TAB标题 **/
    private void initTabTitles() {
        tabTitleIds.add(R.string.main_fragment_video);
        tabTitleIds.add(R.string.image_lable_descr_text);
        tabTitleIds.add(R.string.main_fragment_urgent2);
    }

    /**
     * ViewPager页切换探针
     * 
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            VLog.v("AlbumFragment2New", "onPageSelected=" + position);
            // Select mode is left before currentTabIndex changes. setSelectMode therefore reaches
            // the page being left, because getCurrentHandlerView still returns the old index.
            if (selectMode) {
                setSelectMode(false);
            }
            // Any position other than 0 or 2 is treated as the photos page.
            switch (position) {
            case videoTabIndex:
                selectVideoTab();
                break;
            case urgentTabIndex:
                selectUrgentTab();
                break;
            default:
                selectPhotosTab();
                break;
            }
        }
    }

    /**
     * 照片Tab
     */
    private void selectPhotosTab() {
        // This early return ends the round trip tab tap → selectTab → switchPage → setCurrentItem
        // → onPageSelected → selectPhotosTab. The second call stops here because currentTabIndex
        // was set before switchPage ran.
        if (currentTabIndex == photosTabIndex) {
            return;
        }
        currentTabIndex = photosTabIndex;
        switchPage(currentTabIndex);
        onTabChanged(currentTabIndex);
    }

    /**
     * 视频TAB
     */
    private void selectVideoTab() {
        // Same guard as the photos tab. Since currentTabIndex starts at 0, the first selection of
        // video does nothing.
        VLog.d("AlbumFragment2New", "doVideoClick() customTagIndex:" + currentTabIndex);
        if (currentTabIndex == videoTabIndex) {
            return;
        }
        currentTabIndex = videoTabIndex;
        switchPage(currentTabIndex);
        onTabChanged(currentTabIndex);
    }

    /**
     * 紧急录像TAB
     */
    private void selectUrgentTab() {
        // Same guard and order as the other two tabs: the index is set first, then the page is
        // switched, then the change is reported.
        if (currentTabIndex == urgentTabIndex) {
            return;
        }
        currentTabIndex = urgentTabIndex;
        switchPage(currentTabIndex);
        onTabChanged(currentTabIndex);
    }

    /**
     * Returns null when the index is out of range. Before inflation the list is empty, so every
     * index is out of range.
     */
    private AlbumListDisplay getCurrentHandlerView() {
        VLog.v("AlbumFragment2New", "getCurHandlerView index = " + currentTabIndex);
        if (currentTabIndex >= 0 && currentTabIndex < handlerViews.size()) {
            return handlerViews.get(currentTabIndex);
        } else {
            return null;
        }
    }

    // 绑定显示控件
    private class ModePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        ModePagerAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        /**
         * Each position maps to one fixed view instance, so the pager adds and removes the same
         * objects rather than creating new ones.
         */
        private View viewForPosition(int position) {
            switch (position) {
            case videoTabIndex:
                return videoView;
            case urgentTabIndex:
                return urgentView;
            default:
                return photosView;

            }
        }

        @Override
        public int getCount() {
            // Evaluates to 3 once initTabTitles has run, and 0 before that.
            return tabTitleIds.size();
        }

        /**
         * 此方法用来显示tab上的名字
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
            case videoTabIndex:
                return getString(R.string.main_fragment_video);
            case urgentTabIndex:
                return getString(R.string.main_fragment_urgent2);
            default:
                return getString(R.string.image_lable_descr_text);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup parent, int position) {
            VLog.v("AlbumFragment2New", "position=" + position);
            View view = viewForPosition(position);
            parent.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key is the view itself, so an equality check is enough.
            return view.equals(object);
        }

        @Override
        public int getItemPosition(Object object) {
            for (int index = 0; index < tabTitleIds.size(); index++) {
                if (tabTitleIds.get(index).equals(object)) {
                    return index;
                }
            }
            return 0;
        }

        @Override
        public void finishUpdate(View container) {}

        /**
         * No pager state is saved; pages come back from the fixed view instances.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}

        @Override
        public void setPrimaryItem(View container, int position, Object object) {

        }

        @Override
        public void startUpdate(View container) {

        }
    }

    @Override
    protected boolean shouldRefreshOnResume() {
        return false;
    }

    @Override
    public String getActionBarTitle() {
        return null;
    }

    /**
     * allSelected is reset on every call, and the toggle is pushed to the current page view. The
     * menu is refreshed only when arguments exist with is_delay_init false; for example, with no
     * arguments the method returns before refreshActionBarMenu.
     */
    public void setSelectMode(boolean isFlag) {
        selectMode = isFlag;
        allSelected = false;
        AlbumListDisplay pool = getCurrentHandlerView();
        if (null != pool)
            pool.setToggleSelect(isFlag);
        Bundle arguments = getArguments();
        if (null == arguments || arguments.getBoolean("is_delay_init", true))
            return;
        refreshActionBarMenu();
    }

    @Override
    public void onTabSelected(boolean selected) {
        if (!selected)
            return;
        if (!viewInflated) {
            ViewStub videoViewStub = (ViewStub) contentLayout.findViewById(R.id.viewstub_album_layout_new);
            videoViewStub.inflate();
            initContent(inflater, contentLayout);
            viewInflated = true;
        }
        if (selectMode)
            setSelectMode(false);
    }

    @Override
    public boolean isBackIntercepted() {
        if (selectMode) {
            setSelectMode(false);
            return true;
        }
        return false;
    }

    @Override
    public View getTabView() {
        if (selectBarView == null && tabBarView == null) {
            return null;
        } else {
            if (mapButton != null) {
                mapButton.setVisibility(AppConfig.supportMap && !AppConfig.isMapHidden() ? View.VISIBLE : View.INVISIBLE);
            }
            updateSelectAllText();
            return selectMode ? this.selectBarView : this.tabBarView;
        }
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        VLog.v("AlbumFragment2New", "msgArrival " + what);
        switch (what) {
        case 65538:
        case 197894:
        case 198657:
            if (viewInflated) {
                int size = handlerViews.size();
                for (int i = 0; i < size; i++) {
                    AbsHandlerView item = (AbsHandlerView) handlerViews.get(i);
                    item.hideList();
                }
            }
            break;
        default:
            break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.custom_map_img) {// 地图详情
            Intent intent = new Intent(getActivity(), AlbumMapModeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (v.getId() == R.id.custom_select_all) {// 全选
            AlbumListDisplay pool = getCurrentHandlerView();
            // Toggles: if everything is selected the selection is cleared, otherwise all items are
            // selected. The view's callback then updates allSelected and the label.
            if (allSelected) {
                pool.clearSelection();
            } else {
                pool.selectAll();
            }
        } else if (v.getId() == R.id.custom_select_text || v.getId() == R.id.custom_select_cancel) {// 显示多选视图,隐藏多选视图
            // The select text enters select mode (true); the cancel button leaves it (false).
            setSelectMode(R.id.custom_select_text == (v.getId()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VLog.d("AlbumFragment2New", "---------------onCreateView-----------------");
        super.onCreateView(inflater, container, savedInstanceState);
        title = getStringById(R.string.main_fragment_album);
        this.inflater = inflater;
        contentLayout = (FrameLayout) inflater.inflate(R.layout.album_fragment_modes_layout_2new, null);
        // The tab stays hidden until the content is ready, and is shown at once only when
        // is_delay_init is false.
        setTabVisible(false);
        bindContentView(contentLayout);
        // Tab栏布局
        initTabBar(inflater);
        // 多选TabBar
        initSelectBar(inflater);
        Bundle arguments = getArguments();
        if (null != arguments && !arguments.getBoolean("is_delay_init", true)) {
            setTabVisible(true);
            ViewStub videoViewStub = (ViewStub) contentLayout.findViewById(R.id.viewstub_album_layout_new);
            videoViewStub.inflate();
            initContent(inflater, contentLayout);
            viewInflated = true;
            refreshActionBarMenu();
        }
        // These registrations are undone in onDestroy.
        SdkManager.getInstance().eventMgr.register(198657, this);
        SdkManager.getInstance().eventMgr.register(197894, this);
        MessageCenter.getInstance().register(65538, this);
        return contentLayout;
    }

    @Override
    public void onDestroy() {
        // Each page view is released before the fragment leaves both message buses it registered
        // with in onCreateView.
        super.onDestroy();
        for (AlbumListDisplay pool : handlerViews) {
            pool.release();
        }
        SdkManager.getInstance().eventMgr.unregister(this);
        MessageCenter.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards resume to each page view; before inflation the list is empty and nothing
        // happens.
        for (AbsHandlerView view : handlerViews)
            view.onResume();
    }

    private void updateSelectAllText() {
        // The label is updated only while in select mode and after the select bar has been built.
        if (!selectMode || null == selectAllView) {
            return;
        }
        selectAllView.setText(allSelected ? R.string.album_fragment_select_file_un_select : R.string.comm_btn_check_all);
    }

    public void setCurrentPage(int currentPage) {
        // Goes through onPageSelected, which leaves select mode and updates currentTabIndex like a
        // swipe would.
        viewPager.setCurrentItem(currentPage);
    }
}
