/*
 * Links a third-party user id to a phone number and an email, and can be written to and read from
 * a Parcel.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class BindAccount implements Parcelable, Serializable {
	private static final long serialVersionUID = -4440627249719846045L;
	public String bindUserId;//第三方用户id
	public String bindPhoneNo;//绑定到的手机号
	public String email;//原始邮箱(登录用户的邮箱)
	
	public BindAccount() {
	}
	
	/**
	 * Reads the three strings in writeToParcel's order (bindUserId, bindPhoneNo, email); a change
	 * to either order must be mirrored in the other.
	 */
	protected BindAccount(Parcel in) {
		bindUserId = in.readString();
		bindPhoneNo = in.readString();
		email = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(bindUserId);
		dest.writeString(bindPhoneNo);
		dest.writeString(email);
	}
	
	public static final Creator<BindAccount> CREATOR = new Creator<BindAccount>() {
		@Override
		public BindAccount createFromParcel(Parcel in) {
			return new BindAccount(in);
		}
		
		@Override
		public BindAccount[] newArray(int size) {
			return new BindAccount[size];
		}
	};
}
