/*
 * Lists files of a connected device in four categories (normal, event, parking, photo), each with
 * its own RecyclerView, NormalFileAdapter and pull-to-refresh container, for either a front or a
 * rear camera, and lets the user download or delete a multi-selection. FilePresenter fetches the
 * pages and calls back the FileView methods at the bottom, which store each page in one of eight
 * cache lists and set a matching "loaded" flag and paging offset. Tab changes, camera toggles and
 * getFileList() show a cached list when its flag is set and otherwise ask the presenter for page
 * 0. mCurrentType and mCameraType decide which adapter and cache every button and callback acts
 * on. mLongClick pins the selected tab while a multi-choice mode is open, and the one wait dialog
 * in mWaitProgress is shown before loads and dismissed by whichever callback ends them.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melvira.hdcardvr.ApplicationComponentContext;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.domain.DeviceConnectionDomain;
import com.melvira.hdcardvr.domain.device.file.BaseFile;
import com.melvira.hdcardvr.domain.device.file.FileFolder;
import com.melvira.hdcardvr.domain.device.file.VideoFile;
import com.melvira.hdcardvr.domain.devicedownload.DeviceFileDownloadManager;
import com.melvira.hdcardvr.domain.storage.LocalStorage;
import com.melvira.hdcardvr.viewpresenter.ChangeActivityExecutor;
import com.melvira.hdcardvr.viewpresenter.ChangeFragmentExecutor;
import com.melvira.multichoiceadapter.MultiChoiceListener;
import com.melvira.support.view.toolbar.ToolbarViewGroupFragmentHelper;
import com.melvira.support.view.toolbar.ToolbarViewGroupProvider;
import com.melvira.support.view.waitprogressbar.CustomProgress;
import com.trello.rxlifecycle.components.support.RxFragment;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandlerHook;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class FileFragment extends RxFragment implements FileView{

    private static final String TAG = "FileFragment";
    /**
     * Category keys held in mCurrentType and passed to DownloadFileAdapter. The adapters below are
     * built with string literals equal to these values, and the String switches compare by equals,
     * so a renamed constant must be changed in both places.
     */
    public static final String NORMAL = "Normal";
    public static final String EVENT = "Event";
    public static final String PARKING = "Parking";
    public static final String PHOTO = "Photo";
    /**
     * Read from the "devicetype" argument in onCreate. It is passed to the presenter and compared
     * in the download handler, so it must not be null by the time a download starts.
     */
    private String mDeviceType;

    @BindView(R.id.normal_rv)
    RecyclerView mNormalRv;
    @BindView(R.id.event_rv)
    RecyclerView mEventRv;
    @BindView(R.id.parking_rv)
    RecyclerView mParkingRv;
    @BindView(R.id.photo_rv)
    RecyclerView mPhotoRv;
    @BindView(R.id.Normal_file_layout)
    LinearLayout mNormalLayout;
    @BindView(R.id.Event_file_layout)
    LinearLayout mEventLayout;
    @BindView(R.id.Parking_file_layout)
    LinearLayout mParkingLayout;
    @BindView(R.id.Photo_file_layout)
    LinearLayout mPhotoLayout;
    @BindView(R.id.download_btn)
    ImageView mDownloadBtn;
    @BindView(R.id.delete_btn)
    ImageView mDeleteBtn;
    @BindView(R.id.cancel_btn)
    ImageView mCancleBtn;
    @BindView(R.id.video_tab_layout)
    TabLayout mTabLayout;

    @BindView(R.id.normal_ptr_layout)
    PtrClassicFrameLayout mNormalPtrFrameLayout;
    @BindView(R.id.event_ptr_layout)
    PtrClassicFrameLayout mEventPtrFrameLayout;
    @BindView(R.id.parking_ptr_layout)
    PtrClassicFrameLayout mParkingPtrFrameLayout;
    @BindView(R.id.photo_ptr_layout)
    PtrClassicFrameLayout mPhotoPtrFrameLayout;
    @BindView(R.id.file_function_layout)
    LinearLayout mFileFunctionLayout;

    /**
     * Set to true by the matching front-camera callback once a non-null page arrives, and never
     * set back to false here. While a flag is true, tab switches and getFileList() redisplay the
     * cache instead of fetching, and only pull-to-refresh or load-more goes back to the presenter.
     */
    public boolean mNormalFileLoaded = false;
    public boolean mEventFileLoaded = false;
    public boolean mParkingFileLoaded = false;
    public boolean mPhotoFileLoaded = false;
    /**
     * Written only by setTabLayoutClick. It is true while a multi-choice action mode or download
     * is in progress, and during that time tab selection is undone.
     */
    public boolean mLongClick = false;
    /**
     * Position (0 to 3) of the last tab whose selection was accepted. It is restored whenever
     * mLongClick rejects a new selection.
     */
    public int mSelectIndex = 0;

    /**
     * Rear-camera counterparts of the flags above, set by the getRear...FileList callbacks.
     */
    public boolean mRearNormalFileLoaded = false;
    public boolean mRearEventFileLoaded = false;
    public boolean mRearParkingFileLoaded = false;
    public boolean mRearPhotoFileLoaded = false;

    /**
     * Becomes true when the presenter delivers a file folder or a normal front-camera page. Until
     * then, each onResume asks for the first normal page again.
     */
    public boolean mFileHolderLoaded =false;

    /**
     * The selected camera. The right toolbar image and the transform menu item flip between the
     * two values, and every fetch, cache lookup and deletion checks it to pick the front or the
     * rear variant.
     */
    private enum CameraType{
        Camera_front,
        Camera_rear,
    }

    public CameraType mCameraType = CameraType.Camera_front;

    /**
     * Front-camera caches, one per category. Each holds every page received since the last page-0
     * load, in arrival order, and its size is kept in the matching ...FrontFrom offset.
     */
    public List<VideoFile> mNormalFileList = new ArrayList<>();
    public List<VideoFile> mEventFileList = new ArrayList<>();
    public List<VideoFile> mParkingFileList = new ArrayList<>();
    public List<VideoFile> mPhotoFileList = new ArrayList<>();

    /**
     * Rear-camera caches. They share the four adapters with the front lists, and the adapter is
     * cleared and refilled whenever the camera or the tab changes.
     */
    public List<VideoFile> mRearNormalFileList = new ArrayList<>();
    public List<VideoFile> mRearEventFileList = new ArrayList<>();
    public List<VideoFile> mRearParkingFileList = new ArrayList<>();
    public List<VideoFile> mRearPhotoFileList = new ArrayList<>();

    /**
     * Stored by getFileFolder. Its only use here is the null check that decides whether the first
     * normal page is fetched.
     */
    private FileFolder mFileFolder;
    private TextView mTitleText;
    private ToolbarViewGroupProvider mViewGroupProvider;
    private ToolbarViewGroupFragmentHelper mToolbarViewGroupFragmentHelper;
    private FilePresenter mPresenter;
    private NormalFileAdapter mNormalFileAdapter;
    private NormalFileAdapter mEventFileAdapter;
    private NormalFileAdapter mParkingFileAdapter;
    private NormalFileAdapter mPhotoFileAdapter;
    private ChangeFragmentExecutor mChangeFragmentExecutor;
    private ChangeActivityExecutor mChangeActivityExecutor;
    /**
     * Starts at NORMAL to match tab 0 and the normal-video title set in onCreateView. The
     * download, delete, cancel, edit and deleteFile paths all act only on the adapter and cache
     * chosen by this value.
     */
    private String mCurrentType = NORMAL;
    /**
     * The single wait dialog. Showing a new one overwrites the reference without dismissing the
     * old one, and most dismiss sites null it so a later null check does not dismiss it twice.
     */
    private CustomProgress mWaitProgress;
    private LocalStorage mStorage;

    /**
     * The only route shown for supplying the device type. A fragment built with the plain
     * constructor has no arguments, and onCreate would then fail on getArguments().
     */
    public static FileFragment newInstance(String deviceType) {

        FileFragment fragment = new FileFragment();

        Bundle args = new Bundle();
        args.putString("devicetype",deviceType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored from arguments rather than a saved-state bundle, so it survives re-creation as
        // long as the arguments are kept.
        mDeviceType = getArguments().getString("devicetype");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container because the fragment manager adds the returned
        // view itself.
        View rootView = inflater.inflate(R.layout.fragment_file, container, false);
        // Must run before anything below, because every listener and adapter setup uses the bound
        // fields. The host activity must be a FileActivity, since the next two lines cast to it.
        ButterKnife.bind(this,rootView);
        ((FileActivity)getActivity()).getRightImg().setVisibility(View.VISIBLE);
        ((FileActivity)getActivity()).getEditTv().setVisibility(View.VISIBLE);

        // The title view is inflated with no parent and handed to the toolbar helper. The tab
        // listener later changes its text to name the current category.
        mTitleText = (TextView) (LayoutInflater.from(getContext()).inflate(R.layout.view_toolbar_text, null));
        mTitleText.setText(R.string.fragment_file_normal_video);

        mToolbarViewGroupFragmentHelper = new ToolbarViewGroupFragmentHelper(mViewGroupProvider, mTitleText);
        // The helper receives the current visibility hint now, and setUserVisibleHint forwards
        // later changes once the helper exists.
        mToolbarViewGroupFragmentHelper.onFragmentCreateView(getUserVisibleHint());

        ((ApplicationComponentContext)(getActivity().getApplication())).getComponent().inject(this);
        // The presenter is created per view and injected through the application component. It is
        // then attached to this fragment so its results arrive through the FileView callbacks. The
        // injection of this fragment just above must come first because mDeviceConnectionDomain is
        // read two lines below.
        mPresenter = new FilePresenter();
        ((ApplicationComponentContext)(getActivity().getApplication())).getComponent().inject(mPresenter);
        mPresenter.attachView(this);
        mPresenter.setDeviceDomain(mDeviceType);
        // One LocalStorage instance is shared by the download-manager singleton, the four list
        // adapters and each DownloadFileAdapter.
        mStorage = mDeviceConnectionDomain.getDeviceInfo().getLocalStorage();
        DeviceFileDownloadManager.getImpl().setStorage(mStorage);

        // The order of the four addTab calls fixes tab positions 0 to 3, which the switch in
        // onTabSelected maps to normal, event, parking and photo.
        final ImageView nTab = new ImageView(getContext());
        nTab.setImageResource(R.drawable.ic_device_video);
        final ImageView evTab = new ImageView(getContext());
        evTab.setImageResource(R.drawable.ic_device_event_video);
        final ImageView paTab = new ImageView(getContext());
        paTab.setImageResource(R.drawable.ic_device_park_video);
        final ImageView pTab = new ImageView(getContext());
        pTab.setImageResource(R.drawable.ic_device_image);
        // The first tab added to an empty TabLayout becomes selected. The listener is registered
        // only afterwards, so building the tabs triggers no load.
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(nTab));
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(evTab));
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(paTab));
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(pTab));
        // The listener uses the four adapters, which are assigned further down in this method.
        // This works because a tab can only be selected by the user after onCreateView has
        // returned.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Position of the tab just selected, used to pick the category.
                int ii = tab.getPosition();
                // While a multi-choice mode is open, a new selection is undone by selecting the
                // previous tab again. That tab is already current after the undo, so the call
                // reaches onTabReselected, which is empty, and does not recurse.
                if (mLongClick){
                    mTabLayout.getTabAt(mSelectIndex).select();
                }else {
                    // Each case follows the same steps for its category. It sets the title,
                    // mCurrentType and mSelectIndex, calls stopLoad on the other three adapters
                    // and retryLoad on its own, shows the cached list or fetches page 0 for the
                    // current camera, and makes only its own layout visible.
                    switch (ii) {
                        case 0:
                            mTitleText.setText(R.string.fragment_file_normal_video);
                            mCurrentType = NORMAL;
                            mSelectIndex = 0;
                            mEventFileAdapter.stopLoad();
                            mParkingFileAdapter.stopLoad();
                            mPhotoFileAdapter.stopLoad();
                            mNormalFileAdapter.retryLoad();
                            if (mCameraType == CameraType.Camera_front) {
                                // First visit for the front camera: show the wait dialog and fetch
                                // page 0 after a short delay. The getNormalFileList callback
                                // closes the dialog when the page arrives.
                                if (!mNormalFileLoaded) {
                                    mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load), false, null);

                                    // The timer has no observeOn, so the presenter call runs on
                                    // RxJava's computation scheduler rather than on the main
                                    // thread.
                                    Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                                        @Override
                                        public void call(Long aLong) {
                                            mPresenter.getNormalFileList(0);
                                        }
                                    });
                                } else {
                                    // Cached case: the adapter is emptied and refilled from the
                                    // front cache, with the tag "F" used for front lists
                                    // throughout this class.
                                    mNormalFileAdapter.clearFileList();
                                    mNormalFileAdapter.setNormalFileList(mNormalFileList, "F");
                                }
                            } else if (mCameraType == CameraType.Camera_rear) {
                                if (!mRearNormalFileLoaded) {
                                    mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load), false, null);

                                    Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                                        @Override
                                        public void call(Long aLong) {
                                            mPresenter.getRearNormalFileList(0);
                                        }
                                    });
                                } else {
                                    mNormalFileAdapter.clearFileList();
                                    // The rear cache is tagged "R". The same adapter serves both
                                    // cameras, so it is always cleared before switching source.
                                    mNormalFileAdapter.setNormalFileList(mRearNormalFileList, "R");
                                }
                            }

                            // Only one of the four category layouts is visible at a time, and the
                            // buttons act on the adapter whose layout is shown.
                            mNormalLayout.setVisibility(View.VISIBLE);
                            mEventLayout.setVisibility(View.GONE);
                            mParkingLayout.setVisibility(View.GONE);
                            mPhotoLayout.setVisibility(View.GONE);
                            break;
                        // Event tab: the same sequence as tab 0, using the event adapter, the
                        // event caches and their loaded flags.
                        case 1:
                            mTitleText.setText(R.string.fragment_file_event_video);
                            mCurrentType = EVENT;
                            mSelectIndex = 1;
                            mNormalFileAdapter.stopLoad();
                            mParkingFileAdapter.stopLoad();
                            mPhotoFileAdapter.stopLoad();
                            mEventFileAdapter.retryLoad();
                            if (mCameraType == CameraType.Camera_front) {
                                if (!mEventFileLoaded) {
                                    mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load), false, null);

                                    Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                                        @Override
                                        public void call(Long aLong) {
                                            mPresenter.getEventFileList(0);
                                        }
                                    });
                                } else {
                                    mEventFileAdapter.clearFileList();
                                    mEventFileAdapter.setNormalFileList(mEventFileList, "F");
                                }
                            } else if (mCameraType == CameraType.Camera_rear) {
                                if (!mRearEventFileLoaded) {
                                    mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load), false, null);

                                    Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                                        @Override
                                        public void call(Long aLong) {
                                            mPresenter.getRearEventFileList(0);
                                        }
                                    });
                                } else {
                                    mEventFileAdapter.clearFileList();
                                    mEventFileAdapter.setNormalFileList(mRearEventFileList, "R");
                                }
                            }

                            mNormalLayout.setVisibility(View.GONE);
                            mEventLayout.setVisibility(View.VISIBLE);
                            mParkingLayout.setVisibility(View.GONE);
                            mPhotoLayout.setVisibility(View.GONE);
                            break;
                        // Parking tab: the same sequence, using the parking adapter and caches.
                        case 2:
                            mTitleText.setText(R.string.fragment_file_parking_video);
                            mCurrentType = PARKING;
                            mSelectIndex = 2;
                            mEventFileAdapter.stopLoad();
                            mNormalFileAdapter.stopLoad();
                            mPhotoFileAdapter.stopLoad();
                            mParkingFileAdapter.retryLoad();
                            if (mCameraType == CameraType.Camera_front) {
                                if (!mParkingFileLoaded) {
                                    mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load), false, null);

                                    Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                                        @Override
                                        public void call(Long aLong) {
                                            mPresenter.getParkingFileList(0);
                                        }
                                    });
                                } else {
                                    mParkingFileAdapter.clearFileList();
                                    mParkingFileAdapter.setNormalFileList(mParkingFileList, "F");
                                }
                            } else if (mCameraType == CameraType.Camera_rear) {
                                if (!mRearParkingFileLoaded) {
                                    mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load), false, null);

                                    Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                                        @Override
                                        public void call(Long aLong) {
                                            mPresenter.getRearParkingFileList(0);
                                        }
                                    });
                                } else {
                                    mParkingFileAdapter.clearFileList();
                                    mParkingFileAdapter.setNormalFileList(mRearParkingFileList, "R");
                                }
                            }

                            mNormalLayout.setVisibility(View.GONE);
                            mEventLayout.setVisibility(View.GONE);
                            mParkingLayout.setVisibility(View.VISIBLE);
                            mPhotoLayout.setVisibility(View.GONE);
                            break;
                        // Photo tab: the same sequence, using the photo adapter and caches.
                        case 3:
                            mTitleText.setText(R.string.fragment_file_picture);
                            mCurrentType = PHOTO;
                            mSelectIndex = 3;
                            mEventFileAdapter.stopLoad();
                            mParkingFileAdapter.stopLoad();
                            mNormalFileAdapter.stopLoad();
                            mPhotoFileAdapter.retryLoad();
                            if (mCameraType == CameraType.Camera_front) {
                                if (!mPhotoFileLoaded) {
                                    mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load), false, null);

                                    Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                                        @Override
                                        public void call(Long aLong) {
                                            mPresenter.getPhotoFileList(0);
                                        }
                                    });
                                } else {
                                    mPhotoFileAdapter.clearFileList();
                                    mPhotoFileAdapter.setNormalFileList(mPhotoFileList, "F");
                                }
                            } else if (mCameraType == CameraType.Camera_rear) {
                                if (!mRearPhotoFileLoaded) {
                                    mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load), false, null);

                                    Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                                        @Override
                                        public void call(Long aLong) {
                                            mPresenter.getRearPhotoFileList(0);
                                        }
                                    });
                                } else {
                                    mPhotoFileAdapter.clearFileList();
                                    mPhotoFileAdapter.setNormalFileList(mRearPhotoFileList, "R");
                                }
                            }

                            mNormalLayout.setVisibility(View.GONE);
                            mEventLayout.setVisibility(View.GONE);
                            mParkingLayout.setVisibility(View.GONE);
                            mPhotoLayout.setVisibility(View.VISIBLE);
                            break;
                        // With exactly four tabs added, positions outside 0 to 3 do not occur, and
                        // they would change nothing.
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Left empty on purpose in effect, because the undo in onTabSelected relies on a
            // reselection doing nothing.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Each adapter gets this fragment, the presenter, its category name and a
        // MultiChoiceListener that drives the contextual action mode. The four listener blocks are
        // identical apart from the adapter they refer to.
        mNormalFileAdapter = new NormalFileAdapter(this, mPresenter, "Normal", new MultiChoiceListener(){
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Opening the action mode inflates the delete, select-all and invert menu and
                // locks the tabs, so the selection cannot leave the visible category.
                mode.getMenuInflater().inflate(R.menu.menu_multi_choice_action, menu);
                setTabLayoutClick(true);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Delete from the action bar asks for confirmation first. Only the positive button
                // acts, and cancelling leaves both the selection and the mode as they are.
                if (item.getItemId() == R.id.action_mode_menu_delete){
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.image_delete)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i(TAG, "delete clicked...............");
                                    // getCheckedItems returns Set<Object>, and the cast through
                                    // Set<?> is unchecked. An element that is not a VideoFile
                                    // would throw ClassCastException in the loop below, not here.
                                    Set<VideoFile> imageFileSet = (Set<VideoFile>)(Set<?>)mNormalFileAdapter.getCheckedItems();
                                    List<VideoFile> imageFileList = new LinkedList<VideoFile>();
                                    for (VideoFile imageFile : imageFileSet) {
                                        imageFileList.add(imageFile);
                                    }
                                    // The list is sent to the presenter, and the mode is finished
                                    // immediately without waiting for deleteFile or deleteFailed.
                                    // Those callbacks then update the adapter and the caches.
                                    mPresenter.deleteFileList(imageFileList);
                                    mNormalFileAdapter.finishMultiChoiceMode();

                                }
                            })
                            .show();
                    return true;
                }else if (item.getItemId() == R.id.action_mode_menu_select_all){
                    // Checks positions 0 to itemCount-1, then redraws once with
                    // notifyDataSetChanged rather than once per item.
                    int itemCount = mNormalFileAdapter.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        mNormalFileAdapter.checkItem(i, true);
                    }
                    mNormalFileAdapter.notifyDataSetChanged();
                    return true;
                }else if (item.getItemId() == R.id.action_mode_menu_select_reverse){
                    // Inverts every position. For example, with 4 items and positions {0, 2}
                    // checked, the result is {1, 3}.
                    int itemCount = mNormalFileAdapter.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        if (mNormalFileAdapter.isChecked(i)){
                            mNormalFileAdapter.checkItem(i, false);
                        }else {
                            mNormalFileAdapter.checkItem(i, true);
                        }
                    }
                    mNormalFileAdapter.notifyDataSetChanged();
                    return true;
                }
                // Returning false for any other item lets the action mode handle it in its default
                // way.
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, Object item, boolean checked) {

            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // The mode is finished only if the adapter still reports multi-choice mode. The
                // tabs are then unlocked and the download, delete and cancel bar is hidden,
                // whichever way the mode ended.
                if (mNormalFileAdapter != null && mNormalFileAdapter.isMultiChoiceMode()){
                    mNormalFileAdapter.finishMultiChoiceMode();
                }
                setTabLayoutClick(false);
                mFileFunctionLayout.setVisibility(View.GONE);
            }
        });
        mNormalFileAdapter.setStorage(mStorage);
        // setHasStableIds must be called before setAdapter, because RecyclerView.Adapter throws
        // IllegalStateException if stable ids are changed once the adapter has observers.
        mNormalFileAdapter.setHasStableIds(true);
        mNormalRv.setLayoutManager(new LinearLayoutManager(getContext()));
        mNormalRv.setAdapter(mNormalFileAdapter);

        // Event adapter: the same listener as the normal one, bound to mEventFileAdapter.
        mEventFileAdapter = new NormalFileAdapter(this, mPresenter,"Event", new MultiChoiceListener(){
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_multi_choice_action, menu);
                setTabLayoutClick(true);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.action_mode_menu_delete){
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.image_delete)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i(TAG, "delete clicked...............");
                                    Set<VideoFile> imageFileSet = (Set<VideoFile>) (Set<?>) mEventFileAdapter.getCheckedItems();
                                    List<VideoFile> imageFileList = new LinkedList<VideoFile>();
                                    for (VideoFile imageFile : imageFileSet) {
                                        imageFileList.add(imageFile);
                                    }
                                    mPresenter.deleteFileList(imageFileList);
                                    mEventFileAdapter.finishMultiChoiceMode();
                                }
                            })
                            .show();
                    return true;
                }else if (item.getItemId() == R.id.action_mode_menu_select_all){
                    int itemCount = mEventFileAdapter.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        mEventFileAdapter.checkItem(i, true);
                    }
                    mEventFileAdapter.notifyDataSetChanged();
                    return true;
                }else if (item.getItemId() == R.id.action_mode_menu_select_reverse){
                    int itemCount = mEventFileAdapter.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        if (mEventFileAdapter.isChecked(i)){
                            mEventFileAdapter.checkItem(i, false);
                        }else {
                            mEventFileAdapter.checkItem(i, true);
                        }
                    }
                    mEventFileAdapter.notifyDataSetChanged();
                    return true;
                }
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, Object item, boolean checked) {

            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                if (mEventFileAdapter != null && mEventFileAdapter.isMultiChoiceMode()){
                    mEventFileAdapter.finishMultiChoiceMode();
                }
                setTabLayoutClick(false);
                mFileFunctionLayout.setVisibility(View.GONE);
            }
        });
        mEventFileAdapter.setStorage(mStorage);
        mEventFileAdapter.setHasStableIds(true);
        mEventRv.setLayoutManager(new LinearLayoutManager(getContext()));
        mEventRv.setAdapter(mEventFileAdapter);

        // Parking adapter: the same listener, bound to mParkingFileAdapter.
        mParkingFileAdapter = new NormalFileAdapter(this, mPresenter,"Parking", new MultiChoiceListener(){
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_multi_choice_action, menu);
                setTabLayoutClick(true);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.action_mode_menu_delete){
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.image_delete)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i(TAG, "delete clicked...............");
                                    Set<VideoFile> imageFileSet = (Set<VideoFile>) (Set<?>) mParkingFileAdapter.getCheckedItems();
                                    List<VideoFile> imageFileList = new LinkedList<VideoFile>();
                                    for (VideoFile imageFile : imageFileSet) {
                                        imageFileList.add(imageFile);
                                    }
                                    mPresenter.deleteFileList(imageFileList);
                                    mParkingFileAdapter.finishMultiChoiceMode();
                                }
                            })
                            .show();
                    return true;
                }else if (item.getItemId() == R.id.action_mode_menu_select_all){
                    int itemCount = mParkingFileAdapter.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        mParkingFileAdapter.checkItem(i, true);
                    }
                    mParkingFileAdapter.notifyDataSetChanged();
                    return true;
                }else if (item.getItemId() == R.id.action_mode_menu_select_reverse){
                    int itemCount = mParkingFileAdapter.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        if (mParkingFileAdapter.isChecked(i)){
                            mParkingFileAdapter.checkItem(i, false);
                        }else {
                            mParkingFileAdapter.checkItem(i, true);
                        }
                    }
                    mParkingFileAdapter.notifyDataSetChanged();
                    return true;
                }
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, Object item, boolean checked) {

            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                if (mParkingFileAdapter != null && mParkingFileAdapter.isMultiChoiceMode()){
                    mParkingFileAdapter.finishMultiChoiceMode();
                }
                setTabLayoutClick(false);
                mFileFunctionLayout.setVisibility(View.GONE);
            }
        });
        mParkingFileAdapter.setStorage(mStorage);
        mParkingFileAdapter.setHasStableIds(true);
        mParkingRv.setLayoutManager(new LinearLayoutManager(getContext()));
        mParkingRv.setAdapter(mParkingFileAdapter);

        // Photo adapter: the same listener, bound to mPhotoFileAdapter.
        mPhotoFileAdapter = new NormalFileAdapter(this, mPresenter,"Photo", new MultiChoiceListener(){
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_multi_choice_action, menu);
                setTabLayoutClick(true);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.action_mode_menu_delete){
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.image_delete)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i(TAG, "delete clicked...............");
                                    Set<VideoFile> imageFileSet = (Set<VideoFile>) (Set<?>) mPhotoFileAdapter.getCheckedItems();
                                    List<VideoFile> imageFileList = new LinkedList<VideoFile>();
                                    for (VideoFile imageFile : imageFileSet) {
                                        imageFileList.add(imageFile);
                                    }
                                    mPresenter.deleteFileList(imageFileList);
                                    mPhotoFileAdapter.finishMultiChoiceMode();
                                }
                            })
                            .show();
                    return true;
                }else if (item.getItemId() == R.id.action_mode_menu_select_all){
                    int itemCount = mPhotoFileAdapter.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        mPhotoFileAdapter.checkItem(i, true);
                    }
                    mPhotoFileAdapter.notifyDataSetChanged();
                    return true;
                }else if (item.getItemId() == R.id.action_mode_menu_select_reverse){
                    int itemCount = mPhotoFileAdapter.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        if (mPhotoFileAdapter.isChecked(i)){
                            mPhotoFileAdapter.checkItem(i, false);
                        }else {
                            mPhotoFileAdapter.checkItem(i, true);
                        }
                    }
                    mPhotoFileAdapter.notifyDataSetChanged();
                    return true;
                }
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, Object item, boolean checked) {

            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                if (mPhotoFileAdapter != null && mPhotoFileAdapter.isMultiChoiceMode()){
                    mPhotoFileAdapter.finishMultiChoiceMode();
                }
                setTabLayoutClick(false);
                mFileFunctionLayout.setVisibility(View.GONE);
            }
        });
        mPhotoFileAdapter.setStorage(mStorage);
        mPhotoFileAdapter.setHasStableIds(true);
        mPhotoRv.setLayoutManager(new LinearLayoutManager(getContext()));
        mPhotoRv.setAdapter(mPhotoFileAdapter);

        // Only the photo adapter receives the navigation executors. They were set in onAttach,
        // which runs before onCreateView, so they are not null here.
        mPhotoFileAdapter.setChangeFragmentExecutor(mChangeFragmentExecutor);
        mPhotoFileAdapter.setChangeActivityExecutor(mChangeActivityExecutor);

        // Pull-to-refresh for the normal list. Pulling down reloads page 0 for the current camera,
        // and pulling up at the end loads the next page starting at the cached count.
        mNormalPtrFrameLayout.setPtrHandler(new PtrDefaultHandler2() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Delegates unchanged to the default top-of-content check.
                return super.checkCanDoRefresh(frame, content, header);
            }

            // The RecyclerView is passed instead of the content view, so the end of the list
            // itself decides whether a load-more may start.
            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
                // load more is checked against the list itself
                return super.checkCanDoLoadMore(frame, mNormalRv, footer);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (mCameraType == CameraType.Camera_front){
                    mPresenter.getNormalFileList(0);
                }else if (mCameraType==CameraType.Camera_rear){
                    mPresenter.getRearNormalFileList(0);
                }
            }

            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                if (mCameraType == CameraType.Camera_front){
                    mPresenter.getNormalFileList(mNormalFrontFrom);
                }else if (mCameraType==CameraType.Camera_rear){
                    mPresenter.getRearNormalFileList(mNormalRearFrom);
                }
            }
        });

        // Runs when the container finishes a refresh, which each list callback triggers with
        // refreshComplete(). It shows a completion toast before calling resume().
        mNormalPtrFrameLayout.setRefreshCompleteHook(new PtrUIHandlerHook() {
            @Override
            public void run() {
                Log.i(TAG, "complete .....zzz");
                Toast.makeText(getContext(),getString(R.string.cube_ptr_refresh_complete),Toast.LENGTH_SHORT).show();
                resume();
            }
        });

        mNormalPtrFrameLayout.setLastUpdateTimeRelateObject(this);
        // Pull resistance 1.7, refresh threshold at 1.2 times the header height, and 500 ms close
        // animations. Pull-to-refresh is off, so the refresh starts on release and not while
        // pulling, and the header stays visible during the load.
        mNormalPtrFrameLayout.setResistance(1.7f);
        mNormalPtrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        mNormalPtrFrameLayout.setDurationToClose(500);
        mNormalPtrFrameLayout.setDurationToCloseHeader(500);
        mNormalPtrFrameLayout.setPullToRefresh(false);
        mNormalPtrFrameLayout.setKeepHeaderWhenRefresh(true);

        mNormalPtrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 150);

        // Event list: the same handler, using the event fetches and offsets.
        mEventPtrFrameLayout.setPtrHandler(new PtrDefaultHandler2() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return super.checkCanDoRefresh(frame, content, header);
            }

            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
                // load more is checked against the list itself
                return super.checkCanDoLoadMore(frame, mEventRv, footer);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (mCameraType == CameraType.Camera_front) {
                    mPresenter.getEventFileList(0);
                }else if (mCameraType == CameraType.Camera_rear){
                    mPresenter.getRearEventFileList(0);
                }
            }

            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                if (mCameraType == CameraType.Camera_front){
                    mPresenter.getEventFileList(mEventFrontFrom);
                }else if (mCameraType==CameraType.Camera_rear){
                    mPresenter.getRearEventFileList(mEventRearFrom);
                }
            }
        });

        mEventPtrFrameLayout.setRefreshCompleteHook(new PtrUIHandlerHook() {
            @Override
            public void run() {
                Log.i(TAG, "complete .....zzz");
                Toast.makeText(getContext(),getString(R.string.cube_ptr_refresh_complete),Toast.LENGTH_SHORT).show();
                resume();
            }
        });

        mEventPtrFrameLayout.setLastUpdateTimeRelateObject(this);
        mEventPtrFrameLayout.setResistance(1.7f);
        mEventPtrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        mEventPtrFrameLayout.setDurationToClose(500);
        mEventPtrFrameLayout.setDurationToCloseHeader(500);
        mEventPtrFrameLayout.setPullToRefresh(false);
        mEventPtrFrameLayout.setKeepHeaderWhenRefresh(true);

        mEventPtrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 150);

        // Parking list: the same handler, using the parking fetches and offsets.
        mParkingPtrFrameLayout.setPtrHandler(new PtrDefaultHandler2() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return super.checkCanDoRefresh(frame, content, header);
            }

            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
                // load more is checked against the list itself
                return super.checkCanDoLoadMore(frame, mParkingRv, footer);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (mCameraType == CameraType.Camera_front){
                    mPresenter.getParkingFileList(0);
                }else if (mCameraType == CameraType.Camera_rear){
                    mPresenter.getRearParkingFileList(0);
                }
            }

            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                if (mCameraType == CameraType.Camera_front){
                    mPresenter.getParkingFileList(mParkingFrontFrom);
                }else if (mCameraType==CameraType.Camera_rear){
                    mPresenter.getRearParkingFileList(mParkingRearFrom);
                }
            }
        });

        mParkingPtrFrameLayout.setRefreshCompleteHook(new PtrUIHandlerHook() {
            @Override
            public void run() {
                Log.i(TAG, "complete .....zzz");
                Toast.makeText(getContext(),getString(R.string.cube_ptr_refresh_complete),Toast.LENGTH_SHORT).show();
                resume();
            }
        });

        mParkingPtrFrameLayout.setLastUpdateTimeRelateObject(this);
        mParkingPtrFrameLayout.setResistance(1.7f);
        mParkingPtrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        mParkingPtrFrameLayout.setDurationToClose(500);
        mParkingPtrFrameLayout.setDurationToCloseHeader(500);
        mParkingPtrFrameLayout.setPullToRefresh(false);
        mParkingPtrFrameLayout.setKeepHeaderWhenRefresh(true);

        mParkingPtrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 150);

        // Photo list: the same handler, using the photo fetches and offsets.
        mPhotoPtrFrameLayout.setPtrHandler(new PtrDefaultHandler2() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return super.checkCanDoRefresh(frame, content, header);
            }

            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
                // load more is checked against the list itself
                return super.checkCanDoLoadMore(frame, mPhotoRv, footer);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (mCameraType == CameraType.Camera_front){
                    mPresenter.getPhotoFileList(0);
                }else if (mCameraType == CameraType.Camera_rear){
                    mPresenter.getRearPhotoFileList(0);
                }
            }

            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                if (mCameraType == CameraType.Camera_front){
                    mPresenter.getPhotoFileList(mPhotoFrontFrom);
                }else if (mCameraType==CameraType.Camera_rear){
                    mPresenter.getRearPhotoFileList(mPhotoRearFrom);
                }
            }
        });

        mPhotoPtrFrameLayout.setRefreshCompleteHook(new PtrUIHandlerHook() {
            @Override
            public void run() {
                Log.i(TAG, "complete .....zzz");
                Toast.makeText(getContext(),getString(R.string.cube_ptr_refresh_complete),Toast.LENGTH_SHORT).show();
                resume();
            }
        });

        mPhotoPtrFrameLayout.setLastUpdateTimeRelateObject(this);
        mPhotoPtrFrameLayout.setResistance(1.7f);
        mPhotoPtrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        mPhotoPtrFrameLayout.setDurationToClose(500);
        mPhotoPtrFrameLayout.setDurationToCloseHeader(500);
        mPhotoPtrFrameLayout.setPullToRefresh(false);
        mPhotoPtrFrameLayout.setKeepHeaderWhenRefresh(true);

        mPhotoPtrFrameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 150);


        // Downloads the checked items of the visible category. It builds name/URL pairs, shows
        // them in a DownloadFileAdapter inside a dialog, and on completion or cancellation closes
        // the dialog, ends multi-choice mode and unlocks the tabs.
        mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Set<VideoFile> videoFileSet = null;
                Set<Object> fileSet = null;
                List<BaseFile> baseFiles = null;
                List<String> nameList = null;
                NormalFileAdapter s_fileAdapter = null;
                final DownloadFileAdapter downloadFileAdapter;
                // A switch on a String compares with equals, so mCurrentType must hold one of the
                // four constants for anything to be selected.
                switch (mCurrentType) {
                    case NORMAL:
                        s_fileAdapter = mNormalFileAdapter;
                        fileSet = mNormalFileAdapter.getCheckedItems();
                        break;
                    case EVENT:
                        s_fileAdapter = mEventFileAdapter;
                        fileSet = mEventFileAdapter.getCheckedItems();
                        break;
                    case PARKING:
                        s_fileAdapter = mParkingFileAdapter;
                        fileSet = mParkingFileAdapter.getCheckedItems();
                        break;
                    case PHOTO:
                        s_fileAdapter = mPhotoFileAdapter;
                        fileSet = mPhotoFileAdapter.getCheckedItems();
                        break;
                    default:
                        break;
                }
                // fileSet stays null only if mCurrentType matches no case. Both null and an empty
                // selection end with a toast and no dialog.
                if (fileSet == null || fileSet.isEmpty()) {
                    Toast.makeText(getContext(), getString(R.string.select_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                videoFileSet = (Set<VideoFile>)(Set<?>)fileSet;
                nameList = new LinkedList<String>();
                baseFiles = new LinkedList<BaseFile>();
                for (VideoFile videofile : videoFileSet) {
                    nameList.add(videofile.getFileName());
                    // Picks getUrl() for the device type named in this literal and getUrl2() for
                    // every other type. A null mDeviceType would throw here.
                    if (mDeviceType.equals("mstar")){
                        baseFiles.add(new BaseFile(videofile.getFileName(), videofile.getUrl()));
                    }else {
                        baseFiles.add(new BaseFile(videofile.getFileName(), videofile.getUrl2()));
                    }
                }

                // The category is passed along with the storage, and the name list and the
                // BaseFile list are filled in the same order, one entry per checked file.
                downloadFileAdapter = new DownloadFileAdapter(getContext(),mStorage,mCurrentType);
                View view = LayoutInflater.from(getContext()).inflate(R.layout.view_download_item,null);
                RecyclerView downloadRv = (RecyclerView)view.findViewById(R.id.download_rv);
                downloadRv.setLayoutManager(new LinearLayoutManager(getContext()));
                downloadRv.setAdapter(downloadFileAdapter);
                downloadFileAdapter.setDownloadFileList(baseFiles);
                downloadFileAdapter.setDownloadList(nameList);
                if (!nameList.isEmpty()){
                    final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
                    dialog.setView(view);
                    dialog.setTitle(getString(R.string.download));
                    // A final copy lets the inner listener reach the adapter whose selection
                    // started this download.
                    final NormalFileAdapter finalS_fileAdapter = s_fileAdapter;
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloadFileAdapter.stopDownload();
                        }
                    });

                    // Not cancelable, so the dialog closes only through the Cancel button, which
                    // calls stopDownload, or through the listener below.
                    dialog.setCancelable(false);
                    dialog.show();
                    // getButton returns the button only after show() has created the dialog's
                    // views, which is why styling follows show().
                    Button noButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    noButton.setTextSize(18);
                    noButton.setTextColor(getResources().getColor(R.color.blacknine));
                    // Both outcomes restore the same state: the dialog is dismissed, multi-choice
                    // mode ends and the tabs unlock. Only the toast differs.
                    downloadFileAdapter.setDownloadListener(new DownloadFileAdapter.DownloadFileListener() {
                        @Override
                        public void downloadComplete() {
                            Toast.makeText(getContext(),getString(R.string.download_success),Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            finalS_fileAdapter.finishMultiChoiceMode();
                            setTabLayoutClick(false);
                        }

                        @Override
                        public void cancelDownload() {
                            Toast.makeText(getContext(),getString(R.string.download_failed),Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            finalS_fileAdapter.finishMultiChoiceMode();
                            setTabLayoutClick(false);
                        }
                    });
                }
            }
        });

        // Deletes the checked items of the visible category after confirmation. Unlike the
        // action-mode delete, it also shows a wait dialog, which deleteFile or deleteFailed later
        // dismisses.
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Set<VideoFile> videoFileSet = null;
                Set<Object> fileSet = null;
                switch (mCurrentType){
                    case NORMAL:
                        fileSet = mNormalFileAdapter.getCheckedItems();
                        break;
                    case EVENT:
                        fileSet = mEventFileAdapter.getCheckedItems();
                        break;
                    case PARKING:
                        fileSet = mParkingFileAdapter.getCheckedItems();
                        break;
                    case PHOTO:
                        fileSet = mPhotoFileAdapter.getCheckedItems();
                        break;
                    default :
                        break;
                }
                // The same empty-selection rule as download: nothing is sent to the presenter.
                if (fileSet == null || fileSet.isEmpty()){
                    Toast.makeText(getContext(),getString(R.string.select_empty),Toast.LENGTH_SHORT).show();
                    return;
                }
                videoFileSet = (Set<VideoFile>)(Set<?>)fileSet;
                // Copied into a final list so the positive button's listener can pass it to the
                // presenter after this method returns.
                final List<VideoFile> videoFileList = new LinkedList<VideoFile>();
                for (VideoFile videofile : videoFileSet){
                    videoFileList.add(videofile);
                }
                if (!videoFileList.isEmpty()){
                    final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
                    dialog.setTitle(getString(R.string.image_delete));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.chose_sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The wait dialog is shown after the request is sent. It stays open
                            // until the presenter answers through deleteFile or deleteFailed, or
                            // until another dismiss site closes it.
                            mPresenter.deleteFileList(videoFileList);
                            mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_delete_file), false, null);
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                    // Styling must follow show() for the same reason as in the download dialog.
                    Button yesButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    Button noButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    yesButton.setTextSize(18);
                    yesButton.setTextColor(getResources().getColor(R.color.blacknine));
                    noButton.setTextSize(18);
                    noButton.setTextColor(getResources().getColor(R.color.blacknine));
                }
            }
        });

        // Ends multi-choice mode only for the adapter of the visible category.
        mCancleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mCurrentType){
                    case NORMAL:
                        mNormalFileAdapter.finishMultiChoiceMode();
                        break;
                    case EVENT:
                        mEventFileAdapter.finishMultiChoiceMode();
                        break;
                    case PARKING:
                        mParkingFileAdapter.finishMultiChoiceMode();
                        break;
                    case PHOTO:
                        mPhotoFileAdapter.finishMultiChoiceMode();
                        break;
                    default :
                        break;
                }
            }
        });

        ((FileActivity)getActivity()).getRightImg().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the wait dialog, flips the camera, then redisplays the current category.
                // getFileList either shows the cache and dismisses the dialog itself, or fetches,
                // and then the callback dismisses it.
                Log.i(TAG, "onClick: ----------------");
                mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load), false, null);
                if (mCameraType == CameraType.Camera_front) {
                    mCameraType = CameraType.Camera_rear;
                }else if (mCameraType == CameraType.Camera_rear){
                    mCameraType = CameraType.Camera_front;
                }
                getFileList();
            }
        });

        ((FileActivity)getActivity()).getEditTv().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts multi-choice mode on the visible category's adapter and shows the
                // download, delete and cancel bar. The tabs are locked by that adapter's
                // onCreateActionMode.
                switch (mCurrentType){
                    case NORMAL:
                        mNormalFileAdapter.startMultiChoiceMode();
                        break;
                    case EVENT:
                        mEventFileAdapter.startMultiChoiceMode();
                        break;
                    case PARKING:
                        mParkingFileAdapter.startMultiChoiceMode();
                        break;
                    case PHOTO:
                        mPhotoFileAdapter.startMultiChoiceMode();
                        break;
                    default :
                        break;
                }
                mFileFunctionLayout.setVisibility(View.VISIBLE);
            }
        });
        // Initial wait dialog for the first load, which onResume or the presenter starts.
        mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load), false, null);

        // dismiss the wait dialog after 10 seconds at the latest
        Observable.timer(10, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    // A fallback: the timer runs on the io scheduler but delivers on the main
                    // thread, because the dialog must be touched there. It closes whatever dialog
                    // is current after 10 seconds, even one opened later.
                    @Override
                    public void call(Long aLong) {
                        if (mWaitProgress!=null) {
                            mWaitProgress.dismiss();
                            mWaitProgress = null;
                        }
                    }
                });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the first normal fetch on each resume until a folder or a normal page has
        // arrived.
        if (!mFileHolderLoaded){
            mPresenter.getNormalFileList(0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Sends "exit" to the presenter and releases the toolbar helper before the view is torn
        // down.
        mPresenter.setPlayBackFile("exit");
        mToolbarViewGroupFragmentHelper.onFragmentDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The toolbar provider is optional. Both executors are required, and a host that lacks
        // either one fails immediately with a RuntimeException.
        if (context instanceof ToolbarViewGroupProvider) {
            mViewGroupProvider = (ToolbarViewGroupProvider) context;
        }
        if(context instanceof ChangeFragmentExecutor){
            mChangeFragmentExecutor = (ChangeFragmentExecutor)context;
        }else{
            throw new RuntimeException(context.toString() + " must implement ChangeFragmentExecutor");
        }
        if(context instanceof ChangeActivityExecutor){
            mChangeActivityExecutor = (ChangeActivityExecutor)context;
        }else{
            throw new RuntimeException(context.toString() + " must implement ChangeActivityExecutor");
        }
    }

    @Override
    public void onDetach() {
        // Drops the host references so a detached fragment does not keep the activity alive.
        mViewGroupProvider = null;
        mChangeActivityExecutor = null;
        mChangeFragmentExecutor = null;
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView has created the helper, so it is only forwarded
        // once the helper exists.
        if (mToolbarViewGroupFragmentHelper != null){
            mToolbarViewGroupFragmentHelper.onFragmentSetUserVisibleHint(isVisibleToUser);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clears the existing items before inflating so only this fragment's camera-type menu is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.device_camera_type_menu, menu);
        super.onCreateOptionsMenu(menu,  inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Does the same as the right toolbar image: shows the wait dialog, flips the camera and
        // redisplays the current category.
        if (i == R.id.transform) {
            Log.i(TAG, "pressed set");
            mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load), false, null);
            if (mCameraType == CameraType.Camera_front) {
                mCameraType = CameraType.Camera_rear;
            } else if (mCameraType == CameraType.Camera_rear) {
                mCameraType = CameraType.Camera_front;
            }
            getFileList();
            return true;
        } else if (i == android.R.id.home) {
            Log.i(TAG, "Back press");
            // Home closes the whole activity rather than popping the fragment.
            getActivity().finish();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Redisplays the category in mCurrentType for the camera in mCameraType. A loaded cache is
     * pushed into the adapter with its "F" or "R" tag and the wait dialog is dismissed here.
     * Otherwise page 0 is requested; for example, PARKING with the rear camera and no rear parking
     * data calls getRearParkingFileList(0), and that callback closes the dialog.
     */
    public void getFileList(){
        switch (mCurrentType){
            case NORMAL:
                if (mCameraType == CameraType.Camera_front){
                    if (mNormalFileLoaded){
                        mNormalFileAdapter.clearFileList();
                        mNormalFileAdapter.setNormalFileList(mNormalFileList,"F");
                        if (mWaitProgress!=null) {
                            mWaitProgress.dismiss();
                            mWaitProgress = null;
                        }
                    }else {
                        mPresenter.getNormalFileList(0);
                    }
                }else if (mCameraType == CameraType.Camera_rear){
                    if (mRearNormalFileLoaded){
                        mNormalFileAdapter.clearFileList();
                        mNormalFileAdapter.setNormalFileList(mRearNormalFileList,"R");
                        if (mWaitProgress!=null) {
                            mWaitProgress.dismiss();
                            mWaitProgress = null;
                        }
                    }else {
                        mPresenter.getRearNormalFileList(0);
                    }
                }
                break;
            case EVENT:
                if (mCameraType == CameraType.Camera_front){
                    if (mEventFileLoaded){
                        mEventFileAdapter.clearFileList();
                        mEventFileAdapter.setNormalFileList(mEventFileList,"F");
                        if (mWaitProgress!=null) {
                            mWaitProgress.dismiss();
                            mWaitProgress = null;
                        }
                    }else {
                        mPresenter.getEventFileList(0);
                    }
                }else if (mCameraType == CameraType.Camera_rear){
                    if (mRearEventFileLoaded){
                        mEventFileAdapter.clearFileList();
                        mEventFileAdapter.setNormalFileList(mRearEventFileList,"R");
                        if (mWaitProgress!=null) {
                            mWaitProgress.dismiss();
                            mWaitProgress = null;
                        }
                    }else {
                        mPresenter.getRearEventFileList(0);
                    }
                }
                break;
            case PARKING:
                if (mCameraType == CameraType.Camera_front){
                    if (mParkingFileLoaded){
                        mParkingFileAdapter.clearFileList();
                        mParkingFileAdapter.setNormalFileList(mParkingFileList,"F");
                        if (mWaitProgress!=null) {
                            mWaitProgress.dismiss();
                            mWaitProgress = null;
                        }
                    }else {
                        mPresenter.getParkingFileList(0);
                    }
                }else if (mCameraType == CameraType.Camera_rear){
                    if (mRearParkingFileLoaded){
                        mParkingFileAdapter.clearFileList();
                        mParkingFileAdapter.setNormalFileList(mRearParkingFileList,"R");
                        if (mWaitProgress!=null) {
                            mWaitProgress.dismiss();
                            mWaitProgress = null;
                        }
                    }else {
                        mPresenter.getRearParkingFileList(0);
                    }
                }
                break;
            case PHOTO:
                if (mCameraType == CameraType.Camera_front){
                    if (mPhotoFileLoaded){
                        mPhotoFileAdapter.clearFileList();
                        mPhotoFileAdapter.setNormalFileList(mPhotoFileList,"F");
                        if (mWaitProgress!=null) {
                            mWaitProgress.dismiss();
                            mWaitProgress = null;
                        }
                    }else {
                        mPresenter.getPhotoFileList(0);
                    }
                }else if (mCameraType == CameraType.Camera_rear){
                    if (mRearPhotoFileLoaded){
                        mPhotoFileAdapter.clearFileList();
                        mPhotoFileAdapter.setNormalFileList(mRearPhotoFileList,"R");
                        if (mWaitProgress!=null) {
                            mWaitProgress.dismiss();
                            mWaitProgress = null;
                        }
                    }else {
                        mPresenter.getRearPhotoFileList(0);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setPlayBack(String str) {
        // Only the exact string "enter" triggers a fetch of the first normal page. Other values
        // are ignored, and a null value would throw.
        if (str.equals("enter")){
            mPresenter.getNormalFileList(0);
        }
    }

    @Override
    public void getFileFolder(FileFolder fileFolder) {
        // The flag is set even when the folder is null, so onResume stops retrying. A non-null
        // folder leads to the first normal page. A null folder only closes the wait dialog, and
        // the field keeps its reference.
        mFileFolder = fileFolder;
        mFileHolderLoaded = true;
        if (mFileFolder != null){
            mPresenter.getNormalFileList(0);
        }else if (mWaitProgress != null) {
            mWaitProgress.dismiss();
        }
    }

    /**
     * Paging offsets, one per category and camera. Each equals the size of its cache and is both
     * the load-more start index and the position where the next page is inserted.
     */
    public int mNormalFrontFrom = 0;
    public int mNormalRearFrom = 0;
    @Override
    public void getNormalFileList(List<VideoFile> files, int from) {
        // Unlike the other list callbacks, this one also marks the first load done for onResume.
        mFileHolderLoaded = true;
        if (files != null) {
            if (from == 0){
                mNormalFileAdapter.clearFileList();
                mNormalFrontFrom = 0;
                mNormalFileList.clear();
            }
            mNormalFileList.addAll(mNormalFrontFrom,files);
            mNormalFrontFrom = mNormalFrontFrom + files.size();
            mNormalFileAdapter.setNormalFileList(files, "F");
            mNormalFileLoaded = true;
        }
        mNormalPtrFrameLayout.refreshComplete();
        if (mWaitProgress!=null) {
            mWaitProgress.dismiss();
            mWaitProgress = null;
        }
    }

    @Override
    public void deleteFile(List<VideoFile> fileList) {
        switch (mCurrentType){
            case NORMAL:
                mNormalFileAdapter.deleteFile(fileList);
                if (mCameraType == CameraType.Camera_front) {
                    // removeAll matches by VideoFile.equals. The offset then follows the new size,
                    // for example 30 cached minus 3 deleted gives 27, so the next load-more
                    // continues from 27.
                    mNormalFileList.removeAll(fileList);
                    mNormalFrontFrom = mNormalFileList.size();
                }else if (mCameraType == CameraType.Camera_rear){
                    mRearNormalFileList.removeAll(fileList);
                    mNormalRearFrom = mRearNormalFileList.size();
                }
                mNormalFileAdapter.finishMultiChoiceMode();
                break;
            case EVENT:
                mEventFileAdapter.deleteFile(fileList);
                if (mCameraType == CameraType.Camera_front){
                    mEventFileList.removeAll(fileList);
                    mEventFrontFrom = mEventFileList.size();
                }else if (mCameraType == CameraType.Camera_rear){
                    mRearEventFileList.removeAll(fileList);
                    mEventRearFrom = mRearEventFileList.size();
                }
                mEventFileAdapter.finishMultiChoiceMode();
                break;
            case PARKING:
                mParkingFileAdapter.deleteFile(fileList);
                if (mCameraType == CameraType.Camera_front){
                    mParkingFileList.removeAll(fileList);
                    mParkingFrontFrom = mParkingFileList.size();
                }else if (mCameraType == CameraType.Camera_rear){
                    mRearParkingFileList.removeAll(fileList);
                    mParkingRearFrom = mRearParkingFileList.size();
                }
                mParkingFileAdapter.finishMultiChoiceMode();
                break;
            case PHOTO:
                mPhotoFileAdapter.deleteFile(fileList);
                if (mCameraType == CameraType.Camera_front){
                    mPhotoFileList.removeAll(fileList);
                    mPhotoFrontFrom = mPhotoFileList.size();
                }else if (mCameraType == CameraType.Camera_rear){
                    mRearPhotoFileList.removeAll(fileList);
                    mPhotoRearFrom = mRearPhotoFileList.size();
                }
                mPhotoFileAdapter.finishMultiChoiceMode();
                break;
            default:
                break;
        }
        if (mWaitProgress!=null) {
            mWaitProgress.dismiss();
            mWaitProgress = null;
        }
        Toast.makeText(getContext(),getString(R.string.file_delete_success),Toast.LENGTH_SHORT).show();
    }

    @Override
    public void deleteFailed() {
        if (mWaitProgress!=null) {
            mWaitProgress.dismiss();
            mWaitProgress = null;
        }
        Toast.makeText(getContext(),getString(R.string.file_delete_failed),Toast.LENGTH_SHORT).show();
    }

    public int mEventFrontFrom = 0;
    public int mEventRearFrom = 0;
    @Override
    public void getEventFileList(List<VideoFile> files, int from) {
        if (mWaitProgress!=null) {
            mWaitProgress.dismiss();
            mWaitProgress = null;
        }
        if (files != null) {
            if (from == 0){
                mEventFileAdapter.clearFileList();
                mEventFrontFrom = 0;
                mEventFileList.clear();
            }
            mEventFileList.addAll(mEventFrontFrom,files);
            mEventFrontFrom = mEventFrontFrom + files.size();
            mEventFileAdapter.setNormalFileList(files, "F");
            mEventFileLoaded = true;
        }
        mEventPtrFrameLayout.refreshComplete();
    }

    public int mParkingFrontFrom = 0;
    public int mParkingRearFrom = 0;
    @Override
    public void getParkingFileList(List<VideoFile> files, int from) {
        if (mWaitProgress!=null) {
            mWaitProgress.dismiss();
            mWaitProgress = null;
        }
        if (files != null) {
            if (from == 0){
                mParkingFileAdapter.clearFileList();
                mParkingFrontFrom = 0;
                mParkingFileList.clear();
            }
            mParkingFileList.addAll(mParkingFrontFrom,files);
            mParkingFrontFrom = mParkingFrontFrom + files.size();
            mParkingFileAdapter.setNormalFileList(files, "F");
            mParkingFileLoaded = true;
        }
        mParkingPtrFrameLayout.refreshComplete();
    }

    public int mPhotoFrontFrom = 0;
    public int mPhotoRearFrom = 0;
    @Override
    public void getPhotoFileList(List<VideoFile> files, int from) {
        if (mWaitProgress!=null) {
            mWaitProgress.dismiss();
            mWaitProgress = null;
        }
        if (files != null) {
            if (from == 0){
                mPhotoFileAdapter.clearFileList();
                mPhotoFrontFrom = 0;
                mPhotoFileList.clear();
            }
            mPhotoFileList.addAll(mPhotoFrontFrom,files);
            mPhotoFrontFrom = mPhotoFrontFrom + files.size();
            mPhotoFileAdapter.setNormalFileList(files, "F");
            mPhotoFileLoaded = true;
        }
        mPhotoPtrFrameLayout.refreshComplete();
    }

    @Override
    public void getRearNormalFileList(List<VideoFile> files, int from) {
        if (mWaitProgress!=null) {
            mWaitProgress.dismiss();
            mWaitProgress = null;
        }
        if (files != null) {
            if (from == 0){
                mNormalFileAdapter.clearFileList();
                mNormalRearFrom = 0;
                mRearNormalFileList.clear();
            }
            mRearNormalFileList.addAll(mNormalRearFrom,files);
            mNormalRearFrom = mNormalRearFrom + files.size();
            mNormalFileAdapter.setNormalFileList(files, "R");
            mRearNormalFileLoaded = true;
        }
        mNormalPtrFrameLayout.refreshComplete();
    }

    @Override
    public void getRearEventFileList(List<VideoFile> files, int from) {
        if (mWaitProgress!=null) {
            mWaitProgress.dismiss();
            mWaitProgress = null;
        }
        if (files != null) {
            if (from == 0){
                mEventFileAdapter.clearFileList();
                mEventRearFrom = 0;
                mRearEventFileList.clear();
            }
            mRearEventFileList.addAll(mEventRearFrom,files);
            mEventRearFrom = mEventRearFrom + files.size();
            mEventFileAdapter.setNormalFileList(files, "R");
            mRearEventFileLoaded = true;
        }
        mEventPtrFrameLayout.refreshComplete();
    }

    @Override
    public void getRearParkingFileList(List<VideoFile> files, int from) {
        if (mWaitProgress!=null) {
            mWaitProgress.dismiss();
            mWaitProgress = null;
        }
        if (files != null) {
            if (from == 0){
                mParkingFileAdapter.clearFileList();
                mParkingRearFrom = 0;
                mRearParkingFileList.clear();
            }
            mRearParkingFileList.addAll(mParkingRearFrom,files);
            mParkingRearFrom = mParkingRearFrom + files.size();
            mParkingFileAdapter.setNormalFileList(files, "R");
            mRearParkingFileLoaded = true;
        }
        mParkingPtrFrameLayout.refreshComplete();
    }

    @Override
    public void getRearPhotoFileList(List<VideoFile> files, int from) {
        if (mWaitProgress!=null) {
            mWaitProgress.dismiss();
            mWaitProgress = null;
        }
        if (files != null) {
            if (from==0){
                mPhotoFileAdapter.clearFileList();
                mPhotoRearFrom = 0;
                mRearPhotoFileList.clear();
            }
            mRearPhotoFileList.addAll(mPhotoRearFrom,files);
            mPhotoRearFrom = mPhotoRearFrom + files.size();
            mPhotoFileAdapter.setNormalFileList(files, "R");
            mRearPhotoFileLoaded = true;
        }
        mPhotoPtrFrameLayout.refreshComplete();
    }

    /**
     * Filled by the component injection in onCreateView. It must be set before the storage lookup
     * that follows that injection.
     */
    @Inject
    DeviceConnectionDomain mDeviceConnectionDomain;
    /**
     * The only writer of mLongClick. It is called with true when an action mode opens and with
     * false when it closes or a download dialog ends.
     */
    public void setTabLayoutClick(boolean lc){
        Log.i(TAG, "setTabLayoutClick: ");
        mLongClick = lc;
    }
}
