/*
 * Represents a discount coupon with its validity window, value and use state, and passes between
 * components as a Parcel. Equality and hashing use code, startTime, endTime and worth and ignore
 * id, usedStatus and factor, while sorting uses worth alone.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Coupon implements Parcelable, Serializable, Comparable<Coupon> {
	private static final long serialVersionUID = 2413952136459397713L;
	public long id;
	/**
	 * 优惠券code
	 */
	public String code;
	/**
	 * 优惠券开始生效时间（单位 ： 毫秒）
	 */
	public long startTime;
	/**
	 * 优惠券失效时间（单位 ： 毫秒）
	 */
	public long endTime;
	/**
	 * 优惠券价值 （单位 ：分）
	 */
	public int worth;
	/**
	 * 优惠券使用状态，0-未使用 1-已使用
	 */
	public int usedStatus;
	/**
	 * 优惠券系数 0-1
	 */
	public String factor;
	
	public Coupon() {

	}
	public Coupon(String code, long startTime, long endTime, int worth, int usedStatus) {
		this.code = code;
		this.startTime = startTime;
		this.endTime = endTime;
		this.worth = worth;
		this.usedStatus = usedStatus;
	}
	
	/**
	 * Like equals, this requires a non-null code. It combines the four compared fields with the
	 * usual multiply-by-31 scheme, so coupons that are equal also hash alike.
	 */
	@Override
	public int hashCode() {
		int result = code.hashCode();
		result = 31 * result + (int) (startTime ^ (startTime >>> 32));
		result = 31 * result + (int) (endTime ^ (endTime >>> 32));
		result = 31 * result + worth;
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		Coupon coupon = (Coupon) o;
		
		if (startTime != coupon.startTime) return false;
		if (endTime != coupon.endTime) return false;
		if (worth != coupon.worth) return false;
		return code.equals(coupon.code);
	}
	
	/**
	 * Puts higher worth first: a worth of 500 against 200 returns -1. Equal worth returns 0 even
	 * when equals is false, so a stable sort keeps such coupons in their input order.
	 */
	@Override
	public int compareTo(Coupon another) {
		//金额大的优先
		if(worth > another.worth) {
			return -1;
		}else if(worth < another.worth){
			return 1;
		}else {
			return 0;
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(code);
		dest.writeLong(startTime);
		dest.writeLong(endTime);
		dest.writeInt(worth);
		dest.writeInt(usedStatus);
		dest.writeString(factor);
	}
	
	/**
	 * Reads id, code, startTime, endTime, worth, usedStatus and factor in the same order
	 * writeToParcel writes them.
	 */
	protected Coupon(Parcel in) {
		id = in.readLong();
		code = in.readString();
		startTime = in.readLong();
		endTime = in.readLong();
		worth = in.readInt();
		usedStatus = in.readInt();
		factor = in.readString();
	}
	
	public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {
		@Override
		public Coupon createFromParcel(Parcel in) {
			return new Coupon(in);
		}
		
		@Override
		public Coupon[] newArray(int size) {
			return new Coupon[size];
		}
	};
}
