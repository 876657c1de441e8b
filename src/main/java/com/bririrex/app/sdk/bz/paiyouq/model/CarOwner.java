/*
 * Wraps a vehicle owner's profile and the data needed to submit it for review, so the pair can go
 * through a Parcel or Java serialization. Both fields start non-null but are replaced by whatever
 * the Parcel yields when read back.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CarOwner implements Parcelable, Serializable{

	private static final long				serialVersionUID	= 6353232034824007990L;
	/** 用户资料*/
	public CarOwnerInfo	data	= new CarOwnerInfo();
	/** 提交车主信息审核所需的数据*/
	public OwnerNeed rule	= new OwnerNeed();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// data is written before rule, and CREATOR reads them in that same order with each class's
		// own loader.
		dest.writeParcelable(data, flags);
		dest.writeParcelable(rule,flags);
	}

	public static final Creator<CarOwner> CREATOR = new Creator<CarOwner>() {

																								@Override
																								public CarOwner createFromParcel(Parcel in) {
																									CarOwner info = new CarOwner();
																									info.data = in.readParcelable(CarOwnerInfo.class.getClassLoader());
																									info.rule = in.readParcelable(OwnerNeed.class.getClassLoader());
																									return info;
																								}

																								@Override
																								public CarOwner[] newArray(int size) {
																									return new CarOwner[size];
																								}
																							};
}
