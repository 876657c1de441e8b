/*
 * Adds or removes one toolbar view in a shared ViewGroup so that it is attached only while its
 * fragment has a view and is visible to the user. mIsCreated gates the view-lifecycle calls so
 * create and destroy each take effect once per cycle, and indexOfChild checks keep the view from
 * being added twice or removed when absent.
 */
package com.melvira.support.view.toolbar;

import android.view.View;
import android.view.ViewGroup;

public class ToolbarViewGroupFragmentHelper {
	private static final String TAG = "TBViewGroupFragHelper";
	private ToolbarViewGroupProvider mViewGroupProvider;
	private volatile boolean mIsCreated = false;
	private volatile boolean mIsVisible = false;

	private ViewGroup mToolbarViewGroup;
	private View mToolbarView;
	
	/**
	 * The group is fetched once here; later changes in the provider are not seen.
	 */
	public ToolbarViewGroupFragmentHelper(ToolbarViewGroupProvider toolbarViewGroupProvider,
			View toolbarView) {
		mToolbarViewGroup = toolbarViewGroupProvider.getToolbarViewGroup();
		mToolbarView = toolbarView;
	}
	
	/**
	 * The isVisible argument replaces any visibility recorded earlier by
	 * onFragmentSetUserVisibleHint.
	 */
	public void onFragmentCreateView(boolean isVisible) {
		if (mIsCreated) {
			return;
		}
		
		mIsVisible = isVisible;
		if (mIsVisible) {
			if (mToolbarViewGroup != null && mToolbarView != null) {
				//创建时未曾添加，添加
				if (mToolbarViewGroup.indexOfChild(mToolbarView) == -1) {
					mToolbarViewGroup.addView(mToolbarView);
				}
			}
		}
		mIsCreated = true;
	}
	
	public void onFragmentDestroyView() {
		if (!mIsCreated) {
			return;
		}
		
		mIsVisible = false;
		if (mToolbarViewGroup != null && mToolbarView != null) {
			//曾经添加过，移除
			if (mToolbarViewGroup.indexOfChild(mToolbarView) != -1) {
				mToolbarViewGroup.removeView(mToolbarView);
			}
		}
		mIsCreated = false;
	}
	
	/**
	 * Visibility is stored even before the view exists, but the view is only attached or detached
	 * once creation is done and both views are non-null.
	 */
	public void onFragmentSetUserVisibleHint(boolean isVisibleUser) {
		mIsVisible = isVisibleUser;
		if (!mIsCreated || mToolbarViewGroup == null || mToolbarView == null) {
			return;
		}
		
		if (mIsVisible) {
			if (mToolbarViewGroup.indexOfChild(mToolbarView) == -1) {
				mToolbarViewGroup.addView(mToolbarView);
			}
		} else {
			if (mToolbarViewGroup.indexOfChild(mToolbarView) != -1) {
				mToolbarViewGroup.removeView(mToolbarView);
			}
		}
	}

	public ViewGroup getToolbarViewGroup() {
		return mToolbarViewGroup;
	}
	
	public View getToolbarView() {
		return mToolbarView;
	}
	
	/**
	 * Throws NullPointerException if the helper was built with a null toolbar view.
	 */
	public void setToolbarViewGone() {
		mToolbarView.setVisibility(View.GONE);
	}
}
