/*
 * Keeps one user's cumulative driving statistics (time, mileage, counts of acceleration, braking
 * and turns, a score and a sensor status), cached in a static field and stored as JSON in
 * PrefsStore. getLastInfo loads the cache from preferences on first use and returns it only when
 * it belongs to the current user. saveLastInfo replaces the cache and writes it back.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.prefs.PrefsStore;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONObject;

/**
 * 行车总时间和累计里程信息
 *
 */
public class TrackTotalInfo {
    private static final String TAG = "TrackTotalInfo";
    /**行车轨迹累积时间*/
    public long totalTime;
    /**行车路程累积里程数*/
    public long totalMileage;
    /**行车路程累积加速次数*/
    public long totalAccelerationNum;
    /**行车路程累积刹车次数*/
    public long totalBrakesNum;
    /**行车路程累积转弯次数*/
    public long totalTurnNum;
    public String driveComment;
    /**行车路程评分*/
    public int driveScore;
    /** 开始统计的时间，毫秒*/
    public long strat = System.currentTimeMillis();
    /** 统计时的时间，毫秒*/
    public long end = System.currentTimeMillis();
    /**
     * getLastInfo never returns the cached info while this is -1 or below.
     */
    public long userId = -1;
    /**传感器状态*/
    public int sensorStatus = 1;

    /**
     * Cache shared by getLastInfo and saveLastInfo for the whole process; it is read from
     * preferences only while it is still null.
     */
    private static TrackTotalInfo lastInfo;

    public static TrackTotalInfo getLastInfo(){
        if(lastInfo == null) {
            lastInfo = new TrackTotalInfo();
            String tagstring = (String)PrefsStore.get("track_total_info_tagstring", "");
            if(!StringUtils.isEmpty(tagstring)){
                try {
                    // optLong and optInt read missing keys as 0, except sensorStatus, which falls
                    // back to 1. A malformed string is logged and leaves lastInfo at its defaults,
                    // including userId -1.
                    JSONObject object = new JSONObject(tagstring);
                    lastInfo.userId = object.optLong("userId");
                    lastInfo.strat = object.optLong("strat");
                    lastInfo.end = object.optLong("end");
                    lastInfo.totalTime = object.optLong("totalTime");
                    lastInfo.totalMileage = object.optLong("totalMileage");
                    lastInfo.totalAccelerationNum = object.optLong("totalAccelerationNum");
                    lastInfo.totalBrakesNum = object.optLong("totalBrakesNum");
                    lastInfo.totalTurnNum = object.optLong("totalTurnNum");
                    lastInfo.driveScore = object.optInt("driveScore");
                    lastInfo.sensorStatus = object.optInt("sensorStatus", 1);
                } catch (Exception e) {
                    VLog.e(TAG, e);
                }
            }
        }

        User user = SdkManager.getInstance().userManager.getCurrentUser();
        // With no stored owner, no logged-in user or a different user, a fresh zeroed info with
        // strat and end 0 is returned and not cached, so the stored totals stay as they are.
        if(lastInfo.userId <= -1 || user == null || user.serverUserId != lastInfo.userId) {
            TrackTotalInfo temp = new TrackTotalInfo();
            temp.strat = 0;
            temp.end = 0;
            return temp;
        } else {
            return lastInfo;
        }
    }

    public static void saveLastInfo(TrackTotalInfo info){
        if(info == null) {
            return;
        }
        // The cache is replaced before writing, so it is already updated even if building or
        // storing the JSON fails. driveComment is not written and does not survive a reload.
        lastInfo = info;
        try {
            JSONObject json = new JSONObject();
            json.put("userId", info.userId);
            json.put("strat", info.strat);
            json.put("end", info.end);
            json.put("totalTime", info.totalTime);
            json.put("totalMileage", info.totalMileage);
            json.put("totalAccelerationNum", info.totalAccelerationNum);
            json.put("totalBrakesNum", info.totalBrakesNum);
            json.put("totalTurnNum", info.totalTurnNum);
            json.put("driveScore", info.driveScore);
            json.put("sensorStatus", info.sensorStatus);
            PrefsStore.put("track_total_info_tagstring",json.toString());
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    public boolean isValid(){
       // The zeroed fallback from getLastInfo therefore counts as invalid.
       return totalTime > 0;
    }

}
