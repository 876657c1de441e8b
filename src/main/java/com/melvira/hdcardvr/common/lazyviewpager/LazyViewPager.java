package com.melvira.hdcardvr.common.lazyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The photo pager of the image viewer: a ViewPager whose pages load their photo when they are
 * created (ImagePlayerFragment's adapter), with the platform's one page kept ready on each side.
 */
public class LazyViewPager extends ViewPager {

    public LazyViewPager(Context context) {
        super(context);
    }

    public LazyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
