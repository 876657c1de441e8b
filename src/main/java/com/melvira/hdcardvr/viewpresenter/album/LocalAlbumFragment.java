/*
 * Shows locally stored files as two tabbed, date-headed lists, one for videos and one for images,
 * and lets the user delete files from them. onCreateView binds the views, creates and attaches an
 * AlbumPresenter and builds one adapter per list. onResume asks the presenter for files, and they
 * arrive through localFilesLoaded. Deleting starts when the activity's edit view puts the current
 * tab's adapter into multi-choice mode; a confirm dialog passes the checked LocalFile items to the
 * presenter, which reports back through localFilesDelete. The tab listener, the click handlers and
 * both action-mode callbacks share mCurrentType, mSelectIndex and mMultiChose to keep the visible
 * list, the selection and the delete target in step.
 */
package com.melvira.hdcardvr.viewpresenter.album;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.melvira.hdcardvr.domain.localfiles.DateGroupedFiles;
import com.melvira.hdcardvr.domain.localfiles.LocalFile;
import com.melvira.hdcardvr.viewpresenter.ChangeActivityExecutor;
import com.melvira.hdcardvr.viewpresenter.ChangeFragmentExecutor;
import com.melvira.multichoiceadapter.MultiChoiceListener;
import com.melvira.support.view.toolbar.ToolbarViewGroupFragmentHelper;
import com.melvira.support.view.toolbar.ToolbarViewGroupProvider;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class LocalAlbumFragment extends Fragment implements AlbumView{

    private static final String TAG = "LocalAlbumFragment";
    /**
     * These are the only values mCurrentType takes, and they also serve as labels in the
     * edit-click switch, so they must stay compile-time constants.
     */
    public static final String IMAGE = "Image";
    public static final String VIDEO = "Video";

    @BindView(R.id.video_tab_layout)TabLayout mTabLayout;
    @BindView(R.id.video_list)StickyListHeadersListView mVideoRv;
    @BindView(R.id.image_list)StickyListHeadersListView mImageRv;
    @BindView(R.id.video_file_layout)LinearLayout mVideoLayout;
    @BindView(R.id.image_file_layout)LinearLayout mImageLayout;
    @BindView(R.id.file_function_layout)LinearLayout mDeleteLayout;
    @BindView(R.id.delete_btn)ImageView mDeleteImage;
    private LocalVideoFilesAdapter mVideoFileAdapter;
    private LocalImageFilesAdapter mImageFileAdapter;
    /**
     * Starts as VIDEO to match tab 0, the first tab added.
     */
    private String mCurrentType = VIDEO;
    /**
     * Set to true once files for the current view have arrived; onCreateView resets it.
     */
    private boolean mLoadFiles = false;
    /**
     * True while a list is in multi-choice mode; while it is set, the tab listener holds the user
     * on the tab being edited.
     */
    private boolean mMultiChose = false;
    /**
     * Position of the last tab the listener accepted (0 video, 1 image); the listener selects it
     * again when it refuses a switch.
     */
    public int mSelectIndex = 0;

    /**
     * Created in onCreateView, so each new view gets a fresh presenter.
     */
    private AlbumPresenter mPresenter;

    private ToolbarViewGroupFragmentHelper mToolbarViewGroupFragmentHelper;
    private ToolbarViewGroupProvider mViewGroupProvider;

    private ChangeFragmentExecutor mChangeFragmentExecutor;
    private ChangeActivityExecutor mChangeActivityExecutor;


    /**
     * The framework needs this empty public constructor to re-create the fragment.
     */
    public LocalAlbumFragment() {
    }

    public static LocalAlbumFragment newInstance() {
        return new LocalAlbumFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_local_album, container, false);
        // Fills the @BindView fields; every use of those fields below depends on this running
        // first.
        ButterKnife.bind(this, rootView);

        // Toolbar title view, inflated without a parent and handed to the toolbar helper below.
        TextView textView =  (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_toolbar_text, null);
        textView.setText(R.string.tabbar_album);
        ((AlbumActivity)getActivity()).getEditTv().setVisibility(View.VISIBLE);
        // mViewGroupProvider was set in onAttach, which runs before onCreateView; it stays null if
        // the host is not a ToolbarViewGroupProvider.
        mToolbarViewGroupFragmentHelper = new ToolbarViewGroupFragmentHelper(mViewGroupProvider, textView);
        // Passes the current visibility hint, since setUserVisibleHint may have run before this
        // helper existed.
        mToolbarViewGroupFragmentHelper.onFragmentCreateView(this.getUserVisibleHint());

        ((ApplicationComponentContext)getActivity().getApplication()).getComponent().inject(this);

        // The presenter is injected before attachView, so its dependencies are in place before it
        // is linked to this view.
        mPresenter = new AlbumPresenter();
        ((ApplicationComponentContext)getActivity().getApplication()).getComponent().inject(mPresenter);
        mPresenter.attachView(this);

        // The order of the addTab calls below makes tab 0 the video tab and tab 1 the image tab,
        // and the listener's switch relies on that.
        ImageView video = new ImageView(getContext());
        video.setImageResource(R.drawable.ic_device_video);

        ImageView image = new ImageView(getContext());
        image.setImageResource(R.drawable.ic_device_image);

        // One tab for videos, one for images
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(video));
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(image));

        // The listener is added after both tabs exist, so the automatic selection of the first tab
        // does not reach it; mCurrentType keeps its VIDEO default.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int selectIndex = tab.getPosition();

                // Example: while videos are being edited (mSelectIndex 0), a tap on tab 1 selects
                // tab 0 again. The nested onTabSelected for tab 0 then selects a tab that is
                // already selected, which goes to the empty onTabReselected, so the bounce stops
                // after one round.
                if(mMultiChose == true){
                    // Tab switching is locked while in multi-choice mode
                    mTabLayout.getTabAt(mSelectIndex).select();
                }else{
                    // Only the visible layout and the delete target change; both lists keep their
                    // adapters and data.
                    switch (selectIndex) {
                        case 0:
                            mCurrentType = VIDEO;
                            mSelectIndex = 0;
                            mImageLayout.setVisibility(View.GONE);
                            mVideoLayout.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            mCurrentType = IMAGE;
                            mSelectIndex = 1;
                            mVideoLayout.setVisibility(View.GONE);
                            mImageLayout.setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The delete button acts on the adapter that mCurrentType names. With nothing checked it
        // shows a toast instead of a dialog.
        mDeleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mCurrentType.equals(VIDEO)){
                    if(mVideoFileAdapter.getCheckedItems().isEmpty()){
                        CharSequence text = getString(R.string.select_empty);
                        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                    }else {
                        // create() rather than show() on the builder keeps a reference to the
                        // dialog, so its buttons can be styled once it is shown.
                        AlertDialog builder = new AlertDialog.Builder(getContext()).create();
                        builder.setTitle(R.string.image_delete);
                        builder.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        // Confirming copies the checked set into a list, hands the list to the
                        // presenter, then leaves multi-choice mode and clears mMultiChose so the
                        // tabs can switch again.
                        builder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Log.i(TAG, "delete clicked...............");
                                Set<Object> localFileSet = mVideoFileAdapter.getCheckedItems();
                                List<LocalFile> localFiles = new LinkedList<LocalFile>();
                                // The cast through raw Set reinterprets the adapter's Set<Object>.
                                // It holds only if every checked item is a LocalFile; otherwise
                                // the loop throws ClassCastException.
                                for (LocalFile file : (Set<LocalFile>) (Set) localFileSet) {
                                    localFiles.add(file);
                                }
                                // The presenter receives the copied list, so that list does not
                                // depend on the adapter's selection after finishMultiChoiceMode.
                                mPresenter.localFilesDelete(localFiles);
                                mVideoFileAdapter.finishMultiChoiceMode();
                                mMultiChose = false;
                            }
                        });
                        builder.show();
                        // AlertDialog returns its buttons only after the dialog has been shown, so
                        // this styling must come after show().
                        Button positive = builder.getButton(AlertDialog.BUTTON_POSITIVE);
                        Button negative = builder.getButton(AlertDialog.BUTTON_NEGATIVE);
                        positive.setTextSize(18);
                        positive.setTextColor(getResources().getColor(R.color.blacknine));
                        negative.setTextSize(18);
                        negative.setTextColor(getResources().getColor(R.color.blacknine));
                    }

                }else if(mCurrentType.equals(IMAGE)){
                    // Same flow as the video branch, run against the image adapter.
                    if(mImageFileAdapter.getCheckedItems().isEmpty()){
                        CharSequence text = getString(R.string.select_empty);
                        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                    }else {
                        AlertDialog builder = new AlertDialog.Builder(getContext()).create();
                        builder.setTitle(R.string.image_delete);
                        builder.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        builder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Log.i(TAG, "delete clicked...............");
                                Set<Object> localFileSet = mImageFileAdapter.getCheckedItems();
                                List<LocalFile> localFiles = new LinkedList<LocalFile>();
                                for (LocalFile file : (Set<LocalFile>) (Set) localFileSet) {
                                    localFiles.add(file);
                                }
                                mPresenter.localFilesDelete(localFiles);
                                mImageFileAdapter.finishMultiChoiceMode();
                                mMultiChose = false;
                            }
                        });
                        builder.show();
                        Button positive = builder.getButton(AlertDialog.BUTTON_POSITIVE);
                        Button negative = builder.getButton(AlertDialog.BUTTON_NEGATIVE);
                        positive.setTextSize(18);
                        positive.setTextColor(getResources().getColor(R.color.blacknine));
                        negative.setTextSize(18);
                        negative.setTextColor(getResources().getColor(R.color.blacknine));
                    }
                }
            }
        });
        ((AlbumActivity)getActivity()).getEditTv().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before multi-choice starts, so the tab lock applies from this
                // tap on.
                mMultiChose = true;
                switch(mCurrentType){
                    case VIDEO:
                        mVideoFileAdapter.startMultiChoiceMode();
                        break;
                    case IMAGE:
                        mImageFileAdapter.startMultiChoiceMode();
                        break;
                }
            }
        });

        // Action-mode callbacks for the video list. They show the delete bar when the mode starts
        // and hide it when it ends, and their menu actions touch only mVideoFileAdapter.
        mVideoFileAdapter = new LocalVideoFilesAdapter(mPresenter, this, getActivity(), new MultiChoiceListener() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_multi_choice_action, menu);
                mDeleteLayout.setVisibility(View.VISIBLE);
                // Returning true lets the action mode start; returning false would cancel it.
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if(item.getItemId() == R.id.action_mode_menu_delete){
                    // Menu delete follows the same confirm-then-copy flow as the delete button.
                    // Its cancel button has a null listener, so it only closes the dialog.
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.image_delete)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Log.i(TAG, "delete clicked...............");
                                    Set<Object> localFileSet = mVideoFileAdapter.getCheckedItems();
                                    List<LocalFile> localFiles = new LinkedList<LocalFile>();
                                    for(LocalFile file : (Set<LocalFile>) (Set) localFileSet) {
                                        localFiles.add(file);
                                    }
                                    mPresenter.localFilesDelete(localFiles);
                                    mVideoFileAdapter.finishMultiChoiceMode();
                                }
                            })
                            .show();
                    // true marks the item as handled; any other id falls through to return false.
                    return true;
                }else if(item.getItemId() == R.id.action_mode_menu_select_all){
                    // Checks every position from 0 to getCount() - 1, then redraws the list; an
                    // empty list leaves nothing checked.
                    int countCount = mVideoFileAdapter.getCount();
                    for(int i = 0; i < countCount; i ++){
                        mVideoFileAdapter.checkItem(i, true);
                    }
                    mVideoFileAdapter.notifyDataSetChanged();
                    return true;
                }else if(item.getItemId() == R.id.action_mode_menu_select_reverse){
                    // Inverts each position. Example: with 4 items and 0 and 2 checked, the list
                    // ends with 1 and 3 checked.
                    int countCount = mVideoFileAdapter.getCount();
                    for(int i = 0; i < countCount; i ++){
                        if(mVideoFileAdapter.isChecked(i)){
                            mVideoFileAdapter.checkItem(i, false);
                        }else{
                            mVideoFileAdapter.checkItem(i, true);
                        }
                    }
                    mVideoFileAdapter.notifyDataSetChanged();
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // If the adapter has already left multi-choice mode, the finish call and the
                // hiding of the bar are skipped; mMultiChose is cleared in every case.
                if (mVideoFileAdapter != null && mVideoFileAdapter.isMultiChoiceMode()) {
                    mVideoFileAdapter.finishMultiChoiceMode();
                    mDeleteLayout.setVisibility(View.GONE);
                }
                mMultiChose = false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, Object item, boolean checked) {
            }

        });
        // Same callbacks for the image list, bound to mImageFileAdapter.
        mImageFileAdapter = new LocalImageFilesAdapter(mPresenter, this, getActivity(), new MultiChoiceListener() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_multi_choice_action, menu);
                mDeleteLayout.setVisibility(View.VISIBLE);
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
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Log.i(TAG, "delete clicked...............");
                                    Set<Object> localFileSet = mImageFileAdapter.getCheckedItems();
                                    List<LocalFile> localFiles = new LinkedList<LocalFile>();
                                    for(LocalFile file : (Set<LocalFile>) (Set) localFileSet) {
                                        localFiles.add(file);
                                    }
                                    mPresenter.localFilesDelete(localFiles);
                                    mImageFileAdapter.finishMultiChoiceMode();
                                }
                            })
                            .show();
                    return true;
                }else if(item.getItemId() == R.id.action_mode_menu_select_all){
                    int countCount = mImageFileAdapter.getCount();
                    for(int i = 0; i < countCount; i ++){
                        mImageFileAdapter.checkItem(i, true);
                    }
                    mImageFileAdapter.notifyDataSetChanged();
                    return true;
                }else if(item.getItemId() == R.id.action_mode_menu_select_reverse){
                    int countCount = mImageFileAdapter.getCount();
                    for(int i = 0; i < countCount; i ++){
                        if(mImageFileAdapter.isChecked(i)){
                            mImageFileAdapter.checkItem(i, false);
                        }else{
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
                if (mImageFileAdapter != null && mImageFileAdapter.isMultiChoiceMode()) {
                    mImageFileAdapter.finishMultiChoiceMode();
                    mDeleteLayout.setVisibility(View.GONE);
                }
                mMultiChose = false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, Object item, boolean checked) {
            }

        });

        // The executors come from onAttach, which throws for any host lacking them, so they are
        // non-null here.
        mVideoFileAdapter.setChangeFragmentExecutor(mChangeFragmentExecutor);
        mVideoFileAdapter.setChangeActivityExecutor(mChangeActivityExecutor);
        mVideoRv.setAdapter(mVideoFileAdapter);
        mImageFileAdapter.setChangeFragmentExecutor(mChangeFragmentExecutor);
        mImageFileAdapter.setChangeActivityExecutor(mChangeActivityExecutor);
        mImageRv.setAdapter(mImageFileAdapter);
        // Reset for each new view, so onResume requests files again after the view is re-created.
        mLoadFiles = false;
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads once per view. After localFilesLoaded sets mLoadFiles, later resumes skip the request.
        if (mLoadFiles == false) {
            mPresenter.localFilesLoaded(false);
        }
    }


    @Override
    public void onDestroyView() {
        // The toolbar helper hears of the view teardown before the framework's own onDestroyView
        // runs.
        mToolbarViewGroupFragmentHelper.onFragmentDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The toolbar provider is optional and stays null otherwise. Both executors are required,
        // and a host without them fails here at attach time.
        if (context instanceof ToolbarViewGroupProvider) {
            mViewGroupProvider = (ToolbarViewGroupProvider) context;
        }

        if(context instanceof  ChangeFragmentExecutor){
            mChangeFragmentExecutor = (ChangeFragmentExecutor) context;
        }else {
            throw new RuntimeException(context.toString()
                    + " must implement ChangeFragmentExecutor");
        }

        if(context instanceof ChangeActivityExecutor){
            mChangeActivityExecutor = (ChangeActivityExecutor) context;
        }else {
            throw new RuntimeException(context.toString()
                    + " must implement ChangeActivityExecutor");
        }
    }

    @Override
    public void onDetach() {
        // Drops the references to the host, so a detached fragment keeps no hold on its activity.
        mViewGroupProvider = null;
        mChangeActivityExecutor = null;
        mChangeFragmentExecutor = null;
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The helper is null until onCreateView runs, and this method can be called earlier;
        // onCreateView then passes the current hint itself.
        if (mToolbarViewGroupFragmentHelper != null) {
            mToolbarViewGroupFragmentHelper.onFragmentSetUserVisibleHint(isVisibleToUser);
        }

        if (this.getUserVisibleHint()) {
            Log.i(TAG, "setUserVisibleHint: true");
        }
    }

    @Override
    public void localFilesLoaded(List<DateGroupedFiles> dateGroupedFiles) {
        // Both adapters receive the same list of date groups.
        mVideoFileAdapter.setDateGroupedFiles(dateGroupedFiles);
        mImageFileAdapter.setDateGroupedFiles(dateGroupedFiles);
        mLoadFiles = true;
    }

    @Override
    public void localFilesDelete(List<LocalFile> localFiles) {

        // The files are removed from the adapter of the tab showing when this callback arrives;
        // each file goes to one adapter only.
        if(mCurrentType.equals(VIDEO)){
            for(LocalFile file : localFiles){
                Log.i(TAG, "name: " +file.getName());
                mVideoFileAdapter.onDeleteFile(file);
            }
        }else if(mCurrentType.equals(IMAGE)){
            for(LocalFile file : localFiles){
                Log.i(TAG, "name: " +file.getName());
                mImageFileAdapter.onDeleteFile(file);
            }
        }
    }
}
