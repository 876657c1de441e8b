/*
 * Builds a LinearLayout's children from an adapter, one view per adapter position, and sends each
 * child's click to one item-click listener along with that position's item and index. setAdapter
 * stores the adapter and adds the children at once. The listener can be set before or after,
 * because it is looked up only when a click happens.
 */
package com.bririrex.app.ui.widget.LinearLayoutForListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutForListView extends LinearLayout {
    private LinearLayoutAdapter adapter;
    private OnItemClickListener onItemClickListener;

    public LinearLayoutForListView(Context context) {
        super(context);
    }

    public LinearLayoutForListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs on each setAdapter call. A null adapter adds nothing, and new views go after any
     * children already present.
     */
    private void addItemViews() {
        if (adapter == null) {
            return;
        }

        for (int i=0; i<adapter.getCount(); i++) {
            View v;
            v = adapter.getView(i);
            Object item = adapter.getItem(i);
            final int position = i;
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, item, position);
                    }
                }
            });
            addView(v);
        }
    }

    public void setAdapter(LinearLayoutAdapter adapter) {
        this.adapter = adapter;
        addItemViews();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, Object item, int position);
    }
}
