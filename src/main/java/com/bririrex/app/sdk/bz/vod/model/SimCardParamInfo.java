/*
 * Holds the app-side state of a device's SIM card and derives display decisions from it. That
 * state covers lifecycle, suspension reason, traffic figures and bought rate plans. The state
 * checks combine lifeState strings with assistantflag codes and simCardType, and the alarm checks
 * compare dataRemainTraffic against thresholds. queryRatePlanFromDatabase loads plans for simCcid
 * from the SDK database and splits them into current-month and other plans. isMainPalnInCurMonth
 * and getLastBoughtRatePlanCal read those lists, so simCcid must be set and the query rerun before
 * their results mean anything. Static formatters turn megabyte amounts into short M or G strings.
 */
package com.bririrex.app.sdk.bz.vod.model;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.utils.VLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * 通过APP发送SIM卡参数配置,包括流量查询、购买
 */
public class SimCardParamInfo {
    private static final String TAG = "SimCardParamInfo";

    //---------不支持SIM卡------//
    public static final int NOT_SUPPORT_SIMCARD = 0;

    //---------支持SIM卡--------//
    public static final int SUPPORT_SIMCARD = 1;
    // SIM 卡流量状态
    public static final int PLAN_STATUS_OVERDUE = 0;

    /**
     * Status values for planStatus; of these only PLAN_STATUS_OVERDUE is tested here, by
     * isFlowOverdue, while FLOW_NORMAL is the default.
     */
    public static final int PLAN_STATUS_FLOW_FINISH = 1;

    public static final int PLAN_STATUS_FLOW_NORMAL = 2;

    /**
     * Megabytes per gigabyte: traffic amounts are in M, and the formatters switch to G once a
     * value reaches 1024, so 1536 shows as 1.50G.
     */
    public static final double ONE_GB_FLOW = 1024;

    /**
     * Fixed remaining-traffic floor in M: isFlowAlarm fires at or below it whatever
     * dateAlarmThreashold holds.
     */
    public static final double DATA_REMAIN_ALARM = 50;

    public static final String SIM_LIFE_TEST_STATE = "TEST_READY_NAME";

    /**
     * SIM卡配套状态5表示SIM卡无流量停机
     */
    public static final int SIM_NO_FLOW_STOP = 5;
    /**
     * 配套状态4表示SIM卡暂停维护
     */
    public static final int SIM_TEMP_STOP_STATE = 4;
    /***
     * SIM卡当前模块网络状态: 0 = SIM卡不在模块中
     */
    public static final int MOUDLE_4G_STATUS_OUT = 0;

    /***
     * SIM卡当前模块网络状态: 1 = SIM卡已在模块中
     */
    public static final int MOUDLE_4G_STATUS_IN = 1;
    /**
     * Values compared against lifeState with equals called on the constant, so a null lifeState
     * matches none of them and each state check that needs one returns false.
     */
    public static final String SIM_LIFE_STORAGE_STATE = "INVENTORY_NAME";
    public static final String SIM_LIFE_STOP_STATE = "DEACTIVATED_NAME";
    public static final String SIM_LIFE_ENABLE_STATE = "ACTIVATED_NAME";
    public static final String SIM_LIFE_HALF_STOP_NAME = "HALF_DEACTIVATED_NAME";

    /**
     * SIM卡暂停原因 = 1 (SIM卡无流量停机)
     */
    public static final int SIM_STOP_REASON_TRAFFIC_USEUP = 1;
    /**
     * SIM卡暂停原因 = 0 (N/A)
     */
    public static final int SIM_STOP_REASON_NA = 0;
    /**
     * SIM卡暂停原因 = 2 (SIM卡补办后停机)
     */
    public static final int SIM_STOP_REASON_AFTER_REPAIR = 2;
    /**
     * SIM卡暂停原因 = 3 (用户自行暂停)
     */
    public static final int SIM_STOP_REASON_USER = 3;
    /**
     * 流量套餐类型：月流量套餐
     */
    public static int RATE_PLAN_TYPE_MONTHS = 9;
    /**
     * 流量套餐类型：日流量套餐
     */
    public static int RATE_PLAN_TYPE_DAYS = 4;


    /**
     * Codes for simCardType; 0, 1 and 3 count as custom cards in isCustomSimCard, and 2 does not.
     */
    public static final int SIM_TYPE_DDPAI_CUSTOM = 0;
    public static final int SIM_TYPE_UCPAAS_CUSTOM = 1;
    public static final int SIM_TYPE_COMMON = 2;
    public static final int SIM_TYPE_UCPAAS_CUSTOM_NEW = 3;

    /**
     * 是否插上SD卡的标志
     */
    public int plugstatus = 1;

    /**
     * SIM卡流量功能状态 0表示已过期；1表示流量用完；2表示正常状态
     */
    public int planStatus = PLAN_STATUS_FLOW_NORMAL;

    /**
     * SIM卡本月流量使用情况 
     */
    public double dataUsedThisMonth;

    /**
     * 是否支持SIM卡
     */
    public int simSupport;

    /**
     * SIM卡的CCID
     */
    public String simCcid;
    /**
     * Sim卡的生命周期
     */
    // INVENTORY_NAME="库存"、TEST_READY_NAME="测试就绪"、ACTIVATED_NAME="正常"、DEACTIVATED_NAME="暂停"
    public String lifeState;
    /**
     * 最后修改日期
     */
    public long lastModifyDate;
    /**
     * SIM卡的剩余流量提醒阈值
     */
    public double dateAlarmThreashold = -1;
    /**
     * SIM卡的流量提醒的阈值
     */
    public double flowAlarmThreshold = 0.1;
    /**
     * SIM卡暂停/启用操作间隔时间记录
     */
    public long tempModifyDate;

    /**
     * 是否点击过启用按钮
     */
    public boolean isUserClickSimEnableTip = false;

    /**
     * assistantflag 0：N/A 配套状态1：SIM卡无流量停机 配套状态2：SIM卡补办后停机 配套状态3：用户主动暂停
     */
    public int assistantflag;
    /**
     * SIM卡当前模块网络状态: 0 = SIM卡不在模块中 1 = SIM卡已在模块中
     */
    public int simNetworkState;
    /**
     * SIM卡在APP的流量信息
     */
    public double dataTotalTraffic;
    /**
     * dataRemainTraffic, in M, is the value isFlowAlarm and isNoFlowLeft test; this class sets it
     * directly and never derives it from total and used.
     */
    public double dataUsedTraffic;
    public double dataRemainTraffic;
    /**
     * 是否有sim卡的流量/白名单信息
     */
    public boolean hasSimMsg;

    public double LimitBuyMaxFlow;
    public long expiryDate;
    public int ratePlanType;

    /**
     * 流量套餐信息
     */
    public List<BoughtRatePlan> boughtRatePlans = new ArrayList<BoughtRatePlan>();
    /**
     * Holds plans whose isCurMonthPlan is true, while boughtRatePlans keeps the rest;
     * queryRatePlanFromDatabase fills and sorts both.
     */
    public List<BoughtRatePlan> curMonthPlans = new ArrayList<BoughtRatePlan>();
    public double freeRatePlan = 300.0;
    public int freeMonths = 0;
    public int freeDays = 0;

    //卡类型：0定制卡，1/3 UCPAAS定制卡，2通用卡
    public int simCardType = SIM_TYPE_UCPAAS_CUSTOM;

    /**
     * simCcid is still null while the constructor runs, so this call only leaves both plan lists
     * empty; loading plans needs simCcid set and a fresh call to queryRatePlanFromDatabase.
     */
    public SimCardParamInfo() {
        queryRatePlanFromDatabase();
    }

    /**
     * Formats a traffic amount in M. A value of zero or below gives 0.00M, and 1024 or more is
     * divided down to G. Below 1 the pattern keeps a leading zero, so 0.5 gives 0.50M rather than
     * .50M, and 12.3 gives 12.30M. DecimalFormat follows the default locale, so the decimal
     * separator may not be a dot.
     */
    public static String getFlowShowStr(double flow) {
        String bt = "";
        if (flow <= 0) {
            bt = "0.00M";
        } else {
            if (flow >= (int) ONE_GB_FLOW) {
                bt = new DecimalFormat("#.00").format(flow / ONE_GB_FLOW) + "G";
            } else if (flow < 1) {
                bt = new DecimalFormat("#0.00").format(flow) + "M";
            }else{
                bt = new DecimalFormat("#.00").format(flow) + "M";
            }
        }
        return bt;
    }
    
    /**
     * Uses the same ranges as the one-argument version; saveOneDecimal keeps one decimal place
     * instead of two, so 1536 gives 1.5G rather than 1.50G.
     */
    public static String getFlowShowStr(double flow, boolean saveOneDecimal) {
        String bt = "";
        if (flow <= 0) {
            if (saveOneDecimal) {
                bt = "0.0M";
            } else {
                bt = "0.00M";
            }
        } else {
            if (flow >= (int) ONE_GB_FLOW) {
                if (saveOneDecimal) {
                    bt = new DecimalFormat("#.0").format(flow / ONE_GB_FLOW) + "G";
                } else {
                    bt = new DecimalFormat("#.00").format(flow / ONE_GB_FLOW) + "G";
                }
            } else if (flow < 1) {//1M以下保留整数位0
                if (saveOneDecimal) {
                    bt = new DecimalFormat("#0.0").format(flow) + "M";
                }else{
                    bt = new DecimalFormat("#0.00").format(flow) + "M";
                }
                
            } else {
                if (saveOneDecimal) {
                    bt = new DecimalFormat("#.0").format(flow) + "M";
                } else {
                    bt = new DecimalFormat("#.00").format(flow) + "M";
                }
            }
        }
        return bt;
    }

    /**
     * Delegates with two decimals and no unit suffix.
     */
    public static String getFlowShowStrWithNoUnit(double flow) {
    	return getFlowShowStrWithNoUnit(flow, false);
    }
    /**
     * Mirrors getFlowShowStr(double, boolean) without appending a unit, so 2048 gives 2.00 meaning
     * gigabytes while 500 gives 500.00 meaning megabytes; the caller must know which range
     * applied.
     */
    public static String getFlowShowStrWithNoUnit(double flow,boolean saveOneDecimal) {
        String bt;
        if (flow <= 0) {
        	if (saveOneDecimal) {
        		bt = "0.0";
        	}else{
        		bt = "0.00";
        	}
        } else {
            if (flow >= (int) ONE_GB_FLOW) {
            	if (saveOneDecimal) {
            		bt = new DecimalFormat("#.0").format(flow/ONE_GB_FLOW);
            	}else{
            		bt = new DecimalFormat("#.00").format(flow/ONE_GB_FLOW);
            	}
            } else if (flow < 1) {
                if (saveOneDecimal) {
                	bt = new DecimalFormat("#0.0").format(flow);
                }else{
                	bt = new DecimalFormat("#0.00").format(flow);
                }
                
            } else {
            	if (saveOneDecimal) {
                	bt = new DecimalFormat("#.0").format(flow);
                }else{
                	bt = new DecimalFormat("#.00").format(flow);
                }
            }   
        }

        return bt;
    }

    public boolean isUcpaasCustomSimCard() {
        return simCardType == SIM_TYPE_UCPAAS_CUSTOM || simCardType == SIM_TYPE_UCPAAS_CUSTOM_NEW;
    }

    public boolean isDdpaiCustomSimCard() {
        return simCardType == SIM_TYPE_DDPAI_CUSTOM;
    }

    public boolean isCustomSimCard() {
        return isDdpaiCustomSimCard() || isUcpaasCustomSimCard();
    }

    /**
     * True only for custom cards (types 0, 1, 3) that are in inventory or test-ready, or stopped
     * with assistantflag 2; a common card (type 2) never needs the tip.
     */
    public boolean isNeedSimEnableTip() {
        VLog.d(TAG, "lifeState:" + lifeState + ", simCardType = " + simCardType);
        return (isDdpaiCustomSimCard() || isUcpaasCustomSimCard()) &&
                (SIM_LIFE_STORAGE_STATE.equals(lifeState) ||
                        SIM_LIFE_TEST_STATE.equals(lifeState) ||
                        (SIM_LIFE_STOP_STATE.equals(lifeState) && assistantflag == SIM_STOP_REASON_AFTER_REPAIR));
    }

    /**
     * Accepts both assistantflag 5 and 1 as the no-traffic stop, since the flag is compared with
     * SIM_NO_FLOW_STOP and with SIM_STOP_REASON_TRAFFIC_USEUP.
     */
    public boolean isSimFirstActStopState() {
        return SIM_LIFE_STOP_STATE.equals(lifeState) && (assistantflag == SIM_NO_FLOW_STOP
                || assistantflag == SIM_STOP_REASON_TRAFFIC_USEUP);
    }

    public boolean isNotActivate() {
        return SIM_LIFE_STORAGE_STATE.equals(lifeState) || SIM_LIFE_TEST_STATE.equals(lifeState);
    }

    public boolean isHalfDeactivatedState() {
        return SIM_LIFE_HALF_STOP_NAME.equals(lifeState);
    }

    /**
     * Activated and half-deactivated cards count as normal for showing traffic, and so does a
     * stopped card whose assistantflag is 3, 5 or 1; any other stop reason, such as 2, does not.
     */
    public boolean isSimFLowShowNormalState() {
        return SIM_LIFE_ENABLE_STATE.equals(lifeState) || SIM_LIFE_HALF_STOP_NAME.equals(lifeState)
                || (SIM_LIFE_STOP_STATE.equals(lifeState) && (assistantflag == SIM_STOP_REASON_USER
                || assistantflag == SIM_NO_FLOW_STOP || assistantflag == SIM_STOP_REASON_TRAFFIC_USEUP));
    }

    public boolean isUserSelfStopSim() {
        return SIM_LIFE_STOP_STATE.equals(lifeState) && (assistantflag == SIM_STOP_REASON_USER);
    }

    public boolean isDayFlowAlarm() {
        return false;
    }

    /**
     * Cards not yet activated never alarm; otherwise either threshold triggers. With the default
     * dateAlarmThreashold of -1, 60 M left gives false and 40 M gives true through the 50 M floor.
     * With a threshold of 100, 60 M left gives true.
     */
    public boolean isFlowAlarm() {
        if (isNotActivate()) {
            return false;
        }
        return dataRemainTraffic <= dateAlarmThreashold?true:(dataRemainTraffic <= DATA_REMAIN_ALARM ? true:false);
    }

    /**
     * Zero or negative remaining traffic counts as empty, except for cards still in inventory or
     * test-ready.
     */
    public boolean isNoFlowLeft() {
        if (isNotActivate()) {
            return false;
        }
        return dataRemainTraffic <= 0;
    }

    public boolean isFlowOverdue() {
        return (planStatus == SimCardParamInfo.PLAN_STATUS_OVERDUE);
    }

    /**
     * Scans the current-month plans for one of type MONTH_RATE_FOR_BUY, and an empty list gives
     * false; the result is meaningful only after queryRatePlanFromDatabase has run with simCcid
     * set.
     */
    public boolean isMainPalnInCurMonth(){
        boolean retVal = false;
        for(BoughtRatePlan bp : curMonthPlans){
            if(bp.getSimRatePlan().getRatePlanType() == SimRatePlan.MONTH_RATE_FOR_BUY){
                retVal = true;
                break;
            }
        }

        return retVal;
    }


    /**
     * Both lists are cleared first so a rerun never duplicates plans, and a null simCcid leaves
     * them empty.
     */
    public void queryRatePlanFromDatabase() {
        boughtRatePlans.clear();
        curMonthPlans.clear();
        if(simCcid == null){
            return;
        }
        // This local list shadows the field of the same name, which is why the adds and the sort
        // below go through this.
        List<BoughtRatePlan> boughtRatePlans = SdkManager.getInstance().dbManager.boughtRatePlanDao.queryBySimCcid(simCcid);
        for (BoughtRatePlan place : boughtRatePlans) {
            if(place.isCurMonthPlan()){
                curMonthPlans.add(place);
            }else{
                this.boughtRatePlans.add(place);
            }
        }
        // Sorting relies on BoughtRatePlan's natural ordering.
        Collections.sort(this.boughtRatePlans);
        Collections.sort(curMonthPlans);
        VLog.d(TAG, "queryRatePlanFromDatabase():boughtRatePlans:" + this.boughtRatePlans.toString() + " curMonthPlans:" + curMonthPlans.toString());
    }

    /**
     * Returns a Calendar at the latest expiry among type-1 plans from both lists, or null if there
     * is none. For expiries of 1000 and 5000 ms, the result is set to 5000.
     */
    public Calendar getLastBoughtRatePlanCal() {
        List<BoughtRatePlan> casePlaces = new ArrayList<BoughtRatePlan>();
        for(BoughtRatePlan place : curMonthPlans) {
            if(place.getSimRatePlan().getRatePlanType() == 1) {//月套餐
                casePlaces.add(place);
            }
        }
        for(BoughtRatePlan place : boughtRatePlans) {
            if(place.getSimRatePlan().getRatePlanType() == 1) {//月套餐
                casePlaces.add(place);
            }
        }
        if(casePlaces.size() == 0) return null;
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(casePlaces.get(0).getExpiryDate());
        for (BoughtRatePlan plan : casePlaces) {
            long time = plan.getExpiryDate();
            if(result.getTimeInMillis() < time) {
                result.setTimeInMillis(time);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Leaves out the plan lists and fields such as expiryDate, ratePlanType and freeDays, so
        // logs built from it do not show them.
        return "SimCardParamInfo{" + "plugstatus=" + plugstatus + ", planStatus=" + planStatus
                + ", dataUsedThisMonth=" + dataUsedThisMonth + ", simSupport=" + simSupport
                + ", simCcid='" + simCcid + '\'' + ", lifeState='" + lifeState + '\''
                + ", lastModifyDate=" + lastModifyDate + ", tempModifyDate=" + tempModifyDate
                + ", isUserClickSimEnableTip=" + isUserClickSimEnableTip + ", assistantflag="
                + assistantflag + ", simNetworkState=" + simNetworkState + ", dataTotalTraffic="
                + dataTotalTraffic + ", dataUsedTraffic=" + dataUsedTraffic + ", dataRemainTraffic="
                + dataRemainTraffic + ", dateAlarmThreashold=" + dateAlarmThreashold
                + ", flowAlarmThreshold=" + flowAlarmThreshold
                + ", freeRatePlan=" + freeRatePlan + ", freeMonths=" + freeMonths
                +",simCardType=" + simCardType + '}';
    }
}
