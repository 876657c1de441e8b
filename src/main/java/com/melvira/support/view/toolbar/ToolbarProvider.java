/*
 * Supplies the support Toolbar owned by the implementer.
 */
package com.melvira.support.view.toolbar;

import android.support.v7.widget.Toolbar;

public interface ToolbarProvider {

	public Toolbar getToolbar();
}
