/*
 * Keeps fragment visibility hints and the ActionBar up button in step with a FragmentManager's
 * back stack. onActivityCreate registers a listener and onActivityDestroy removes it; on each back
 * stack change the fragment shown in the container becomes the only one marked user-visible, and
 * unless alwaysShowBack is set, the up arrow appears only while the back stack is non-empty.
 */
package com.melvira.support.view.toolbar;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;

import java.util.List;

public class ToolbarViewGroupActivityHelper {
	private static final String TAG = "TBViewGroupActHelper";
	private int mContainerId;
	private FragmentManager mFragmentManager;
	private ActionBar mActionBar;

	private boolean mAlwaysShowBack = false;

	private OnBackStackChangedListener mOnBackStackChangedListener;

	public ToolbarViewGroupActivityHelper(ActionBar actionBar, FragmentManager fragmentManager, int containerId) {
		this(actionBar, fragmentManager, containerId, false);
	}

	public ToolbarViewGroupActivityHelper(ActionBar actionBar, FragmentManager fragmentManager,
			int containerId, boolean alwaysShowBack) {
		mActionBar = actionBar;
		mFragmentManager = fragmentManager;
		mContainerId = containerId;
		mAlwaysShowBack = alwaysShowBack;
	}

	/**
	 * Must be called before onActivityDestroy; otherwise that method passes a null listener to the
	 * FragmentManager.
	 */
	public void onActivityCreate() {
		mOnBackStackChangedListener = new OnBackStackChangedListener();
		mFragmentManager.addOnBackStackChangedListener(mOnBackStackChangedListener);
	}

	public void onActivityDestroy() {
		mFragmentManager.removeOnBackStackChangedListener(mOnBackStackChangedListener);
	}

	class OnBackStackChangedListener implements FragmentManager.OnBackStackChangedListener {
		@Override
		public void onBackStackChanged() {
			// The fragment now in the container counts as the top; every other non-null fragment
			// that reports itself visible is set to false, and the top one is set to true if
			// needed.
			Fragment fragmentTop = mFragmentManager.findFragmentById(mContainerId);
			List<Fragment> fragments = mFragmentManager.getFragments();
			if (fragments != null) {
				for (Fragment fra : fragments) {
					if (fra != null && fra != fragmentTop && fra.getUserVisibleHint()) {
						fra.setUserVisibleHint(false);
					}
				}
			}
			if (fragmentTop != null) {
				if (!fragmentTop.getUserVisibleHint()) {
					fragmentTop.setUserVisibleHint(true);
				}
			}

			// With alwaysShowBack the up button is never changed here; a null ActionBar is
			// skipped.
			if (!mAlwaysShowBack) {
				if (mFragmentManager.getBackStackEntryCount() == 0) {
					if (null != mActionBar) {
						mActionBar.setDisplayHomeAsUpEnabled(false);
					}
				} else {
					if (0 < mFragmentManager.getBackStackEntryCount()) {
						if (null != mActionBar) {
							mActionBar.setDisplayHomeAsUpEnabled(true);
						}
					}
				}
			}
		}
	}
}
