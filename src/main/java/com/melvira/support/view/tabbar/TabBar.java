/*
 * Keeps mCheckedId in step with the children's own checked state through one listener installed on
 * each ITabBarRadioItem as it is added. setCheckedId unchecks the other items under the mUpdating
 * guard, so the callbacks this triggers are ignored. It reports to the listener only when the id
 * actually changed. mFromCode marks checks made by check(), so the listener can tell them from
 * taps.
 */
package com.melvira.support.view.tabbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A row of ITabBarRadioItem children of which one is checked, like a RadioGroup: checking one
 * (by check(id) or by a tap) unchecks the others and tells the listener.
 */
public class TabBar extends LinearLayout {

    public interface OnCheckedChangedListener {
        void onCheckedChange(TabBar tabBar, int checkedId, boolean fromUser);
    }

    private OnCheckedChangedListener mListener;
    private int mCheckedId = View.NO_ID;
    private boolean mFromCode = false;
    private boolean mUpdating = false;

    private final ITabBarRadioItem.OnCheckedChangeListener mItemListener =
            new ITabBarRadioItem.OnCheckedChangeListener() {
                @Override
                public void onCheckedChange(View view, boolean checked) {
                    // Unchecks are ignored; only an item becoming checked moves the selection.
                    if (mUpdating || !checked) {
                        return;
                    }
                    // Reached both by taps and by the setChecked call inside check(); mFromCode
                    // tells the two apart.
                    setCheckedId(view.getId(), !mFromCode);
                }
            };

    public TabBar(Context context) {
        super(context);
    }

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof ITabBarRadioItem) {
            ITabBarRadioItem item = (ITabBarRadioItem) child;
            item.setOnCheckedChangeListener(mItemListener);
            if (item.isChecked()) {
                // An item added already checked becomes the selection, reported with fromUser
                // false. If several arrive checked, the last one wins and the earlier ones are
                // unchecked.
                setCheckedId(child.getId(), false);
            }
        }
    }

    public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
        mListener = listener;
    }

    /** Checks the item with {@code id}; the listener hears it with fromUser false. */
    public void check(int id) {
        View view = findViewById(id);
        if (view instanceof ITabBarRadioItem) {
            mFromCode = true;
            ((ITabBarRadioItem) view).setChecked(true);
            mFromCode = false;
            // If the item's own callback has already updated mCheckedId, this is skipped, so the
            // listener is not told twice.
            if (mCheckedId != id) {
                setCheckedId(id, false);
            }
        }
    }

    public int getCheckedId() {
        return mCheckedId;
    }

    private void setCheckedId(int id, boolean fromUser) {
        boolean changed = mCheckedId != id;
        mCheckedId = id;
        mUpdating = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ITabBarRadioItem && child.getId() != id) {
                ((ITabBarRadioItem) child).setChecked(false);
            }
        }
        mUpdating = false;
        if (changed && mListener != null) {
            mListener.onCheckedChange(this, id, fromUser);
        }
    }
}
