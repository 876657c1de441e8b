/*
 * Holds the items plus a context and inflater that subclasses use in getView to build each
 * position's view.
 */
package com.bririrex.app.ui.widget.LinearLayoutForListView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Items and their views for a LinearLayoutForListView, which adds one view per item. */
public abstract class LinearLayoutAdapter<T> {
    private final Context context;
    private final LayoutInflater inflater;
    private final List<T> items;

    public LinearLayoutAdapter(Context context, List<T> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getCount is 0; a given list is kept by reference,
        // so the caller's changes to it change getCount and getItem.
        this.items = items != null ? items : new ArrayList<T>();
    }

    public Context getContext() {
        return context;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public abstract View getView(int position);
}
