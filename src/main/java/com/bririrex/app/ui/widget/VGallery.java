/*
 * Shows an adapter's items as a horizontal carousel: a ViewPager one item wide sits centred
 * between two blank side views, with clipping turned off so neighbouring pages draw over the
 * sides. A transparent touch layer on top takes every touch and feeds it to a velocity tracker.
 * Short touches become item clicks, with taps on the side views mapped to neighbouring indices
 * through itemSpacing, and fast swipes become a chain of delayed handler messages that step the
 * pager one page at a time; each event is then forwarded to the pager. GalleryAdapter and
 * PagerAdapterWrapper point at each other, so invalidating the adapter sets dataInvalid, which
 * blocks touches, paging and view creation, and a data change clears it and rebuilds every page.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.ui.util.TouchUtils;

import java.util.HashMap;
import java.util.LinkedList;

public class VGallery extends FrameLayout {
    private GalleryPager pager;
    private PagerAdapterWrapper adapter;
    /**
     * Blank views to the left and right of the pager. Their widths come from the weights set in
     * onLayout, and taps inside them select items next to the current one.
     */
    private View lastView, nextView;
    /**
     * itemNum is how many items fit across the width, itemMargin the gap between pages in pixels,
     * lastWidth the width the weights were last computed for, and itemSpacing the distance between
     * the left edges of adjacent items, used to turn a side tap into an index.
     */
    private int itemNum = 3, itemMargin = 4, lastWidth = 0, itemSpacing = 0;
    /**
     * Starts true and stays so until the wrapped adapter reports a change; while it is set,
     * touches are dropped, auto-scroll stops and instantiateItem creates no views.
     */
    private boolean dataInvalid = true;
    private OnItemSelectedListener selectedListener;
    private OnItemClickListener itemClickListener;
    /**
     * Last view created for each position. Entries are only put, never removed, so a lookup can
     * return a view the pager has since destroyed, or null for a position not yet created.
     */
    private HashMap<Integer, View> itemViews = new HashMap<Integer, View>(15);
    private boolean gestureEnabled = true;
    /**
     * Raised on ACTION_DOWN and lowered on ACTION_UP or ACTION_CANCEL from the touch layer.
     */
    private int activePointers = 0;
    private long touchDownTime;
    private VelocityTracker velocityTracker = VelocityTracker.obtain();
    /**
     * Message what 1 is one step of the fling auto-scroll; arg1 is the signed number of steps
     * left, positive moving toward higher indices.
     */
    private WeakHandler<VGallery> handler = new WeakHandler<VGallery>(this){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case 1:                     //快速滑动后按速度逐页自动滚动
                    if(dataInvalid) break;
                    int cur = pager.getCurrentItem();
                    int count = pager.getAdapter().getCount();
                    int next;
                    if(msg.arg1 > 0){       //向右滚动
                        next = cur + 1;
                    }else{
                        next = cur - 1;
                    }
                    // Ends the chain at either end: at item 0 with arg1 of -3 the target is -1, so
                    // the page does not change and no further message is sent.
                    if(next > -1 && next < count){
                        pager.setCurrentItem(next, true);
                        Message nMsg = handler.obtainMessage();
                        nMsg.what = 1;
                        // Moves arg1 one step toward zero, so a chain makes |speed| page changes.
                        // For speed 3, fling waits 40 ms, then the handler steps and waits 60 ms,
                        // steps and waits 80 ms, and steps a third time with arg1 now 0.
                        nMsg.arg1 = msg.arg1 > 0 ? msg.arg1 - 1 : msg.arg1 + 1;
                        if(nMsg.arg1 != 0) handler.sendMessageDelayed(nMsg,getScrollDelay(nMsg.arg1));
                    }
                    break;
            }
        }
    };
    private Context context;

    public VGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * Higher step counts wait less, so a fast swipe starts quickly and slows down: magnitudes 1 to
     * 5 give 80 to 10 ms, and any other magnitude gives 5 ms.
     */
    private int getScrollDelay(int speed){
        int delay = 5;
        switch(Math.abs(speed)){
            case 1: delay = 80; break;
            case 2: delay = 60;break;
            case 3: delay = 40;break;
            case 4: delay = 20;break;
            case 5: delay = 10;break;
        }
        return delay;
    }

    /**
     * Builds the tree: a horizontal LinearLayout holding lastView, pager and nextView with equal
     * weights until the first layout, then a full-size touch layer added above it so it receives
     * touches first.
     */
    private void init(){
        //子View容器
        LinearLayout container = new LinearLayout(context);
        //触摸层
        LinearLayout touchLayer = new LinearLayout(context);
        //侧面占位View
        lastView = new View(context);
        nextView = new View(context);
        pager = new GalleryPager(context);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams touchLayerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(containerParams);
        touchLayer.setLayoutParams(touchLayerParams);

        container.addView(lastView);
        container.addView(pager);
        container.addView(nextView);
        container.setClipChildren(false);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        container.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

        LinearLayout.LayoutParams lastParams = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT);
        lastParams.weight = 1;
        pagerParams.weight = 1;
        nextParams.weight = 1;
        lastView.setLayoutParams(lastParams);
        pager.setLayoutParams(pagerParams);
        nextView.setLayoutParams(nextParams);

        // Both setters post to the handler, so the page margin and offscreen limit reach the pager
        // only after the constructor has returned.
        setItemMargin(itemMargin);
        setItemNum(itemNum);
        pager.setClipChildren(false);

        //页面变化事件
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if(selectedListener != null){
                    selectedListener.onPageStateChanged(state);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The side views are redrawn on every scroll frame while pages slide.
                lastView.invalidate();
                nextView.invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                if(selectedListener != null){
                    // The view is null if that position has not been instantiated yet.
                    View view = itemViews.get(position);
                    selectedListener.onItemSelected(position,view);
                }
            }
        });
        //触摸事件
        touchLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //触摸事件根据状态分发给分页
                if(!gestureEnabled || dataInvalid){
                    // Not consuming the event lets it fall through to the views beneath the touch
                    // layer.
                    return false;
                }else{
                    velocityTracker.addMovement(event);
                    if(event.getAction() == MotionEvent.ACTION_DOWN){
                        // Only ACTION_DOWN, ACTION_UP and ACTION_CANCEL change the count. Taps and
                        // flings are evaluated only when it falls back to zero.
                        activePointers++;
                        touchDownTime = System.currentTimeMillis();
                        // Clearing on the down event drops samples from the previous gesture, so
                        // the fling speed reflects only the current one.
                        velocityTracker.clear();
                        velocityTracker.addMovement(event);
                    }else if(event.getAction() == MotionEvent.ACTION_CANCEL){
                        activePointers--;
                    }else if(event.getAction() == MotionEvent.ACTION_UP){
                        activePointers--;
                        // A release counts as a fling candidate only when it was not taken as a
                        // tap.
                        if(!dispatchTapEvent(event)){
                            fling();
                        }
                    }
                    // Every accepted event also goes straight to the pager so it drags and snaps
                    // as usual; the pager's result becomes the layer's result.
                    return pager.dispatchTouchEvent(event);
                }
            }
        });
        addView(container,0);
        addView(touchLayer,1);
    }

    //处理点击事件
    private boolean dispatchTapEvent(MotionEvent event){
        if(activePointers > 0 || adapter == null || dataInvalid){
            return false;
        }else{
            if(System.currentTimeMillis() - touchDownTime < 130){ //触发点击事件
                if(itemClickListener != null) {
                    int index = pager.getCurrentItem();
                    int offsetX = 0;
                    // Left side: with nextView at x 500, itemSpacing 200 and a tap at x 250, the
                    // distance 250 gives index minus 1 and an offset of 200 minus 50, which is
                    // 150.
                    if (TouchUtils.isTouchInView(lastView,event)) { //点击左侧
                        offsetX = itemSpacing - (int)(nextView.getX() - event.getX())%itemSpacing;
                        index -= (int)(nextView.getX() - event.getX())/itemSpacing;
                        if(index < 0){
                            return true;
                        }
                    } else if (TouchUtils.isTouchInView(nextView, event)) {
                        // Right side: with lastView 300 wide, itemSpacing 200 and a tap at x 650,
                        // the distance 350 gives index plus 1 and an offset of 150 within that
                        // item.
                        offsetX = (int) (event.getX() - lastView.getWidth()) % itemSpacing;
                        index += (int)(event.getX() - lastView.getWidth())/itemSpacing;
                        if(index >= adapter.getCount()){
                            return true;
                        }
                    }else{
                        // A tap on the pager itself keeps the current index, and the offset is
                        // measured from the pager's left edge.
                        offsetX = (int)(event.getX() - lastView.getWidth());
                    }
                    // The view passed may be null if itemViews holds no entry for that index.
                    itemClickListener.onItemClick(index, itemViews.get(index), offsetX, (int) event.getY());
                }
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * Turns the release velocity into a step count for the handler chain; it needs the last
     * pointer up, an adapter and valid data.
     */
    private void fling(){
        if(activePointers > 0 || adapter == null || dataInvalid){
            return;
        }else{
            velocityTracker.computeCurrentVelocity(100);
            // Velocity is in pixels per 100 ms and its sign is flipped, so a leftward swipe of
            // -450 gives speed 5 toward higher indices; any magnitude under 90 truncates to 0 and
            // is ignored.
            int speed = (int)-velocityTracker.getXVelocity()/90;
            if(-1 < speed && speed < 1) return;                 //小于设定滚动速度不处理
            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.arg1 = speed;
            handler.sendMessageDelayed(msg, getScrollDelay(msg.arg1));
        }
    }

    public GalleryAdapter getAdapter() {
        // Needs setAdapter to have been called first, because adapter is null until then.
        return adapter.galleryAdapter;
    }

    public int getSelection() {
        return pager.getCurrentItem();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Weights are recomputed only when the width changes, so a later setItemNum or
        // setItemMargin takes effect in layout only at the next width change.
        if(lastWidth != getWidth()){
            lastWidth = getWidth();
            LinearLayout.LayoutParams lastParams = (LinearLayout.LayoutParams) lastView.getLayoutParams();
            LinearLayout.LayoutParams nextParams = (LinearLayout.LayoutParams) nextView.getLayoutParams();
            // For width 900, itemNum 3 and margin 4 the margin term is 0 (4/900 in integers), the
            // weight is 1, the pager gets 900/3 = 300 and itemSpacing becomes 304.
            lastParams.weight = (itemNum - 1)/2f + itemMargin/lastWidth/2f;
            nextParams.weight = lastParams.weight;
            itemSpacing =  (int)(lastWidth/(1 + lastParams.weight *2)) + itemMargin;
            lastView.setLayoutParams(lastParams);
            nextView.setLayoutParams(nextParams);
        }
    }

    /**
     * A null adapter is ignored. Invalidating first stops a previously linked wrapper from
     * building views; the new wrapper links itself to the adapter, and the final
     * notifyDataSetChanged clears dataInvalid and forces every page to be rebuilt.
     */
    public void setAdapter(GalleryAdapter adapter_){
        if(adapter_ == null) return;
        adapter_.notifyDataSetInvalidated();
        adapter = new PagerAdapterWrapper(adapter_);
        pager.setAdapter(adapter);
        adapter_.notifyDataSetChanged();
    }

    public void setGestureEnable(boolean enable){
        gestureEnabled = enable;
    }

    /**
     * 设置子项间距
     * **/
    public void setItemMargin(int margin){
        // Negative margins are ignored; the new gap reaches the pager on the next handler turn.
        if(margin < 0) return;
        itemMargin = margin;
        handler.post(new Runnable() {
            @Override
            public void run() {
                pager.setPageMargin(itemMargin);
                invalidate();
            }
        });
    }

    public void setItemNum(int num){
        // Values below 1 are ignored. The same count becomes the offscreen page limit, so that
        // many pages stay instantiated on each side of the current one.
        if(num < 1) return;
        itemNum = num;
        handler.post(new Runnable() {
            @Override
            public void run() {
                pager.setOffscreenPageLimit(itemNum);
                invalidate();
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        itemClickListener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener){
        setOnItemSelectedListener(listener, true);
    }

    /**
     * 设置监听
     * @param callOnStart 是否在添加监听后调用一次selected
     */
    public void setOnItemSelectedListener(OnItemSelectedListener listener, boolean callOnStart){
        selectedListener = listener;
        if(!callOnStart){
            return;
        }

        // The 50 ms delay gives the pager time to create the current view; the callback fires only
        // if that view and a listener both exist by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int idx = pager.getCurrentItem();
                if(itemViews.get(idx) != null && selectedListener != null){
                    selectedListener.onItemSelected(idx, itemViews.get(idx));
                }
            }
        }, 50);
    }

    public void setSelection(final int position){
        // The range check reads the adapter, so setAdapter must come first; the move is applied on
        // the next handler turn without animation.
        if(-1 < position && position <adapter.getCount()){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(position);
                }
            });
        }
    }

    //子视图
    private class GalleryPager extends ViewPager{

        public GalleryPager(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if(dataInvalid) return true;
            return super.dispatchTouchEvent(event);
        }

        //拦截所有触摸事件
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if(dataInvalid) return true;
            return super.onTouchEvent(event);
        }
    }


    //viewpager适配器
    private class PagerAdapterWrapper extends PagerAdapter{
        GalleryAdapter galleryAdapter;
        LinkedList<View> recycledViews = new LinkedList<>();
        /**
         * Set by notifyDataSetChanged so getItemPosition answers POSITION_NONE and the pager
         * destroys and re-creates every page; the observer clears it once the change has been
         * delivered.
         */
        boolean needsRebuild = false;
        public PagerAdapterWrapper(GalleryAdapter galleryAdapter) {
            super();
            this.galleryAdapter = galleryAdapter;
            galleryAdapter.pagerAdapter = this;
            // The observer turns rebuild mode off after a change and posts a selection callback
            // for whatever item is then current.
            registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    needsRebuild = false;
                    //通知当前选中项
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            int idx = pager.getCurrentItem();
                            if(itemViews.get(idx) != null && selectedListener != null){
                                selectedListener.onItemSelected(idx, itemViews.get(idx));
                            }
                        }
                    });
                }
            });
        }

        public void markInvalid(){
            dataInvalid = true;
        }

        //返回回收缓存中一个view
        View obtainRecycledView(){
            if(recycledViews.isEmpty()) return null;
            // Views are reused in the order they were destroyed.
            return recycledViews.removeFirst();
        }

        @Override
        public int getCount() {
            return galleryAdapter.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // Removed pages are kept for later use as convertView in instantiateItem.
            View view = (View) object;
            container.removeView(view);
            recycledViews.addLast(view);
        }

        @Override
        public void notifyDataSetChanged() {
            dataInvalid = false;
            needsRebuild = true;
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            if(this.needsRebuild){
                return POSITION_NONE;
            }else{
                return super.getItemPosition(object);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // While data is invalid, null is returned and nothing is added, so no page view
            // matches that key in isViewFromObject.
            View view = null;
            if(!dataInvalid) {
                view = galleryAdapter.getView(position, obtainRecycledView(), container);
                container.addView(view);
                itemViews.put(position, view);
            }
            return view;
        }
    }

    /**
     * Adapter notifications go to the linked wrapper instead of BaseAdapter's observers; before
     * setAdapter links them, both calls do nothing.
     */
    public abstract static class GalleryAdapter extends BaseAdapter {
        private PagerAdapterWrapper pagerAdapter;

        @Override
        public void notifyDataSetChanged() {
            if(pagerAdapter != null)
                pagerAdapter.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            if(pagerAdapter != null)
                pagerAdapter.markInvalid();
        }

        @Override
        public abstract View getView(int position, View convertView, ViewGroup parent);
    }


    public interface OnItemClickListener{
        void onItemClick(int idx, View view, int x, int y);
    }

    public interface OnItemSelectedListener{
        void onPageStateChanged(int state);
        void onItemSelected(int idx, View view);
    }
}
