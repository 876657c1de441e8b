// Stand-in for the vendored FlycoTabLayout SlidingTabLayout (package ddp.com.flyco, served by no
// registry): a row of title tabs bound to a ViewPager, with an underline under the current tab.
// Only the members the module calls.
package ddp.com.flyco.tablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ddp.com.flyco.tablayout.listener.OnTabSelectListener;

/**
 * XML styling attributes go only to the scroll view: the underline is a fixed blue two-dp bar and
 * other titles are gray, unlike FlycoTabLayout, which styles tabs from its own attributes.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout tabs;
    private final Paint paint = new Paint();
    private ViewPager viewPager;
    private OnTabSelectListener listener;
    private int current;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFillViewport(true);
        setWillNotDraw(false);
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        paint.setColor(Color.rgb(0x15, 0x65, 0xC0));
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        tabs.removeAllViews();
        int n = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        for (int i = 0; i < n; i++) {
            final int pos = i;
            TextView tab = new TextView(getContext());
            CharSequence title = pager.getAdapter().getPageTitle(i);
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            tab.setPadding(pad, 0, pad, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pos == current) {
                        if (listener != null) listener.onTabReselect(pos);
                    } else {
                        setCurrentTab(pos);
                    }
                }
            });
            // The tabs share the width equally, so the row never scrolls, unlike FlycoTabLayout,
            // which scrolls the current tab into view.
            tabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        select(pager.getCurrentItem());
    }

    public void setCurrentTab(int position) {
        if (viewPager != null && position >= 0 && position < tabs.getChildCount()) {
            viewPager.setCurrentItem(position, false);
        }
        select(position);
    }

    public int getCurrentTab() {
        return current;
    }

    private void select(int position) {
        boolean changed = position != current;
        current = position;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            ((TextView) tabs.getChildAt(i)).setTextColor(i == position ? paint.getColor() : Color.GRAY);
        }
        invalidate();
        if (listener != null && changed) listener.onTabSelect(position);
    }

    public void setOnTabSelectListener(OnTabSelectListener l) {
        listener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabs.getChildAt(current);
        if (tab == null) return;
        float h = 2 * getResources().getDisplayMetrics().density;
        canvas.drawRect(tab.getLeft(), getHeight() - h, tab.getRight(), getHeight(), paint);
    }
}
