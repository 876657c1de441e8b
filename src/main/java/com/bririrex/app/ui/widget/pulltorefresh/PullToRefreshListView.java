/*
 * Builds the list for the pull-to-refresh base with one blank, unselectable header row, and
 * reports whether it sits at its very top or bottom so a pull may start. The three setters pass
 * adapter, empty view and click listener straight to the inner list.
 */
package com.bririrex.app.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list that refreshes when pulled. Its list has one (empty) header row, so item positions
 * handed to the click listener count from 1.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new ListView(context);
        // The header takes position 0, so getCount() is one more than the adapter's rows; the
        // false flag keeps it from being selected or clicked.
        list.addHeaderView(new View(context), null, false);
        return list;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView l = refreshableView;
        return l.getChildCount() == 0 || (l.getFirstVisiblePosition() == 0 && l.getChildAt(0).getTop() >= l.getPaddingTop());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView l = refreshableView;
        int last = l.getCount() - 1;
        if (l.getChildCount() == 0) return true;
        View lastChild = l.getChildAt(l.getChildCount() - 1);
        // getCount() includes the header: with ten adapter rows last is 10, and the end counts as
        // reached only once that row is shown and its bottom lies within the bottom padding.
        return l.getLastVisiblePosition() >= last && lastChild.getBottom() <= l.getHeight() - l.getPaddingBottom();
    }

    public void setAdapter(ListAdapter adapter) {
        refreshableView.setAdapter(adapter);
    }

    public void setEmptyView(View empty) {
        refreshableView.setEmptyView(empty);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        refreshableView.setOnItemClickListener(l);
    }
}
