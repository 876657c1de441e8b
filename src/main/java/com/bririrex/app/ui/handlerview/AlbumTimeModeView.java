/*
 * Placeholder view that shows its own class name as centred text filling the view; every lifecycle
 * method does nothing.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 相册时间模式view
 * 
 */
public class AlbumTimeModeView extends AbsHandlerView {
    /**
     * This two-argument constructor is the only one, so the view must be built with attributes, as
     * when it is inflated from a layout.
     */
    public AlbumTimeModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView textView = new TextView(context);
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER);
        textView.setText("AlbumTimeModeView");
        addView(textView);
    }


    @Override
    public void onInit(Bundle bundle) {
        
    }


    @Override
    public void refresh() {
        
    }


    @Override
    public void hideList() {
        
    }


    @Override
    public void release() {
        
    }
}
