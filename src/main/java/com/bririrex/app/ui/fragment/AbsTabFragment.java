/*
 * Tab-level base fragment that records whether its view was created and keeps a bound content view
 * whose visibility follows the visible flag, whether that flag was set before or after binding;
 * the tab bar and tab position default to null and 0.
 */
package com.bririrex.app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

public abstract class AbsTabFragment extends AbsFragment {
    private View contentView;
    private boolean created = false;
    protected boolean visible = true;

    /**
     * Applies the stored flag at once, so a setTabVisible call made before binding still takes
     * effect.
     */
    protected void bindContentView(View view){
        this.contentView = view;
        setTabVisible(this.visible);
    }

    public void setTabVisible(boolean visible){
        this.visible = visible;
        if(contentView!=null) {
            contentView.setVisibility(this.visible?View.VISIBLE:View.GONE);
        }
    }

    public void onPrepareMenu(Menu menu,boolean refreshActionBarMenu){}

    public abstract void onTabSelected(boolean selected);
    public boolean isCreated() {
        return created;
    }
    public View getActionBarCustomView() {
        return null;
    }

    /** The tab's own bar, shown in the host's action bar while the tab is selected. */
    public View getTabView() {
        return getActionBarCustomView();
    }

    public int getTabPosition() {
        return 0;
    }

    @Override
    @android.support.annotation.Nullable
    public View onCreateView(LayoutInflater inflater, @android.support.annotation.Nullable ViewGroup container, Bundle savedInstanceState) {
        View view =  super.onCreateView(inflater, container, savedInstanceState);
        // Set only after the base onCreateView returns.
        created = true;
        return view;
    }
}
