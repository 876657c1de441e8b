/*
 * Shows local album files grouped by date in a sticky-header list, with a multi-select action mode
 * for delete, select all and invert selection. onAttach takes the toolbar provider and two
 * required executors from the host; onCreateView then binds views, sets up the toolbar title,
 * injects both the fragment and a new AlbumPresenter, attaches itself as the presenter's view and
 * builds the adapter around them. Each onResume asks the presenter to load files, and the
 * presenter answers through localFilesLoaded with the date groups. A confirmed delete goes to the
 * presenter, which answers through localFilesDelete with the list the delete emits, and those
 * files are removed from the adapter one by one.
 */
package com.melvira.hdcardvr.viewpresenter.album;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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

/**
 * 本地视频列表界面
 *
 * 包含删除
 */

public class AlbumFragment extends Fragment implements AlbumView {

    private static final String TAG = "AlbumFragment";

    /**
     * Created anew in each onCreateView, so a recreated view gets a fresh presenter.
     */
    private AlbumPresenter mPresenter;

    /**
     * Optional: stays null when the host activity is not a ToolbarViewGroupProvider.
     */
    private ToolbarViewGroupProvider mViewGroupProvider;
    private ToolbarViewGroupFragmentHelper mToolbarViewGroupFragmentHelper;

    /**
     * Required executors, taken from the host in onAttach and cleared in onDetach.
     */
    private ChangeFragmentExecutor mChangeFragmentExecutor;
    private ChangeActivityExecutor mChangeActivityExecutor;

    private LocalFilesAdapter mLocalFilesAdapter;

    /**
     * Assigned by ButterKnife.bind in onCreateView; package-private so the binder can write them
     * directly.
     */
    LinearLayout mLocalPage;
    StickyListHeadersListView mLocalListView;
    TextView mLocalListEmptyView;

    public static AlbumFragment newInstance() {
        return new AlbumFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, container, false);
        ButterKnife.bind(this, view);

        // The list shows this text view in its place whenever the adapter is empty.
        mLocalListView.setEmptyView(mLocalListEmptyView);

        //Toolbar
        TextView toolbarText = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_toolbar_text, null);
        toolbarText.setText(R.string.tabbar_album);
        // Passes the current visibility hint when the helper is created; later changes reach it
        // through setUserVisibleHint.
        mToolbarViewGroupFragmentHelper = new ToolbarViewGroupFragmentHelper(mViewGroupProvider, toolbarText);
        mToolbarViewGroupFragmentHelper.onFragmentCreateView(getUserVisibleHint());

        ((ApplicationComponentContext) getActivity().getApplication()).getComponent().inject(this);

        // The presenter is injected before attachView, so mDeviceConnectionDomain is already set
        // when onResume triggers the first load.
        mPresenter = new AlbumPresenter();
        ((ApplicationComponentContext) getActivity().getApplication()).getComponent().inject(mPresenter);
        mPresenter.attachView(this);

        // The adapter gets the presenter, this fragment and the activity; the listener below
        // drives the multi-choice action mode.
        mLocalFilesAdapter = new LocalFilesAdapter(mPresenter, AlbumFragment.this, getActivity(), new MultiChoiceListener() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning true lets the action mode start with the delete and selection items
                // from this menu.
                mode.getMenuInflater().inflate(R.menu.menu_multi_choice_action, menu);
                return true;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, Object type, boolean checked) {
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                // Nothing is deleted until the user confirms; the cancel button has no listener,
                // so it only dismisses the dialog.
                if (item.getItemId() == R.id.action_mode_menu_delete) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.image_delete)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    Log.i(TAG, "delete clicked...............");

                                    // Checked items come back as plain objects and are copied into
                                    // a LocalFile list for the presenter; the cast relies on each
                                    // checked item being a LocalFile.
                                    Set<Object> objectSet = mLocalFilesAdapter.getCheckedItems();
                                    List<LocalFile> files = new LinkedList<>();
                                    for (LocalFile file : (Set<LocalFile>)(Set<?>)objectSet) {
                                        files.add(file);
                                    }

                                    mPresenter.localFilesDelete(files);

                                    // Multi-choice mode ends as soon as the request is sent,
                                    // before the asynchronous delete reports back through
                                    // localFilesDelete.
                                    mLocalFilesAdapter.finishMultiChoiceMode();
                                }
                            }).show();
                    return true;

                } else if (item.getItemId() == R.id.action_mode_menu_select_all) {
                    // Checks every position, then refreshes the list once instead of once per
                    // item.
                    int cnt = mLocalFilesAdapter.getCount();
                    for (int i = 0; i < cnt; i++) {
                        mLocalFilesAdapter.checkItem(i, true);
                    }
                    mLocalFilesAdapter.notifyDataSetChanged();
                    return true;

                } else if (item.getItemId() == R.id.action_mode_menu_select_reverse) {
                    //反选
                    int cnt = mLocalFilesAdapter.getCount();
                    // Flips each position's checked state; for example, with positions 0 and 2 of
                    // four checked, positions 1 and 3 end up checked.
                    for (int i = 0; i < cnt; i++) {

                        if (mLocalFilesAdapter.isChecked(i)) {
                            mLocalFilesAdapter.checkItem(i, false);
                        } else {
                            mLocalFilesAdapter.checkItem(i, true);
                        }
                    }
                    mLocalFilesAdapter.notifyDataSetChanged();
                    return true;

                } else {
                    // Any other item returns false, so the click is reported as unhandled.
                    return false;
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // The isMultiChoiceMode check skips finishing when multi-choice mode has already
                // ended, for example after the delete path called finishMultiChoiceMode.
                if (mLocalFilesAdapter != null && mLocalFilesAdapter.isMultiChoiceMode()) {
                    mLocalFilesAdapter.finishMultiChoiceMode();
                }
            }
        });

        // onAttach runs before onCreateView and throws if either executor is missing, so both are
        // set by this point.
        mLocalFilesAdapter.setChangeFragmentExecutor(mChangeFragmentExecutor);
        mLocalFilesAdapter.setChangeActivityExecutor(mChangeActivityExecutor);
        mLocalListView.setAdapter(mLocalFilesAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, passing forceLoad false through to the files domain's load.
        mPresenter.localFilesLoaded(false);
    }

    @Override
    public void onDestroyView() {
        // The toolbar helper is released before the fragment's view goes away.
        mToolbarViewGroupFragmentHelper.onFragmentDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The toolbar provider is optional, but both executors are required: a host missing either
        // one throws here and the fragment cannot attach.
        if (context instanceof ToolbarViewGroupProvider) {
            mViewGroupProvider = (ToolbarViewGroupProvider) context;
        }
        if (context instanceof ChangeFragmentExecutor) {
            mChangeFragmentExecutor = (ChangeFragmentExecutor)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ChangeFragmentExecutor");
        }

        if (context instanceof ChangeActivityExecutor) {
            mChangeActivityExecutor = (ChangeActivityExecutor)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ChangeActivityExecutor");
        }
    }

    @Override
    public void onDetach() {

        // Clears the host references so the fragment stops holding the activity once detached.
        mViewGroupProvider = null;
        mChangeActivityExecutor = null;
        mChangeFragmentExecutor = null;
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can run before onCreateView, when the helper does not exist yet; the helper then
        // takes the hint when it is created.
        if (mToolbarViewGroupFragmentHelper != null) {
            mToolbarViewGroupFragmentHelper.onFragmentSetUserVisibleHint(isVisibleToUser);
        }

        if (getUserVisibleHint()) {
            Log.i(TAG, "setUserVisibleHint: true");
        }
    }

    @Override
    public void localFilesLoaded(List<DateGroupedFiles> dateGroupedFilesList) {
        // Replaces the adapter's grouped data with the presenter's filtered result.
        mLocalFilesAdapter.setDateGroupedFiles(dateGroupedFilesList);
    }

    @Override
    public void localFilesDelete(List<LocalFile> files) {
        // Each file the presenter reports is removed from the adapter separately.
        for (LocalFile file : files) {
            Log.i(TAG, "name: " + file.getName());
            mLocalFilesAdapter.onDeleteFile(file);
        }
    }
}
