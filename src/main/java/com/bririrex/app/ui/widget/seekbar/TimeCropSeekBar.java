/*
 * A two-level timeline widget. The upper bar has a thumb that seeks a playback position, and the
 * lower bar has a selection with edge thumbs that picks a clip range. onTouchEvent hands events to
 * a GestureDetector. onDown hit-tests the views to choose a TouchTarget and caches that view's
 * layout params and bounds in fields, and onScroll then moves margins and widths from those cached
 * values and reports to SeekListener or RangeSeekListener. The static compactMode flag switches
 * between two behaviours: time popups on the crop thumbs with a draggable selection, or shaded
 * areas with control popups that swap between the two bars. minTime and maxTime from the data
 * source bound currentTime, the crop scale's centre.
 */
package com.bririrex.app.ui.widget.seekbar;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.playback.model.DateRange;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.ScreenUtils;
import com.bririrex.app.ui.util.TouchUtils;
import com.bririrex.app.ui.widget.PopupBuilder;

import java.util.List;
import java.util.TimeZone;

/**
 * A LinearLayout that acts as its own gesture listener; its GestureDetector receives every event
 * from onTouchEvent.
 */
public class TimeCropSeekBar extends LinearLayout implements GestureDetector.OnGestureListener {

    /**
     * Which part a gesture started on: set in onDown and read by onScroll; idle makes onScroll
     * ignore the drag.
     */
    private enum TouchTarget {
        idle, total, crop, left, right
    }

    /**
     * Static, so one value applies to every instance; initVisibility reads it only at
     * construction, while the other methods read it on each call.
     */
    public static boolean compactMode;
    
    private View                 totalSeekbarLayout;
    private View                 totalThumb;
    public TotalScaleView        totalScaleView;
    private View                 cropBarLay;
    private View                 cropLeftThumb, cropRightThumb;
    private TextView cropText, cropProgressText;
    private View cropProgressView, cropAreaView;
    public CropScaleView                 cropScaleView;
    private ImageView selectTimeLine, cropTimeTag;
    private ImageView            totalAreaView, totalAreaViewBig;
    private RelativeLayout       cropSelectLay;
    private TextView             leftTimeText, rightTimeText;
    private PopupWindow          leftTimePopup, rightTimePopup;
    private PopupWindow          normalCtrlPopup, bigCtrlPopup;
    private View                 leftTimeView, rightTimeView;
    private GestureDetector      gestureDetector;
    private TouchTarget          touchTarget;
    /**
     * Layout params of the view the current gesture moves, either totalThumb or cropSelectLay; set
     * in onDown and changed in onScroll, and null until the first onDown, which onTouchEvent
     * checks before its ACTION_MOVE steps.
     */
    private RelativeLayout.LayoutParams selectLayParams  = null;
    /**
     * Running left margin in pixels during a drag; it follows the finger even past the clamps.
     */
    private int                  lastLeftMargin   = 0;
    /**
     * Right edge of the selection when the gesture began, used to hold that edge still while the
     * left thumb is at its minimum width in compact mode.
     */
    private int                  cropRightEdge    = 0;
    /**
     * Selection width, updated on every left or right scroll step, not reset until the next
     * onDown.
     */
    private int                  cropWidthStart   = 0;
    /**
     * Twice the left thumb's width, set in onDown.
     */
    private int                  minCropWidth     = 0;
    /**
     * Set from totalScaleView.getMax(), so the total thumb's margin and its progress share one
     * range.
     */
    private int                  maxLeftMargin    = 0;
    /**
     * Width of cropScaleView captured in onDown; also the right limit for the non-compact step
     * checks in onTouchEvent.
     */
    private int                  cropBarWidth     = 0;
    /**
     * Local standard time in seconds (raw zone offset only, no daylight saving); it is multiplied
     * by 1000 before it reaches setCenterTime.
     */
    private long                 currentTime      = (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000;
    /**
     * Makes the centring in the 257 handler run only once.
     */
    private boolean              firstLayout      = true;
    private boolean              seekEnabled      = true;
    /**
     * Set when a gesture starts on the crop scale and cleared on up or cancel, so onRangeChanged
     * fires once per such gesture.
     */
    private boolean              rangeChanging    = false;
    private RangeSeekListener    rangeSeekListener;
    private SeekListener         seekListener;
    private RelativeLayout.LayoutParams downSeconds = null;
    private Context context;
    /**
     * Last value given to setProgress.
     */
    private int                  progress;
    private boolean              firstData        = true;
    /**
     * True while the total bar is shown and the crop bar is hidden; it decides which control popup
     * appears after a touch or on becoming visible.
     */
    private boolean              bigCtrlActive    = true;
    /**
     * When false, neither control popup is shown.
     */
    public boolean popupEnabled = true;
    /**
     * When false, the control popup methods only dismiss their popup.
     */
    public boolean bigMode = true;
    /**
     * Start of the first and end of the last DateRange from setDataSource, compared with
     * currentTime as bounds; both 0 until data arrives.
     */
    public long minTime, maxTime;
    /**
     * X of the last ACTION_DOWN in non-compact mode, used in onTouchEvent to tell the drag
     * direction.
     */
    private float                 touchDownX;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    public boolean touching = false;

    /**
     * The layout is inflated into this view first, and the context is stored before initViews
     * because the GestureDetector is built from it.
     */
    public TimeCropSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.widget_time_crop_seekbar, this);
        this.context = context;
        initViews();
    }

    /**
     * Centres the popup over ctrlView and places it 3 px above the content's measured height; a
     * thumb at x 100 and 40 wide with 120-wide content gives x = 100 - (120 - 40) / 2 = 60. It
     * uses the content's measured size, so the popup must already be shown.
     */
    private void updatePopupPosition(View ctrlView, View contentView, PopupWindow popup) {
        int[] location = new int[2];
        ctrlView.getLocationOnScreen(location);
        popup.update(location[0] - (contentView.getMeasuredWidth() - ctrlView.getWidth()) / 2,
                location[1] - contentView.getMeasuredHeight() - 3,
                popup.getWidth(),
                popup.getHeight());
    }

    private void dismissPopup(PopupWindow popup) {
        if (popup != null){
            popup.dismiss();
        }
    }

    /**
     * A null view is skipped; the compact time text views stay null until their popups are first
     * created.
     */
    private void setTimeText(TextView view, long time) {
        if (view != null) {
            view.setText(TimeUtils.formatTime(time, false));
        }
    }

    /**
     * Steps the centre time by 60 in the units of currentTime, forward when forward is true. A step that
     * would cross minTime or maxTime is dropped whole, with no partial step. Afterwards the centre
     * is kept 150 in from each end. If the span is under 300, the lower bound wins: with min 1000
     * and max 1200, the first clamp gives 1050 and the second gives 1150.
     */
    private void moveCropByStep(boolean forward) {
        if (forward) {
            if (currentTime + 60 <= maxTime) {
                currentTime += 60;
            }else{
                return;
            }
        }else {
            if (currentTime - 60 >= minTime) {
                currentTime -= 60;
            } else {
                return;
            }
        }

        if (currentTime + 150 > maxTime){
            currentTime = maxTime - 150;
        }
        if (currentTime - 150 < minTime) {
            currentTime = minTime + 150;
        }

        // setCenterTime takes milliseconds; setProgressByTime then moves the total thumb to the
        // same time and stores the time back in currentTime.
        cropScaleView.setCenterTime(currentTime * 1000);
        setProgressByTime(currentTime);
    }

    /**
     * Finds the children and links cropScaleView to the total scale view, this bar, the edge
     * thumbs, the area view and the text view; it must run after the layout has been inflated.
     */
    private void initViews() {
        totalThumb = findViewById(R.id.total_thumb);
        totalScaleView = ((TotalScaleView) findViewById(R.id.total_scale_view));
        cropBarLay = findViewById(R.id.crop_bar_lay);
        cropLeftThumb = findViewById(R.id.crop_left_thumb);
        cropRightThumb = findViewById(R.id.crop_right_thumb);
        cropSelectLay = ((RelativeLayout) findViewById(R.id.crop_select_lay));
        cropScaleView = ((CropScaleView) findViewById(R.id.crop_scale_view));
        cropAreaView = findViewById(R.id.crop_area_view);
        cropText = ((TextView) findViewById(R.id.crop_text));
        cropProgressText = ((TextView) findViewById(R.id.crop_progress_text));
        cropProgressView = findViewById(R.id.crop_progress_view);
        selectTimeLine = ((ImageView) findViewById(R.id.select_time_line));
        cropTimeTag = ((ImageView) findViewById(R.id.corp_time_tag));
        totalAreaView = ((ImageView) findViewById(R.id.total_area_view));
        totalAreaViewBig = ((ImageView) findViewById(R.id.total_area_view_big));
        totalSeekbarLayout = findViewById(R.id.total_seebar_layout);
        totalScaleView.setThumbView(totalThumb);
        cropScaleView.scaleView = (totalScaleView);
        cropScaleView.seekBar = this;
        cropScaleView.setEdgeViews(this.cropLeftThumb, this.cropRightThumb);
        cropScaleView.setCropAreaView(this.cropAreaView);
        cropScaleView.setCropTextView(this.cropText);
        // This class is the listener, so the detector calls back into onDown and onScroll.
        gestureDetector = new GestureDetector(this.context, this);
        initVisibility();
    }

    /**
     * Only non-compact mode changes anything: the compact-only pieces are hidden and both shaded
     * areas shown; compact mode keeps the visibilities from XML.
     */
    private void initVisibility() {
        if (!compactMode) {
            cropText.setVisibility(View.GONE);
            selectTimeLine.setVisibility(GONE);
            cropTimeTag.setVisibility(View.GONE);
            cropAreaView.setVisibility(View.GONE);
            cropProgressView.setVisibility(View.GONE);
            cropProgressText.setVisibility(View.GONE);
            cropRightThumb.setVisibility(View.GONE);
            totalAreaView.setVisibility(View.VISIBLE);
            totalAreaViewBig.setVisibility(VISIBLE);
        }
    }

    /**
     * Compact mode only; new popups are made at each crop-bar press and dismissed again on up or
     * cancel.
     */
    private void showCropPopups() {
        if (!compactMode){
            return;
        }
        createLeftPopup();
        createRightPopup();
    }

    /**
     * Inflates the time popup content, keeps its text view for setTimeText and shows it anchored
     * to the left thumb through PopupBuilder.
     */
    private void createLeftPopup() {
        leftTimeView = inflate(getContext(), R.layout.video_crop_time_popupview_layout, null);
        leftTimeText = ((TextView) leftTimeView.findViewById(R.id.crop_time_tv));
        leftTimePopup = new PopupBuilder().showPopup(context, cropLeftThumb, leftTimeView, 2);
        // Touches outside do not close it, so it stays up while the thumb is dragged.
        leftTimePopup.setOutsideTouchable(false);
    }

    private void createRightPopup() {
        rightTimeView = inflate(getContext(), R.layout.video_crop_time_popupview_layout, null);
        rightTimeText = ((TextView) rightTimeView.findViewById(R.id.crop_time_tv));
        rightTimePopup = new PopupBuilder().showPopup(context, cropRightThumb, rightTimeView, 2);
        rightTimePopup.setOutsideTouchable(false);
    }

    /**
     * Control popup for crop mode, anchored to the left thumb; the old one is dismissed first so
     * one instance is shown at a time.
     */
    private void showBigCtrlPopup() {
        if (!popupEnabled){
            return;
        }
        if (!bigMode){
            dismissPopup(bigCtrlPopup);
            return;
        }
        dismissPopup(bigCtrlPopup);
        View inflate = inflate(getContext(), R.layout.video_crop_big_ctrl_popupview_layout, null);
        View findViewById = inflate.findViewById(R.id.popuview_time_ctrl);
        bigCtrlPopup = new PopupBuilder().showPopup(context, cropLeftThumb, inflate, 5);
        findViewById.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches back to total mode: crop bar hidden, total bar shown, then the normal
                // control popup shown in place of this one.
                bigCtrlActive = true;
                cropBarLay.setVisibility(INVISIBLE);
                totalSeekbarLayout.setVisibility(VISIBLE);
                dismissPopup(bigCtrlPopup);
                showNormalCtrlPopup();
            }
        });
    }

    /**
     * Compact mode only; it moves both time popups to their thumbs and refreshes their texts from
     * the crop scale's edge times, so the popups must already exist (showCropPopups in onDown).
     */
    private void updatePopupPositions() {
        if (!compactMode){
            return;
        }

        updatePopupPosition(cropLeftThumb, leftTimeView, leftTimePopup);
        setTimeText(leftTimeText, cropScaleView.getCropLeftTime());
        updatePopupPosition(cropRightThumb, rightTimeView, rightTimePopup);
        setTimeText(rightTimeText, cropScaleView.getCropRightTime());
    }

    /**
     * Puts the selection's left edge at half the screen width. The big shading starts at the left
     * thumb's centre.
     */
    private void resetTotalAreaView() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cropSelectLay.getLayoutParams();
        layoutParams.leftMargin = ScreenUtils.getDisplayMetrics(context).widthPixels / 2;
        cropSelectLay.setLayoutParams(layoutParams);
        RelativeLayout.LayoutParams areaParams = (RelativeLayout.LayoutParams) totalAreaViewBig.getLayoutParams();
        areaParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        areaParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // With MATCH_PARENT size, the shading reaches from the thumb's centre to the right side.
        areaParams.leftMargin = layoutParams.leftMargin + cropLeftThumb.getWidth() / 2;
        totalAreaViewBig.setLayoutParams(areaParams);
    }

    /**
     * Converts a total bar position to a time through totalScaleView; same result as
     * timeAtPosition.
     */
    public long timeAtProgress(int p) {
        return totalScaleView.positionToTime(p);
    }

    /**
     * Builds the clip task for the current selection with bFork false.
     */
    public CropFileInfo getCropResult(CameraDevice device) {
        return cropScaleView.buildClipTask(device,false);
    }

    public CropFileInfo getCropResult(CameraDevice device,boolean bFork) {
        return cropScaleView.buildClipTask(device,bFork);
    }

    /**
     * Control popup for total mode, anchored to the total thumb. Its control switches to crop
     * mode: it moves the selection to half the screen width, shows the crop bar, hides the total
     * bar and then shows the crop-mode popup.
     */
    public void showNormalCtrlPopup() {
        if (!popupEnabled){
            return;
        }
        if (!bigMode){
            dismissPopup(normalCtrlPopup);
            return;
        }
        dismissPopup(normalCtrlPopup);
        View inflate = inflate(getContext(), R.layout.video_crop_nor_ctrl_popupview_layout, null);
        View findViewById = inflate.findViewById(R.id.popuview_time_ctrl);
        normalCtrlPopup = new PopupBuilder().showPopup(context, totalThumb, inflate, 5);
        findViewById.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                bigCtrlActive = false;
                resetTotalAreaView();
                cropBarLay.setVisibility(VISIBLE);
                totalSeekbarLayout.setVisibility(INVISIBLE);
                dismissPopup(normalCtrlPopup);
                showBigCtrlPopup();
            }
        });
    }

    public long timeAtPosition(int p) {
        return totalScaleView.positionToTime(p);
    }

    /**
     * Hides both control popups without changing the mode.
     */
    public void dismissCtrlPopups() {
        dismissPopup(normalCtrlPopup);
        dismissPopup(bigCtrlPopup);
    }

    /**
     * Each of these getters reads totalScaleView directly, not this class's fields.
     */
    public long getCurrentTime() {
        return this.totalScaleView.getCurrentTime();
    }

    public int getMax() {
        return this.totalScaleView.getMax();
    }

    public int getProgress() {
        return this.totalScaleView.getProgress();
    }

    /**
     * Called when the user first touches the screen.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        int hitSlop = ScreenUtils.dpToPx(context, 12.0F);  // 触摸hotspot
        RelativeLayout.LayoutParams layoutParams;
        // The tests run in order: total thumb, then total scale, then crop scale. The two total
        // tests need the total layout visible, so in crop mode a touch falls to the crop scale.
        if (TouchUtils.isTouchInView(totalThumb, e, hitSlop, 0) && totalSeekbarLayout.getVisibility() == View.VISIBLE) {
            touchTarget = TouchTarget.total;
            // Starts a thumb drag from its current margin; onSeekStart fires only here, not for
            // taps on the scale.
            selectLayParams = (RelativeLayout.LayoutParams) totalThumb.getLayoutParams();
            lastLeftMargin = selectLayParams.leftMargin;
            maxLeftMargin = totalScaleView.getMax();
            if (seekListener != null) {
                seekListener.onSeekStart(this);
            }
        } else if (TouchUtils.isTouchInView(totalScaleView, e, hitSlop, 0) && totalSeekbarLayout.getVisibility() == View.VISIBLE) {
            // A tap on the scale jumps the thumb to the tap x clamped to 0..max, with max 500, x
            // -5 gives 0 and x 620 gives 500; touchTarget becomes total so a following drag
            // continues from there.
            lastLeftMargin = (int)e.getX();
            if (lastLeftMargin < 0) lastLeftMargin = 0;
            maxLeftMargin = totalScaleView.getMax();
            if (lastLeftMargin > maxLeftMargin) lastLeftMargin = maxLeftMargin;

            selectLayParams = (RelativeLayout.LayoutParams) totalThumb.getLayoutParams();
            VLog.v("TimeCropSeekBar", "before click rlp.leftMargin = " + selectLayParams.leftMargin);
            selectLayParams.leftMargin = lastLeftMargin;
            VLog.v("TimeCropSeekBar", "after click rlp.leftMargin = " + selectLayParams.leftMargin);
            totalThumb.setLayoutParams(selectLayParams);

            touchTarget = TouchTarget.total;
            if (seekListener != null) seekListener.onSeekProgress(this, lastLeftMargin, true);
            if (!compactMode){
                // In non-compact mode the shading starts at the thumb's centre.
                RelativeLayout.LayoutParams areaParams = (RelativeLayout.LayoutParams) totalAreaView.getLayoutParams();
                areaParams.leftMargin = selectLayParams.leftMargin + totalThumb.getWidth() / 2;
                totalAreaView.setLayoutParams(areaParams);
            }
        } else if (TouchUtils.isTouchInView(cropScaleView, e, hitSlop, 0)) {
            // Captures the starting geometry that every crop case in onScroll works from: width,
            // left margin, right edge, minimum width and bar width.
            rangeChanging = true;
            selectLayParams = (RelativeLayout.LayoutParams) cropSelectLay.getLayoutParams();
            cropWidthStart = selectLayParams.width;
            lastLeftMargin = selectLayParams.leftMargin;
            cropRightEdge = selectLayParams.width + selectLayParams.leftMargin;
            minCropWidth = cropLeftThumb.getWidth() * 2;
            cropBarWidth = cropScaleView.getWidth();
            // The left thumb is tested first, so it wins where the two widened hit areas overlap.
            if (TouchUtils.isTouchInView(cropLeftThumb, e, hitSlop, 0)) {
                touchTarget = TouchTarget.left;
            } else if (TouchUtils.isTouchInView(cropRightThumb, e, hitSlop, 0)) {
                touchTarget = TouchTarget.right;
            } else {
                touchTarget = TouchTarget.crop;
                // In non-compact mode a press inside the crop bar moves the selection's left edge
                // to the press x, clamped with totalScaleView's max, and the rest of the gesture
                // is handled as a left-thumb drag.
                if (!compactMode){
                    lastLeftMargin = (int)e.getX();
                    if (lastLeftMargin < 0) lastLeftMargin = 0;
                    maxLeftMargin = totalScaleView.getMax();
                    if (lastLeftMargin > maxLeftMargin) lastLeftMargin = maxLeftMargin;

                    selectLayParams = (RelativeLayout.LayoutParams) cropSelectLay.getLayoutParams();
                    selectLayParams.leftMargin = lastLeftMargin;
                    cropSelectLay.setLayoutParams(selectLayParams);
                    touchTarget = TouchTarget.left;

                    layoutParams = (RelativeLayout.LayoutParams) totalAreaViewBig.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.leftMargin = selectLayParams.leftMargin + cropLeftThumb.getWidth() / 2;
                    totalAreaViewBig.setLayoutParams(layoutParams);

                    updatePopupPositions();
                    if (this.rangeSeekListener != null) {
                        rangeSeekListener.onRangeDragging(this, cropScaleView.getCropLeftTime(), -1, true);
                    }
                }
            }
            // onRangeEnd is reported on every press on the crop scale, with the edges as they
            // stand after this press.
            showCropPopups();
            updatePopupPositions();
            if (this.rangeSeekListener != null) {
                rangeSeekListener.onRangeEnd(this, cropScaleView.getCropLeftTime(), cropScaleView.getCropRightTime());
            }
        } else {
            touchTarget = TouchTarget.idle;
        }
        // onTouchEvent returns true for ACTION_DOWN itself, so the rest of the gesture arrives
        // whatever this returns.
        return false;
    }

    /**
     * The user has performed a down MotionEvent and not performed a move or up yet. This event is commonly used to provide visual feedback to the user to let them know that their action has been
     * recognized i.e. highlight an element.
     */
    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Notified when a tap occurs with the up MotionEvent that triggered it.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Notified when a scroll occurs with the initial on down MotionEvent and the current move MotionEvent. The distance in x and y is also supplied for convenience.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A drag is ignored when no part was hit or seeking is turned off; onDown still moves the
        // thumb on a tap.
        if (touchTarget == TouchTarget.idle || !seekEnabled){
            return false;
        }
        // distanceX is the previous x minus the current x, so a positive value means the finger
        // moved left; rounding keeps the int margin steps whole.
        distanceX = Math.round(distanceX);
        if (touchTarget == TouchTarget.total) {
            // lastLeftMargin keeps the unclamped drag position; only the applied margin is clamped
            int margin = (int) (lastLeftMargin - distanceX);
            lastLeftMargin = margin;
            // With lastLeftMargin 10 and distanceX 15 the margin is -5 and is applied as 0, but
            // lastLeftMargin stays -5, so the finger must come back 5 px before the thumb moves
            // again.
            if (margin < 0){
                margin = 0;
            }
            if (margin > maxLeftMargin){
                margin = maxLeftMargin;
            }
            selectLayParams.leftMargin = margin;
            totalThumb.setLayoutParams(selectLayParams);
            if (seekListener != null){
                seekListener.onSeekProgress(this, margin, true);
            }
            if (!compactMode){
                RelativeLayout.LayoutParams areaParams = (RelativeLayout.LayoutParams) totalAreaView.getLayoutParams();
                areaParams.leftMargin = margin + totalThumb.getWidth() / 2;
                totalAreaView.setLayoutParams(areaParams);
            }
        } else if (touchTarget == TouchTarget.crop && compactMode) {
            // Compact mode drags the whole selection at its starting width; the margin is held in
            // 0..cropBarWidth - cropWidthStart, so a 600 bar with a 200 selection allows 0..400.
            int margin = (int) (lastLeftMargin - distanceX);
            lastLeftMargin = margin;
            if (margin < 0){
                margin = 0;
            }
            if (margin > cropBarWidth - cropWidthStart){
                margin = cropBarWidth - cropWidthStart;
            }
            selectLayParams.leftMargin = margin;
            cropSelectLay.setLayoutParams(selectLayParams);
            updatePopupPositions();
            if (rangeSeekListener == null) {
                return false;
            }
            // The edge that did not move is reported as -1.
            rangeSeekListener.onRangeDragging(this, cropScaleView.getCropLeftTime(), -1, true);
        } else if (touchTarget == TouchTarget.left) {
            // Moving the finger left makes the width grow and the left margin shrink by the same
            // amount, so the right edge stays put.
            cropWidthStart += distanceX;
            // In compact mode the selection stops at its minimum and is pinned to the starting
            // right edge: edge 400 and a 30 px thumb give width 60 at margin 340.
            if (cropWidthStart < minCropWidth && compactMode) {
                selectLayParams.width = minCropWidth;
                selectLayParams.leftMargin = (cropRightEdge - minCropWidth);
                lastLeftMargin -= distanceX;
            } else {
                selectLayParams.width = cropWidthStart;
                lastLeftMargin -= distanceX;
                selectLayParams.leftMargin = lastLeftMargin;
                // A left edge past 0 is cut back while the right edge stays: margin -20 and width
                // 220 become margin 0 and width 200.
                if (selectLayParams.leftMargin < 0) {
                    selectLayParams.width = cropWidthStart + selectLayParams.leftMargin;
                    selectLayParams.leftMargin = 0;
                } else if (selectLayParams.leftMargin > cropBarWidth - cropLeftThumb.getWidth() && !compactMode) {
                    selectLayParams.leftMargin = cropBarWidth - cropLeftThumb.getWidth();
                }
                // In non-compact mode the selection stays at least one thumb wide.
                if (selectLayParams.width < cropLeftThumb.getWidth() && !compactMode) {
                    selectLayParams.width = cropLeftThumb.getWidth();
                }
            }
            cropSelectLay.setLayoutParams(selectLayParams);
            // The big shading follows the left thumb's centre.
            if (!compactMode){
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) totalAreaViewBig.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.leftMargin = selectLayParams.leftMargin + cropLeftThumb.getWidth() / 2;
                totalAreaViewBig.setLayoutParams(layoutParams);
            }
            updatePopupPositions();
            if (rangeSeekListener == null) {
                return false;
            }
            rangeSeekListener.onRangeDragging(this, cropScaleView.getCropLeftTime(), -1, true);
        } else if (touchTarget == TouchTarget.right) {
            // Moving the finger left shrinks the width. It is held between the minimum and the
            // bar's right end, and cropWidthStart keeps the unclamped value: margin 300, bar 600
            // and width 350 give 300.
            int width = (int) (cropWidthStart - distanceX);
            cropWidthStart = width;
            if (width < minCropWidth) {
                width = minCropWidth;
            } else if (selectLayParams.leftMargin + width > cropBarWidth ) {
                width = cropBarWidth - selectLayParams.leftMargin;
            }
            selectLayParams.width = width;
            cropSelectLay.setLayoutParams(selectLayParams);
            updatePopupPositions();
            if (rangeSeekListener == null) {
                return false;
            }
            rangeSeekListener.onRangeDragging(this, -1, cropScaleView.getCropRightTime(), true);
        }
        return false;
    }

    /**
     * Notified when a long press occurs with the initial on down MotionEvent that trigged it.
     */
    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Notified of a fling event when it occurs with the initial on down MotionEvent and the matching up MotionEvent. The calculated velocity is supplied along the x and y axis in pixels per second.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // When the size changes, the area and progress views are inset by half a thumb on each
        // side so they run between the thumb centres.
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cropAreaView.getLayoutParams();
            params.leftMargin = cropLeftThumb.getWidth() / 2;
            params.rightMargin = cropLeftThumb.getWidth() / 2;
            cropAreaView.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) cropProgressView.getLayoutParams();
            params.leftMargin = cropLeftThumb.getWidth() / 2;
            params.rightMargin = cropLeftThumb.getWidth() / 2;
            cropProgressView.setLayoutParams(params);
        }
        // Each layout pass drops any pending 257 and posts a new one 30 ms later, so a burst of
        // layouts leads to one run after they settle.
        handler.removeMessages(257);
        handler.sendEmptyMessageDelayed(257, 30);
    }

    /**
     * Runs on the view's thread and holds this bar through WeakHandler; only message 257 is
     * handled.
     */
    WeakHandler<TimeCropSeekBar> handler = new WeakHandler<TimeCropSeekBar>(this) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 257) {
                if (firstLayout) {
                    firstLayout = false;
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cropSelectLay.getLayoutParams();
                    // ALIGN_PARENT_LEFT makes the margin count from
                    // the bar's left edge. This centres the selection once: a bar of 600 and width
                    // 200 give a margin of 200.
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.leftMargin = cropBarLay.getWidth() / 2 - params.width / 2;
                    cropSelectLay.setLayoutParams(params);
                    // In non-compact mode the shading starts at the left thumb's centre, using the
                    // thumb's x within the window rather than its margin.
                    if (!compactMode){
                        int[] leftLocation = new int[2];
                        cropLeftThumb.getLocationInWindow(leftLocation);
                        RelativeLayout.LayoutParams areaParams = (RelativeLayout.LayoutParams) totalAreaViewBig.getLayoutParams();
                        areaParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        areaParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        areaParams.leftMargin = leftLocation[0] + cropLeftThumb.getWidth() / 2;
                        totalAreaViewBig.setLayoutParams(areaParams);
                        VLog.v("TimeCropSeekBar", "totalAraeViewBig0=" + areaParams.leftMargin);
                    }
                }
                // Each run refreshes the duration text and keeps currentTime 150 in from minTime
                // and maxTime, as moveCropByStep does; with both still 0 the two clamps give -150
                // and then 150. The centre is then set in milliseconds.
                cropScaleView.updateDurationText();

                if (currentTime + 150 > maxTime){
                    currentTime = maxTime - 150;
                }
                if (currentTime - 150 < minTime) {
                    currentTime = minTime + 150;
                }

                cropScaleView.setCenterTime(currentTime * 1000);
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The press marks touching; in non-compact mode it records x and hides the control popups.
        // Returning true keeps later events of the gesture coming to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            touching = true;
            if (!compactMode){
                touchDownX = event.getX();
                dismissCtrlPopups();
            }
            this.gestureDetector.onTouchEvent(event);
            return true;
        }else if (event.getAction() == MotionEvent.ACTION_MOVE && !compactMode && selectLayParams != null){
            if (selectLayParams.leftMargin == 0 && !compactMode && event.getX() - touchDownX  < 0) {
                moveCropByStep(false);
            }else if (selectLayParams.leftMargin >= cropBarWidth - cropLeftThumb.getWidth() && !compactMode && event.getX() - touchDownX  >= 0) {
                moveCropByStep(true);
            }
        }else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
            // Compact time popups close, onRangeChanged fires once if the gesture began on the
            // crop scale, and in non-compact mode the control popup for the visible bar appears.
            touching = false;
            dismissPopup(leftTimePopup);
            dismissPopup(rightTimePopup);
            if (rangeChanging && this.rangeSeekListener != null) {
                rangeChanging = false;
                this.rangeSeekListener.onRangeChanged(this, cropScaleView.getCropLeftTime(), cropScaleView.getCropRightTime());
            }
            if (!compactMode){
                if (bigCtrlActive) {
                    showNormalCtrlPopup();
                }else {
                    showBigCtrlPopup();
                }
            }
        }
        // Every event except the press, which returned above, also reaches the detector, which
        // turns moves into onScroll calls.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * p is a percentage clamped to 0..100, and the progress view gets that share of the area width
     * with integer division: 250 px at 33 gives 82.
     */
    public void setCropProgress(int p) {
        if (p > 100){
            p = 100;
        }else if (p < 0) {
            p = 0;
        }

        ViewGroup.LayoutParams lp = cropProgressView.getLayoutParams();
        lp.width = cropAreaView.getWidth() * p / 100;
        cropProgressView.setLayoutParams(lp);
    }

    /**
     * Null is shown as empty text.
     */
    public void setCropProgressText(String text) {
        if (text == null){
            text = "";
        }
        cropProgressText.setText(text);
    }

    /**
     * The crop bar takes vis as given, but the crop text is either VISIBLE or GONE, so INVISIBLE
     * hides it as GONE.
     */
    public void setCropScaleVisibility(int vis) {
        cropBarLay.setVisibility(vis);
        if (vis == VISIBLE){
            vis = VISIBLE;
        }else {
            vis = GONE;
        }
        cropText.setVisibility(vis);
    }

    /**
     * An empty list only disables the view, keeping the previous scale data, minTime and maxTime.
     * Otherwise the list goes to totalScaleView and the bounds come from the first entry's start
     * and the last entry's end, so they are right only when the list is in time order.
     */
    public void setDataSource(List<DateRange> dataList) {
        if (dataList.size() <= 0) {
            setEnabled(false);
            return;
        }

        setEnabled(true);
        totalScaleView.setDataSource(dataList);
        if (firstData) {
            firstData = false;
        }

        if (!dataList.isEmpty()){
            minTime = dataList.get(0).startTime;
        }
        if (!dataList.isEmpty()){
            maxTime = dataList.get(dataList.size() - 1).endTime;
        }
    }

    /**
     * Centres the selection and sizes it as span plus one thumb; non-compact mode forces span to
     * 0, so the selection is one thumb wide. A 40 px thumb and span 200 give width 240 with the
     * area view spanning 200 between the thumb centres.
     */
    void setDefaultCropSelectlay(int span) {
        if (!compactMode){
            span = 0;
        }
        int thumbWidth = cropLeftThumb.getWidth();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cropSelectLay.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.width = span + thumbWidth;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        cropSelectLay.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) cropAreaView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.leftMargin = thumbWidth / 2;
        params.rightMargin = thumbWidth / 2;
        cropAreaView.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) cropProgressView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.leftMargin = thumbWidth / 2;
        params.rightMargin = thumbWidth / 2;
        cropProgressView.setLayoutParams(params);
    }

    public void setOnRangeSeekListener(RangeSeekListener l) {
        this.rangeSeekListener = l;
    }

    public void setOnSeekListener(SeekListener l) {
        this.seekListener = l;
    }

    /**
     * Stores p, lets totalScaleView place the thumb and reports it to the seek listener as not
     * from the user. In non-compact mode it then moves the shading to the thumb's margin, which it
     * reads after totalScaleView.setProgress has run.
     */
    public void setProgress(int p) {
        VLog.v("TimeCropSeekBar", "progress=" + p);
        if (progress == p && this.seekListener != null){
            this.seekListener.onSeekProgress(this, p, false);
        }
        progress = p;
        totalScaleView.setProgress(p);
        if (this.seekListener != null){
            this.seekListener.onSeekProgress(this, p, false);
        }

        if (!compactMode){
            int left = ((RelativeLayout.LayoutParams) totalThumb.getLayoutParams()).leftMargin;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) totalAreaView.getLayoutParams();
            layoutParams.leftMargin = left + totalThumb.getWidth() / 2;
            totalAreaView.setLayoutParams(layoutParams);
        }
    }

    /**
     * 0 or less maps to the start, Integer.MAX_VALUE or more to the end, and anything else goes
     * through timeToPosition. currentTime is set in each branch to the time shown.
     */
    public void setProgressByTime(long p) {
        VLog.v("TimeCropSeekBar", "setProgressByTime=" + p);
        if (p <= 0){
            currentTime = totalScaleView.positionToTime(0);
            setProgress(0);
        }else {
            int progress;
            if (p >= Integer.MAX_VALUE){
                currentTime = totalScaleView.positionToTime(totalScaleView.getMax());
                progress = totalScaleView.getMax();
            }else {
                currentTime = p;
                progress = totalScaleView.timeToPosition(p);
            }
            setProgress(progress);
        }
    }

    /**
     * Pins the thumb at the right end without changing progress: screen width minus thumb width
     * minus the right offset, and the shading at the thumb's centre. Width 1080, thumb 40 and
     * offset 0 give 1040 and 1060.
     */
    public void setProgressMax(boolean isLandscape) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) totalAreaView.getLayoutParams();
        params.leftMargin = ScreenUtils.getDisplayMetrics(context).widthPixels - totalThumb.getWidth() / 2 - ScreenUtils.getRightOffset(context, isLandscape);
        totalAreaView.setLayoutParams(params);
        RelativeLayout.LayoutParams thumbParams = (RelativeLayout.LayoutParams) totalThumb.getLayoutParams();
        thumbParams.leftMargin = ScreenUtils.getDisplayMetrics(context).widthPixels - totalThumb.getWidth() - ScreenUtils.getRightOffset(context, isLandscape);
        totalThumb.setLayoutParams(thumbParams);
    }

    /**
     * When false, onScroll ignores drags; onDown still runs, so a tap on the total scale still
     * moves the thumb.
     */
    public void setSeekEnable(boolean seekable) {
        this.seekEnabled = seekable;
    }

    /**
     * Both branches apply only in non-compact mode. Becoming visible shows the control popup for
     * the current mode and dismisses the other one; becoming GONE or INVISIBLE resets to total
     * mode and dismisses both.
     */
    @Override
    public void setVisibility(int vis) {
        super.setVisibility(vis);
        if (vis == View.VISIBLE && !compactMode){
            if (bigCtrlActive) {
                showNormalCtrlPopup();
                dismissPopup(bigCtrlPopup);
            }else {
                showBigCtrlPopup();
                dismissPopup(normalCtrlPopup);
            }
        }else if (vis == View.GONE && !compactMode || vis == View.INVISIBLE && !compactMode){
            bigCtrlActive = true;
            cropBarLay.setVisibility(INVISIBLE);
            totalSeekbarLayout.setVisibility( View.VISIBLE);
            dismissCtrlPopups();
        }
    }

    /**
     * Shows the bar through super, skipping the popup logic above, and hides both control popups.
     */
    public void setVisibilityNotPopup() {
        super.setVisibility(View.VISIBLE);
        dismissCtrlPopups();
    }

    /**
     * onRangeDragging fires during moves with -1 for the unmoved edge, onRangeEnd on each press on
     * the crop scale, and onRangeChanged once on up or cancel.
     */
    public interface RangeSeekListener {
        void onRangeChanged(TimeCropSeekBar seekbar, long startPosition, long endPosition);

        void onRangeDragging(TimeCropSeekBar seekbar, long leftTime, long rightTime, boolean fromUser);

        void onRangeEnd(TimeCropSeekBar seekbar, long startTime , long endTime);
    }

    /**
     * onSeekProgress gets fromUser true for touches and false for setProgress; onSeekStart fires
     * only when the total thumb itself is pressed.
     */
    public interface SeekListener {
        void onSeekProgress(TimeCropSeekBar seekbar, int progress, boolean fromUser);

        void onSeekStart(TimeCropSeekBar seekbar);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the selection keeps its space and margins.
     */
    public void setcropSelectlayVisiable(boolean visible) {
        if (cropSelectLay != null) {
            cropSelectLay.setVisibility(visible ? View.VISIBLE: View.INVISIBLE);
        }
    }

    /**
     * Hides the thumb with INVISIBLE so its margin and space stay.
     */
    public void settotalThumbVisiable(boolean visible) {
        if (totalThumb != null) {
            totalThumb.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
