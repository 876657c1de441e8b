/*
 * setViewPager registers a page listener and builds one tab per page through notifyDataSetChanged,
 * which must run again when the adapter's pages change. Scroll callbacks store the position and
 * offset and redraw; onDraw slides the indicator bar between the current tab and the next. Page
 * selection and each rebuild call onTabSelectedHook, and every callback also goes to one optional
 * delegate listener.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs bound to a ViewPager: text tabs, or icon tabs when the adapter is a
 * TabIconProvider. Subclasses restyle the tabs in onTabSelectedHook.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    protected LinearLayout tabsContainer;
    protected ViewPager viewPager;
    protected int tabCount;
    protected int currentPosition = 0;
    protected float currentPositionOffset = 0f;
    /**
     * Read only while tabs are added: true gives each tab its own width and lets the row scroll,
     * false splits the width equally.
     */
    protected boolean scrollable = false;
    protected int tabImageSize;
    protected int textSize;
    protected int indicatorColor = Color.rgb(0x00, 0x7b, 0xcd);
    protected int indicatorHeight;
    private final Paint paint = new Paint();
    private ViewPager.OnPageChangeListener delegatePageListener;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Fill viewport stretches the tab row to the view's width, which the equal-weight tabs
        // need; setWillNotDraw(false) makes onDraw run for the indicator.
        setFillViewport(true);
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        float density = getResources().getDisplayMetrics().density;
        // At density 2.0 tabImageSize is 48 px and indicatorHeight 4 px; textSize is in sp, so it
        // also follows the user's font scale.
        tabImageSize = (int) (24 * density);
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        indicatorHeight = (int) (2 * density);
    }

    /**
     * The pager must already have an adapter, since notifyDataSetChanged reads its count; each
     * call adds one more listener to the pager.
     */
    public void setViewPager(ViewPager pager) {
        this.viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Position is the left page of the visible pair and offset the fraction scrolled
                // toward the next, which onDraw blends by.
                currentPosition = position;
                currentPositionOffset = positionOffset;
                invalidate();
                if (delegatePageListener != null) delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                onTabSelectedHook(position);
                if (delegatePageListener != null) delegatePageListener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegatePageListener != null) delegatePageListener.onPageScrollStateChanged(state);
            }
        });
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        tabCount = viewPager.getAdapter().getCount();
        for (int i = 0; i < tabCount; i++) {
            if (viewPager.getAdapter() instanceof TabIconProvider) {
                addIconTab(i, ((TabIconProvider) viewPager.getAdapter()).getTabIcon(i));
            } else {
                addTextTab(i, String.valueOf(viewPager.getAdapter().getPageTitle(i)));
            }
        }
        // Resyncs with the pager so the indicator and hook start on its current page after a
        // rebuild.
        currentPosition = viewPager.getCurrentItem();
        onTabSelectedHook(currentPosition);
    }

    /** Whether a tap on the tab selects its page. */
    protected boolean isTabSelectable(int position) {
        return true;
    }

    protected void addTextTab(int position, String title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        addTab(position, tab);
    }

    protected void addIconTab(int position, Drawable icon) {
        ImageView tab = new ImageView(getContext());
        tab.setImageDrawable(icon);
        tab.setAdjustViewBounds(true);
        addTab(position, tab);
    }

    protected void addTab(final int position, View tab) {
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is fixed when the tab is built, so tabs must be rebuilt after the
                // adapter changes for taps to reach the right page.
                if (isTabSelectable(position)) viewPager.setCurrentItem(position);
            }
        });
        LinearLayout.LayoutParams lp = scrollable
                ? new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
                : new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
        // Inserted at its own index, so tabs go in ascending order into an emptied container, as
        // notifyDataSetChanged does.
        tabsContainer.addView(tab, position, lp);
    }

    /** Restyles the tabs for the selected one; the plain strip marks it by the indicator only. */
    protected void onTabSelectedHook(int position) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tabCount == 0) return;
        View current = tabsContainer.getChildAt(currentPosition);
        if (current == null) return;
        float left = current.getLeft();
        float right = current.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        // Moving a quarter of the way from a tab spanning 0..100 to one spanning 100..200 gives
        // left 25 and right 125.
        if (currentPositionOffset > 0f && next != null) {
            left = currentPositionOffset * next.getLeft() + (1f - currentPositionOffset) * left;
            right = currentPositionOffset * next.getRight() + (1f - currentPositionOffset) * right;
        }
        paint.setColor(indicatorColor);
        // The bar fills the bottom indicatorHeight pixels of the strip.
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), paint);
    }
}
