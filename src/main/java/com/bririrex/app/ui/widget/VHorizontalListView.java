/*
 * Makes a horizontal list by rotating an ordinary ListView by -90 degrees inside a centred
 * LinearLayout and turning each item view back by 90 degrees. onLayout gives the list the
 * container's height as its width and the container's width as its height, so once rotated it
 * covers the container. The list accepts only a VHorizontalListView.Adapter, whose final getView
 * applies the counter-rotation to every item.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class VHorizontalListView extends LinearLayout {
    public ListView listView;
    private LinearLayout.LayoutParams listParams;

    public VHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        removeAllViews();
        listView = new RotatedListView(context);
        addView(listView);
        listView.setRotation(-90);
        listView.setVisibility(View.VISIBLE);
        setGravity(Gravity.CENTER);
        listParams = (LinearLayout.LayoutParams)listView.getLayoutParams();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A container 800 wide and 200 tall lays the list out 200 wide and 800 tall, which spans
        // 800 across after rotation; the comparison avoids setting params again on every layout
        // pass.
        if(getHeight() != listParams.width || getWidth() != listParams.height) {
            listParams.width = getHeight();
            listParams.height = getWidth();
            listView.setLayoutParams(listParams);
        }
    }

    public void setAdapter(Adapter adapter){
        listView.setAdapter(adapter);
    }

    public static abstract class Adapter extends BaseAdapter{
        public abstract View getItemView(int position, View convertView);

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Declared final so every item is turned back upright; getItemView must return a non-null
         * view.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View view = getItemView(position, convertView);
            view.setRotation(90);
            return view;
        }
    }

    static class RotatedListView extends ListView{

        public RotatedListView(Context context) {
            super(context);
        }

        //只允许带特殊Adapter的外部类
        @Override
        public void setAdapter(ListAdapter adapter) {
            // Any other adapter type throws, since its items would be drawn sideways.
            if(adapter instanceof VHorizontalListView.Adapter){
                super.setAdapter(adapter);
            }else{
                throw new IllegalArgumentException("adapter must be instance of VHorizontalListView.Adapter");
            }
        }
    }

}
