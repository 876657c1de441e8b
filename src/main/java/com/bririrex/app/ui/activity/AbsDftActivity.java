/*
 * Base activity that plays fade transitions when a page opens and closes, and reports how long it
 * stayed in the foreground. onResume stamps a start time, and onPause turns the gap into whole
 * seconds. When the SDK statistics manager exists, that count goes to it as online time.
 * Subclasses can override the four animation getters to change the transitions.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;

/**
 * 默认样式基类
 */
public class AbsDftActivity extends AppCompatActivity{

    /**
     * Stamped in onResume; onPause measures the visible span from it.
     */
    private long resumeTime;
    private long pauseTime;
    private int onlineSeconds;

    /**
     * 打开页面，进入时的画面动画
     *
     * @return 返回动画id
     */
    public int openEnterAnim() {
        return R.anim.window_fade_open_enter;
    }

    /**
     * 打开页面，退出时的画面动画
     *
     * @return 返回动画id
     */
    public int openExitAnim() {
        return R.anim.window_fade_open_exit;
    }

    /**
     * 关闭页面，进入时的画面动画
     *
     * @return 返回动画id
     */
    public int closeEnterAnim() {
        return R.anim.window_fade_close_enter;
    }

    /**
     * 关闭页面，退出时的画面动画
     * @return 返回动画id
     */
    public int closeExitAnim() {
        return R.anim.window_fade_close_exit;
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the closing pair replaces the default exit transition.
        overridePendingTransition(closeEnterAnim(), closeExitAnim());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(openEnterAnim(), openExitAnim());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseTime = System.currentTimeMillis();
        if(SdkManager.getInstance().statisticMgr != null) {
            // Integer division truncates. 2500 ms gives 2, and a visit under one second gives 0
            // and is not reported.
            onlineSeconds = (int) ((pauseTime - resumeTime) / 1000);
            if(onlineSeconds > 0) {
                StatisticCountInfo info = new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.OTHER_ONLINE_TIME, onlineSeconds);
                SdkManager.getInstance().statisticMgr.addCountInfo(info);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTime = System.currentTimeMillis();
    }
}
