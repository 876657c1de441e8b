/*
 * Holds one bound vehicle and can be passed through an Android Parcel, Java serialization or JSON.
 * user, userSet, status and msg stay out of JSON. status and msg still travel in the Parcel, but
 * user and userSet do not. equals and hashCode pick an identity key in a fixed order: engine
 * number, then frame number, then id.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.Serializable;
import java.util.Set;

public class CarInfo implements Parcelable,Serializable{

	private static final long serialVersionUID	= 5498189643612144457L;
	public static final int		BLUE_PLATE			= 0;
	public static final int		YELLOW_PLATE		= 1;

	/** 用户 */
	@JsonIgnore
  public User user;
	@JsonIgnore
	public Set<User> userSet;
	/** 绑定id*/
	public long	id	= -1;
	/** 车牌号码*/
	public String	plate;
	/** 车牌颜色, 0：蓝牌， 1：黄牌*/
	public int			type = BLUE_PLATE;
	/** 品牌代码*/
	public int		brandCode;
	/** 品牌描述*/
	public String		brandDes;
	public String		engineNum;
	public String		frameNum;
	public String		violationCitys;
	@JsonIgnore
	public int			status;
	@JsonIgnore
	public String		msg;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the read order in CREATOR exactly, field by field; adding a field
		// means adding it at the same place in both.
		dest.writeLong(id);
		dest.writeString(plate);
		dest.writeInt(type);
		dest.writeInt(brandCode);
		dest.writeString(brandDes);
		dest.writeString(engineNum);
		dest.writeString(frameNum);
		dest.writeString(violationCitys);
		dest.writeInt(status);
		dest.writeString(msg);
	}

	public static final Creator<CarInfo>	CREATOR	= new Creator<CarInfo>() {

																									@Override
																									public CarInfo createFromParcel(Parcel in) {
																										CarInfo info = new CarInfo();
																										info.id = in.readLong();
																										info.plate = in.readString();
																										info.type = in.readInt();
																										info.brandCode = in.readInt();
																										info.brandDes = in.readString();
																										info.engineNum = in.readString();
																										info.frameNum = in.readString();
																										info.violationCitys = in.readString();
																										info.status = in.readInt();
																										info.msg = in.readString();
																										return info;
																									}

																									@Override
																									public CarInfo[] newArray(int size) {
																										return new CarInfo[size];
																									}
																								};

	/****************************      自定义函数    ****************************/
	/**
	 * 车牌头2字母.
	 * @return
	 */
	@JsonIgnore
	public String getPlateHead(){
		// A plate of length 1 or 2 has no head. For "AB12345" the head is "AB" and getPlateNum
		// gives "12345"; for "AB" the head is "" and getPlateNum gives "AB".
		if(StringUtils.isEmpty(plate)) return "";
		if(plate.length() > 2) return plate.substring(0, 2);
		return "";
	}
	/**
	 * 车牌头之外的字符
	 * @return
	 */
	@JsonIgnore
	public String getPlateNum(){
		if(StringUtils.isEmpty(plate)) return "";
		if(plate.length() > 2) return plate.substring(2, plate.length());
		return plate;
	}
	/**
	 * 显示发动机号
	 * @return
	 */
	@JsonIgnore
	public String getShowEngineNum(){
		if(StringUtils.isEmpty(engineNum)) return "";
		return engineNum;
	}
	/**
	 * 显示车架号
	 * @return
	 */
	@JsonIgnore
	public String getShowFrameNum(){
		if(StringUtils.isEmpty(frameNum)) return "";
		return frameNum;
	}

	@JsonIgnore
	public int getHandleNum(){
		return 0;
	}
	@JsonIgnore
	public int getUnHandleNum(){
		return 0;
	}

	@JsonIgnore
	public int getUnHandlePoint(){
		return 0;
	}

	@JsonIgnore
	public int getUnHandleFine(){
		return 0;
	}

	@JsonIgnore
	public void update(CarInfo src){
		// Copies id and user as well, but not userSet.
		if(src == null) return;
		id = src.id;
		plate = src.plate;
		type = src.type;
		brandCode = src.brandCode;
		brandDes = src.brandDes;
		user = src.user;
		engineNum = src.engineNum;
		frameNum = src.frameNum;
		violationCitys = src.violationCitys;
		status = src.status;
		msg = src.msg;
	}

	@Override
	public boolean equals(Object other) {
		if(this == other) return true;
		if(!(other instanceof CarInfo)) return false;
		CarInfo src = (CarInfo)other;
		// The first key this object has decides the comparison. If this engineNum is set, only
		// engineNum counts. If not, and frameNum is set, only frameNum counts, and the other must
		// also lack engineNum. If neither is set, ids must match. Example: both engines empty and
		// both frames "F1" gives equal even with different ids.
		if(StringUtils.isEmpty(engineNum)){
			if(!StringUtils.isEmpty(src.engineNum)) return false;
			else if(StringUtils.isEmpty(frameNum)){
				if(!StringUtils.isEmpty(src.frameNum)) return false;
				else if(id != src.id) return false;
			}
			else if(StringUtils.isEmpty(src.frameNum)) return false;
			else if(!frameNum.equals(src.frameNum)) return false;
		}
		else if(StringUtils.isEmpty(src.engineNum)) return false;
		else if(!engineNum.equals(src.engineNum)) return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same key order as equals, so objects that equals matches on a key get the same
		// hash. With no engine or frame number, the long id is folded into an int by xor of its
		// halves.
		if(!StringUtils.isEmpty(engineNum)) return engineNum.hashCode();
		if(!StringUtils.isEmpty(frameNum)) return frameNum.hashCode();
		return (int) (id ^ (id >>> 32));
	}

	@JsonIgnore
	public boolean isInfoValid() {
		// Any status of 1 or below counts as valid, negatives included.
		return status <= 1;
	}

	@JsonIgnore
	public String getViolationCitysString() {
		if(StringUtils.isEmpty(violationCitys)) return "";
		return violationCitys;
	}
	
	/**
	 * Trims '\r', '\n' and ' ' from both ends. "\n ab \r" becomes "ab". Because the end index
	 * stops at 0, a string made only of these characters keeps its first character.
	 */
	private String removeNewline(String src){
		if(!StringUtils.isEmpty(src)){
			int begIdx = 0;
			int endIdx = src.length() - 1;
			while((src.charAt(endIdx)=='\r' || src.charAt(endIdx)=='\n' || src.charAt(endIdx)==' ') && endIdx > 0){
				endIdx--;
			}
			while((src.charAt(begIdx)=='\r' || src.charAt(begIdx)=='\n' || src.charAt(begIdx)==' ') && endIdx > begIdx){
				begIdx++;
			}
			endIdx++;
			src = src.substring(begIdx, endIdx);
		}
		return src;
	}

}
