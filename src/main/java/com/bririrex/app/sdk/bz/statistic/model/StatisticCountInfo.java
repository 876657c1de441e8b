package com.bririrex.app.sdk.bz.statistic.model;

/** One use of a function (count 1), or an amount such as seconds online. */
public class StatisticCountInfo {
    public final StatisticConstant.STATISTIC_COUNT_INFO type;
    public final long count;

    public StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO type) {
        this(type, 1);
    }

    public StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO type, long count) {
        this.type = type;
        this.count = count;
    }
}
