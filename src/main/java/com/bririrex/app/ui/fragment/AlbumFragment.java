/*
 * Album tab that builds a FrameLayout of AbsHandlerView mode views (an AlbumPhotosModeView at
 * index 0) and a photo/map segment offered as the action bar custom view. Mode views are resumed
 * lazily on the first selection, flagged by needsLoad; after that, pause, resume and state saving
 * are forwarded to them. Selection and resume post a 300 ms delayed runnable through a weak
 * handler, which re-applies currentMode while the tab is visible. setMode shows the child at that
 * index and sends a message to the host activity.
 */
package com.bririrex.app.ui.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.handlerview.AbsHandlerView;
import com.bririrex.app.ui.handlerview.AlbumPhotosModeView;
import com.bririrex.app.sdk.handler.WeakHandler;

import java.util.ArrayList;

public class AlbumFragment extends AbsTabFragment implements View.OnClickListener{

    private FrameLayout modesLayout;
    private View customView;
    private TextView photoTextView, mapTextView;
    /**
     * Index into modeViews; any value past the end is reset to 0 by setMode.
     */
    private int currentMode = 0;
    /**
     * True until the first onTabSelected(true); while true, onPause, onResume and
     * onSaveInstanceState skip the mode views.
     */
    private boolean needsLoad = true;
    private boolean customVisible = true;
    /**
     * 0 for photo, 1 for map; onClick passes it to setMode. With one mode view, setMode(1) sees 1
     * >= 1 and shows index 0.
     */
    private int customTabPosition = 0;
    private ArrayList<AbsHandlerView> modeViews = new ArrayList<>();

    @Override
    public String getActionBarTitle() {
        return title;
    }

    @Override
    protected boolean shouldRefreshOnResume() {
        return false;
    }

    @Override
    public void onTabSelected(boolean selected) {
        // Only the first selection resumes each mode view.
        if(selected&&needsLoad) {
            needsLoad = false;
            for (AbsHandlerView modeView : modeViews) {
                modeView.onResume();
            }
        }
        if(selected) {
            // Removing before posting collapses repeated selections within 300 ms into one
            // refresh.
            handler.removeCallbacks(refreshUiRunnable);
            handler.postDelayed(refreshUiRunnable, 300);
        }
    }

    /**
     * Shows the mode view whose list index equals currentMode and hides the rest. A type equal to
     * or greater than the number of mode views falls back to 0.
     */
    public void setMode(int type){
        currentMode = type;
        int viewCount = modeViews.size();
        if(currentMode>=viewCount){
            currentMode = 0;
        }
        // The host cast after this loop requires an AbsActionbarActivity host.
        for(int i=0;i<viewCount;i++){
            AbsHandlerView itemView = modeViews.get(i);
            if (currentMode == i){
                itemView.setVisibility(View.VISIBLE);
                // Only the view being shown gets hideList.
                itemView.hideList();
            }else{
                itemView.setVisibility(View.GONE);
            }
        }
        ((AbsActionbarActivity)activity).onMsg(16908801, null);
    }

    /**
     * Read by getActionBarCustomView; the host gets the same message as in setMode.
     */
    public void setCustomVisible(boolean visible) {
        customVisible = visible;
        ((AbsActionbarActivity)activity).onMsg(16908801, null);
    }

    @Override
    public View getActionBarCustomView() {
        // The custom segment view is offered only when it is set visible, cachedDuration is on and
        // the app is not offline; otherwise the action bar gets null.
        if (customVisible&&AppConfig.cachedDuration&&!AppConfig.isOffline()) {
            return customView;
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // Clicking the segment that is already selected returns without calling setMode.
        if (v.getId() == R.id.custom_photo_text) {
            if (customTabPosition == 0)
            {
                return;
            }
            customTabPosition = 0;
            // The background is cleared and then the selected drawable is applied; the other
            // segment loses its background and gets the unselected text color.
            photoTextView.setBackgroundDrawable(null);
            photoTextView.setBackgroundResource(R.drawable.onroad_actionbar_custom_left_pre);
            photoTextView.setTextColor(activity.getResources().getColor(R.color.comm_text_color_white));
            mapTextView.setBackgroundDrawable(null);
            mapTextView.setTextColor(activity.getResources().getColor(R.color.gray_ffc9c4));
        } else if (v.getId() == R.id.custom_map_text) {
            if (customTabPosition==1)
            {
                return;
            }
            customTabPosition = 1;
            photoTextView.setBackgroundDrawable(null);
            photoTextView.setTextColor(activity.getResources().getColor(R.color.gray_ffc9c4));
            mapTextView.setBackgroundDrawable(null);
            mapTextView.setBackgroundResource(R.drawable.onroad_actionbar_custom_left_pre);
            mapTextView.setTextColor(activity.getResources().getColor(R.color.comm_text_color_white));
        } else {
            // Clicks from other views are ignored.
            return;
        }
        setMode(customTabPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Super attaches the activity and SDK managers; its null return is not used.
        super.onCreateView(inflater, container, savedInstanceState);
        title = getStringById(R.string.main_fragment_album);
        modesLayout = (FrameLayout) inflater.inflate(R.layout.album_fragment_modes_layout, null);
        // Hiding before binding makes the layout start GONE until the host shows the tab.
        setTabVisible(false);
        bindContentView(modesLayout);
        modesLayout.addView(new AlbumPhotosModeView(activity),0);
        customView = inflater.inflate(R.layout.album_custom_layout, null);
        photoTextView = (TextView) customView.findViewById(R.id.custom_photo_text);
        mapTextView = (TextView) customView.findViewById(R.id.custom_map_text);
        photoTextView.setOnClickListener(this);
        mapTextView.setOnClickListener(this);
        // Counts every child of the inflated layout, including the view just added.
        int childCount = modesLayout.getChildCount();
        // Releases views kept from an earlier view creation, since the list is a field that
        // outlives the view.
        for (AbsHandlerView oldView : modeViews) {
            oldView.release();
        }
        modeViews.clear();
        for(int i=0;i<childCount;i++){
            // Assumes every child of the layout is an AbsHandlerView.
            AbsHandlerView itemView = (AbsHandlerView) modesLayout.getChildAt(i);
            modeViews.add(itemView);
            itemView.setContainer((AbsActionbarActivity) activity,this,savedInstanceState);
        }
        return modesLayout;
    }

    @Override
    public void onDestroy() {
        // Base teardown runs first, then each mode view is released and the handler is cleared.
        super.onDestroy();
        for (AbsHandlerView modeView:modeViews){
            modeView.release();
        }
        handler.clear();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Low memory makes each mode view run refresh.
        for (AbsHandlerView modeView:modeViews){
            modeView.refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!needsLoad) {
            for(AbsHandlerView modeView : modeViews){
                modeView.onPause();
            }
        }
    }

    @Override
    public void onResume() {
        VLog.v(TAG,"onResume");
        super.onResume();
        // After the first load, resume is forwarded and a delayed mode refresh is scheduled.
        if (!needsLoad) {
            for(AbsHandlerView modeView : modeViews){
                modeView.onResume();
            }
            handler.removeCallbacks(refreshUiRunnable);
            handler.postDelayed(refreshUiRunnable, 300);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!needsLoad) {
            for (AbsHandlerView modeView:modeViews){
                // Each loaded mode view gets onInit with the outgoing bundle.
                modeView.onInit(outState);
            }
        }
    }

    private static final String TAG = "AlbumFragment";

    private Runnable refreshUiRunnable = new Runnable() {
        @Override
        public void run() {
            VLog.v(TAG,"refreshUiRunnable updateAlbumMode");
            // A hidden tab skips re-applying the mode.
            if(visible) {
                setMode(currentMode);
            }
        }
    };
    @SuppressWarnings("unchecked")
    private WeakHandler<AlbumFragment> handler = new WeakHandler<AlbumFragment>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                default:
            }
        }
    };

}
