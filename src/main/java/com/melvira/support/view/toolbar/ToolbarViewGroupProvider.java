/*
 * Supplies the ViewGroup that toolbar views are added to.
 */
package com.melvira.support.view.toolbar;

import android.view.ViewGroup;

public interface ToolbarViewGroupProvider {

	public ViewGroup getToolbarViewGroup();
}
