/*
 * Forwards watermark row taps to ShareVideoFilterActivity.onWatermarkSelected with the tapped view
 * and position, where position 0 means no watermark.
 */
package com.bririrex.app.ui.activity;

import android.view.View;

import com.bririrex.app.ui.widget.LinearLayoutForListView.LinearLayoutForListView;

class WatermarkItemClickListener implements LinearLayoutForListView.OnItemClickListener {
    final ShareVideoFilterActivity activity;

    WatermarkItemClickListener(ShareVideoFilterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(View view, Object item, int position) {
        activity.onWatermarkSelected(view, position);
    }
}
