/*
 * Adapts an array of crop items to a Gallery, one ImageView per item showing the thumbnail file
 * decoded from its path. setItems and setItemSize refresh the views, setScaleType applies on the
 * next bind, and positionOfTime maps a time to an index to select.
 */
package com.bririrex.app.ui.widget.coverflow;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.bririrex.app.sdk.bz.playback.cropfile.CropVideoHelper;

/** The recording thumbnails of the crop screen's cover flow, one per item, oldest first. */
@SuppressWarnings("deprecation")
public class CoverFlowAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Starts empty, and setItems swaps null for an empty array, so getCount and positionOfTime
     * never see a null array.
     */
    private CropVideoHelper.Item[] items = new CropVideoHelper.Item[0];
    private int itemWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int itemHeight = ViewGroup.LayoutParams.MATCH_PARENT;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

    public CoverFlowAdapter(Context context) {
        this.context = context;
    }

    public void setItems(CropVideoHelper.Item[] items) {
        this.items = items == null ? new CropVideoHelper.Item[0] : items;
        notifyDataSetChanged();
    }

    public void setItemSize(int width, int height) {
        itemWidth = width;
        itemHeight = height;
        notifyDataSetChanged();
    }

    public void setScaleType(ImageView.ScaleType type) {
        // No refresh here, so views already bound keep the old scale type until they are bound
        // again.
        scaleType = type;
    }

    /** The item at that time (ms), or the last one before it; 0 when all are later. */
    public int positionOfTime(long time) {
        int pos = 0;
        // Keeps the last index whose time is not after the given one; with times 1000, 5000, 9000,
        // time 6000 gives 1 and time 500 gives 0.
        for (int i = 0; i < items.length; i++) {
            if (items[i].time <= time) pos = i;
        }
        return pos;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView v = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        v.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
        v.setScaleType(scaleType);
        v.setBackgroundColor(Color.DKGRAY);
        String thumb = items[position].thumbPath;
        // The file is decoded on every bind; a null path, or a file BitmapFactory cannot decode,
        // leaves only the dark grey background.
        v.setImageBitmap(thumb == null ? null : BitmapFactory.decodeFile(thumb));
        return v;
    }
}
