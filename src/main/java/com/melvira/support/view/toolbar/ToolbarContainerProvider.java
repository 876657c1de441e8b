/*
 * Supplies the ViewGroup that should host a toolbar.
 */
package com.melvira.support.view.toolbar;

import android.view.ViewGroup;

public interface ToolbarContainerProvider {

	public ViewGroup getToolbarContainer();
}
