/*
 * Lays out a grouped adapter in a grid with a header row for each group. setAdapter wraps a
 * StickyGridHeadersSimpleAdapter in HeaderAdapter, which maps grid positions to cells, and passes
 * any other adapter straight through. rebuild walks the inner items and starts a group at item 0
 * and at every change of header id; each group gets fillers to finish the previous row, a header
 * cell, fillers to complete the header row, then its items. Change notices from the inner adapter
 * trigger a rebuild and are forwarded to the grid, and headers and fillers get two extra view
 * types and stay disabled.
 */
package com.bririrex.app.ui.widget.gridview.StickyGrid;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid that puts a full-width header row before each group of a StickyGridHeadersSimpleAdapter:
 * the header takes a row's first cell and the rest of that row stays empty.
 */
public class StickyGridHeadersGridView extends GridView {
    /**
     * Column count used by rebuild; only positive values are stored, and setAdapter forces at
     * least 1, so the modulo in rebuild never divides by zero.
     */
    private int columns;

    public StickyGridHeadersGridView(Context context) {
        super(context);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        if (numColumns > 0) columns = numColumns;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Columns are read when the adapter is set; a later setNumColumns changes the field, but
        // HeaderAdapter rebuilds only when the inner adapter reports a data change.
        if (getNumColumns() > 0) columns = getNumColumns();
        if (columns < 1) columns = 1;
        if (adapter instanceof StickyGridHeadersSimpleAdapter) {
            super.setAdapter(new HeaderAdapter((StickyGridHeadersSimpleAdapter) adapter));
        } else {
            super.setAdapter(adapter);
        }
    }

    /** Grid cells: a header, a filler after a header or after a group's last item, or an item. */
    private class HeaderAdapter extends BaseAdapter {
        /**
         * Negative markers cannot clash with item positions, which are 0 or more, so a cell value
         * of 0 or more always means an inner item.
         */
        private static final int HEADER = -1, FILLER = -2;
        private final StickyGridHeadersSimpleAdapter inner;
        private final List<Integer> cells = new ArrayList<>();

        HeaderAdapter(StickyGridHeadersSimpleAdapter inner) {
            this.inner = inner;
            inner.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    rebuild();
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    rebuild();
                    notifyDataSetInvalidated();
                }
            });
            rebuild();
        }

        // cells holds HEADER/FILLER markers, or the item position; headers read the first item
        // of their group, kept in headerOf.
        private final List<Integer> headerOf = new ArrayList<>();

        /**
         * Example with 3 columns and header ids A, A, B: cells become H F F 0 1 F H F F 2, since
         * item 2 starts a new group and needs one filler to close the row holding items 0 and 1
         * before its header.
         */
        private void rebuild() {
            cells.clear();
            headerOf.clear();
            // The i == 0 test starts the first group whatever this starting value is.
            long last = Long.MIN_VALUE;
            for (int i = 0; i < inner.getCount(); i++) {
                long id = inner.getHeaderId(i);
                if (i == 0 || id != last) {
                    while (cells.size() % columns != 0) add(FILLER, i);
                    add(HEADER, i);
                    while (cells.size() % columns != 0) add(FILLER, i);
                    last = id;
                }
                add(i, i);
            }
        }

        private void add(int cell, int item) {
            cells.add(cell);
            // headerOf runs parallel to cells: for a header or filler it holds the group's first
            // item, for an item its own position.
            headerOf.add(item);
        }

        @Override
        public int getCount() {
            return cells.size();
        }

        @Override
        public Object getItem(int position) {
            int c = cells.get(position);
            return c >= 0 ? inner.getItem(c) : null;
        }

        @Override
        public long getItemId(int position) {
            int c = cells.get(position);
            // Headers and fillers get ids -1 - position, so position 0 gives -1 and position 5
            // gives -6, all distinct from each other.
            return c >= 0 ? inner.getItemId(c) : -1 - position;
        }

        @Override
        public int getViewTypeCount() {
            // The two extra types sit right after the inner adapter's types: inner count for
            // headers, inner count + 1 for fillers.
            return inner.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int c = cells.get(position);
            if (c == HEADER) return inner.getViewTypeCount();
            if (c == FILLER) return inner.getViewTypeCount() + 1;
            return inner.getItemViewType(c);
        }

        @Override
        public boolean isEnabled(int position) {
            int c = cells.get(position);
            return c >= 0 && inner.isEnabled(c);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False because header and filler cells are never enabled.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int c = cells.get(position);
            // headerOf gives the group's first item, so getHeaderView receives an inner position,
            // not a grid position.
            if (c == HEADER) return inner.getHeaderView(headerOf.get(position), convertView, parent);
            if (c == FILLER) {
                // A recycled view can only be another filler, since fillers have their own view
                // type; INVISIBLE keeps the cell's space in the row.
                View v = convertView != null ? convertView : new View(getContext());
                v.setVisibility(INVISIBLE);
                return v;
            }
            return inner.getView(c, convertView, parent);
        }
    }
}
