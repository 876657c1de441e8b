/*
 * Inflates a fixed layout of image slots. Callers fill the map, score, speed, elevation and
 * property images with bitmaps, show or hide the elevation block, and fetch the inner content
 * layout.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cam.cre_app.R;

public class TrackSnapshotView extends LinearLayout {
    RelativeLayout contentLayout;
    ImageView mapImage = null;
    ImageView scoreImage = null;
    ImageView speedImage = null;
    RelativeLayout elevationLayout = null;
    ImageView elevationImage = null;
    ImageView propertyImage = null;
    View rootView = null;

    private Context context;

    public TrackSnapshotView(Context context) {
        super(context);
        initViews(context);
    }

    public TrackSnapshotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public TrackSnapshotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Inflating with this view as the root attaches the layout's children to it and returns this
     * view, so rootView is the view itself and every lookup searches the inflated layout.
     */
    private void initViews(Context context) {
        this.context = context;
        // 通过布局文件填充
        rootView = LayoutInflater.from(context).inflate(R.layout.track_detail_snapshot_layout, this);

        contentLayout = (RelativeLayout) rootView.findViewById(R.id.ll_content);
        mapImage = (ImageView) rootView.findViewById(R.id.iv_track_map_bmp);
        scoreImage = (ImageView) rootView.findViewById(R.id.iv_drive_scroe_bmp);
        speedImage = (ImageView) rootView.findViewById(R.id.iv_drive_speed_bmp);
        elevationLayout = (RelativeLayout) rootView.findViewById(R.id.rl_drive_elevation);
        elevationImage = (ImageView) rootView.findViewById(R.id.iv_drive_elevation_bmp);
        propertyImage = (ImageView) rootView.findViewById(R.id.iv_drive_property_bmp);
    }

    public View getRootViewForBmp() {
        return contentLayout;
    }

    public void setDriEleBmp(Bitmap bmp) {
        elevationImage.setImageBitmap(bmp);
    }

    /**
     * GONE, unlike INVISIBLE, also frees the block's space in the layout.
     */
    public void setDriEleRlVisible(boolean show) {
        elevationLayout.setVisibility(show ? VISIBLE : GONE);
    }

    public void setDriProperBmp(Bitmap bmp) {
        propertyImage.setImageBitmap(bmp);
    }

    public void setDriScoreBmp(Bitmap bmp) {
        scoreImage.setImageBitmap(bmp);
    }

    public void setDriSpeedBmp(Bitmap bmp) {
        speedImage.setImageBitmap(bmp);
    }

    /**
     * Sizes the image view to the bitmap's pixel height before setting it, so the map shows at its
     * own height whatever the layout declared. The cast requires mapImage to sit in a
     * RelativeLayout, and bmp must not be null.
     */
    public void setMapBmp(Bitmap bmp) {
        int bmpHeight = bmp.getHeight();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mapImage.getLayoutParams();
        params.height = bmpHeight;
        mapImage.setLayoutParams(params);

        mapImage.setImageBitmap(bmp);
    }
}
