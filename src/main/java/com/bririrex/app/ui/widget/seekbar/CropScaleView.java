/*
 * Draws a five-minute zoomed ruler centred on centerTime and turns the position of a separate
 * crop-area view over it into clip times. onLayout caches the view's size and window position.
 * onDraw derives tick spacing and msPerPixel from the width left after the left edge view, and on
 * the first such draw gives seekBar a default crop width of one minute. The crop area, text and
 * edge views, seekBar and scaleView are set by same-package code. Pixel offsets of the crop area
 * from this view's horizontal centre are scaled by msPerPixel and passed to scaleView.offsetTime,
 * which maps them onto recorded time.
 */
package com.bririrex.app.ui.widget.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.service.DebugConfig;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CropScaleView extends View {
    private Paint dialPaint = new Paint();
    private Paint textPaint = new Paint();
    TimeCropSeekBar seekBar;
    TotalScaleView scaleView;
    private View leftView;
    private View rightView;
    private TextView cropTextView;
    private View cropAreaView;//被截取的刻度线
    private int viewWidth;
    private int viewHeight;

    /**
     * Pixel distance between labelled ticks and between minor ticks; set in onDraw only when
     * leftView exists, otherwise they keep their last values (0 at first).
     */
    private int majorTickSpacing = 0;
    private int minorTickSpacing = 0;
    private int tickInset;

    /**
     * Lets onDraw hand seekBar the default one-minute crop width only once.
     */
    private boolean needsDefaultCrop = true;

    /**
     * Stays 0 until the first draw with leftView, so every crop offset is 0 before that.
     */
    private int msPerPixel;//每个像素多少毫秒

    /**
     * Window position of this view, filled by onLayout and used as the origin when measuring the
     * crop area.
     */
    private int[] windowLocation = new int[2];

    private long centerTime = System.currentTimeMillis();

    private DebugConfig cameraManager;

    public CropScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int dialColor = getResources().getColor(R.color.widget_seekbar_dial);
        int textColor = getResources().getColor(R.color.widget_seekbar_text);

        dialPaint.setColor(dialColor);
        dialPaint.setStrokeWidth(2.0f);

        textPaint.setColor(textColor);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_8));

        cameraManager = SdkManager.getInstance().debugConfig;
    }

    /**
     * Labels major tick i with the time (i - 2.5) minutes from centerTime, walked through
     * scaleView so gaps between recordings are skipped; tick 0 shows 2.5 minutes before centerTime
     * and tick 2 shows 30 s before it.
     */
    private String formatTickLabel(int minutes) {
        if(scaleView == null){
            return "";
        }
        long time = scaleView.offsetTime(centerTime, (long) (((float) minutes - 2.5f) * 60 * 1000));
        return TimeUtils.formatTime(time, false);
    }

    /**
     * Measures the crop area's edges in pixels from this view's centre, scales them by msPerPixel,
     * truncates them to whole seconds and caps the length at 300 s by pulling the end in. Example:
     * centre at window x 400, area at x 300 and 240 px wide, 500 ms per pixel gives -50000 and
     * 70000 ms, 120 s. The name carries the UTC start, the mapped span end - start (which can
     * differ from seconds across gaps), the requested seconds, optional _A and _S markers, and
     * .flv or .mp4 chosen by the debug device's mp4 support.
     */
    CropFileInfo buildClipTask(CameraDevice camera, boolean isLink) {
        int[] location = new int[2];
        cropAreaView.getLocationInWindow(location);
        //控件中间x坐标为0
        long startOffset = (location[0] - (this.windowLocation[0] + this.viewWidth / 2)) * msPerPixel;
        long endOffset = (location[0] + cropAreaView.getWidth() - (this.windowLocation[0] + this.viewWidth / 2)) * msPerPixel;
        startOffset = startOffset / 1000 * 1000;
        endOffset = endOffset / 1000 * 1000;
        long seconds = (endOffset - startOffset) / 1000;
        if(seconds > 300){
            endOffset -= (seconds - 300) * 1000;
            seconds = 300;
        }
        long start = scaleView.offsetTime(centerTime, startOffset);
        long end = scaleView.offsetTime(centerTime, endOffset);
        long duration = (end - start) / 1000;
        String suffix = "L_" + formatTimestamp(start) + "_" + duration + "_" + seconds;
        if(camera.isTypeA()){
            suffix += "_A";
        }
        if (isLink) {
            suffix += "_S";
        }
        if(cameraManager.getDevice() != null && !cameraManager.getDevice().supportsMp4()){
            suffix += ".flv";
        } else{
            suffix += ".mp4";
        }

        CropFileInfo cropFileInfo = new CropFileInfo(suffix, camera);
        cropFileInfo.isCrop = true;

        return cropFileInfo;
    }

    /**
     * Formats epoch milliseconds as a year-to-second stamp in UTC, with a new formatter on each
     * call.
     */
    public String formatTimestamp(long timestamp) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return dateFormat.format(new Date(timestamp));
    }


    /**
     * Needs setCropTextView and setCropAreaView to have been called first.
     */
    void updateDurationText() {
        cropTextView.setText(getDurationTime());

    }

    void setEdgeViews(View left, View right) {
        this.leftView = left;
        this.rightView = right;
    }

    /**
     * Takes the same left-edge offset as buildClipTask, truncated toward zero to a whole second,
     * and maps it from centerTime.
     */
    long getCropLeftTime() {
        int[] location = new int[2];
        cropAreaView.getLocationInWindow(location);
        //控件中间x坐标为0
        long startOffset = (location[0] - (this.windowLocation[0] + this.viewWidth / 2)) * msPerPixel;
        startOffset = startOffset / 1000 * 1000;
        return scaleView.offsetTime(centerTime, startOffset);
    }

    /**
     * The right edge is rounded up by adding a second before truncating, so 12345 ms becomes
     * 13000. Unlike buildClipTask, the result is not capped at 300 s.
     */
    long getCropRightTime() {
        int[] location = new int[2];
        cropAreaView.getLocationInWindow(location);
        //控件中间x坐标为0
        long endOffset = (location[0] + cropAreaView.getWidth() - (this.windowLocation[0] + this.viewWidth / 2)) * msPerPixel;
        endOffset = (endOffset  + 1000) /1000 * 1000;
        return scaleView.offsetTime(centerTime, endOffset);
    }

    /**
     * Works from the crop width alone, clamped to the range 1 s to 5 min, and does not go through
     * offsetTime. Example: 130 px at 500 ms per pixel is 65000 ms, shown as 01:05.
     */
    String getDurationTime() {
        long duration = cropAreaView.getWidth() * msPerPixel;
        if (duration < 1000) {
            duration = 1000;
        } else if (duration >= 300 * 1000) {
            duration = 300 * 1000;
        }
        return TimeUtils.format(duration, "mm:ss", true);
    }

    /**
     * 画刻度线
     */
    @Override
    protected void onDraw(Canvas canvas) {
        final int leftBound;
        if (leftView != null) {
            // An edge view that has not been measured would give wrong spacing, so the draw is
            // retried after 10 ms.
            if (leftView.getWidth() == 0) {
                postInvalidateDelayed(10);
                return;
            }

            // Example: viewWidth 650 and a 50 px edge view give contentWidth 600, major spacing
            // 120, minor spacing 20 and msPerPixel 500 (300000 ms over 600 px), so the default
            // crop is 120 px.
            int contentWidth = viewWidth - (leftView.getWidth());
            tickInset = viewHeight / 4;
            majorTickSpacing = contentWidth / 5;
            minorTickSpacing = majorTickSpacing / 6;
            leftBound = leftView.getWidth() / 2;
            msPerPixel = 5 * 60 * 1000 / contentWidth;
            //设置选中截取范围
            if(needsDefaultCrop && seekBar != null) {
                seekBar.setDefaultCropSelectlay((60*1000)/msPerPixel);
                needsDefaultCrop = false;
            }
        } else {
            leftBound = 0;
        }

        int position = leftBound;

        // Six major lines bound five one-minute intervals; the sixth line gets no label and no
        // minor ticks.
        for (int i = 0; i < 6; i++) {
            canvas.drawLine(position + majorTickSpacing * i, 0, position + majorTickSpacing * i, viewHeight, dialPaint);

            if (i == 5) {
                break;
            }
            canvas.drawText(formatTickLabel(i), position + majorTickSpacing * i + 2, viewHeight - 2, textPaint);

            // Five minor ticks sit at 1/6 to 5/6 of each interval, inset by tickInset at top and
            // bottom.
            for (int j = 1; j < 6; j++) {
                canvas.drawLine(position + majorTickSpacing * i + minorTickSpacing * j, tickInset, position + majorTickSpacing * i + minorTickSpacing * j, viewHeight
                    - tickInset, dialPaint);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Re-caches only when the size changes to a non-zero one, so a move without a resize
        // leaves windowLocation as it was.
        if ((this.viewWidth != getWidth() || this.viewHeight != getHeight()) && getWidth() != 0 && getHeight() != 0) {
            this.viewWidth = getWidth();
            this.viewHeight = getHeight();
            this.getLocationInWindow(this.windowLocation);
        }
    }

    public void setCenterTime(long centerTime) {
        VLog.v("tag", "setProgressByTime setCenterTime=" + centerTime);
        // An unchanged time skips the redraw.
        if (centerTime == this.centerTime) {
            return;
        }
        this.centerTime = centerTime;
        invalidate();
    }

    void setCropAreaView(View view) {
        cropAreaView = view;
    }

    void setCropTextView(TextView view) {
        cropTextView = view;
    }
}
