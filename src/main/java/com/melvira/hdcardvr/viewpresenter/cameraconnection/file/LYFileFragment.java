/*
 * Shows a connected camera's recorded files in four tabs (normal video, event video, parking and
 * photo) and lets the user pick files to download or delete. onCreateView binds the views, injects
 * dependencies, attaches a LYFilePresenter and creates one adapter each for the normal, event and
 * photo lists. Tab switches, the camera toggle and onResume ask the presenter for files with a
 * numeric type code. The results come back through the LYFileView callbacks, which cache each list
 * in a field and show it only when the code matches. After a non-null result, mFileLoaded makes
 * later switches reuse those caches. mCurrentType picks the adapter, mCameraType the cache,
 * mLongClick blocks tab changes during multi-choice mode, and mWaitProgress is the one wait dialog
 * that callbacks dismiss.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.file;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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

import butterknife.ButterKnife;

import com.melvira.hdcardvr.ApplicationComponentContext;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.domain.DeviceConnectionDomain;
import com.melvira.hdcardvr.domain.device.file.BaseFile;
import com.melvira.hdcardvr.domain.device.file.LYRemoteFile;
import com.melvira.hdcardvr.domain.device.file.VideoFile;
import com.melvira.hdcardvr.domain.devicedownload.DeviceFileDownloadManager;
import com.melvira.hdcardvr.domain.storage.LocalStorage;
import com.melvira.hdcardvr.viewpresenter.ChangeActivityExecutor;
import com.melvira.hdcardvr.viewpresenter.ChangeFragmentExecutor;
import com.melvira.hdcardvr.viewpresenter.preview.PreviewFragment;
import com.melvira.multichoiceadapter.MultiChoiceListener;
import com.melvira.support.view.toolbar.ToolbarViewGroupFragmentHelper;
import com.melvira.support.view.toolbar.ToolbarViewGroupProvider;
import com.melvira.support.view.waitprogressbar.CustomProgress;
import com.trello.rxlifecycle.components.support.RxFragment;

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

/**
 * Implements LYFileView so that the presenter it creates and attaches can deliver file lists and
 * delete results back to it.
 */
public class LYFileFragment extends RxFragment implements LYFileView {
    private static final String TAG = "LYFileFragment";

    private ToolbarViewGroupFragmentHelper mToolbarViewGroupFragmentHelper;
    private ToolbarViewGroupProvider mViewGroupProvider;

    /**
     * The view fields are package-private because LYFileFragment$$ViewBinder assigns them during
     * ButterKnife.bind in onCreateView. Its unbinder nulls them again.
     */
    RecyclerView mNormalRv;

    RecyclerView mEventRv;

    RecyclerView mParkingRv;

    RecyclerView mPhotoRv;

    LinearLayout mNormalLayout;

    LinearLayout mEventLayout;

    LinearLayout mParkingLayout;

    LinearLayout mPhotoLayout;

    ImageView mDownloadBtn;

    ImageView mDeleteBtn;

    ImageView mCancleBtn;

    TabLayout mTabLayout;
    LinearLayout mFileFunctionLayout;

    /**
     * These are the values mCurrentType takes. The download, delete and edit handlers, getFileList
     * and deleteRemoteFileList map them to indexes 0 to 3 in this order, which match the tab
     * positions added in onCreateView.
     */
    public static final String NORMAL = "Normal";
    public static final String EVENT = "Event";
    public static final String PARKING = "Parking";
    public static final String PHOTO = "Photo";

    /**
     * True while one of the adapters is in multi-choice mode; setTabLayoutClick writes it and
     * onTabSelected reads it to undo tab switches.
     */
    public boolean mLongClick = false;
    /**
     * Position of the last tab that onTabSelected accepted; when a switch is undone, this is the
     * tab that gets selected again.
     */
    public int mSelectIndex = 0;
    /**
     * Starts at NORMAL to match tab 0, which TabLayout selects when the first tab is added.
     */
    private String mCurrentType = "Normal";

    /**
     * Per-camera, per-category caches that the get...File callbacks replace wholesale with the
     * received list. They are read instead of sending a new request once mFileLoaded is true, and
     * deleteRemoteFileList prunes them. The Ro lists feed the event tab, and the others feed the
     * normal and photo tabs.
     */
    public List<LYRemoteFile> mFrontVideoFileList = new ArrayList<>();
    public List<LYRemoteFile> mFrontImageFileList = new ArrayList<>();
    public List<LYRemoteFile> mRearVideoFileList = new ArrayList<>();
    public List<LYRemoteFile> mRearImageFileList = new ArrayList<>();
    public List<LYRemoteFile> mSingleVideoFileList = new ArrayList<>();
    public List<LYRemoteFile> mSingleImageFileList = new ArrayList<>();
    public List<LYRemoteFile> mFrontRoVideoFileList = new ArrayList<>();
    public List<LYRemoteFile> mRearRoVideoFileList = new ArrayList<>();
    public List<LYRemoteFile> mSingleRoVideoFileList = new ArrayList<>();
    /**
     * Chooses which cache and which request code the loaders use. The toolbar toggle in
     * onCreateView flips it between front and rear and leaves Camera_single unchanged.
     */
    public CameraType mCameraType = CameraType.Camera_front;
    /**
     * Set by the getAllRemoteFiles callback once the presenter returns a non-null list. After
     * that, tab and camera switches show cached lists and onResume no longer sends requests.
     */
    public boolean mFileLoaded = false;

    private enum CameraType{
        Camera_front, Camera_rear, Camera_single
    }

    /**
     * Filled by the component's inject(this) in onCreateView, which must run before the local
     * storage is read from it.
     */
    @Inject
    DeviceConnectionDomain mDeviceConnectionDomain;

    /**
     * mVideoFileAdapter backs the normal tab, mRoVideoFileAdapter the event tab and
     * mImageFileAdapter the photo tab; the parking tab has no adapter.
     */
    private LYFileAdapter mVideoFileAdapter;
    private LYFileAdapter mRoVideoFileAdapter;
    private LYFileAdapter mImageFileAdapter;
    private LYFilePresenter mPresenter;
    private LocalStorage mStorage;
    /**
     * Each place that shows a wait dialog overwrites this field. The load and delete callbacks,
     * getFileList and the 10-second timer dismiss whatever it holds and then null it.
     */
    private CustomProgress mWaitProgress;
    private ChangeFragmentExecutor mChangeFragmentExecutor;
    private ChangeActivityExecutor mChangeActivityExecutor;
    private TextView mTitleText;

    public static LYFileFragment newInstance() {
        return new LYFileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_ly, container, false);
        // Binding has to come first, because the tab layout, recycler views and buttons used below
        // stay null until this assigns them.
        ButterKnife.bind(this, view);
        ((FileActivity)getActivity()).getRightImg().setVisibility(View.VISIBLE);
        ((FileActivity)getActivity()).getEditTv().setVisibility(View.VISIBLE);

        // The title view is inflated without a parent and handed to the toolbar helper together
        // with the provider captured in onAttach. The tab listener later changes its text for each
        // tab.
        mTitleText = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_toolbar_text, null);
        mTitleText.setText(R.string.fragment_file_normal_video);
        mToolbarViewGroupFragmentHelper = new ToolbarViewGroupFragmentHelper(mViewGroupProvider, mTitleText);
        mToolbarViewGroupFragmentHelper.onFragmentCreateView(getUserVisibleHint());

        ((ApplicationComponentContext)getActivity().getApplication()).getComponent().inject(this);
        // inject(this) must run before mDeviceConnectionDomain is read below. The presenter gets
        // its own injection and is then given this fragment as its view, so its results arrive in
        // the LYFileView methods further down.
        mPresenter = new LYFilePresenter();
        ((ApplicationComponentContext)getActivity().getApplication()).getComponent().inject(mPresenter);
        mPresenter.attachView(this);

        // The same storage object goes to the download manager singleton, to each list adapter and
        // to the download dialog's adapter.
        mStorage = mDeviceConnectionDomain.getDeviceInfo().getLocalStorage();
        DeviceFileDownloadManager.getImpl().setStorage(mStorage);

        // Each tab shows only an icon, and the order of the addTab calls fixes the positions used
        // in onTabSelected: 0 normal, 1 event, 2 parking, 3 photo.
        ImageView tab_normal = new ImageView(getContext());
        tab_normal.setImageResource(R.drawable.ic_device_video);
        ImageView tab_event = new ImageView(getContext());
        tab_event.setImageResource(R.drawable.ic_device_event_video);
        ImageView tab_parking = new ImageView(getContext());
        tab_parking.setImageResource(R.drawable.ic_device_park_video);
        ImageView tab_photo = new ImageView(getContext());
        tab_photo.setImageResource(R.drawable.ic_device_image);

        // The tabs are added before the listener is registered. Because of this, the automatic
        // selection of the first tab does not run onTabSelected, whose cases use adapters that are
        // only created further down.
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(tab_normal));
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(tab_event));
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(tab_parking));
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(tab_photo));

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // While multi-choice mode is active, switching tabs is reverted
                if(mLongClick){
                    // mSelectIndex still holds the previous tab. Selecting it runs this listener
                    // once more with that position, and since that tab is then the current one,
                    // the nested select ends as a reselection with no further state change.
                    mTabLayout.getTabAt(mSelectIndex).select();
                    return;
                }
                // Each list case stops loading in the adapters being hidden and retries in the one
                // being shown. Before the first successful load it asks the presenter for the
                // list; after that it refills the adapter from the cache.
                switch (position){
                    case 0:
                        mTitleText.setText(R.string.fragment_file_normal_video);
                        mCurrentType = NORMAL;
                        mSelectIndex = 0;
                        // The right toolbar image is the front/rear toggle, so it is shown again
                        // only when recording is not single. The photo case always hides it.
                        if(!PreviewFragment.isSingleRecord())
                            ((FileActivity)getActivity()).getRightImg().setVisibility(View.VISIBLE);

                        mImageFileAdapter.stopLoad();
                        mRoVideoFileAdapter.stopLoad();
                        mVideoFileAdapter.retryLoad();

                        // Normal-tab request codes are 4 for single, 0 for front and 1 for rear.
                        // The matching get...Video callback puts its list into mVideoFileAdapter
                        // only when it receives that code.
                        if(mCameraType == CameraType.Camera_single){
                            if(!mFileLoaded) {
                                // The dialog shown here is dismissed in the getAllRemoteFiles
                                // callback. The request itself is sent 500 ms later from an Rx
                                // timer.
                                mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load), false, null);
                                Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                                    @Override
                                    public void call(Long aLong) {
                                        mPresenter.getAllRemoteFiles(4);
                                    }
                                });
                            } else{
                                // Clearing first and then setting the cached list replaces
                                // whatever list the adapter held before, such as another camera's
                                // files.
                                mVideoFileAdapter.clearFileList();
                                mVideoFileAdapter.setFileList(mSingleVideoFileList, "SINGLE");
                            }
                        } else if(mCameraType == CameraType.Camera_front){
                            if(!mFileLoaded) {
                                mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load), false, null);
                                Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                                    @Override
                                    public void call(Long aLong) {
                                        mPresenter.getAllRemoteFiles(0);
                                    }
                                });
                            } else {
                                mVideoFileAdapter.clearFileList();
                                mVideoFileAdapter.setFileList(mFrontVideoFileList, "FRONT");
                            }
                        } else if(mCameraType == CameraType.Camera_rear){
                            if(!mFileLoaded) {
                                mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load), false, null);
                                Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                                    @Override
                                    public void call(Long aLong) {
                                        mPresenter.getAllRemoteFiles(1);
                                    }
                                });
                            }else{
                                mVideoFileAdapter.clearFileList();
                                mVideoFileAdapter.setFileList(mRearVideoFileList, "REAR");
                            }
                        }

                        // Only the selected tab's layout stays visible; the four cases differ only
                        // in which layout that is.
                        mNormalLayout.setVisibility(View.VISIBLE);
                        mEventLayout.setVisibility(View.GONE);
                        mParkingLayout.setVisibility(View.GONE);
                        mPhotoLayout.setVisibility(View.GONE);
                        break;

                    case 1:
                        mTitleText.setText(R.string.fragment_file_event_video);
                        mCurrentType = EVENT;
                        mSelectIndex = 1;
                        if(!PreviewFragment.isSingleRecord())
                            ((FileActivity)getActivity()).getRightImg().setVisibility(View.VISIBLE);

                        mImageFileAdapter.stopLoad();
                        mVideoFileAdapter.stopLoad();
                        mRoVideoFileAdapter.retryLoad();

                        // Event-tab request codes are 8 for single, 6 for front and 7 for rear,
                        // and they are answered by the getRemoteVideoFileRo... callbacks into
                        // mRoVideoFileAdapter.
                        if(mCameraType == CameraType.Camera_single){
                            if(!mFileLoaded) {
                                mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load), false, null);
                                Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                                    @Override
                                    public void call(Long aLong) {
                                        mPresenter.getAllRemoteFiles(8);
                                    }
                                });
                            } else{
                                mRoVideoFileAdapter.clearFileList();
                                mRoVideoFileAdapter.setFileList(mSingleRoVideoFileList, "SINGLE");
                            }
                        } else if(mCameraType == CameraType.Camera_front){
                            if(!mFileLoaded) {
                                mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load), false, null);
                                Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                                    @Override
                                    public void call(Long aLong) {
                                        mPresenter.getAllRemoteFiles(6);
                                    }
                                });
                            } else{
                                mRoVideoFileAdapter.clearFileList();
                                mRoVideoFileAdapter.setFileList(mFrontRoVideoFileList, "FRONT");
                            }
                        } else if(mCameraType == CameraType.Camera_rear){
                            if(!mFileLoaded) {
                                mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load), false, null);
                                Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                                    @Override
                                    public void call(Long aLong) {
                                        mPresenter.getAllRemoteFiles(7);
                                    }
                                });
                            } else{
                                mRoVideoFileAdapter.clearFileList();
                                mRoVideoFileAdapter.setFileList(mRearRoVideoFileList, "REAR");
                            }
                        }
                        mNormalLayout.setVisibility(View.GONE);
                        mEventLayout.setVisibility(View.VISIBLE);
                        mParkingLayout.setVisibility(View.GONE);
                        mPhotoLayout.setVisibility(View.GONE);
                        break;

                    // The parking tab only changes the title and the visible layout. It stops or
                    // retries no adapter and requests no files.
                    case 2:
                        mTitleText.setText(R.string.fragment_file_parking_video);
                        mCurrentType = PARKING;
                        mSelectIndex = 2;
                        if(!PreviewFragment.isSingleRecord())
                            ((FileActivity)getActivity()).getRightImg().setVisibility(View.VISIBLE);

                        mNormalLayout.setVisibility(View.GONE);
                        mEventLayout.setVisibility(View.GONE);
                        mParkingLayout.setVisibility(View.VISIBLE);
                        mPhotoLayout.setVisibility(View.GONE);
                        break;

                    case 3:
                        mTitleText.setText(R.string.fragment_file_picture);
                        mCurrentType = PHOTO;
                        mSelectIndex = 3;
                        ((FileActivity)getActivity()).getRightImg().setVisibility(View.GONE);

                        mVideoFileAdapter.stopLoad();
                        mImageFileAdapter.retryLoad();

                        // The photo tab uses code 2, and from the cache the front image list,
                        // whatever the camera type.
                        if(!mFileLoaded) {
                            mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load), false, null);
                            Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                                @Override
                                public void call(Long aLong) {
                                    mPresenter.getAllRemoteFiles(2);
                                }
                            });
                        }
                        else {
                            mImageFileAdapter.clearFileList();
                            mImageFileAdapter.setFileList(mFrontImageFileList, "SINGLE");
                        }
                        mNormalLayout.setVisibility(View.GONE);
                        mEventLayout.setVisibility(View.GONE);
                        mParkingLayout.setVisibility(View.GONE);
                        mPhotoLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        // The three adapters get multi-choice callbacks with the same shape. Entering action mode
        // inflates the menu and blocks tab switching, the menu items confirm delete, select all or
        // invert the selection, and leaving the mode unblocks tabs and hides the function bar.
        mVideoFileAdapter = new LYFileAdapter(this, mPresenter, NORMAL, new MultiChoiceListener() {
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
                // The positive button of this confirmation copies the checked items into a list
                // and ends multi-choice mode. The negative button has a null listener, so it only
                // closes the dialog.
                if(item.getItemId() == R.id.action_mode_menu_delete){
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.image_delete)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i(TAG, "delete clicked...............");
                                    Set<Object> ids = mVideoFileAdapter.getCheckedItems();
                                    List<VideoFile> videoFileList = new LinkedList<>();

                                    // The double cast through Set<?> reuses the adapter's
                                    // Set<Object> without copying it. Each element's type is
                                    // checked only when the loop assigns it to a VideoFile.
                                    for(VideoFile id:(Set<VideoFile>)(Set<?>)ids){
                                        videoFileList.add(id);
                                    }
                                    mVideoFileAdapter.finishMultiChoiceMode();
                                }
                            })
                            .show();

                    return true;
                } else if(item.getItemId() == R.id.action_mode_menu_select_all){
                    // Checks every row by position, then redraws all rows at once with
                    // notifyDataSetChanged.
                    int count = mVideoFileAdapter.getItemCount();
                    for(int i = 0; i < count; i++){
                        mVideoFileAdapter.checkItem(i, true);
                    }
                    mVideoFileAdapter.notifyDataSetChanged();
                    return true;
                } else if(item.getItemId() == R.id.action_mode_menu_select_reverse){
                    // Flips each row's checked state. For example, with rows 0 and 2 of three
                    // checked, only row 1 is checked afterwards.
                    int count = mVideoFileAdapter.getItemCount();
                    for(int i = 0; i <count; i++) {
                        if (mVideoFileAdapter.isChecked(i)) {
                            mVideoFileAdapter.checkItem(i, false);
                        } else{
                            mVideoFileAdapter.checkItem(i, true);
                        }
                    }
                    mVideoFileAdapter.notifyDataSetChanged();
                    return true;
                }
                // Returning false reports any other menu item as not handled.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Ends multi-choice mode only if the adapter still reports it as active. It then
                // clears mLongClick and hides the download and delete bar that the edit button
                // showed.
                if (mVideoFileAdapter != null && mVideoFileAdapter.isMultiChoiceMode()){
                    mVideoFileAdapter.finishMultiChoiceMode();
                }
                setTabLayoutClick(false);
                mFileFunctionLayout.setVisibility(View.GONE);
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, Object item, boolean checked) {

            }
        });
        // setHasStableIds has to be set before setAdapter, because RecyclerView rejects the change
        // once the adapter has registered observers.
        mVideoFileAdapter.setStorage(mStorage);
        mVideoFileAdapter.setHasStableIds(true);
        mNormalRv.setLayoutManager(new LinearLayoutManager(getContext()));
        mNormalRv.setAdapter(mVideoFileAdapter);

        // Same callback layout as the normal adapter, this time for the event tab's adapter, which
        // is created with the EVENT type.
        mRoVideoFileAdapter = new LYFileAdapter(this, mPresenter, EVENT, new MultiChoiceListener() {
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
                if(item.getItemId() == R.id.action_mode_menu_delete){
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.image_delete)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i(TAG, "delete clicked...............");
                                    Set<Object> ids = mVideoFileAdapter.getCheckedItems();
                                    List<VideoFile> videoFileList = new LinkedList<>();

                                    for(VideoFile id:(Set<VideoFile>)(Set<?>)ids){
                                        videoFileList.add(id);
                                    }
                                    mRoVideoFileAdapter.finishMultiChoiceMode();
                                }
                            })
                            .show();
                    return true;
                } else if(item.getItemId() == R.id.action_mode_menu_select_all){
                    int count = mRoVideoFileAdapter.getItemCount();
                    for(int i = 0; i < count; i++){
                        mRoVideoFileAdapter.checkItem(i, true);
                    }
                    mRoVideoFileAdapter.notifyDataSetChanged();
                    return true;
                } else if(item.getItemId() == R.id.action_mode_menu_select_reverse){
                    int count = mRoVideoFileAdapter.getItemCount();
                    for(int i = 0; i <count; i++) {
                        if (mRoVideoFileAdapter.isChecked(i)) {
                            mRoVideoFileAdapter.checkItem(i, false);
                        } else{
                            mRoVideoFileAdapter.checkItem(i, true);
                        }
                    }
                    mRoVideoFileAdapter.notifyDataSetChanged();
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                if (mRoVideoFileAdapter != null && mRoVideoFileAdapter.isMultiChoiceMode()){
                    mRoVideoFileAdapter.finishMultiChoiceMode();
                }
                setTabLayoutClick(false);
                mFileFunctionLayout.setVisibility(View.GONE);
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, Object item, boolean checked) {

            }
        });
        mRoVideoFileAdapter.setStorage(mStorage);
        mRoVideoFileAdapter.setHasStableIds(true);
        mEventRv.setLayoutManager(new LinearLayoutManager(getContext()));
        mEventRv.setAdapter(mRoVideoFileAdapter);

        // Same callback layout again, for the photo tab's image adapter, which is created with the
        // PHOTO type.
        mImageFileAdapter = new LYFileAdapter(this, mPresenter, PHOTO, new MultiChoiceListener() {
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
                if(item.getItemId() == R.id.action_mode_menu_delete){
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.image_delete)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i(TAG, "delete clicked...............");
                                    Set<Object> ids = mImageFileAdapter.getCheckedItems();
                                    List<VideoFile> videoFileList = new LinkedList<>();

                                    for(VideoFile id:(Set<VideoFile>)(Set<?>)ids){
                                        videoFileList.add(id);
                                    }
                                    mImageFileAdapter.finishMultiChoiceMode();
                                }
                            })
                            .show();
                    return true;
                } else if(item.getItemId() == R.id.action_mode_menu_select_all){
                    int count = mImageFileAdapter.getItemCount();
                    for(int i = 0; i < count; i++){
                        mImageFileAdapter.checkItem(i, true);
                    }
                    mImageFileAdapter.notifyDataSetChanged();
                    return true;
                } else if(item.getItemId() == R.id.action_mode_menu_select_reverse){
                    int count = mImageFileAdapter.getItemCount();
                    for(int i = 0; i <count; i++) {
                        if (mImageFileAdapter.isChecked(i)) {
                            mImageFileAdapter.checkItem(i, false);
                        } else{
                            mImageFileAdapter.checkItem(i, true);
                        }
                    }
                    mImageFileAdapter.notifyDataSetChanged();
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                if (mImageFileAdapter != null && mImageFileAdapter.isMultiChoiceMode()){
                    mImageFileAdapter.finishMultiChoiceMode();
                }
                setTabLayoutClick(false);
                mFileFunctionLayout.setVisibility(View.GONE);
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, Object item, boolean checked) {

            }
        });
        mImageFileAdapter.setStorage(mStorage);
        mImageFileAdapter.setHasStableIds(true);
        mPhotoRv.setLayoutManager(new LinearLayoutManager(getContext()));
        mPhotoRv.setAdapter(mImageFileAdapter);

        // Maps the current tab to a page and takes that page's checked items and adapter. On the
        // parking page ids stays null, so the user sees the same empty-selection toast as when
        // nothing is checked.
        mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int page = -1;
                // For example, with mCurrentType EVENT the page is 1, so the selection comes from
                // mRoVideoFileAdapter.
                switch (mCurrentType){
                    case NORMAL:
                        page = 0;
                        break;
                    case EVENT:
                        page = 1;
                        break;
                    case PARKING:
                        page = 2;
                        break;
                    case PHOTO:
                        page = 3;
                        break;
                }
                Set<Object> ids = null;
                LYFileAdapter adapter = null;
                switch (page){
                    case 0:
                        ids = mVideoFileAdapter.getCheckedItems();
                        adapter = mVideoFileAdapter;
                        break;
                    case 1:
                        ids = mRoVideoFileAdapter.getCheckedItems();
                        adapter = mRoVideoFileAdapter;
                        break;
                    case 2:
                        break;
                    case 3:
                        ids = mImageFileAdapter.getCheckedItems();
                        adapter = mImageFileAdapter;
                        break;
                }
                if(ids == null || ids.isEmpty()){
                    Toast.makeText(getContext(), getString(R.string.select_empty), Toast.LENGTH_SHORT).show();
                } else{
                    // Builds two lists in one loop over the checked files: the names, and a
                    // BaseFile of name and URL for each. With two checked files, both lists hold
                    // two entries in the same order.
                    List<String> fileList = new LinkedList<>();
                    List<BaseFile> downloadFileList = new LinkedList<>();
                    for(LYRemoteFile lYRemoteFile: (Set<LYRemoteFile>)(Set<?>)ids){
                        fileList.add(lYRemoteFile.getName());
                        downloadFileList.add(new BaseFile(lYRemoteFile.getName(), lYRemoteFile.getUrl()));
                    }

                    // The download adapter gets the current type string and runs inside the
                    // dialog's own RecyclerView.
                    final DownloadFileAdapter downloadFileAdapter = new DownloadFileAdapter(getContext(), mStorage, mCurrentType);
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.view_download_item, null);
                    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.download_rv);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    recyclerView.setAdapter(downloadFileAdapter);

                    downloadFileAdapter.setDownloadFileList(downloadFileList);
                    downloadFileAdapter.setDownloadList(fileList);

                    if(!fileList.isEmpty()){
                        final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
                        // A final copy, so that the anonymous download listener can reach the
                        // adapter chosen above.
                        final LYFileAdapter mFileAdapter = adapter;
                        dialog.setView(view);
                        dialog.setTitle(getString(R.string.download));
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // AlertDialog dismisses the dialog after a negative button's
                                // listener runs; this listener also stops the download adapter.
                                downloadFileAdapter.stopDownload();
                            }
                        });

                        // Back presses and outside touches cannot close the dialog, so it ends
                        // only through the cancel button or the download listener below.
                        dialog.setCancelable(false);
                        dialog.show();

                        // getButton returns the button only after show() has built the dialog, so
                        // the styling has to come after show().
                        Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        cancelButton.setTextSize(18);
                        cancelButton.setTextColor(getResources().getColor(R.color.blacknine));

                        // Both outcomes dismiss the dialog, end multi-choice mode on the adapter
                        // that supplied the selection and unlock tab switching. Only the toast
                        // text differs between them.
                        downloadFileAdapter.setDownloadListener(new DownloadFileAdapter.DownloadFileListener() {
                            @Override
                            public void downloadComplete() {
                                Toast.makeText(getContext(), getString(R.string.download_success), Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                                mFileAdapter.finishMultiChoiceMode();
                                setTabLayoutClick(false);
                            }

                            @Override
                            public void cancelDownload() {
                                Toast.makeText(getContext(), getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                                mFileAdapter.finishMultiChoiceMode();
                                setTabLayoutClick(false);
                            }
                        });
                    }

                }
            }
        });

        // Uses the same page mapping as download. After confirmation the presenter deletes the
        // files, and the result comes back through deleteRemoteFileList or deleteFailed, which
        // dismiss the wait dialog shown in the positive listener.
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int page = -1;
                switch (mCurrentType){
                    case NORMAL:
                        page = 0;
                        break;
                    case EVENT:
                        page = 1;
                        break;
                    case PARKING:
                        page = 2;
                        break;
                    case PHOTO:
                        page = 3;
                        break;
                }
                Set<Object> ids = null;
                switch (page){
                    case 0:
                        ids = mVideoFileAdapter.getCheckedItems();
                        break;
                    case 1:
                        ids = mRoVideoFileAdapter.getCheckedItems();
                        break;
                    case 2:
                        break;
                    case 3:
                        ids = mImageFileAdapter.getCheckedItems();
                        break;
                }
                if(ids == null || ids.isEmpty()){
                    Toast.makeText(getContext(), getString(R.string.select_empty), Toast.LENGTH_SHORT).show();
                } else {
                    List<LYRemoteFile> videoFileList = new LinkedList<>();
                    // Copies the checked set into a list that the confirm listener captures, so
                    // the presenter gets a List rather than the adapter's Set.
                    for(LYRemoteFile file: (Set<LYRemoteFile>) (Set<?>) ids){
                        videoFileList.add(file);
                    }
                    if (!videoFileList.isEmpty()) {
                        AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
                        dialog.setTitle(getString(R.string.image_delete));
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.chose_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

                        // The buttons exist only after show(), so they are looked up and styled
                        // here.
                        Button yesButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                        yesButton.setTextSize(18);
                        yesButton.setTextColor(getResources().getColor(R.color.blacknine));
                        cancelButton.setTextSize(18);
                        cancelButton.setTextColor(getResources().getColor(R.color.blacknine));
                    }
                }
            }
        });

        mCancleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // With single recording the toggle image is hidden, but its click listener is still set
        // below.
        if(PreviewFragment.isSingleRecord()){
            ((FileActivity)getActivity()).getRightImg().setVisibility(View.GONE);
        }
        ((FileActivity)getActivity()).getRightImg().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: ----------------");
                // This dialog is dismissed inside getFileList when the cache is used or the parking
                // tab is shown, or by getAllRemoteFiles once a request returns.
                mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load),false, null);
                // Toggle between front and rear camera files
                if(mCameraType == CameraType.Camera_front) { mCameraType = CameraType.Camera_rear;}
                else if(mCameraType == CameraType.Camera_rear) { mCameraType = CameraType.Camera_front;}
                // getFileList picks the list for the new camera and the current tab. With
                // Camera_single neither branch above changes the type, so the same list is shown
                // again.
                getFileList();
            }
        });
        ((FileActivity)getActivity()).getEditTv().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts multi-choice mode on the current tab's adapter. The parking tab has no
                // adapter, so nothing starts there and the function bar stays hidden.
                int page = -1;
                switch (mCurrentType){
                    case NORMAL:
                        page = 0;
                        break;
                    case EVENT:
                        page = 1;
                        break;
                    case PARKING:
                        page = 2;
                        break;
                    case PHOTO:
                        page = 3;
                        break;
                }
                switch (page){
                    case 0:
                        mVideoFileAdapter.startMultiChoiceMode();
                        break;
                    case 1:
                        mRoVideoFileAdapter.startMultiChoiceMode();
                        break;
                    case 2:
                        break;
                    case 3:
                        mImageFileAdapter.startMultiChoiceMode();
                        break;
                }
                if(!mCurrentType.equals(PARKING))   mFileFunctionLayout.setVisibility(View.VISIBLE);
            }
        });

        // Shown on every view creation; the getAllRemoteFiles callback for the onResume request or
        // the timer below dismisses it.
        mWaitProgress = CustomProgress.show(getContext(), getString(R.string.wait_for_load),false, null);
        // Dismiss the loading dialog after 10 seconds at the latest
        Observable.timer(10, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        // The null check covers a dialog that was already dismissed. If another
                        // wait dialog was shown in the meantime, this dismisses that newer one
                        // instead.
                        if(mWaitProgress != null)
                            { mWaitProgress.dismiss(); mWaitProgress = null; }
                    }
                });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Until a non-null list has arrived, every resume requests front videos (code 0) after 2
        // seconds. That matches the initial normal tab and front camera, so
        // getRemoteVideoFileFront fills the visible list.
        if(!mFileLoaded) {
            Observable.timer(2000, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {
                    mPresenter.getAllRemoteFiles(0);
                }
            });
        }
    }

    /**
     * Writes the flag that onTabSelected reads. It is set to true when an adapter enters action
     * mode, and to false when the mode ends or a download finishes.
     */
    public void setTabLayoutClick(boolean longClick){
        Log.i(TAG, "setTabLayoutClick: ");
        mLongClick = longClick;
    }

    @Override
    public void onDestroyView() {
        // Paired with the onFragmentCreateView call in onCreateView, and made while the fragment's
        // view still exists.
        mToolbarViewGroupFragmentHelper.onFragmentDestroyView();
        super.onDestroyView();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The toolbar provider is optional here, while both executor interfaces are required and
        // attaching throws without them. onCreateView runs after this, so the provider is known by
        // the time it is used.
        if (context instanceof ToolbarViewGroupProvider) {
            mViewGroupProvider = (ToolbarViewGroupProvider) context;
        }
        if (context instanceof ChangeFragmentExecutor) {
            mChangeFragmentExecutor = (ChangeFragmentExecutor) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ChangeFragmentExecutor");
        }
        if (context instanceof ChangeActivityExecutor) {
            mChangeActivityExecutor = (ChangeActivityExecutor) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ChangeActivityExecutor");
        }
    }

    @Override
    public void onDetach() {
        // Drops the activity references taken in onAttach so the fragment does not hold them once
        // it is detached.
        mViewGroupProvider = null;
        mChangeActivityExecutor = null;
        mChangeFragmentExecutor = null;
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can run before onCreateView creates the helper. In that case the helper gets the
        // hint later through getUserVisibleHint in onCreateView.
        if (mToolbarViewGroupFragmentHelper != null) {
            mToolbarViewGroupFragmentHelper.onFragmentSetUserVisibleHint(isVisibleToUser);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first means the menu holds only the camera type menu's items.
        menu.clear();
        inflater.inflate(R.menu.device_camera_type_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes the whole activity instead of popping back to an earlier
        // fragment.
        if (item.getItemId() == android.R.id.home) {
            Log.i(TAG, "Back press");
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void getAllRemoteFiles(List<LYRemoteFile> fileList, int type) {
        if(mWaitProgress != null){
            mWaitProgress.dismiss();
            mWaitProgress = null;
        }
        if(fileList != null) mFileLoaded = true;
    }

    /**
     * Each of the nine list callbacks logs the names, replaces its cache with the received list
     * and shows it only when type equals its own code, which is 0 here. A callback carrying
     * another code only updates the cache. fileList must not be null, since size() is called on
     * it.
     */
    @Override
    public void getRemoteVideoFileFront(List<LYRemoteFile> fileList, int type) {
        if(fileList.size()>0){
            for(LYRemoteFile file: fileList){
                Log.d(TAG, "getRemoteVideoFileFront: name = " + file.getName());
            }
        }
        mFrontVideoFileList = fileList;
        if(type == 0) mVideoFileAdapter.setFileList(mFrontVideoFileList, "FRONT");
    }

    /**
     * Code 1 sends rear-camera videos to the normal tab's adapter.
     */
    @Override
    public void getRemoteVideoFileRear(List<LYRemoteFile> fileList, int type) {
        if(fileList.size()>0){
            for(LYRemoteFile file: fileList){
                Log.d(TAG, "getRemoteVideoFileRear: name = " + file.getName());
            }
        }
        mRearVideoFileList = fileList;
        if(type == 1) mVideoFileAdapter.setFileList(mRearVideoFileList, "REAR");
    }

    /**
     * Code 2 is the photo tab's request code and shows the front images.
     */
    @Override
    public void getRemoteImageFileFront(List<LYRemoteFile> fileList, int type) {
        if(fileList.size()>0){
            for(LYRemoteFile file: fileList){
                Log.d(TAG, "getRemoteImageFileFront: name = " + file.getName());
            }
        }
        mFrontImageFileList = fileList;
        if(type == 2) mImageFileAdapter.setFileList(mFrontImageFileList, "FRONT");
    }

    /**
     * Code 3 puts rear-camera images into the photo adapter.
     */
    @Override
    public void getRemoteImageFileRear(List<LYRemoteFile> fileList, int type) {
        if(fileList.size()>0){
            for(LYRemoteFile file: fileList){
                Log.d(TAG, "getRemoteImageFileRear: name = " + file.getName());
            }
        }
        mRearImageFileList = fileList;
        if(type == 3) mImageFileAdapter.setFileList(mRearImageFileList, "REAR");
    }

    /**
     * Code 4 sends single-camera videos to the normal tab's adapter.
     */
    @Override
    public void getRemoteVideoFileSingle(List<LYRemoteFile> fileList, int type) {
        if(fileList.size()>0){
            for(LYRemoteFile file: fileList){
                Log.d(TAG, "getRemoteVideoFileSingle: name = " + file.getName());
            }
        }
        mSingleVideoFileList = fileList;
        if(type == 4) mVideoFileAdapter.setFileList(mSingleVideoFileList, "SINGLE");
    }

    /**
     * Code 5 puts single-camera images into the photo adapter.
     */
    @Override
    public void getRemoteImageFileSingle(List<LYRemoteFile> fileList, int type) {
        if(fileList.size()>0){
            for(LYRemoteFile file: fileList){
                Log.d(TAG, "getRemoteImageFileSingle: name = " + file.getName());
            }
        }
        mSingleImageFileList = fileList;
        if(type == 5) mImageFileAdapter.setFileList(mSingleImageFileList, "SINGLE");
    }

    /**
     * Code 6 sends front event videos to mRoVideoFileAdapter.
     */
    @Override
    public void getRemoteVideoFileRoFront(List<LYRemoteFile> fileList, int type) {
        if(fileList.size()>0){
            for(LYRemoteFile file: fileList){
                Log.d(TAG, "getRemoteVideoFileRoFront: name = " + file.getName());
            }
        }
        mFrontRoVideoFileList = fileList;
        if(type == 6) mRoVideoFileAdapter.setFileList(mFrontRoVideoFileList, "FRONT");
    }

    /**
     * Code 7 sends rear event videos to mRoVideoFileAdapter.
     */
    @Override
    public void getRemoteVideoFileRoRear(List<LYRemoteFile> fileList, int type) {
        if(fileList.size()>0){
            for(LYRemoteFile file: fileList){
                Log.d(TAG, "getRemoteVideoFileRoRear: name = " + file.getName());
            }
        }
        mRearRoVideoFileList = fileList;
        if(type == 7) mRoVideoFileAdapter.setFileList(mRearRoVideoFileList, "REAR");
    }

    /**
     * Code 8 sends single-camera event videos to mRoVideoFileAdapter.
     */
    @Override
    public void getRemoteVideoFileRoSingle(List<LYRemoteFile> fileList, int type) {
        if(fileList.size()>0){
            for(LYRemoteFile file: fileList){
                Log.d(TAG, "getRemoteVideoFileRoSingle: name = " + file.getName());
            }
        }
        mSingleRoVideoFileList = fileList;
        if(type == 8) mRoVideoFileAdapter.setFileList(mSingleRoVideoFileList, "SINGLE");
    }

    /**
     * Called after a successful delete. It removes the files from the current tab's adapter and
     * from the cache for the current camera, so a later switch served from the cache does not
     * bring them back. removeAll matches entries through LYRemoteFile.equals. For example,
     * deleting two files on the event tab with the front camera removes both from
     * mRoVideoFileAdapter and from mFrontRoVideoFileList.
     */
    @Override
    public void deleteRemoteFileList(List<LYRemoteFile> deleteFileList) {
        int index = -1;
        switch (mCurrentType){
            case NORMAL:
                index = 0;
                break;
            case EVENT:
                index = 1;
                break;
            case PARKING:
                index = 2;
                break;
            case PHOTO:
                index = 3;
                break;
        }
        switch (index){
            case 0:
                // The normal and event cases end multi-choice mode before removing rows, while the
                // photo case ends it afterwards.
                mVideoFileAdapter.finishMultiChoiceMode();
                mVideoFileAdapter.deleteFileList(deleteFileList);
                if(mCameraType == CameraType.Camera_front){
                    mFrontVideoFileList.removeAll(deleteFileList);
                } else if(mCameraType == CameraType.Camera_rear){
                    mRearVideoFileList.removeAll(deleteFileList);
                } else if(mCameraType == CameraType.Camera_single){
                    mSingleVideoFileList.removeAll(deleteFileList);
                }
                break;
            case 1:
                mRoVideoFileAdapter.finishMultiChoiceMode();
                mRoVideoFileAdapter.deleteFileList(deleteFileList);
                if(mCameraType == CameraType.Camera_front){
                    mFrontRoVideoFileList.removeAll(deleteFileList);
                } else if(mCameraType == CameraType.Camera_rear){
                    mRearRoVideoFileList.removeAll(deleteFileList);
                } else if(mCameraType == CameraType.Camera_single){
                    mSingleRoVideoFileList.removeAll(deleteFileList);
                }
                break;
            // Parking has no list, but the wait dialog is still dismissed and the success toast is
            // still shown below.
            case 2:
                break;
            case 3:
                mImageFileAdapter.deleteFileList(deleteFileList);
                if(mCameraType == CameraType.Camera_front){
                    mFrontImageFileList.removeAll(deleteFileList);
                } else if(mCameraType == CameraType.Camera_rear){
                    mRearImageFileList.removeAll(deleteFileList);
                } else if(mCameraType == CameraType.Camera_single){
                    mSingleImageFileList.removeAll(deleteFileList);
                }
                mImageFileAdapter.finishMultiChoiceMode();
                break;
        }
        if(mWaitProgress != null){
            mWaitProgress.dismiss();
            mWaitProgress = null;
        }
        Toast.makeText(getContext(), getString(R.string.file_delete_success), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void deleteFailed() {
        if(mWaitProgress != null){
            mWaitProgress.dismiss();
            mWaitProgress = null;
        }
        Toast.makeText(getContext(), getString(R.string.file_delete_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the list for the current tab and camera. Before the first successful load it sends the
     * matching request code at once, and the getAllRemoteFiles callback then dismisses the wait
     * dialog. After that it sets the cached list and dismisses the dialog itself, without clearing
     * the adapter first.
     */
    public void getFileList(){
        int index = -1;
        switch (mCurrentType){
            case NORMAL:
                index = 0;
                break;
            case EVENT:
                index = 1;
                break;
            case PARKING:
                index = 2;
                break;
            case PHOTO:
                index = 3;
                break;
        }
        // For example, with mCurrentType EVENT and mCameraType Camera_rear the index is 1, and
        // before loading, code 7 is sent; getRemoteVideoFileRoRear answers it.
        switch (index){
            case 0:
                if(mCameraType == CameraType.Camera_front){
                    if(!mFileLoaded) {
                        mPresenter.getAllRemoteFiles(0);
                    } else {
                        mVideoFileAdapter.setFileList(mFrontVideoFileList, "FRONT");
                        if(mWaitProgress != null){
                            mWaitProgress.dismiss();
                            mWaitProgress = null;
                        }
                    }
                } else if(mCameraType == CameraType.Camera_rear){
                    if(!mFileLoaded) {
                        mPresenter.getAllRemoteFiles(1);
                    } else {
                        mVideoFileAdapter.setFileList(mRearVideoFileList, "REAR");
                        if(mWaitProgress != null){
                            mWaitProgress.dismiss();
                            mWaitProgress = null;
                        }
                    }
                } else if(mCameraType == CameraType.Camera_single){
                    if(!mFileLoaded) {
                        mPresenter.getAllRemoteFiles(4);
                    } else{
                        mVideoFileAdapter.setFileList(mSingleVideoFileList, "SINGLE");
                        if(mWaitProgress != null){
                            mWaitProgress.dismiss();
                            mWaitProgress = null;
                        }
                    }
                }
                break;
            case 1:
                if(mCameraType == CameraType.Camera_front){
                    if(!mFileLoaded) {
                        mPresenter.getAllRemoteFiles(6);
                    } else {
                        mRoVideoFileAdapter.setFileList(mFrontRoVideoFileList, "FRONT");
                        if(mWaitProgress != null){
                            mWaitProgress.dismiss();
                            mWaitProgress = null;
                        }
                    }
                } else if(mCameraType == CameraType.Camera_rear){
                    if(!mFileLoaded) {
                        mPresenter.getAllRemoteFiles(7);
                    } else {
                        mRoVideoFileAdapter.setFileList(mRearRoVideoFileList, "REAR");
                        if(mWaitProgress != null){
                            mWaitProgress.dismiss();
                            mWaitProgress = null;
                        }
                    }
                } else if(mCameraType == CameraType.Camera_single){
                    if(!mFileLoaded) {
                        mPresenter.getAllRemoteFiles(8);
                    } else {
                        mRoVideoFileAdapter.setFileList(mSingleRoVideoFileList, "SINGLE");
                        if(mWaitProgress != null){
                            mWaitProgress.dismiss();
                            mWaitProgress = null;
                        }
                    }
                }
                break;
            case 2:
                // The parking tab has no list to load, so the wait dialog from the camera switch
                // is dismissed here.
                if(mWaitProgress != null){
                    mWaitProgress.dismiss();
                    mWaitProgress = null;
                }
                break;
            // The photo tab uses code 2 and the front image cache for every camera type, so
            // toggling the camera shows the same images.
            case 3:
                if(!mFileLoaded) {
                    mPresenter.getAllRemoteFiles(2);
                } else {
                    mImageFileAdapter.setFileList(mFrontImageFileList, "FRONT");
                    if(mWaitProgress != null){
                        mWaitProgress.dismiss();
                        mWaitProgress = null;
                    }
                }
                break;
        }
    }
}
