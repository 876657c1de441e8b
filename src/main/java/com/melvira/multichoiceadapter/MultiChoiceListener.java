package com.melvira.multichoiceadapter;

import android.view.ActionMode;

/**
 * Action mode callbacks plus a per-item hook. The position passed is the same key object given to
 * checkItem, not necessarily an int index.
 */
public interface MultiChoiceListener extends ActionMode.Callback {
    /**
     * Called when an item is checked or unchecked during selection mode.
     *
     * @param mode The {@link android.view.ActionMode} providing the selection mode
     * @param position The item that was checked or unchecked
     * @param checked <code>true</code> if the item is now checked, <code>false</code>
     *                if the item is now unchecked.
     */
    void onItemCheckedStateChanged(ActionMode mode, Object position, boolean checked);
}
