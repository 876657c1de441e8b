/*
 * Hosts the two tab fragments in a ViewPager under a tab strip. The adapter records every fragment
 * it instantiates in fragments, which selectTab, showTabBar and onBackPressed read. Whenever a
 * page is selected, each created fragment is told whether it is current, the action bar switches
 * to that fragment's custom view or title, and the menu is rebuilt. A new intent switches the tab
 * in place. onMsg turns a camera handed over by a fragment into the live view.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.ui.fragment.AbsTabFragment;
import com.bririrex.app.ui.fragment.AlbumFragment2New;
import com.bririrex.app.ui.fragment.JACMainFragment;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.HomePagerSlidingTabStrip;
import com.bririrex.app.ui.widget.TabIconProvider;

/**
 * The module's home: the bound camera (tab 0) and the album (tab 1). The extra
 * jac_is_show_album=1 opens the album; the album reads jac_show_album_index for its own page.
 */
public class MainActivity extends AbsActionbarActivity {
    /**
     * These constants double as adapter positions and as indexes into fragments.
     */
    private static final int TAB_DEVICE = 0;
    private static final int TAB_ALBUM = 1;

    private ViewPager viewPager;
    private HomePagerSlidingTabStrip tabStrip;
    /**
     * Filled in instantiateItem rather than getItem. FragmentPagerAdapter reuses fragments that
     * the FragmentManager restored and does not call getItem for them. An entry stays null until
     * its page is instantiated.
     */
    private final AbsTabFragment[] fragments = new AbsTabFragment[2];

    private class HomeAdapter extends FragmentPagerAdapter implements TabIconProvider {
        HomeAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than TAB_DEVICE gets the album fragment.
            AbsTabFragment f = position == TAB_DEVICE ? new JACMainFragment() : new AlbumFragment2New();
            f.position = position;
            return f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object f = super.instantiateItem(container, position);
            // The cast requires every page to be an AbsTabFragment.
            fragments[position] = (AbsTabFragment) f;
            return f;
        }

        @Override
        public int getCount() {
            // The page count follows the array length, which is 2.
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == TAB_DEVICE ? R.string.main_tab_device : R.string.main_fragment_album);
        }

        @Override
        public Drawable getTabIcon(int position) {
            return ContextCompat.getDrawable(MainActivity.this,
                    position == TAB_DEVICE ? R.drawable.main_tab_device_nor : R.drawable.main_tab_album_nor);
        }

        @Override
        public Drawable getSelectedTabIcon(int position) {
            return ContextCompat.getDrawable(MainActivity.this,
                    position == TAB_DEVICE ? R.drawable.main_tab_device_sel : R.drawable.main_tab_album_sel);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        viewPager = (ViewPager) findViewById(R.id.main_view_pager);
        tabStrip = (HomePagerSlidingTabStrip) findViewById(R.id.main_tab_strip);
        viewPager.setAdapter(new HomeAdapter(getSupportFragmentManager()));
        tabStrip.setViewPager(viewPager);
        // Page changes reported through the strip, from a swipe or a tab tap, reach selectTab.
        tabStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // Jumps without animation. selectTab skips fragments that have no view yet, so the posted
        // call repeats the selection after onCreate has returned.
        viewPager.setCurrentItem(tabFromIntent(getIntent()), false);
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                selectTab(viewPager.getCurrentItem());
            }
        });
    }

    private int tabFromIntent(Intent intent) {
        // Only the value 1 opens the album; a null intent or any other value, such as 2, gives the
        // device tab.
        return intent != null && intent.getIntExtra("jac_is_show_album", 0) == 1 ? TAB_ALBUM : TAB_DEVICE;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls see the new extras rather than those of the first
        // launch.
        setIntent(intent);
        // If this tab is already current, the pager reports no page change and selectTab does not
        // run again.
        viewPager.setCurrentItem(tabFromIntent(intent), false);
    }

    /** Tells each tab whether it is the selected one. */
    private void selectTab(int position) {
        for (int i = 0; i < fragments.length; i++) {
            AbsTabFragment f = fragments[i];
            // Fragments that are not created yet, or have no view, are skipped and hear nothing.
            if (f == null || f.getView() == null) continue;
            // Only showing is pushed here; hiding is left to the fragment's onTabSelected(false).
            if (i == position) f.setTabVisible(true);
            // Every created fragment is told, so the tab that was current before receives false.
            f.onTabSelected(i == position);
        }
        // A null fragment here makes showTabBar fall back to the plain device title.
        showTabBar(fragments[position]);
        // Makes the menu be built again for the newly selected tab.
        invalidateOptionsMenu();
    }

    /** The selected tab's bar (or title) in the action bar. */
    private void showTabBar(AbsTabFragment f) {
        ActionBar bar = getSupportActionBar();
        if (bar == null) return;
        View custom = f == null ? null : f.getTabView();
        if (custom != null) {
            // A view can have only one parent, so the fragment's bar view is detached before it is
            // set again. Without this, returning to a tab would throw IllegalStateException.
            if (custom.getParent() instanceof ViewGroup) ((ViewGroup) custom.getParent()).removeView(custom);
            bar.setCustomView(custom, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));
            bar.setDisplayShowCustomEnabled(true);
            bar.setDisplayShowTitleEnabled(false);
        } else {
            bar.setDisplayShowCustomEnabled(false);
            bar.setDisplayShowTitleEnabled(true);
            String title = f == null ? null : f.getActionBarTitle();
            // Falls back to the device tab name when there is no fragment or no title.
            bar.setTitle(title != null ? title : getString(R.string.main_tab_device));
        }
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    /**
     * android.R.id.checkbox: JACMainFragment hands over its connected camera; the live view opens
     * on it. Any other message refreshes the action bar.
     */
    @Override
    public void onMsg(int what, Object obj) {
        // The framework id serves here only as a message code; a matching code with any object
        // other than a CameraDevice falls through to the menu refresh.
        if (what == android.R.id.checkbox && obj instanceof CameraDevice) {
            CameraDevice device =
                    (CameraDevice) obj;
            Intent i = new Intent(this, LivePlayerActivity.class);
            i.putExtra("extra_uuid", device.uuid);
            i.putExtra("extra_bssid", device.bssid);
            // With SINGLE_TOP, a live player already on top gets the intent through onNewIntent
            // instead of a second copy being stacked.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            return;
        }
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The alarm icon that JACMainFragment puts in the bar opens the camera's alarms.
        if (item.getItemId() == R.id.action_mine_msg) {
            startActivity(new Intent(this, JACAlarmActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Before its page is instantiated the entry is null, and back then behaves as usual.
        AbsTabFragment current = fragments[viewPager.getCurrentItem()];
        // A fragment that returns true has handled back itself, and the activity stays open.
        if (current != null && current.isBackIntercepted()) {
            return;
        }
        super.onBackPressed();
    }

    /** The user is not the camera's main user. */
    public void showNotAuthorityTip() {
        ToastUtils.show(R.string.device_setting_not_main_user_tip_text);
    }
}
