/*
 * Describes one purchasable traffic rate plan as a serializable bean with name, price, flow,
 * region, effect type and type code. Ordering and identity are separate: compareTo sorts by
 * ratePlanFlow, while equals and hashCode use only id. The static constants give the code values
 * that region, effectType and ratePlanType hold.
 */
package com.bririrex.app.sdk.bz.vod.model;

import java.io.Serializable;

public  class SimRatePlan implements Serializable,Comparable<SimRatePlan> {
	private static final long serialVersionUID = 1L;
	/**
	 * The type code SimCardParamInfo.isMainPalnInCurMonth looks for; it has the same value as
	 * MONTHLY_RATE.
	 */
	public static final int MONTH_RATE_FOR_BUY = 1;
	public static final String CHANGE_RATE = "4";
    public static final int FREE_RATE = 0;
    public static final int MONTHLY_RATE = 1;
    public static final int INCREMENT_RATE = 2;
    public static final int ACTIVITY_RATE = 3;
	public static final int UCPAAS_RATE = 4;

	public static final int REGION_COUNTRY = 0;
	public static final int REGION_PROVINCE = 1;
	public static final int REGION_WORLD = 2;

    public static final int EFFECT_TYPE_ORDER = 0;
	public static final int EFFECT_TYPE_24HOUR = 1;
	public static final int EFFECT_TYPE_IMMEDIATELY = 2;
	/**********
	 * 构造函数
	 * *******/
	public SimRatePlan() {}
    /**
     * actType  : 套餐类别
     */
    public SimRatePlan(int actType) {
        // Only the type is set and flow stays null, so such a plan cannot take part in compareTo.
        ratePlanType = actType;
    }

    /**
     * Sets flow and name only; ratePlanType stays 0, the FREE_RATE code.
     */
    public SimRatePlan(Double flow, String name) {
        ratePlanName = name;
        ratePlanFlow = flow;
    }

	/**
	 * 套餐名称
	 */
	private String ratePlanName;
	/**
	 * 套餐价格
	 */
	private Double ratePlanPrice;
	/**
	 * 套餐区域[0:国内 1:省内 2:全球]；
	 */
	private int region;
	/**
	 * 叠加流量总量(单位为M)
	 */
	private Double mergeFlow;
	/**
	 * 生效方式 0：本月底生效 1：24小时生效 2：立即生效
	 */
	private int effectType;
	/**
	 * 流量使用天数
	 */
	private int duration;
	/**
	 * 优先级
	 */
	private int priority;
	/**
	 * 原始价格：折扣前总金额
	 */
    private Double ratePlanOriginPrice;
	/**
	 * 流量总量
	 */
	private Double ratePlanFlow;

    
    /**
     * 套餐折扣
     */
    public double ratePlanDiscount = 0.0;
    /**
     * 套餐类别
     */
    private int ratePlanType;
	/**
	 * 套餐购买时间：单位为毫秒	 
	 */
	private long prunchaseTime;
	/**
	 * 套餐编码
	 */
	private String ratePlanCode;
    /**
     * Public, and also reached through getId and setId; it alone decides equals and hashCode.
     */
    public int id;
    
    /**
     * Orders by ascending ratePlanFlow, so Collections.sort puts smaller plans first. Both flows
     * are unboxed here, so neither may be null. Two plans of equal flow compare as 0 even when
     * their ids differ.
     */
    @Override
    public int compareTo(SimRatePlan p) {
    	if (this.ratePlanFlow < p.getRatePlanFlow()) {
			return -1;
		}else if (this.ratePlanFlow > p.getRatePlanFlow()) {
			return 1;
		}else {
			return 0;
		}
	}
    
	public int getDuration() {
		return duration;
	}

	public int getEffectType() {
		return effectType;
	}

	public int getId() {
		return id;
	}

	public Double getMergeFlow() {
		return mergeFlow;
	}

	public int getPriority() {
		return priority;
	}

	public long getPrunchaseTime() {
		return prunchaseTime;
	}

	public String getRatePlanCode() {
		return ratePlanCode;
	}

	public Double getRatePlanFlow() {
		return ratePlanFlow;
	}

    public String getRatePlanName() {
        return ratePlanName;
    }

    public Double getRatePlanOriginPrice() {
        return ratePlanOriginPrice;
    }

    /**
     * Unboxes the Double price into a double, so ratePlanPrice must be set before this is called.
     */
    public double getRatePlanPrice() {
        return ratePlanPrice;
    }

	public int getRatePlanType() {
		return ratePlanType;
	}

	public int getRegion() {
		return region;
	}

	/**
	 * Returns id so hash-based sets and maps agree with equals.
	 */
	@Override
    public int hashCode() {
        return this.id;
    }

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Matching on getClass rather than instanceof means a subclass instance never equals a
		// SimRatePlan.
		if (obj == null || getClass() != obj.getClass())
			return false;

		SimRatePlan other = (SimRatePlan) obj;
		if (this.id != other.id) {
			return false;
		}

		return true;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setEffectType(int effectType) {
		this.effectType = effectType;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMergeFlow(Double mergeFlow) {
		this.mergeFlow = mergeFlow;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setPrunchaseTime(long prunchaseTime) {
		this.prunchaseTime = prunchaseTime;
	}

	public void setRatePlanCode(String ratePlanCode) {
		this.ratePlanCode = ratePlanCode;
	}

	public void setRatePlanFlow(Double ratePlanFlow) {
		this.ratePlanFlow = ratePlanFlow;
	}

    public void setRatePlanName(String ratePlanName) {
        this.ratePlanName = ratePlanName;
    }

    public void setRatePlanOriginPrice(Double ratePlanOriginPrice) {
        this.ratePlanOriginPrice = ratePlanOriginPrice;
    }

    public void setRatePlanPrice(Double ratePlanPrice) {
        this.ratePlanPrice = ratePlanPrice;
    }

	public void setRatePlanType(int ratePlanType) {
		this.ratePlanType = ratePlanType;
	}

	public void setRegion(int region) {
		this.region = region;
	}

    @Override
    public String toString() {
        return "SimRatePlan{" +
                "id=" + id +
                ", ratePlanName='" + ratePlanName + '\'' +
                ", ratePlanPrice=" + ratePlanPrice +
                ", region=" + region +
                ", mergeFlow=" + mergeFlow +
                ", effectType=" + effectType +
                ", duration=" + duration +
                ", priority=" + priority +
                ", ratePlanOriginPrice=" + ratePlanOriginPrice +
                ", ratePlanFlow=" + ratePlanFlow +
                ", ratePlanDiscount=" + ratePlanDiscount +
                ", ratePlanType=" + ratePlanType +
                ", prunchaseTime=" + prunchaseTime +
                ", ratePlanCode=" + ratePlanCode +
                '}';
    }
}
