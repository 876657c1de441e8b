/*
 * A vertical LinearLayout holding a hidden loading line above a content view that the subclass
 * creates. dispatchTouchEvent records the y of each down and measures the drag on up. A refresh
 * starts if the drag is more than 64 dp downward while the subclass reports it is at the start, or
 * more than 64 dp upward at the end, and only if the mode allows that direction, no refresh is
 * running and a listener is set. startRefresh shows the line and calls the listener; the caller
 * must call onRefreshComplete to hide the line and allow the next refresh.
 */
package com.bririrex.app.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cam.cre_app.R;

/**
 * A scrolling view that asks for fresh data when it is pulled down at its top, or up at its end.
 * The indicator line shows while a refresh runs, until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode { DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH }

    public interface OnPullRefreshListener<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    protected final T refreshableView;
    protected final TextView indicator;
    private Mode mode = Mode.PULL_FROM_START;
    private OnPullRefreshListener<T> listener;
    private boolean refreshing;
    private float downY;
    private final int threshold;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 64 dp in pixels; a quarter of it also pads the indicator above and below.
        threshold = (int) (64 * getResources().getDisplayMetrics().density);
        indicator = new TextView(context);
        indicator.setText(R.string.comm_loading);
        indicator.setPadding(0, threshold / 4, 0, threshold / 4);
        indicator.setGravity(Gravity.CENTER);
        indicator.setVisibility(GONE);
        addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // This subclass hook is called from this constructor, before the subclass's own field
        // initialisers run, so it must not rely on them.
        refreshableView = createRefreshableView(context, attrs);
        // Height 0 with weight 1 lets the content fill whatever space the indicator leaves.
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public void setOnRefreshListener(OnPullRefreshListener<T> l) {
        listener = l;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void onRefreshComplete() {
        refreshing = false;
        indicator.setVisibility(GONE);
    }

    private boolean allowsStart() {
        return mode == Mode.PULL_FROM_START || mode == Mode.BOTH;
    }

    private boolean allowsEnd() {
        return mode == Mode.PULL_FROM_END || mode == Mode.BOTH;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Example: at density 2 the threshold is 128 px, so a down at y 100 and an up at
                // 300 give dy 200, which counts as a pull from the start.
                float dy = ev.getY() - downY;
                if (!refreshing && listener != null) {
                    if (dy > threshold && allowsStart() && isReadyForPullStart()) {
                        startRefresh(true);
                    } else if (-dy > threshold && allowsEnd() && isReadyForPullEnd()) {
                        startRefresh(false);
                    }
                }
                break;
            default:
                break;
        }
        // Every event is still passed on, so the content keeps scrolling during the pull; this
        // method only watches.
        return super.dispatchTouchEvent(ev);
    }

    private void startRefresh(boolean fromStart) {
        refreshing = true;
        indicator.setVisibility(VISIBLE);
        // The caller has already checked that listener is not null.
        if (fromStart) listener.onPullDownToRefresh(this);
        else listener.onPullUpToRefresh(this);
    }
}
