/*
 * Hosts two child pages in a ViewPager, a camera connection page at index 0 and an album page at
 * index 1, and keeps a TabBar in step with it in both directions. onCreateView binds the views,
 * runs injection, registers the tab listener, installs the pager adapter and then checks the
 * camera connection tab so it starts selected. A shared flag, mProtectTabBarRecursive, lets a tab
 * change drive a page change (and the reverse) without the resulting callback bouncing back.
 * resIdToIndex and indexToResId are the only mapping between tab ids and page positions, so any
 * new page needs an entry in both.
 */
package com.melvira.hdcardvr.viewpresenter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.melvira.hdcardvr.ApplicationComponentContext;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.viewpresenter.album.AlbumFragment;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.CameraConnectionFragment;
import com.melvira.support.view.tabbar.TabBar;

import java.util.ArrayList;

public class MstarCameraFragment extends Fragment {

    private static final String TAG = "MstarCameraFragment";

    /**
     * Re-entrancy guard shared by the tab listener and the page listener; while one side updates
     * the other, a callback triggered by that update returns early instead of looping.
     */
    private boolean mProtectTabBarRecursive = false;

    /**
     * Assigned by ButterKnife.bind in onCreateView; package-private so the binder can write them
     * directly.
     */
    ViewPager mViewPager;
    LinearLayout mTabbarContainer;
    TabBar mTabBar;

    public static MstarCameraFragment newInstance() {
        return new MstarCameraFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mstar_camera, container, false);
        // Binding must come before initViewPager and initTabBar, which dereference mTabBar and
        // mViewPager.
        ButterKnife.bind(this, view);
        ((ApplicationComponentContext) getActivity().getApplication()).getComponent().inject(this);

        // initViewPager registers the tab bar listener and initTabBar installs the pager adapter;
        // both run before the check below so the selected tab has a page behind it.
        initViewPager();
        initTabBar();
        mTabBar.check(R.id.tabbar_item_camera_connection);

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Forwards the visibility hint to the child page that is current. mViewPager is null until
        // onCreateView binds it, so a hint that arrives earlier reaches only this fragment.
        super.setUserVisibleHint(isVisibleToUser);
        if (mViewPager != null) {
            ((TabBarFragmentAdapter)mViewPager.getAdapter()).getItem(mViewPager.getCurrentItem()).setUserVisibleHint(isVisibleToUser);
        }
    }

    private void initViewPager() {
        // Maps the checked tab id to a page index and jumps there without animation; for example,
        // checking R.id.tabbar_item_album gives index 1.
        mTabBar.setOnCheckedChangedListener(new TabBar.OnCheckedChangedListener() {
            @Override
            public void onCheckedChange(TabBar tabBar, int checkedId, boolean fromUser) {
                if (mProtectTabBarRecursive) {
                    return;
                } else {
                    mProtectTabBarRecursive = true;
                }

                // With smoothScroll false, ViewPager reports onPageSelected synchronously; the
                // guard set above makes that callback return without re-checking the tab bar.
                mViewPager.setCurrentItem(resIdToIndex(checkedId), false);

                mProtectTabBarRecursive = false;
            }
        });
    }

    /**
     * Serves a fixed list of fragment instances built once in initTabBar; getItem returns the
     * stored instance for position i, and any index outside 0 to size minus 1 throws from
     * ArrayList.get.
     */
    class TabBarFragmentAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> mFragments;

        public TabBarFragmentAdapter(FragmentManager fragmentManager, ArrayList<Fragment> fragments) {
            super(fragmentManager);
            mFragments = fragments;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            return mFragments.get(i);
        }
    }

    private void initTabBar() {

        // List order defines page positions and has to match indexToResId and resIdToIndex: camera
        // connection at 0, album at 1.
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(CameraConnectionFragment.newInstance());
        fragments.add(AlbumFragment.newInstance());

        // The child fragment manager ties the pages to this fragment's lifecycle.
        mViewPager.setAdapter(new TabBarFragmentAdapter(getChildFragmentManager(), fragments));
        // A limit of size minus one keeps every other page alive offscreen; with two pages the
        // limit is 1.
        mViewPager.setOffscreenPageLimit(fragments.size() - 1);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Position of the last page selected while the guard was clear; -1 means none selected
            // yet.
            private int mLastIndex = -1;
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Returns early when the page change came from the tab listener, so the tab bar is
                // not checked a second time.
                if (mProtectTabBarRecursive) {
                    return;
                } else {
                    mProtectTabBarRecursive = true;
                }

                mTabBar.check(indexToResId(i));
                mLastIndex = i;
                mProtectTabBarRecursive = false;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

                if (mLastIndex == -1) {
                }
            }
        });
    }

    private int indexToResId(int index) {
        // Any index other than 0 or 1 falls through default and keeps the camera connection id, so
        // index 5 maps to the same tab as index 0.
        int resId = R.id.tabbar_item_camera_connection;
        switch (index) {
            default:
                break;

            case 0:
                resId = R.id.tabbar_item_camera_connection;
                break;

            case 1:
                resId = R.id.tabbar_item_album;
                break;
        }

        return resId;
    }

    private int resIdToIndex(int resId) {
        // Any id other than the two tab items falls through default and maps to page 0.
        int index = 0;
        switch (resId) {
            default:
                break;

            case R.id.tabbar_item_camera_connection:
                index = 0;
                break;

            case R.id.tabbar_item_album:
                index = 1;
                break;
        }

        return index;
    }
}
