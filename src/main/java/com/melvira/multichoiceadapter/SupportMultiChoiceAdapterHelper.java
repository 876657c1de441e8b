/*
 * Tracks multi-item selection for a FragmentActivity through an ActionMode: checking the first
 * item opens the mode, checked keys live in a set, and every ActionMode callback is forwarded to
 * an optional listener. Whenever the mode ends, by finishMultiChoiceMode or by the system, the set
 * is emptied and the mode reference dropped, so isMultiChoiceMode and the set stay in step.
 */
package com.melvira.multichoiceadapter;

import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import java.util.HashSet;
import java.util.Set;

public class SupportMultiChoiceAdapterHelper {
    private static final String TAG = "MChoiceAdapterHelper";
    private FragmentActivity mActivity;

    private HashSet<Object> mCheckedItems;
    private ActionMode mActionMode;
    final MultiChoiceListener mMultiChoiceListener;

    public SupportMultiChoiceAdapterHelper(FragmentActivity activity,
                                           MultiChoiceListener multiChoiceListener) {
        mActivity = activity;
        mActionMode = null;
        mCheckedItems = new HashSet<>();
        mMultiChoiceListener = multiChoiceListener;
    }

    public void startMultiChoiceMode() {
        // With no listener every callback returns false, and a false from onCreateActionMode
        // cancels the mode, so startActionMode returns null and isMultiChoiceMode stays false.
        mActionMode = mActivity.startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                return mMultiChoiceListener != null
                        && mMultiChoiceListener.onCreateActionMode(mode, menu);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return mMultiChoiceListener != null
                        && mMultiChoiceListener.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return mMultiChoiceListener != null
                        && mMultiChoiceListener.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                if (mMultiChoiceListener != null) {
                    mMultiChoiceListener.onDestroyActionMode(mode);
                }
                mCheckedItems.clear();
                mActionMode = null;
            }
        });
    }

    /**
     * The set is cleared before finish(), which in turn calls onDestroyActionMode; that clears and
     * nulls again, so the repeated work has no further effect.
     */
    public void finishMultiChoiceMode() {
        if (mActionMode != null) {
            mCheckedItems.clear();
            mActionMode.finish();
            mActionMode = null;
        }
    }

    public boolean isMultiChoiceMode() {
        return mActionMode != null;
    }

    /**
     * Calls that would not change the item's state return at once without notifying. Checking
     * outside selection mode first starts it; if it still fails to start, the check is dropped,
     * and an uncheck outside the mode only removes the key without a callback.
     */
    public void checkItem(Object position, boolean checked) {
        if (isChecked(position) == checked) {
            return;
        }
        if (!isMultiChoiceMode() && checked) {
            startMultiChoiceMode();
        }

        if (isMultiChoiceMode()) {
            if (checked) {
                mCheckedItems.add(position);
            } else {
                mCheckedItems.remove(position);
            }

            if (mMultiChoiceListener != null) {
                mMultiChoiceListener.onItemCheckedStateChanged(mActionMode, position, checked);
            }
        } else {
            if (!checked) {
                mCheckedItems.remove(position);
            }
        }
    }

    /**
     * Returns a shallow copy so callers cannot alter the tracked set; keys match by equals and
     * hashCode.
     */
    @SuppressWarnings("unchecked")
    public Set<Object> getCheckedItems() {
        return (Set<Object>)mCheckedItems.clone();
    }

    public long getCheckedItemCount() {
        return mCheckedItems.size();
    }

    public boolean isChecked(Object position) {
        return mCheckedItems.contains(position);
    }
}
