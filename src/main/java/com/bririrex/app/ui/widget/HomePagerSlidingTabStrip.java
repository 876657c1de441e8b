/*
 * A home-page tab strip builds on PagerSlidingTabStrip: on each selection it swaps every tab's
 * icon and text color between normal and selected. It changes icons only when the pager's adapter
 * is a TabIconProvider. Tabs that cannot be selected in a scrollable strip are built as an icon
 * with a title under it. The selection hook relies on that layout, with the icon at child 0 and
 * the text at child 1; other tabs are a bare ImageView. The car build uses its own backgrounds and
 * text colors.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.ui.util.ScreenUtils;

/**
 * 主页专用：仅在原PagerSlidingTabStrip基础上，为选中/未选中添加图标和字体颜色
 *
 */
public class HomePagerSlidingTabStrip extends PagerSlidingTabStrip {

    /**
     * Per-position text colors for the selected tab, loaded on the first selection. Positions past
     * the end use index 0.
     */
    private int[] selectColors;
    private int textUnselectColor;
    public HomePagerSlidingTabStrip(Context context) {
        super(context);
    }

    public HomePagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomePagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onTabSelectedHook(int position) {
        //设置Tab是为了添加图片
        if (selectColors == null) {
            Resources res = getContext().getResources();
            // Four colors are loaded, so only positions 0 to 3 get their own selected color.
            selectColors = new int[4];
            selectColors[0] = res.getColor(R.color.widget_home_pager_tab_text_select_color_0);
            selectColors[1] = res.getColor(R.color.widget_home_pager_tab_text_select_color_1);
            selectColors[2] = res.getColor(R.color.widget_home_pager_tab_text_select_color_2);
            selectColors[3] = res.getColor(R.color.widget_home_pager_tab_text_select_color_3);
            textUnselectColor = res.getColor(R.color.widget_home_pager_tab_text_unselect_color);
        }

        if (viewPager.getAdapter() instanceof TabIconProvider) {
        	// The selected tab is skipped in this loop and styled after it, so it never gets the
        	// unselected look.
        	for (int i = 0; i < tabCount; i++) {
        		if (i == position) {//这个在下面处理
					continue;
				}
                View tabView = tabsContainer.getChildAt(i);
                if (tabView instanceof LinearLayout) {
                    // Both casts assume the icon-over-text layout that addIconTab builds: an
                    // ImageView first and a TextView second.
                    View item = ((LinearLayout) tabView).getChildAt(0);
                    ((ImageView) item).setImageDrawable(((TabIconProvider) viewPager.getAdapter()).getTabIcon(i));
                    ((ImageView) item).setAdjustViewBounds(true);
                    
                    if (AppConfig.isCarVersion()) {
                        // In the car build, unselected tabs get the divider background. This also
                        // resets a tab that had the blue selected background before.
                        tabView.setBackgroundResource(R.drawable.car_divide);
                        TextView textv = ((TextView) ((LinearLayout) tabView).getChildAt(1));
                        textv.setTextColor(getResources().getColor(R.color.gray_8d959d));
                    } else {
                        TextView textv = ((TextView) ((LinearLayout) tabView).getChildAt(1));
                        textv.setTextColor(textUnselectColor);
                    }
                } else {
                    ImageView tab = (ImageView) tabView;
                    tab.setImageDrawable(((TabIconProvider) viewPager.getAdapter()).getTabIcon(i));
                    tab.setAdjustViewBounds(true);
                }
            }

            View tabView = tabsContainer.getChildAt(position);
            if (tabView instanceof LinearLayout) {
                View item = ((LinearLayout) tabView).getChildAt(0);
                ((ImageView) item).setImageDrawable(((TabIconProvider) viewPager.getAdapter()).getSelectedTabIcon(position));
                ((ImageView) item).setAdjustViewBounds(true);

                if (AppConfig.isCarVersion()) {
                    tabView.setBackgroundColor(getResources().getColor(R.color.blue_2271f2));
                    TextView textv = ((TextView) ((LinearLayout) tabView).getChildAt(1));
                    textv.setTextColor(getResources().getColor(R.color.white_efecf2));
                } else {
                    // Out-of-range positions fall back to the first color: with four colors,
                    // position 5 gives 4 <= 5, so index 0 is used, while position 2 uses index 2.
                    int p = selectColors.length <= position ? 0 : position;
                    TextView textv = ((TextView) ((LinearLayout) tabView).getChildAt(1));
                    textv.setTextColor(selectColors[p]);
                }
            } else {
                ImageView tab = (ImageView) tabView;
                tab.setImageDrawable(((TabIconProvider) viewPager.getAdapter()).getSelectedTabIcon(position));
                tab.setAdjustViewBounds(true);
            }
        }
    }

    @Override
    protected void addIconTab(int position, Drawable resId) {
        ImageView imageView = new ImageView(getContext());
        imageView.setImageDrawable(resId);
        imageView.setAdjustViewBounds(true);

        View tabView = imageView;
        if (scrollable && !isTabSelectable(position)) { // 不可选中的Tab：Text在Image下面
            LinearLayout delytabView = new LinearLayout(getContext());
            delytabView.setOrientation(LinearLayout.VERTICAL);
            delytabView.setGravity(Gravity.CENTER);
            // The icon is added at index 0 as a square tabImageSize by tabImageSize, matching the
            // child order the selection hook reads.
            delytabView.addView(imageView, 0
                    ,new FrameLayout.LayoutParams(tabImageSize,tabImageSize));

            TextView textView = new TextView(getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(getContext().getResources().getColor(R.color.widget_home_pager_tab_text_unselect_color));
            // The adapter must return a non-null title for this position, because toString is
            // called on it.
            textView.setText(viewPager.getAdapter().getPageTitle(position).toString());
            FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The gap between icon and title is 0 dp normally and 5 dp in the car build, converted
            // to pixels for this screen.
            tvParams.topMargin = ScreenUtils.dip2px(getContext(), !AppConfig.isCarVersion() ? 0 : 5);
            delytabView.addView(textView, 1, tvParams);

            tabView = delytabView;
        }

        addTab(position, tabView);
    }
}
