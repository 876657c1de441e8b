package com.bririrex.app.sdk.bz.statistic.model;

/** A state of a device to report, such as its password having been changed. */
public class StatisticStatusInfo {
    public final StatisticConstant.STATISTIC_STATUS_INFO type;
    public final String deviceUuid;
    public final int value;

    public StatisticStatusInfo(StatisticConstant.STATISTIC_STATUS_INFO type, String deviceUuid, int value) {
        this.type = type;
        this.deviceUuid = deviceUuid;
        this.value = value;
    }
}
