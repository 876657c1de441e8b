/*
 * Overlays sport telemetry on video playback in two modes. Snow mode is driven by per-frame
 * feature arrays and detected driving events; drive mode is fed by GPS points. setSrData builds
 * the track and pitch point lists in a VTask, then merges close events, counts them by type and
 * hands everything to the child views. updateFrame then indexes the arrays by progress to move the
 * track marker, gauges, event slots and arrow animations. Every view change goes through one
 * WeakHandler whose message codes double as event types. Layout sizes are rescaled in place from
 * the width given to setLayoutParams or setViewWidthAndHight.
 */
package com.bririrex.app.ui.handlerview.ddsport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.bz.ddsport.util.DdsPortUtils;
import com.bririrex.app.sdk.bz.gps.model.GSensorData;
import com.bririrex.app.sdk.bz.gps.model.GpsPoint;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.jni.model.output.SR_S_FEATURE_INFO;
import com.bririrex.app.sdk.jni.model.output.SR_S_RES_INFO;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.util.ScreenUtils;
import com.bririrex.app.ui.widget.ddsport.view2.SportGsensorView;
import com.bririrex.app.ui.widget.ddsport.view2.SportPicthAngleView;
import com.bririrex.app.ui.widget.ddsport.view2.SportTrackView;
import com.bririrex.app.ui.widget.dial.LandscapeAverageSpeedCircleView;
import com.bririrex.app.ui.widget.dial.LandscapeCompassDialView;
import com.bririrex.app.ui.widget.dial.LandscapeDriveSpeedDialView;
import com.bririrex.app.ui.widget.dial.LandscapeMaxSpeedCircleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SportHandlerView extends RelativeLayout {
    private final String TAG                          = "SportHandlerView";

    private float              referenceWidth         = 1920f;
    /**
     * Target scale: the width passed to setViewWidthAndHight divided by the longer display side,
     * e.g. 960 px on a 1920×1080 display gives 0.5; custom child views receive this value
     * directly.
     */
    private float              maxWScale              = 1;
    /**
     * Scale already baked into the plain views' layout params and text sizes; it starts at 1
     * because the inflated values are unscaled.
     */
    private float              appliedWScale          = 1;                                                  // 已应用的比例
    /**
     * Ratio maxWScale / appliedWScale for the current applyScale pass; going from 0.5 to 1 gives
     * 2, which doubles the halved margins back.
     */
    private float              stepScale              = 1;                                                  // 本次相对已应用比例的变化
    /**
     * Incremented by setSrData and clearSrData; a setSrData run applies its result only if this
     * still equals the value it captured, so a newer call or a clear discards older work.
     */
    private int                srDataGeneration;                                                            // sr数据批次
    private WeakHandler<SportHandlerView> handler;
    private SR_S_FEATURE_INFO  srFeatureInfo;
    /**
     * Drive-mode GPS points indexed by setTrackPosition; this view owns the list and setNormalData
     * refills it by copying.
     */
    private List<GpsPoint>     normalTrackList;
    /**
     * Stored by setCreateTime and setSrData and formatted into the snow-mode title time each time
     * SHOW_SNOW_LAYOUT runs.
     */
    private long               createTime;

    // 事件类型
    private final int          EVENT_SPEED_UP         = 1;                                                  // 加速
    /**
     * Like EVENT_SPEED_UP above, these values are compared with SR_S_RES_INFO.type and are also
     * sent as handler message codes, so every other message code in this class must stay distinct
     * from them.
     */
    private final int          EVENT_SPEED_DOWN       = 2;                                                  // 减速
    private final int          EVENT_TURN_RIGHT       = 3;                                                  // 右转
    private final int          EVENT_TURN_LEFT        = 4;                                                  // 左转
    private final int          EVENT_SHIFT_RIGHT      = 7;                                                  // 右变道
    private final int          EVENT_SHIFT_LEFT       = 8;                                                  // 左变道
    /**
     * Handler code that hides the centre event image; it is re-armed after each turn or
     * lane-change event.
     */
    private final int          HIDE_EVENT_IMG         = 20;                                                 // 隐藏中间事件图片
    /**
     * Milliseconds the centre image stays up after the latest turn or lane-change event; each new
     * one restarts the wait.
     */
    private int                eventShowDelay         = 2000;
    /**
     * Events whose startTime values differ by less than this are collapsed to one in
     * buildEventLists, in whatever unit startTime uses.
     */
    private int                eventMergeInterval = 1500;                                                                   // 时间合并间隔
    /**
     * Surviving events after merging, in startTime order; showEventsAtTime scans the whole list on
     * every frame.
     */
    private List<SR_S_RES_INFO> srInfoList = new ArrayList<>();                                                              // 事件列表
    /**
     * Count of events shown since the last reset; modulo 3 picks the text slot, so the slots
     * rotate one, two, three.
     */
    private int                eventIndex;                                                                                   // 事件索引
    /**
     * Lets one event at index 0 show when playback starts just after it, since frame 0 never
     * matches in the first branch of showEventsAtTime.
     */
    private boolean            firstEventShown;                                                           // 第一次进入后是否发送了事件
    /**
     * False while setSrData is rebuilding, so updateFrame ignores frames until applyTrackData has
     * handed over the new lists.
     */
    private boolean            srDataReady;                                                               // sr数据是否准备好了
    private final int          SPEEDUP_ANIM           = 10;                                                                 // 加速动画
    /**
     * -1 means the speed-up animation is idle; otherwise it counts frames since the last step.
     */
    private int                speedUpCycle           = -1;                                                                 // 加速闪烁
    /**
     * Current speed-up step, 0 to 11, read by showSpeedUpStep when the loop message runs.
     */
    private int                speedUpTick;                                                                                 // 加速动画往上走
    private final int          SPEEDUP_ANIM_LOOP      = 11;                                                                 // 加速动画往上走

    private final int          SPEEDDOWN_ANIM         = 12;                                                                 // 减速动画
    /**
     * -1 means the speed-down animation is idle; otherwise it counts frames since the last step,
     * the reverse of the speed-up pair's roles.
     */
    private int                speedDownTick          = -1;                                                                 // 减速闪烁
    /**
     * Current speed-down step, 0 upward; showSpeedDownStep resets the animation once it passes 5.
     */
    private int                speedDownCycle;                                                                              // 减速动画往下走
    private final int          SPEEDDOWN_ANIM_LOOP    = 13;                                                                 // 减速动画往下走

    /**
     * These six counters are raised only in classifyEvent, zeroed at the start of each setSrData,
     * and shown by showTotalPanel.
     */
    private int                totalTurnLeftCount;                                                                          // 左转次数
    private int                totalTurnRightCount;                                                                         // 右转次数
    private int                totalShiftLeftCount;                                                                         // 左变道次数
    private int                totalShiftRightCount;                                                                        // 右变道次数
    private int                totalSpeedUpCount;                                                                           // 加速次数
    private int                totalSpeedDownCount;                                                                         // 减速次数

    private final int          SHOW_PANEL             = 21;                                                                 // 统计面板展示
    private final int          HIDE_PANEL             = 22;
    private final int          CLEAR_EVENT            = 23;                                                                 // 清空事件

    /**
     * These large values keep the layout codes apart from the event and animation codes that share
     * the handler.
     */
    private final int          SHOW_NORMAL_LAYOUT     = 65537;                                                              // 默认界面
    private final int          SHOW_SNOW_LAYOUT       = 65538;                                                              // 滑雪界面

    /**
     * Milliseconds for showTotalPanel, which divides by 1000, and the value updateTrackView
     * formats as time; setTrackPosition overwrites it.
     */
    private long               videoDuration;
    /**
     * When true, setViewWidthAndHight ignores every size, so the current scale stays as it is.
     */
    private boolean            fixationView;

    private final int          SPORT_DRIVE            = 0;
    private final int          SPORT_SNOW             = 1;
    /**
     * Only SPORT_SNOW selects the snow layout in setSportType; any other value shows the normal
     * layout.
     */
    private int                sportType              = 0;                                                                  // 运动类型 0驾驶型 1滑雪型
    public SportTrackView      totalTrackView;
    public SportTrackView      trackView;
    public SportGsensorView    gsensorView;
    public SportPicthAngleView pitchView;
    private RelativeLayout     totalLayout;
    private View               rootView;

    private View               eventTitleLayout;
    // 事件显示控件
    private TextView           eventTextOne, eventTextTwo, eventTextThree;
    private ImageView          eventStatusImg;
    private TextView           eventTimeText, eventTitleText;
    // 左视图控件
    private LinearLayout       tvElevationLayout, tvMileageLayout, sportElevationLayout, sportTimeLayout, sportMileageLayout;
    private RelativeLayout     sportNormalLayout;
    private ImageView          sportElevationImg, sportTimeImg, sportMileageImg;
    private TextView           tvElevation, tvTime, tvMileage, tvElevationUnit, tvMileageUnit;
    private LandscapeDriveSpeedDialView  driveSpeedView;
    private SportTrackView     driveTrackView;
    private LandscapeAverageSpeedCircleView averageSpeedCircleView;
    private LandscapeMaxSpeedCircleView maxSpeedCircleView;
    private SportGsensorView   sensorDialView;
    private LandscapeCompassDialView compassDialView;
    // 统计view
    private TextView           totalTitle;                                                               // 标题
    private TextView           totalTurnLeftTitle, totalTurnLeftValue;                                   // 左转标题和值
    private TextView           totalTurnRightTitle, totalTurnRightValue;                                 // 右转标题和值
    private TextView           totalShiftLeftTitle, totalShiftLeftValue;                                 // 左变道标题和值
    private TextView           totalShiftRightTitle, totalShiftRightValue;                               // 右变道标题和值
    private TextView           totalSpeedUpTitle, totalSpeedUpValue;                                     // 加速标题和值
    private TextView           totalSpeedDownTitle, totalSpeedDownValue;                                 // 减速标题和值
    private TextView           totalTimeTitle, totalTimeValue;                                           // 视频时长

    private ImageView          speedUpImg1, speedUpImg2, speedUpImg3, speedUpImg4;
    private LinearLayout       speedUpStatusLayout;
    /**
     * The same params object the status layout holds: moveSpeedUpStatus raises its bottomMargin in
     * place, and SPEEDUP_ANIM writes speedUpBottomMargin back.
     */
    private LayoutParams       speedUpLayoutParams;
    /**
     * The bottom margin as inflated, read once in initViews.
     */
    private int                speedUpBottomMargin;
    private ImageView          speedDownImg1, speedDownImg2, speedDownImg3, speedDownImg4;
    private LinearLayout       speedDownStatusLayout;

    /**
     * Every constructor ends in initViews, so the handler and all child view fields are set before
     * any public method can run.
     */
    public SportHandlerView(Context context) {
        super(context);
        initViews(context);
    }

    public SportHandlerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SportHandlerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Creates the handler, inflates the layout into this view and caches the child views; the root
     * stays GONE until applyScale runs, so nothing shows before a usable size arrives.
     */
    private void initViews(Context context) {
        // Dispatches on msg.what; event messages carry the formatted event time as msg.obj, which
        // goes into the next event slot.
        handler = new WeakHandler<SportHandlerView>(this) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    // Speed events draw their animation's current step and fill the next slot;
                    // they never set the centre image.
                    case EVENT_SPEED_UP:
                        showSpeedUpStep();
                        showEventStatus((String) msg.obj, msg.what);
                        break;
                    case EVENT_SPEED_DOWN:
                        showSpeedDownStep();
                        showEventStatus((String) msg.obj, msg.what);
                        break;
                    // Turns and lane changes show their centre image for eventShowDelay and fill
                    // the next slot.
                    case EVENT_TURN_LEFT:
                    case EVENT_TURN_RIGHT:
                    case EVENT_SHIFT_LEFT:
                    case EVENT_SHIFT_RIGHT:
                        String text = (String) msg.obj;
                        showEventImage(true, msg.what);
                        showEventStatus(text, msg.what);
                        break;
                    case SPEEDUP_ANIM_LOOP:
                        showSpeedUpStep();
                        break;
                    case SPEEDDOWN_ANIM_LOOP:
                        showSpeedDownStep();
                        break;
                    // Returns the speed-up arrows to their start state: all four hidden, the box
                    // back at its inflated bottom margin and fully opaque.
                    case SPEEDUP_ANIM:
                        speedUpImg1.setVisibility(INVISIBLE);
                        speedUpImg2.setVisibility(INVISIBLE);
                        speedUpImg3.setVisibility(INVISIBLE);
                        speedUpImg4.setVisibility(INVISIBLE);
                        speedUpLayoutParams.bottomMargin = speedUpBottomMargin;
                        speedUpStatusLayout.setLayoutParams(speedUpLayoutParams);
                        speedUpStatusLayout.setAlpha(1.0f);
                        break;
                    // Returns speed-down to its start state: the box hidden and all four arrows
                    // visible, ready to go out one by one.
                    case SPEEDDOWN_ANIM:
                        speedDownStatusLayout.setVisibility(View.GONE);
                        speedDownImg1.setVisibility(View.VISIBLE);
                        speedDownImg2.setVisibility(View.VISIBLE);
                        speedDownImg3.setVisibility(View.VISIBLE);
                        speedDownImg4.setVisibility(View.VISIBLE);
                        break;
                    case SHOW_NORMAL_LAYOUT:// 设置默认状态下界面
                        setEventTextVisible(false);
                        pitchView.setVisibility(GONE);
                        trackView.setVisibility(GONE);
                        gsensorView.setVisibility(GONE);
                        eventTitleLayout.setVisibility(GONE);
                        sportNormalLayout.setVisibility(VISIBLE);
                        break;
                    case SHOW_SNOW_LAYOUT:// 设置滑雪界面
                        // Refreshes the timestamp from createTime each time, so both setCreateTime
                        // and setSportType(SPORT_SNOW) update it.
                        eventTimeText.setText(DdsPortUtils.formatTime(createTime, "MMM dd.yyyy H:mm:ss"));
                        pitchView.setVisibility(VISIBLE);
                        trackView.setVisibility(VISIBLE);
                        gsensorView.setVisibility(VISIBLE);
                        eventTitleLayout.setVisibility(VISIBLE);
                        sportNormalLayout.setVisibility(GONE);
                        break;
                    case HIDE_EVENT_IMG:
                        showEventImage(false, 0);
                        break;
                    // Uses INVISIBLE, not GONE, because showTotalPanel acts only on an INVISIBLE
                    // panel.
                    case HIDE_PANEL:
                        totalLayout.setVisibility(INVISIBLE);
                        rootView.setBackgroundColor(Color.TRANSPARENT);
                        break;
                    case SHOW_PANEL:
                        showTotalPanel();
                        break;
                    case CLEAR_EVENT:
                        setEventTextVisible(false);
                        break;
                }
            }
        };
        // Inflates with this view as parent, so the findViewById calls below search this view's
        // own children.
        inflate(context, R.layout.sr_sport_handler_view_layout, this);
        rootView = findViewById(R.id.root);
        rootView.setVisibility(View.GONE);

        gsensorView = (SportGsensorView) findViewById(R.id.sport_gsensor_view);

        pitchView = (SportPicthAngleView) findViewById(R.id.sport_pitch_view);

        trackView = (SportTrackView) findViewById(R.id.ddtrackview);

        totalTrackView = (SportTrackView) findViewById(R.id.total_track_view);
        totalTrackView.setTotalTrack(true);
        eventTitleLayout = findViewById(R.id.event_title_layout);
        eventTextOne = (TextView) findViewById(R.id.event_1);
        eventTextTwo = (TextView) findViewById(R.id.event_2);
        eventTextThree = (TextView) findViewById(R.id.event_3);
        eventTitleText = (TextView) findViewById(R.id.event_title);
        eventTimeText = (TextView) findViewById(R.id.event_time);
        eventStatusImg = (ImageView) findViewById(R.id.event_status_img);

        totalLayout = (RelativeLayout) findViewById(R.id.total_layout);
        // Needs totalLayout, so it must come after the lookup above.
        setTotalBackground(context);
        totalTitle = (TextView) findViewById(R.id.total_title);
        totalTurnLeftTitle = (TextView) findViewById(R.id.total_turn_left_num_title);
        totalTurnLeftValue = (TextView) findViewById(R.id.total_turn_left_num_value);
        totalTurnRightTitle = (TextView) findViewById(R.id.total_turn_right_num_title);
        totalTurnRightValue = (TextView) findViewById(R.id.total_turn_right_num_value);
        totalShiftLeftTitle = (TextView) findViewById(R.id.total_shift_left_num_title);
        totalShiftLeftValue = (TextView) findViewById(R.id.total_shift_left_num_value);
        totalShiftRightTitle = (TextView) findViewById(R.id.total_shift_right_num_title);
        totalShiftRightValue = (TextView) findViewById(R.id.total_shift_right_num_value);
        totalSpeedUpTitle = (TextView) findViewById(R.id.total_speed_up_num_title);
        totalSpeedUpValue = (TextView) findViewById(R.id.total_speed_up_num_value);
        totalSpeedDownTitle = (TextView) findViewById(R.id.total_speed_down_num_title);
        totalSpeedDownValue = (TextView) findViewById(R.id.total_speed_down_num_value);
        totalTimeTitle = (TextView) findViewById(R.id.total_time_num_title);
        totalTimeValue = (TextView) findViewById(R.id.total_time_num_value);

        tvElevationLayout = (LinearLayout) findViewById(R.id.tv_elevation_layout);
        tvMileageLayout = (LinearLayout) findViewById(R.id.tv_mileage_layout);
        sportElevationLayout = (LinearLayout) findViewById(R.id.sport_elevation_layout);
        sportTimeLayout = (LinearLayout) findViewById(R.id.sport_time_layout);
        sportMileageLayout = (LinearLayout) findViewById(R.id.sport_mileage_layout);
        sportNormalLayout = (RelativeLayout) findViewById(R.id.sport_normal_layout);
        sportElevationImg = (ImageView) findViewById(R.id.sport_elevation_img);
        sportTimeImg = (ImageView) findViewById(R.id.sport_time_img);
        sportMileageImg = (ImageView) findViewById(R.id.sport_mileage_img);
        tvElevation = (TextView) findViewById(R.id.tv_elevation);
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvMileage = (TextView) findViewById(R.id.tv_mileage);
        tvElevationUnit = (TextView) findViewById(R.id.tv_elevation_unit);
        tvMileageUnit = (TextView) findViewById(R.id.tv_mileage_unit);
        driveSpeedView = (LandscapeDriveSpeedDialView) findViewById(R.id.drive_speed_view);
        driveTrackView = (SportTrackView) findViewById(R.id.drive_track_view);
        driveTrackView.setVisibility(GONE);
        averageSpeedCircleView = (LandscapeAverageSpeedCircleView) findViewById(R.id.average_speed_circle_view);
        maxSpeedCircleView = (LandscapeMaxSpeedCircleView) findViewById(R.id.average_max_speed_circle_view);
        sensorDialView = (SportGsensorView) findViewById(R.id.sensor_dial_view);
        compassDialView = (LandscapeCompassDialView) findViewById(R.id.compass_dial_view);
        speedUpImg1 = (ImageView) findViewById(R.id.up_img1);
        speedUpImg2 = (ImageView) findViewById(R.id.up_img2);
        speedUpImg3 = (ImageView) findViewById(R.id.up_img3);
        speedUpImg4 = (ImageView) findViewById(R.id.up_img4);
        speedUpStatusLayout = (LinearLayout) findViewById(R.id.speed_up_status_layout);
        // Keeps the live params object; edits made through this field take effect when it is set
        // back on the layout.
        speedUpLayoutParams = (LayoutParams) speedUpStatusLayout.getLayoutParams();
        speedUpBottomMargin = speedUpLayoutParams.bottomMargin;
        speedDownImg1 = (ImageView) findViewById(R.id.down_img1);
        speedDownImg2 = (ImageView) findViewById(R.id.down_img2);
        speedDownImg3 = (ImageView) findViewById(R.id.down_img3);
        speedDownImg4 = (ImageView) findViewById(R.id.down_img4);
        speedDownStatusLayout = (LinearLayout) findViewById(R.id.speed_down_status_layout);
    }

    /**
     * Puts the event's icon to the right of the text and the time as the text; any status outside
     * the six event types leaves the view unchanged.
     */
    private void setEventIcon(TextView text, String name, int status) {
        Drawable drawable = null;
        if (status == EVENT_TURN_LEFT) {
            drawable = getResources().getDrawable(R.drawable.sport_event_turn_left);
        } else if (status == EVENT_TURN_RIGHT) {
            drawable = getResources().getDrawable(R.drawable.sport_event_turn_right);
        } else if (status == EVENT_SHIFT_LEFT) {
            drawable = getResources().getDrawable(R.drawable.sport_event_shift_left);
        } else if (status == EVENT_SHIFT_RIGHT) {
            drawable = getResources().getDrawable(R.drawable.sport_event_shift_right);
        } else if (status == EVENT_SPEED_UP) {
            drawable = getResources().getDrawable(R.drawable.sport_event_speed_up);
        } else if (status == EVENT_SPEED_DOWN) {
            drawable = getResources().getDrawable(R.drawable.sport_event_speed_down);
        }
        if (drawable != null) {
            // A slot hidden by setEventTextVisible(false) reappears the next time it is filled.
            if (text.getVisibility() == GONE) {
                text.setVisibility(VISIBLE);
            }
            // setCompoundDrawables draws nothing without bounds, so they are set explicitly to the
            // drawable's minimum size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            text.setCompoundDrawables(null, null, drawable, null);
            text.setTag(true);
            text.setText(name);
        }
    }

    /**
     * 归类事件
     */
    private void classifyEvent(SR_S_RES_INFO info, List<PointF> turLeftList, List<PointF> turnRightList,
                               List<PointF> shiftLeftList, List<PointF> shiftRightList, List<PointF> speedUpList, List<PointF> speedDownList) {
        // An event whose start index is not below srFeatureInfo.length is dropped, neither listed
        // nor counted. Any other event is appended to srInfoList in the caller's order. For the
        // six known types it is also counted and located on the track by sx/sy at its start index;
        // any other type is listed but not counted.
        if (srFeatureInfo != null && info.start < srFeatureInfo.length) {// 先把数据都添加进事件List
            srInfoList.add(info);
            PointF pointF = new PointF(srFeatureInfo.sx[info.start], srFeatureInfo.sy[info.start]);
            if (info.type == EVENT_TURN_LEFT) {
                totalTurnLeftCount++;
                turLeftList.add(pointF);
            } else if (info.type == EVENT_TURN_RIGHT) {
                totalTurnRightCount++;
                turnRightList.add(pointF);
            } else if (info.type == EVENT_SHIFT_LEFT) {
                totalShiftLeftCount++;
                shiftLeftList.add(pointF);
            } else if (info.type == EVENT_SHIFT_RIGHT) {
                totalShiftRightCount++;
                shiftRightList.add(pointF);
            } else if (info.type == EVENT_SPEED_UP) {
                totalSpeedUpCount++;
                speedUpList.add(pointF);
            } else if (info.type == EVENT_SPEED_DOWN) {
                totalSpeedDownCount++;
                speedDownList.add(pointF);
            }
        }
    }

    /**
     * 展示事件状态
     */
    private void showEventStatus(String text, int eventStatus) {
        // Increments first: after a reset eventIndex is 0, so the first event lands in slot one (1
        // % 3), the second in slot two, the third in slot three (3 % 3 == 0), then slot one again.
        eventIndex++;
        int index = eventIndex % 3;
        if (index == 1) {
            setEventIcon(eventTextOne, text, eventStatus);
        }
        if (index == 2) {
            setEventIcon(eventTextTwo, text, eventStatus);
        }
        if (index == 0) {
            setEventIcon(eventTextThree, text, eventStatus);
        }
        VLog.v(TAG, "setEventStatusShow index:" + index + " event:" + eventStatus);
    }

    /**
     * 结合进度，展示事件状态
     */
    private void showEventsAtTime(List<SR_S_RES_INFO> infoList, int i) {
        // Shows every event whose start index equals frame i. Frame 0 never matches the first
        // branch, so an index-0 event appears only through the one-time branch while i is below
        // 10. For example, a first frame of 3 after a reset still shows it, and only the first
        // such event is shown.
        Double time;
        if (infoList != null && !infoList.isEmpty()) {
            for (SR_S_RES_INFO info : infoList) {
                if (i != 0 && info != null && i == info.start) {
                    time = new Double(info.startTime);
                }
                else if (!firstEventShown && info.start == 0 && i < 10) {// 如果第一次进入后还没展示事件，且进度划分位置在起始点附近，则展示起始点那一次事件
                    firstEventShown = true;
                    time = new Double(info.startTime);
                }
                else {
                    continue;
                }
                // The slot text is startTime formatted as H:mm:ss; setEventVisibility then drives
                // the arrow animations and queues the display message.
                setEventVisibility(DdsPortUtils.formatTime(time.longValue(), "H:mm:ss"), info.type);
            }
        }
    }

    /**
     * 构建新的事件list
     */
    private void buildEventLists(List<PointF> turLeftList, List<PointF> turnRightList, List<PointF> shiftLeftList,
                                 List<PointF> shiftRightList, List<PointF> speedUpList, List<PointF> speedDownList) {
        // Needs srFeatureInfo set, which applyTrackData does just before. Gathers turn,
        // lane-change and acceleration events into one list, skipping any absent buffer; if none
        // has events nothing is classified.
        List<SR_S_RES_INFO> srList = new ArrayList<>();
        if (srFeatureInfo.turnBuf != null && srFeatureInfo.turnBuf.infoList != null) {// 转弯
            for (SR_S_RES_INFO info : srFeatureInfo.turnBuf.infoList) {
                srList.add(info);
            }
        }
        if (srFeatureInfo.changeLaneBuf != null && srFeatureInfo.changeLaneBuf.infoList != null) {// 变道
            for (SR_S_RES_INFO info : srFeatureInfo.changeLaneBuf.infoList) {
                srList.add(info);
            }
        }
        if (srFeatureInfo.accXBuf != null && srFeatureInfo.accXBuf.infoList != null) {// 加减速
            for (SR_S_RES_INFO info : srFeatureInfo.accXBuf.infoList) {
                srList.add(info);
            }
        }
        if (srList.isEmpty()) {
            return;
        }
        // Collections.sort is stable, so events with equal startTime keep the gathering order:
        // turns, then lane changes, then acceleration events.
        Collections.sort(srList, new StartTimeComparator());// 所有事件按照开始时间排序
        List<SR_S_RES_INFO> deleteList = new ArrayList<>();// 用于去掉多余的事件数据
        // div is the first event of the current run and moves only when an event starts at least
        // eventMergeInterval after it, so each member of a run is compared with that first event,
        // not with its neighbour.
        SR_S_RES_INFO div = srList.get(0), next;
        for (int i = 1; i < srList.size(); i++) {// 遍历
            next = srList.get(i);
            // The earlier event is dropped only when the later one outranks it: a lane change
            // outranks everything and a turn outranks speed events; otherwise the later one goes.
            // With interval 1500, a turn at 0 and a lane change at 1000 keep the lane change. A
            // lane change at 0 and a turn at 800 keep the lane change, and two speed-ups at 0 and
            // 900 keep the first.
            if (next.startTime - div.startTime < eventMergeInterval) {// 小于合并时间，只要一个事件（变道优先，其次转弯）
                if (div.type != EVENT_SHIFT_LEFT && div.type != EVENT_SHIFT_RIGHT
                        && (next.type == EVENT_SHIFT_LEFT || next.type == EVENT_SHIFT_RIGHT
                        || div.type != EVENT_TURN_LEFT && div.type != EVENT_TURN_RIGHT
                        && (next.type == EVENT_TURN_LEFT || next.type == EVENT_TURN_RIGHT))) {
                    deleteList.add(div);
                } else {
                    deleteList.add(next);
                }
            } else {// 计算下一对
                // A gap of exactly eventMergeInterval or more starts a new run with this event as
                // its head.
                div = next;
            }
        }
        // Takes the dropped events out before counting, so the counters and map markers reflect
        // only the survivors.
        srList.removeAll(deleteList);// 删掉重叠事件
        for (SR_S_RES_INFO info : srList) {// 加到正式数据集中
            classifyEvent(info, turLeftList, turnRightList, shiftLeftList, shiftRightList, speedUpList, speedDownList);
        }
    }

    /**
     * 展示中间事件图片
     */
    private void showEventImage(boolean show, int type) {
        // Showing sets the image for the four turn and lane-change types, while other types keep
        // the previous image. It also re-arms HIDE_EVENT_IMG, first removing any pending one, so
        // the image stays eventShowDelay after the latest event rather than the first.
        if (show) {
            if (type == EVENT_TURN_LEFT) {
                eventStatusImg.setImageResource(R.drawable.sport_event_turn_left_mid);
            } else if (type == EVENT_TURN_RIGHT) {
                eventStatusImg.setImageResource(R.drawable.sport_event_turn_right_mid);
            } else if (type == EVENT_SHIFT_LEFT) {
                eventStatusImg.setImageResource(R.drawable.sport_event_shift_left_mid);
            } else if (type == EVENT_SHIFT_RIGHT) {
                eventStatusImg.setImageResource(R.drawable.sport_event_shift_right_mid);
            }

            if (eventStatusImg.getVisibility() == GONE) {
                eventStatusImg.setVisibility(VISIBLE);
            }
            handler.removeMessages(HIDE_EVENT_IMG);
            handler.sendEmptyMessageDelayed(HIDE_EVENT_IMG, eventShowDelay);
        } else {
            if (eventStatusImg.getVisibility() == VISIBLE) {
                eventStatusImg.setVisibility(GONE);
            }
        }
    }

    /**
     * 设置统计背景
     */
    private void setTotalBackground(Context context) {
        // When no bitmap comes back, the unscaled resource is used as the background instead.
        Bitmap bt = ImgUtils.getBitmapScale(context, R.drawable.sport_event_total_bg, 2);
        if (bt != null) {
            totalLayout.setBackgroundDrawable(new BitmapDrawable(bt));
        } else {
            totalLayout.setBackgroundResource(R.drawable.sport_event_total_bg);
        }
    }

    /**
     * 设置事件一，二，三的可见性
     */
    private void setEventTextVisible(boolean visibility) {
        eventTextOne.setVisibility(visibility ? VISIBLE : GONE);
        eventTextTwo.setVisibility(visibility ? VISIBLE : GONE);
        eventTextThree.setVisibility(visibility ? VISIBLE : GONE);
    }

    /**
     * 按照比例应用UI
     */
    private void applyScale() {
        // Makes the overlay visible on the first accepted size, since initViews leaves it GONE.
        rootView.setVisibility(View.VISIBLE);
        // Must come before any helper below, all of which multiply by stepScale; because
        // appliedWScale is updated here, a second call at the same width gives stepScale 1 and
        // changes nothing.
        stepScale = maxWScale / appliedWScale;
        appliedWScale = maxWScale;
        // Custom child views receive the absolute scale, while plain views have their params, text
        // and padding multiplied by the relative step.
        gsensorView.setMaxWScale(maxWScale);
        trackView.setMaxWScale(maxWScale);
        pitchView.setMaxWScale(maxWScale);
        totalTrackView.setMaxWScale(maxWScale);

        // 雪地
        setViewRelativeLayoutParams(gsensorView);
        setViewRelativeLayoutParams(pitchView);
        setViewRelativeLayoutParams(eventStatusImg);
        setViewRelativeLayoutParams(trackView);

        setViewLinearLayoutParams(totalTrackView);
        setViewLinearLayoutParams(eventTextOne);
        setViewLinearLayoutParams(eventTextTwo);
        setViewLinearLayoutParams(eventTextThree);
        setViewLinearLayoutParams(eventTitleText);
        setViewLinearLayoutParams(eventTimeText);
        setTextSize(eventTextOne);
        setTextSize(eventTextTwo);
        setTextSize(eventTextThree);
        setTextSize(eventTitleText);
        setTextSize(eventTimeText);
        setViewPadding(eventTextOne);
        setViewPadding(eventTextTwo);
        setViewPadding(eventTextThree);

        scaleTotalViews();

        // 驾驶
        driveSpeedView.setMaxWScale(maxWScale);
        driveTrackView.setMaxWScale(maxWScale);
        averageSpeedCircleView.setMaxWScale(maxWScale);
        maxSpeedCircleView.setMaxWScale(maxWScale);
        sensorDialView.setMaxWScale(maxWScale);
        compassDialView.setMaxWScale(maxWScale);

        setViewLinearLayoutParams(sportElevationImg);
        setViewLinearLayoutParams(sportTimeImg);
        setViewLinearLayoutParams(sportMileageImg);
        setTextSize(tvElevation);
        setTextSize(tvTime);
        setTextSize(tvMileage);
        setTextSize(tvElevationUnit);
        setTextSize(tvMileageUnit);
        setViewRelativeLayoutParams(driveSpeedView);
        setViewRelativeLayoutParams(driveTrackView);
        setViewLinearLayoutParams(averageSpeedCircleView);
        setViewLinearLayoutParams(maxSpeedCircleView);
        setViewRelativeLayoutParams(sensorDialView);
        setViewRelativeLayoutParams(compassDialView);
        setViewLinearLayoutParams(tvTime);
        setViewLinearLayoutParams(tvElevationLayout);
        setViewLinearLayoutParams(tvMileageLayout);
        setViewLinearLayoutParams(sportElevationLayout);
        setViewLinearLayoutParams(sportTimeLayout);
        setViewLinearLayoutParams(sportMileageLayout);
        setViewRelativeLayoutParams(speedUpStatusLayout);
        setViewRelativeLayoutParams(speedDownStatusLayout);
        setViewLinearLayoutParams(speedUpImg1);
        setViewLinearLayoutParams(speedUpImg2);
        setViewLinearLayoutParams(speedUpImg3);
        setViewLinearLayoutParams(speedUpImg4);
        setViewLinearLayoutParams(speedDownImg1);
        setViewLinearLayoutParams(speedDownImg2);
        setViewLinearLayoutParams(speedDownImg3);
        setViewLinearLayoutParams(speedDownImg4);
    }

    /**
     * 按比例改变统计视图
     */
    private void scaleTotalViews() {
        // Scales the summary panel by the same stepScale; it is called only from applyScale, after
        // stepScale is set.
        setViewRelativeLayoutParams(totalLayout);
        setViewRelativeLayoutParams(totalTitle);
        setTextSize(totalTitle);
        // 左转
        setViewLinearLayoutParams(totalTurnLeftTitle);
        setViewLinearLayoutParams(totalTurnLeftValue);
        setTextSize(totalTurnLeftTitle);
        setTextSize(totalTurnLeftValue);
        // 右转
        setViewLinearLayoutParams(totalTurnRightTitle);
        setViewLinearLayoutParams(totalTurnRightValue);
        setTextSize(totalTurnRightTitle);
        setTextSize(totalTurnRightValue);
        // 左变道
        setViewLinearLayoutParams(totalShiftLeftTitle);
        setViewLinearLayoutParams(totalShiftLeftValue);
        setTextSize(totalShiftLeftTitle);
        setTextSize(totalShiftLeftValue);
        // 右变道
        setViewLinearLayoutParams(totalShiftRightTitle);
        setViewLinearLayoutParams(totalShiftRightValue);
        setTextSize(totalShiftRightTitle);
        setTextSize(totalShiftRightValue);
        // 加速
        setViewLinearLayoutParams(totalSpeedUpTitle);
        setViewLinearLayoutParams(totalSpeedUpValue);
        setTextSize(totalSpeedUpTitle);
        setTextSize(totalSpeedUpValue);
        // 减速
        setViewLinearLayoutParams(totalSpeedDownTitle);
        setViewLinearLayoutParams(totalSpeedDownValue);
        setTextSize(totalSpeedDownTitle);
        setTextSize(totalSpeedDownValue);
        // 时间
        setViewLinearLayoutParams(totalTimeTitle);
        setViewLinearLayoutParams(totalTimeValue);
        setTextSize(totalTimeTitle);
        setTextSize(totalTimeValue);
    }

    /**
     * The slot texts are hidden through the handler, but the index and first-event flag reset at
     * once, so the next event goes to slot one and an index-0 event can show again.
     */
    private void resetEventState() {
        handler.sendEmptyMessage(CLEAR_EVENT);
        eventIndex = 0;
        firstEventShown = false;
    }

    /**
     * 清空sr数据并重置界面
     */
    public void clearSrData() {
        // Bumping the generation makes any setSrData result still pending discard itself in
        // applyTrackData.
        srDataGeneration++;
        if (normalTrackList != null) {
            normalTrackList.clear();
        }
        if (srFeatureInfo != null) {
            // Two zero points give trackView an empty track in place of the old one; this view
            // reset runs only when feature data had been applied.
            List<PointF> sportNullTrack = new ArrayList<PointF>();
            sportNullTrack.add(new PointF());
            sportNullTrack.add(new PointF());
            trackView.setTrackData(sportNullTrack, true);// 空数据
            pitchView.reset();
            resetEventPanels();
            gsensorView.setProgress(0, 0);
            pitchView.setProgress(0, 0, 0);
            // With no feature data, updateFrame does nothing and setViewWidthAndHight no longer
            // replays it.
            this.srFeatureInfo = null;
        }
    }

    /**
     * Also switches to the snow layout, which shows the new time.
     */
    public void setCreateTime(long crateTime) {
        createTime = crateTime;
        handler.sendEmptyMessage(SHOW_SNOW_LAYOUT);// 设置滑雪界面
    }

    /**
     * Set to true before layout params arrive to keep the scale fixed.
     */
    public void setFixationView(boolean fixationView) {
        this.fixationView = fixationView;
    }

    /**
     * A pending message of the same kind is removed before sending, so repeated calls leave at
     * most one queued; the opposite layout message is left alone, and the later one processed
     * decides what shows.
     */
    public void setSportType(int sportType) {
        this.sportType = sportType;
        handler.removeMessages(this.sportType == SPORT_SNOW ? SHOW_SNOW_LAYOUT : SHOW_NORMAL_LAYOUT);
        handler.sendEmptyMessage(this.sportType == SPORT_SNOW ? SHOW_SNOW_LAYOUT : SHOW_NORMAL_LAYOUT);
        if (sensorDialView != null) {
            sensorDialView.setSportType(sportType);
        }
        if (gsensorView != null) {
            gsensorView.setSportType(sportType);
        }
    }

    public void setVideoDuration(long duration) {
        if (videoDuration != duration) {
            videoDuration = duration;
        }
    }

    /**
     * Multiplies the current values by stepScale, the change from the scale applied last, so
     * each applyScale leaves the inflated margins and sizes times maxWScale.
     */
    private void setViewRelativeLayoutParams(View view) {
        // The cast needs the view's parent to be a RelativeLayout; setViewLinearLayoutParams does
        // the same for LinearLayout children, and picking the wrong one throws ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.leftMargin = (int) (layoutParams.leftMargin * stepScale);
        layoutParams.rightMargin = (int) (layoutParams.rightMargin * stepScale);
        layoutParams.topMargin = (int) (layoutParams.topMargin * stepScale);
        layoutParams.bottomMargin = (int) (layoutParams.bottomMargin * stepScale);
        layoutParams.width = (int) (layoutParams.width * stepScale);
        layoutParams.height = (int) (layoutParams.height * stepScale);
        view.setLayoutParams(layoutParams);
    }

    private void setViewLinearLayoutParams(View view) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.leftMargin = (int) (layoutParams.leftMargin * stepScale);
        layoutParams.rightMargin = (int) (layoutParams.rightMargin * stepScale);
        layoutParams.topMargin = (int) (layoutParams.topMargin * stepScale);
        layoutParams.bottomMargin = (int) (layoutParams.bottomMargin * stepScale);
        layoutParams.width = (int) (layoutParams.width * stepScale);
        layoutParams.height = (int) (layoutParams.height * stepScale);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Text follows the same relative step as the layout params; for example, 24 px at stepScale
     * 0.5 becomes 12 px, and a later step of 2 restores 24 px.
     */
    private void setTextSize(TextView view) {
        // The size is in pixels, matching getTextSize, which returns pixels.
        // It is multiplied by stepScale too.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * stepScale);
    }

    /**
     * 按比例缩放控件的内边距
     */
    private void setViewPadding(View view) {
        // Padding is read and rewritten in pixels by the relative step; for example, 10 px left
        // padding at stepScale 0.5 becomes 5.
        int pleft = view.getPaddingLeft();
        int ptop = view.getPaddingTop();
        int pright = view.getPaddingRight();
        int pbuttom = view.getPaddingBottom();
        view.setPadding((int) (pleft * stepScale), (int) (ptop * stepScale), (int) (pright * stepScale), (int) (pbuttom * stepScale));
        VLog.v(TAG, "pleft:" + pleft + " ptop:" + ptop + " pright:" + pright + " pbuttom:" + pbuttom + " maxWScale:" + maxWScale);
    }

    /**
     * Queues the panel through the handler; the counts it shows are whatever the counters hold
     * when the message runs.
     */
    public void showTotalPanelAsync() {
        handler.sendEmptyMessage(SHOW_PANEL);
    }

    /**
     * Acts only when the panel is INVISIBLE, so a second call while it is shown does not refill
     * it; the duration is whole seconds, e.g. 65432 ms gives "65s".
     */
    private void showTotalPanel() {
        if (totalLayout.getVisibility() == View.INVISIBLE) {
            totalTimeValue.setText((videoDuration / 1000) + "s");
            // Dims the whole overlay behind the panel; HIDE_PANEL sets the root back to
            // transparent.
            rootView.setBackgroundColor(Color.parseColor("#80000000"));
            totalLayout.setVisibility(View.VISIBLE);
            totalTurnLeftValue.setText(totalTurnLeftCount + "");
            totalTurnRightValue.setText(totalTurnRightCount + "");
            totalShiftLeftValue.setText(totalShiftLeftCount + "");
            totalShiftRightValue.setText(totalShiftRightCount + "");
            totalSpeedUpValue.setText(totalSpeedUpCount + "");
            totalSpeedDownValue.setText(totalSpeedDownCount + "");
        }
    }

    /**
     * 图表和事件根据进度动态变化
     */
    public void updateFrame(int progress) {
        // Ignored until applyTrackData has finished for the current data; progress is a frame
        // index into the feature arrays and must be below length.
        if (srDataReady && srFeatureInfo != null) {
            if (srFeatureInfo.length > progress) {
                PointF trackPointF = new PointF(srFeatureInfo.sx[progress], srFeatureInfo.sy[progress]);
                trackView.setCurrentPoint(trackPointF);
                // gx and gy are multiplied by 1000 before reaching the gauge.
                gsensorView.setProgress(srFeatureInfo.gx[progress] * 1000, srFeatureInfo.gy[progress] * 1000);
                pitchView.setProgress(srFeatureInfo.bend[progress], srFeatureInfo.pitch[progress], progress);
                // Event display and both arrow animations advance once per call, so their timing
                // is counted in frames, not milliseconds.
                showEventsAtTime(srInfoList, progress);
                advanceSpeedUpCycle();
                advanceSpeedDownCycle();
            }
        }
    }

    /**
     * 设置普通运动数据
     */
    public void setNormalData(List<GpsPoint> tracks) {
        // Copies the points into the view's own list. Passing that same list back, as
        // setViewWidthAndHight does, keeps it intact, where clearing first would empty it. A null
        // argument leaves an empty list.
        if (normalTrackList == null) {
            normalTrackList = new ArrayList<GpsPoint>();
        } else if (normalTrackList != tracks) {
            normalTrackList.clear();
        }
        if (tracks != null && tracks != normalTrackList) {
            normalTrackList.addAll(tracks);
        }
        // Always switches to drive mode, whether or not points were given.
        setSportType(SPORT_DRIVE);
    }

    /**
     * 配置sr数据
     */
    public void setSrData(final SR_S_FEATURE_INFO info, long crateTime) {
        // A null info is ignored, leaving the current data, counters and layout unchanged.
        if (info == null) {
            VLog.i(TAG, "setSrData null");
            return;
        }
        VLog.v(TAG, "setSrData:" + info.length);
        // Stops updateFrame from reading the lists until applyTrackData sets this back to true.
        srDataReady = false;
        // The captured generation is checked in applyTrackData; a later setSrData or clearSrData
        // makes this run's result stale.
        final int generation = ++srDataGeneration;
        // A createTime of 0 keeps the value stored earlier.
        if (crateTime != 0) {
            createTime = crateTime;
        }
        // classifyEvent rebuilds the counters and srInfoList in applyTrackData, so they are
        // emptied first or a replay from setViewWidthAndHight would double them.
        srInfoList.clear();
        totalTurnLeftCount = 0;
        totalTurnRightCount = 0;
        totalShiftLeftCount = 0;
        totalShiftRightCount = 0;
        totalSpeedUpCount = 0;
        totalSpeedDownCount = 0;

        // Switches to snow mode at once, before the data is ready.
        setSportType(SPORT_SNOW);
        final List<PointF> pointList = new ArrayList<PointF>();
        final List<PointF> turLeftList = new ArrayList<>();
        final List<PointF> turnRightList = new ArrayList<>();
        final List<PointF> shiftLeftList = new ArrayList<>();
        final List<PointF> shiftRightList = new ArrayList<>();
        final List<PointF> speedUpList = new ArrayList<>();
        final List<PointF> speedDownList = new ArrayList<>();
        final List<PointF> pitchPointList = new ArrayList<PointF>();
        // The track lists are filled in doBackground, the event lists in doPost, and all are handed to the views in doPost. They are final
        // locals, so each call gets its own set.
        new VTask() {

            @Override
            protected Object doBackground(Object param) {
                return computeTrackData(param);
            }

            /**
             * 计算数据
             */
            protected Integer computeTrackData(Object param) {
                for (int i = 0; i < info.length; i++) {
                    // Stops at the shortest of length, sx and sy; pitch is read at the same index,
                    // with x set to i so the pitch chart is laid out by frame.
                    if (i > info.sx.length - 1 || i > info.sy.length - 1) {
                        break;
                    } else {
                        PointF trackPoint = new PointF(info.sx[i], info.sy[i]);
                        pointList.add(trackPoint);
                        PointF pitchPoint = new PointF(i, info.pitch[i]);
                        pitchPointList.add(pitchPoint);
                    }
                }
                // applyTrackData only casts this value and does not use it.
                return 0;
            }

            @Override
            protected void doPost(Object result) {
                applyTrackData((Integer) result);
            }

            /**
             * 应用数据
             */
            protected void applyTrackData(Integer result) {
                // A stale run returns here without touching srFeatureInfo, the counters or any
                // view.
                if (generation != srDataGeneration) {
                    return;
                }
                // Must be set before buildEventLists, which reads its event buffers and its sx/sy
                // arrays.
                srFeatureInfo = info;
                buildEventLists(turLeftList, turnRightList, shiftLeftList, shiftRightList, speedUpList, speedDownList);
                trackView.setTrackData(pointList, true);// 把数据提供给trackView
                totalTrackView.setTrackData(pointList, false);
                pitchView.setPointList(pitchPointList);
                totalTrackView.setTurnLeftPoints(turLeftList);
                totalTrackView.setTurnRightPoints(turnRightList);
                totalTrackView.setShiftLeftPoints(shiftLeftList);
                totalTrackView.setShiftRightPoints(shiftRightList);
                totalTrackView.setSpeedUpPoints(speedUpList);
                totalTrackView.setSpeedDownPoints(speedDownList);
                // Set last, so updateFrame starts only after every view has its new data.
                srDataReady = true;
            }

        };
    }

    /**
     * 运动信息界面进度改变
     */
    public void setTrackPosition(int position, int max) {
        // Shows the GPS point at index position and stores position*1000/max in videoDuration,
        // e.g. position 30 of max 120 gives 250. max must be non-zero whenever position is in
        // range, since integer division by zero throws. The posted runnable reads videoDuration
        // when it runs, not when posted.
        if (normalTrackList != null && normalTrackList.size() > position) {
            updateTrackView(normalTrackList.get(position));
            videoDuration = position * 1000 / max;
        }
    }

    /**
     * 更新TrackView
     */
    public void updateTrackView(final GpsPoint current) {
        // A null point is ignored; otherwise the gauges update in a runnable posted to the
        // handler, which releaseHandler can cancel.
        if (current == null) {
            return;
        }
        handler.post(new Runnable() {

            @Override
            public void run() {
                GSensorData gsensorData = current.gsensorData;
                if (gsensorData != null) {// 设置重力感应数据
                    sensorDialView.setProgress(gsensorData.x, gsensorData.y);
                }
                if (current.hasSpeed) {
                    driveSpeedView.setSpeed(current.getSpeed());// 设置速度
                }
                if (current.hasDirection) {
                    compassDialView.setRotate(current.direction);
                }
                // An altitude of exactly 10000.0 leaves the previous elevation text in place.
                if (current.altitude != 10000.0) {// 设置海拔
                    tvElevation.setText(StringUtils.getOnePointNum(LengthUtils.getMeterOrFoot(current.altitude)));
                }
                tvTime.setText(TimeUtils.generateTime(videoDuration));// 设置时间
            }
        });
    }

    /**
     * Starts or stops the arrow animations for one event, then queues a message with the status as
     * what and the time text as obj. Starting either speed animation resets the other, so at most
     * one runs, and a turn or lane change resets whichever is running. A repeated speed event
     * during its own animation leaves the step count alone but still redraws it and fills a slot.
     */
    public void setEventVisibility(String name, int status) {
        VLog.v(TAG, "setEventVisibility:" + status);
        if (status == EVENT_SPEED_UP) {// 加速
            if (speedUpCycle == -1) {// 如果状态不是开始加速状态
                handler.removeMessages(SPEEDUP_ANIM_LOOP);
                // SPEEDUP_ANIM is queued ahead of the event message below, so the arrows are
                // cleared before step 0 lights the first one.
                handler.sendEmptyMessage(SPEEDUP_ANIM);
                speedUpCycle = 0;
                speedUpTick = 0;
                startSpeedDownAnim();
            }
        } else if (status == EVENT_SPEED_DOWN) {// 减速
            if (speedDownTick == -1) {// 如果状态不是开始减速状态
                handler.removeMessages(SPEEDDOWN_ANIM_LOOP);
                // SPEEDDOWN_ANIM is queued ahead of the event message, so the box is hidden and
                // the arrows restored before step 0 shows the box.
                handler.sendEmptyMessage(SPEEDDOWN_ANIM);
                speedDownTick = 0;
                speedDownCycle = 0;
                startSpeedUpAnim();
            }
        } else {// 转弯变道
            if (speedUpCycle == -1) {
                if (speedDownTick != -1) {
                    startSpeedDownAnim();
                }
            }
            else {
                startSpeedUpAnim();
            }
        }
        Message msg = handler.obtainMessage();
        msg.what = status;
        msg.obj = name;
        handler.sendMessage(msg);
    }

    /**
     * Queues HIDE_PANEL only when the panel is visible at the time of the call.
     */
    public void hideTotalPanel() {
        if (totalLayout.getVisibility() == View.VISIBLE) {
            handler.sendEmptyMessage(HIDE_PANEL);
        }
    }

    /**
     * Drops every pending message and posted runnable, including animation steps and queued layout
     * switches; no view is reset.
     */
    public void releaseHandler() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Called once per frame while speedUpCycle is 0 or more. Each step waits speedUpCycleMax
     * frames: 2 for steps 0–3, 4 on step 4, 2 on steps 5–6 and 1 on step 7. From step 8 the
     * threshold is 0, which the incremented counter always meets, so one frame each. Reaching step
     * 11 takes 2·4 + 4 + 2·2 + 1 + 3 = 20 frames, then showSpeedUpStep returns to idle.
     */
    private void advanceSpeedUpCycle() {
        if (speedUpCycle < 0) {
            return;
        }
        speedUpCycle++;
        // 每一步需要经过的进度次数
        int speedUpCycleMax = 2;
        if (speedUpTick == 4) {
            speedUpCycleMax = 4;
        } else if (speedUpTick == 5 || speedUpTick == 6) {
            speedUpCycleMax = 2;
        } else if (speedUpTick == 7) {
            speedUpCycleMax = 1;
        } else if (speedUpTick >= 8) {
            speedUpCycleMax = 0;
        }
        if (speedUpCycle >= speedUpCycleMax) {
            speedUpCycle = 0;
            speedUpTick++;
            handler.sendEmptyMessage(SPEEDUP_ANIM_LOOP);
        }
    }

    /**
     * 展示速度增加的运动动态
     */
    private void showSpeedUpStep() {
        // Steps 0–3 light the arrows from img4 up to img1 and step 4 holds. Steps 5–10 move the
        // box up and fade it, and step 11 resets the animation to idle.
        int tick = speedUpTick % 12;
        if (tick == 0) {// 第一次亮
            speedUpImg4.setVisibility(VISIBLE);
        }
        if (tick == 1) {// 第二次亮
            speedUpImg3.setVisibility(VISIBLE);
        }
        if (tick == 2) {// 第三次亮
            speedUpImg2.setVisibility(VISIBLE);
        }
        if (tick == 3) {// 第四次亮
            speedUpImg1.setVisibility(VISIBLE);
        }
        if (tick > 4) {
            moveSpeedUpStatus(tick == 11);
        }
    }

    /**
     * 重置加速动画
     */
    public void startSpeedUpAnim() {
        // Returns to idle: cycle -1 stops advanceSpeedUpCycle, pending step messages are dropped,
        // and SPEEDUP_ANIM restores the arrows and the box.
        speedUpTick = 0;
        speedUpCycle = -1;
        handler.removeMessages(SPEEDUP_ANIM_LOOP);
        handler.sendEmptyMessage(SPEEDUP_ANIM);
    }

    /**
     * 上移加速状态框并逐渐变淡，最后一步时重置
     */
    public void moveSpeedUpStatus(boolean isLast) {
        // Each call raises the box by dp2px of height/5 (integer division), e.g. a height of 100
        // gives dp2px(20). It also multiplies alpha by 0.95, so after the six moving steps alpha
        // is about 0.735. SPEEDUP_ANIM later puts the margin and alpha back.
        if (speedUpLayoutParams == null) {
            return;
        }
        if (isLast) {
            startSpeedUpAnim();
            return;
        }
        int margin = ScreenUtils.dp2px(getContext(), (speedUpLayoutParams.height / 5));
        speedUpLayoutParams.bottomMargin += margin;
        speedUpStatusLayout.setLayoutParams(speedUpLayoutParams);
        speedUpStatusLayout.setAlpha(speedUpStatusLayout.getAlpha() * 0.95f);
    }

    /**
     * Called once per frame while speedDownTick is 0 or more. Step 0 lasts 10 frames and each
     * later step 3, so step 1 arrives at frame 10 and steps 2–5 at 13, 16, 19 and 22. Step 6,
     * which resets the animation, arrives at 25.
     */
    private void advanceSpeedDownCycle() {
        if (speedDownTick < 0) {
            return;
        }
        speedDownTick++;
        int speedDownCycleMax = 3;
        if (speedDownCycle == 0) {
            speedDownCycleMax = 10;// 第一个动画显示多周期
        }
        if (speedDownTick >= speedDownCycleMax) {
            speedDownTick = 0;
            speedDownCycle++;
            handler.sendEmptyMessage(SPEEDDOWN_ANIM_LOOP);
        }
    }

    /**
     * 展示速度减少的运动动态
     */
    private void showSpeedDownStep() {
        // Step 0 shows the box with all four arrows, and steps 1–4 hide img1 to img4 one at a
        // time. Step 5 (5 % 5 == 0) holds the empty box, and any step past 5 returns to idle
        // through startSpeedDownAnim.
        int tick = speedDownCycle % 5;
        if (tick == 0 && speedDownStatusLayout.getVisibility() == GONE) {// 显示状态框
            speedDownStatusLayout.setVisibility(View.VISIBLE);
        }
        if (tick == 1) {// 第一次灭
            speedDownImg1.setVisibility(View.INVISIBLE);
        }
        if (tick == 2) {// 第二次灭
            speedDownImg2.setVisibility(View.INVISIBLE);
        }
        if (tick == 3) {// 第三次灭
            speedDownImg3.setVisibility(View.INVISIBLE);
        }
        if (tick == 4) {// 第四次灭
            speedDownImg4.setVisibility(View.INVISIBLE);
        }
        if (speedDownCycle > 5) {
            startSpeedDownAnim();
        }
    }

    /**
     * 重置减速动画
     */
    public void startSpeedDownAnim() {
        // speedDownTick -1 marks idle; SPEEDDOWN_ANIM hides the box and re-shows the arrows for
        // the next run.
        speedDownCycle = 0;
        speedDownTick = -1;
        handler.removeMessages(SPEEDDOWN_ANIM_LOOP);
        handler.sendEmptyMessage(SPEEDDOWN_ANIM);
    }

    /**
     * Stops both animations, hides the slot texts, restarts slot rotation and hides the summary
     * panel; clearSrData calls it when dropping data.
     */
    public void resetEventPanels() {
        startSpeedDownAnim();
        startSpeedUpAnim();
        resetEventState();
        hideTotalPanel();
    }

    /**
     * Orders events by ascending startTime; a null on either side counts as equal, and equal times
     * return 0 so the stable sort keeps the input order.
     */
    public class StartTimeComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareStartTime((SR_S_RES_INFO) o1, (SR_S_RES_INFO) o2);
        }

        public int compareStartTime(SR_S_RES_INFO o1, SR_S_RES_INFO o2) {
            if (o1 == null || o2 == null) {
                return 0;
            }
            if (o1.startTime != o2.startTime) {
                return o1.startTime < o2.startTime ? -1 : 1;
            }
            return 0;
        }
    }

    /**
     * 设置标题的上边距
     */
    public void setTitleLayout(int topMargin) {
        // Gives the snow title block and the drive layout the same top margin in pixels;
        // applyScale does not scale these two margins.
        VLog.v(TAG, "setTitleLayout:" + topMargin);
        LayoutParams mLayoutParams = (LayoutParams) eventTitleLayout.getLayoutParams();
        mLayoutParams.topMargin = topMargin;
        eventTitleLayout.setLayoutParams(mLayoutParams);
        mLayoutParams = (LayoutParams) sportNormalLayout.getLayoutParams();
        mLayoutParams.topMargin = topMargin;
        sportNormalLayout.setLayoutParams(mLayoutParams);
    }

    /**
     * 设置俯仰角视图和指南针的右边距
     */
    public void setRightLayout(int margin) {
        VLog.v(TAG, "setRightLayout:" + margin);
        // Margins below 1 are ignored. pitchView and compassDialView are both scaled by
        // applyScale, so a later rescale multiplies the margin set here by stepScale.
        if (margin < 1) {
            return;
        }
        LayoutParams mLayoutParams = (LayoutParams) pitchView.getLayoutParams();
        mLayoutParams.rightMargin = margin;
        pitchView.setLayoutParams(mLayoutParams);
        mLayoutParams = (LayoutParams) compassDialView.getLayoutParams();
        mLayoutParams.rightMargin = margin;
        compassDialView.setLayoutParams(mLayoutParams);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Every new layout params also drives the rescale; MATCH_PARENT and WRAP_CONTENT are
        // negative, below 50, so they leave the scale alone.
        super.setLayoutParams(params);
        setViewWidthAndHight(params.width, params.height);
    }

    public void setViewWidthAndHight(float speedSize, float timeSize) {
        // Both sizes must be at least 50 and fixationView false. Only the first argument sets the
        // scale, as a fraction of the longer display side, e.g. 1280 on a 2560×1440 display gives
        // 0.5; the second argument is only checked.
        if (!(speedSize < 50) && !(timeSize < 50) && !fixationView) {
            DisplayMetrics metrics = ScreenUtils.getDisplayMetrics(getContext());
            float maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
            maxWScale = speedSize / maxSize;
            float currWidthSize = referenceWidth;
            if (srFeatureInfo != null) {
                // Re-running setSrData recomputes the lists for the current data. In drive mode
                // setNormalData switches the layout and keeps normalTrackList.
                setSrData(srFeatureInfo, createTime);
            } else if (normalTrackList != null) {
                setNormalData(normalTrackList);
            }
            // Runs after the data replay and uses the maxWScale set above; since stepScale is
            // relative to the scale last applied, a second call with the same width rescales
            // nothing.
            applyScale();
            Log.v(TAG, "sport onSizeChanged" + speedSize + " " + timeSize + " maxWScale=" + maxWScale);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    public void setNeedShowTrack(boolean show) {
        if (trackView != null) {
            trackView.setNeedShowTrack(show);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
