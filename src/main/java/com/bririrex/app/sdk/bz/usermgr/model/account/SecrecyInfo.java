/*
 * Holds a user's real name, ID number, bank card number and bank info, with two completeness
 * checks over them and Parcel support. isValid needs any one field to be non-empty, while
 * isStrictValid needs all four.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.Serializable;

public class SecrecyInfo implements Parcelable, Serializable {
	private static final long serialVersionUID = 7820779711547980005L;
	
	public String bankCardNo;//银行卡信息
	public String realName;//真实姓名信息
	public String idCardNo;//身份证号
	public String bankInfo;
	
	public SecrecyInfo() {
	}
	
	/**
	 * Public, unlike the other models' Parcel constructors. It reads realName, idCardNo,
	 * bankCardNo and bankInfo, which is the writeToParcel order rather than the field declaration
	 * order.
	 */
	public SecrecyInfo(Parcel in) {
		realName = in.readString();
		idCardNo = in.readString();
		bankCardNo = in.readString();
		bankInfo = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Returns true as soon as one of the four fields is non-empty by StringUtils.isEmpty, and
	 * false only when all four are empty.
	 */
	@JsonIgnore
	public boolean isValid() {
		if(!StringUtils.isEmpty(realName)) {
			return true;
		}
		if(!StringUtils.isEmpty(idCardNo)) {
			return true;
		}
		if(!StringUtils.isEmpty(bankCardNo)) {
			return true;
		}
		if(!StringUtils.isEmpty(bankInfo)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false on the first empty field; with name, ID and card number set but bankInfo
	 * empty, the result is false.
	 */
	@JsonIgnore
	public boolean isStrictValid() {
		if(StringUtils.isEmpty(realName)) {
			return false;
		}
		

		if(StringUtils.isEmpty(idCardNo)) {
			return false;
		}
	
		if(StringUtils.isEmpty(bankCardNo)) {
			return false;
		}
		
		if(StringUtils.isEmpty(bankInfo)) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(realName);
		dest.writeString(idCardNo);
		dest.writeString(bankCardNo);
		dest.writeString(bankInfo);
	}
	
	public static final Creator<SecrecyInfo> CREATOR = new Creator<SecrecyInfo>() {
		@Override
		public SecrecyInfo createFromParcel(Parcel in) {
			return new SecrecyInfo(in);
		}
		
		@Override
		public SecrecyInfo[] newArray(int size) {
			return new SecrecyInfo[size];
		}
	};
	
	@Override
	public String toString() {
		return "SecrecyInfo{" +
				"bankCardNo='" + bankCardNo + '\'' +
				", realName='" + realName + '\'' +
				", idCardNo='" + idCardNo + '\'' +
				", bankInfo='" + bankInfo + '\'' +
				'}';
	}
}
