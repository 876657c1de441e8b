package com.bririrex.app.ui.widget.LinearLayoutForListView;

import android.content.Context;

import java.util.List;

/** The adapter that its subclasses build getView for. */
public abstract class BaseListAdapter<T> extends LinearLayoutAdapter<T> {
    public BaseListAdapter(Context context, List<T> items) {
        super(context, items);
    }
}
