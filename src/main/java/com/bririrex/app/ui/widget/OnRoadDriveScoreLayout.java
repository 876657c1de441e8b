/*
 * Vertical panel for on-road trip data. The constructors pad it by 8 dp on each side, inflate the
 * onroad_journey_data layout into it and keep references to ten text views found by id. All three
 * constructors lead to the three-argument one, so padding, orientation and inflation happen once
 * on every construction path.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.ui.util.ScreenUtils;

/**
 * 在路上模式行车数据界面
 *
 */
public class OnRoadDriveScoreLayout extends LinearLayout {

    private View journeyView;
    private Context context;

    private TextView startPositionText;
    private TextView endPositionText;
    private TextView timeText;
    private TextView timeDescriptionText;
    private TextView mileageText;
    private TextView maxSpeedText;
    private TextView driveScoreText;

    private TextView speedUpCountText;
    private TextView speedCutCountText;
    private TextView swerveCountText;

    public OnRoadDriveScoreLayout(Context context) {
        this(context, null, 0);
    }
    
    public OnRoadDriveScoreLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public OnRoadDriveScoreLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // dp2px converts 8 dp to pixels for the current screen density before the value is used as
        // padding.
        setPadding(ScreenUtils.dp2px(context, 8.0F), ScreenUtils.dp2px(context, 8.0F), ScreenUtils.dp2px(context, 8.0F), ScreenUtils.dp2px(context, 8.0F));
        setOrientation(VERTICAL);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;

        // Passing this as root attaches the inflated views to this layout and returns the layout
        // itself, so journeyView.findViewById and findViewById search the same tree.
        journeyView = LayoutInflater.from(context).inflate(R.layout.onroad_journey_data, this);
        startPositionText = ((TextView) journeyView.findViewById(R.id.tv_start_time_position));
        mileageText = (TextView) journeyView.findViewById(R.id.tv_mileage);
        timeText = (TextView) journeyView.findViewById(R.id.tv_time);
        // Looked up directly on this layout, which finds the same view because journeyView is this
        // layout.
        timeDescriptionText = (TextView)findViewById(R.id.tv_time_description);
        maxSpeedText = (TextView) journeyView.findViewById(R.id.tv_max_speed);
        driveScoreText = (TextView)journeyView.findViewById(R.id.tv_drive_score);
        endPositionText = (TextView) journeyView.findViewById(R.id.tv_end_time_position);

        speedUpCountText = (TextView)journeyView.findViewById(R.id.tv_urgency_speed_up_counts);
        speedCutCountText = (TextView)journeyView.findViewById(R.id.tv_urgency_speed_cut_counts);
        swerveCountText = (TextView)journeyView.findViewById(R.id.tv_urgency_swerve_counts);

    }
}
