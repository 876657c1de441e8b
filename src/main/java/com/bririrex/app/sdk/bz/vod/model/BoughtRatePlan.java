/*
 * Models a purchased data rate plan: the plan itself, SIM info, and the buy, change, effective and
 * expiry timestamps in milliseconds. Plans sort by expiry date and then by plan type, and
 * isCurMonthPlan checks whether a plan is active at the current time. Several helpers use a
 * billing cycle that runs from the 27th of one month to the 26th of the next, taken from the
 * device clock through Calendar.
 */
package com.bririrex.app.sdk.bz.vod.model;

import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.bean.VTime;

import java.io.Serializable;
import java.util.Calendar;

/**
 * 已订阅流量套餐模型
 */
public class BoughtRatePlan implements Serializable, Comparable<BoughtRatePlan> {
    private static final long   serialVersionUID = 1L;
    private static final String TAG              = "BoughtRatePlan";
    // 套餐
    private SimRatePlan         simRatePlan;
    // 购买时间
    private long                buyDate;
    // 变更时间
    private long                changeDate;
    // 生效时间
    private long                effectiveDate;
    // 失效时间
    private long                expiryDate;
    private SimCardParamInfo    simInfo;

    /**
     * 获取日期字符串
     */
    private String getData(Calendar calendar) {
        return TimeUtils.formatDate(calendar.getTimeInMillis(), true);
    }

    @Override
    public int compareTo(BoughtRatePlan another) {
        // Sorts by expiry date ascending, and plan type decides only when expiry dates tie, so
        // simRatePlan must be non-null on both sides in that case. Among types 1, 2, 3 and 0, type
        // 0 sorts first, then 3, then 2, and type 1 sorts last.
        if (expiryDate > another.expiryDate) { // 按过期时间升序
            return 1;
        } else if (expiryDate < another.expiryDate) {
            return -1;
        }
        // 套餐类型
        else if (simRatePlan.getRatePlanType() == another.simRatePlan.getRatePlanType()) {
            return 0;
        } else if (simRatePlan.getRatePlanType() == 1) {
            return 1;
        } else if (simRatePlan.getRatePlanType() == 2 && another.simRatePlan.getRatePlanType() != 1) {
            return 1;
        } else if (simRatePlan.getRatePlanType() == 3 && (another.simRatePlan.getRatePlanType() != 1 && another.simRatePlan.getRatePlanType() != 2)) {
            return 1;
        } else if (simRatePlan.getRatePlanType() == 0 && (another.simRatePlan.getRatePlanType() != 1 && another.simRatePlan.getRatePlanType() != 2 && another.simRatePlan.getRatePlanType() != 3)) {
            return 1;
        } else {
            return -1;
        }
    }

    public Long getBuyDate() {
        return buyDate;
    }

    public long getChangeDate() {
        return changeDate;
    }

    /**
     * 获取当前账单周期日期字符串，时间取得各月 27号～ 下一个月 26号
     */
    public String getCurMonDurationStr() {
        Calendar cal = Calendar.getInstance();
        int nowDay = cal.get(Calendar.DAY_OF_MONTH);

        Calendar calBegin = Calendar.getInstance();
        // Before the 27th, the cycle began in the previous month: on March 10 it runs from Feb 27
        // 00:00:00 to March 26 23:59:59, and on March 28 it runs from March 27 to April 26. The
        // day is then at most 26, so moving the month back and forward never clamps it.
        if (nowDay < 27) { // !!! 这里自减
            cal.add(Calendar.MONTH, -1);
        }
        calBegin.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 27, 0, 0, 0);

        String durationStr = getData(calBegin);

        cal.add(Calendar.MONTH, 1);
        calBegin.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 26, 23, 59, 59);

        durationStr += "-" + getData(calBegin);

        return durationStr;
    }

    public String getCurMonthStr() {
        Calendar cal = Calendar.getInstance();
        int nowDay = cal.get(Calendar.DAY_OF_MONTH);
        // From the 27th on, the cycle ends next month, so that month is reported; on Dec 28 the
        // month rolls over to January and "1" is returned, because Calendar.MONTH counts from
        // zero.
        if (nowDay >= 27) { // !!! 这里自加
            cal.add(Calendar.MONTH, 1);
        }
        return String.valueOf(cal.get(Calendar.MONTH) + 1);
    }

    public String getDurationStr() {
        return TimeUtils.formatDate(effectiveDate, true) + "-" + TimeUtils.formatDate(expiryDate, true);
    }

    public long getEffectiveDate() {
        return effectiveDate;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public String getMonthStr() {
        VTime vTime = new VTime(expiryDate);
        return String.valueOf(vTime.month);
    }

    public SimCardParamInfo getSimInfo() {
        return simInfo;
    }

    public SimRatePlan getSimRatePlan() {
        return simRatePlan;
    }

    /**
     * 判断是否是用至当前月的套餐
     */
    public boolean isCurMonthPlan() {
        long curTime = System.currentTimeMillis();
        // The interval is half-open: the plan is active from effectiveDate inclusive up to, but
        // not including, expiryDate.
        return effectiveDate <= curTime && curTime < expiryDate;
    }

    /**
     * Unboxes the Long argument, so passing null throws NullPointerException.
     */
    public void setBuyDate(Long buyDate) {
        this.buyDate = buyDate;
    }

    public void setChangeDate(long changeDate) {
        this.changeDate = changeDate;
    }

    public void setEffectiveDate(long effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public void setExpiryDate(long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setSimInfo(SimCardParamInfo simInfo) {
        this.simInfo = simInfo;
    }

    public void setSimRatePlan(SimRatePlan simRatePlan) {
        this.simRatePlan = simRatePlan;
    }

    public long toExpiryDays() {
        // Returns 0 for a plan that is not active now; otherwise it counts the days left in the
        // current billing cycle.
        if (!isCurMonthPlan()) {
            return 0;
        }

        Calendar nowCal = Calendar.getInstance();
        int nowYear = nowCal.get(Calendar.YEAR);
        int nowMonth = nowCal.get(Calendar.MONTH);
        int nowDay = nowCal.get(Calendar.DAY_OF_MONTH);

        Calendar bCal = Calendar.getInstance();

        // On or before the 26th, the count includes both today and the 26th: on day 20 it is 26 -
        // 20 + 1 = 7.
        if (nowDay <= 26) {
            return 26 - nowDay + 1;
        } else {
            // From the 27th on, it measures from now to 00:00:00 on the 27th of next month and
            // converts that span with TimeUtils.getTimeDay. Every month has a 27th, so adding a
            // month does not clamp the day.
            bCal.set(nowYear, nowMonth, 27, 0, 0, 0);
            bCal.add(Calendar.MONTH, 1);

            return TimeUtils.getTimeDay(bCal.getTimeInMillis() - nowCal.getTimeInMillis());
        }
    }

    @Override
    public String toString() {
        return "BoughtRatePlan{" + "simRatePlan=" + simRatePlan + ", buyDate=" + buyDate + ", changeDate=" + changeDate + ", effectiveDate=" + effectiveDate + ", expiryDate=" + expiryDate + '}';
    }
}
