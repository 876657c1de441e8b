/*
 * Fills in getView by delegating to getItemView, so subclasses write rows under that name.
 */
package com.bririrex.app.ui.widget.LinearLayoutForListView;

import android.content.Context;
import android.view.View;

import java.util.List;

/** An adapter whose subclasses build each row in getItemView. */
public abstract class LinearListAdapter<T> extends LinearLayoutAdapter<T> {
    public LinearListAdapter(Context context, List<T> items) {
        super(context, items);
    }

    @Override
    public View getView(int position) {
        return getItemView(position);
    }

    /**
     * Gets only the position; the row's item comes from getItem.
     */
    public abstract View getItemView(int position);
}
