/*
 * Holds a vehicle owner's identity, licence numbers and certificate photos, plus the vehicle in
 * carInfo. It can be cloned, passed through a Parcel or Java serialization, and sent as JSON. Each
 * photo has a remote path that is sent and a local path that is not. The local paths are rebuilt
 * from PathUtils.OWNER_DIR and the remote file name. getNewLocalPhotoPath makes a fresh file name
 * for a new shot. equals and hashCode key on the licence card and the bar code file number.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.MD5Utils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.Serializable;

public class CarOwnerInfo implements Parcelable, Serializable, Cloneable{

	private static final long serialVersionUID	= -7171435417887184818L;

	/**证件照片文件名前缀*/
	public static final String MAJOR_POSITIVE_HEAD		= "major_positive_";
	public static final String MAJOR_VERSO_HEAD		= "major_verso_";
	public static final String DRIVING_POSITIVE_HEAD	= "driving_positive_";
	public static final String DRIVING_VERSO_HEAD	= "driving_verso_";

	/** 绑卡id*/
	public long					id	= -1;
	/** 车主姓名*/
	public String					ownerName;
	/** 车主手机号*/
	public String					ownerPhone;
	/** 驾驶证*/
	public String					driverLicenceCard;
	/** 身份证号*/
	public String					ownerCard;
	/** 驾驶证文件号码*/
	public String					driverLicenceFileNum;
	public String					filePhone;
	/** 车主车辆注册编号*/
	public String					carRegisterNum;
	/** 条形码*/
	public String					driverBarCode;
	/** 驾照编码 */
	public String					driveBarCodeFileNum;
	/** 正主驾驶证正主页图片*/
	public String					drivingLicensePath;
	/** 正主驾驶证副主页图片*/
	public String					drivingSecondLicensePath;
	/** 大影响正主页图片*/
	public String					majorViolationPath;
	/** 大影响驾驶证副主页图片*/
	public String					majorSecondViolationPath;
	public String					verifyCodeLen;
	/** 车架号*/
	public String					frameNum;

	/** 车辆发动机*/
	public String					engineNum;

	/**
	 * The four local paths are left out of JSON but are still written to the Parcel.
	 */
	@JsonIgnore
	public String					localDrivingLicensePath;

	@JsonIgnore
	public String					localDrivingSecondLicensePath;

	@JsonIgnore
	public String					localMajorViolationPath;

	@JsonIgnore
	public String					localMajorSecondViolationPath;

	public OwnerCarPlate			carInfo;

	@Override
	public CarOwnerInfo clone() {
		CarOwnerInfo clone = null;
		try {
			// super.clone copies each field as is, so the Strings are shared. carInfo alone gets
			// its own copy through its clone method.
			clone = (CarOwnerInfo) super.clone();
			if(clone != null && this.carInfo != null){
				clone.carInfo = this.carInfo.clone();
			}
		} catch (Exception e) {
			VLog.e("CarOwnerInfo.clone()", e);
		}
		// If cloning throws, the error is logged and this same object is returned instead of a
		// copy.
		return clone == null ? this : clone;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match createFromParcel exactly: the id, 16 strings, the four local paths,
		// then carInfo last.
		dest.writeLong(id);
		dest.writeString(ownerName);
		dest.writeString(ownerPhone);
		dest.writeString(driverLicenceCard);
		dest.writeString(ownerCard);
		dest.writeString(driverLicenceFileNum);
		dest.writeString(filePhone);
		dest.writeString(carRegisterNum);
		dest.writeString(driverBarCode);
		dest.writeString(driveBarCodeFileNum);
		dest.writeString(drivingLicensePath);
		dest.writeString(drivingSecondLicensePath);
		dest.writeString(majorViolationPath);
		dest.writeString(majorSecondViolationPath);
		dest.writeString(verifyCodeLen);
		dest.writeString(frameNum);
		dest.writeString(engineNum);

		dest.writeString(localDrivingLicensePath);
		dest.writeString(localDrivingSecondLicensePath);
		dest.writeString(localMajorViolationPath);
		dest.writeString(localMajorSecondViolationPath);

		dest.writeParcelable(carInfo,0);
	}

	public static final Creator<CarOwnerInfo> CREATOR = new Creator<CarOwnerInfo>() {

																								@Override
																								public CarOwnerInfo createFromParcel(Parcel in) {
																									CarOwnerInfo info = new CarOwnerInfo();
																									info.id = in.readLong();

																									info.ownerName = in.readString();
																									info.ownerPhone = in.readString();
																									info.driverLicenceCard = in.readString();
																									info.ownerCard = in.readString();

																									info.driverLicenceFileNum = in.readString();
																									info.filePhone = in.readString();
																									info.carRegisterNum = in.readString();
																									info.driverBarCode = in.readString();
																									info.driveBarCodeFileNum = in.readString();
																									info.drivingLicensePath = in.readString();
																									info.drivingSecondLicensePath = in.readString();
																									info.majorViolationPath = in.readString();
																									info.majorSecondViolationPath = in.readString();
																									info.verifyCodeLen = in.readString();
																									info.frameNum = in.readString();
																									info.engineNum = in.readString();

																									info.localDrivingLicensePath = in.readString();
																									info.localDrivingSecondLicensePath = in.readString();
																									info.localMajorViolationPath = in.readString();
																									info.localMajorSecondViolationPath = in.readString();

																									// carInfo is read last because it is written last.
																									info.carInfo = in.readParcelable(getClass().getClassLoader());

																									return info;
																								}

																								@Override
																								public CarOwnerInfo[] newArray(int size) {
																									return new CarOwnerInfo[size];
																								}
																							};

	/****************************      自定义函数    ****************************/

	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(obj == null || getClass() != obj.getClass()) return false;
		CarOwnerInfo src = (CarOwnerInfo)obj;
		// The licence card is compared only when this object has one. An empty or null card here
		// matches any card in obj.
		if (!StringUtils.isEmpty(driverLicenceCard) && !driverLicenceCard.equals(src.driverLicenceCard)) {
			return false;
        }
		// The bar code file number is required. If it is empty here, the objects are unequal even
		// when obj has the same empty value, unless they are the same reference.
		if (StringUtils.isEmpty(driveBarCodeFileNum) || !driveBarCodeFileNum.equals(src.driveBarCodeFileNum)) {
			return false;
        }
		return true;
	}

	@Override
	public int hashCode() {
		// hash = 31 * card hash + bar code hash, with 0 for a null field.
		int hash = (driverLicenceCard != null ? driverLicenceCard.hashCode() : 0)*31;
		hash += (driveBarCodeFileNum != null ? driveBarCodeFileNum.hashCode() : 0);
		return hash;
	}

	/**
	 * 返回一个唯一标识
	 * @return
	 */
	@JsonIgnore
	public String getFlag(){
		// A null ownerName is concatenated as the text "null", so all unnamed owners share one
		// flag.
		return MD5Utils.Md5(""+ ownerName);
	}

	public String getLocalDrivingLicensePath() {
		// Each local getter rebuilds the path from PathUtils.OWNER_DIR plus the file name of
		// the remote path and overwrites the cached local field. When the remote path is empty it
		// returns null and leaves the field as it was.
		if(StringUtils.isEmpty(drivingLicensePath)) return null;
		localDrivingLicensePath = PathUtils.OWNER_DIR + FileUtils.getFileName(drivingLicensePath);
		return localDrivingLicensePath;
	}

	public String getLocalDrivingSecondLicensePath() {
		if(StringUtils.isEmpty(drivingSecondLicensePath)) return null;
		localDrivingSecondLicensePath = PathUtils.OWNER_DIR + FileUtils.getFileName(drivingSecondLicensePath);
		return localDrivingSecondLicensePath;
	}

	public String getLocalMajorViolationPath() {
		if(StringUtils.isEmpty(majorViolationPath)) return null;
		localMajorViolationPath = PathUtils.OWNER_DIR + FileUtils.getFileName(majorViolationPath);
		return localMajorViolationPath;
	}

	public String getLocalMajorSecondViolationPath() {
		if(StringUtils.isEmpty(majorSecondViolationPath)) return null;
		localMajorSecondViolationPath = PathUtils.OWNER_DIR + FileUtils.getFileName(majorSecondViolationPath);
		return localMajorSecondViolationPath;
	}

	/**
	 * 获取路径地址
	 * @param type
	 * @return
	 */
	public String getNewLocalPhotoPath(int type){
		String photoName;
		// Types 1 and 2 pick the driving licence prefixes, 3 and 4 the major prefixes, and any
		// other value falls back to the type 1 prefix. Example: type 3 at millis 1000 gives
		// OWNER_DIR + "major_positive_1000.jpg". Two calls within the same millisecond with the
		// same type give the same name.
		if(type == 1){
			photoName = PathUtils.OWNER_DIR + CarOwnerInfo.DRIVING_POSITIVE_HEAD + System.currentTimeMillis()+".jpg";
		}
		else if(type == 2){
			photoName = PathUtils.OWNER_DIR + CarOwnerInfo.DRIVING_VERSO_HEAD + System.currentTimeMillis()+".jpg";
		}
		else if(type == 3){
			photoName = PathUtils.OWNER_DIR + CarOwnerInfo.MAJOR_POSITIVE_HEAD + System.currentTimeMillis()+".jpg";
		}
		else if(type == 4){
			photoName = PathUtils.OWNER_DIR + CarOwnerInfo.MAJOR_VERSO_HEAD + System.currentTimeMillis()+".jpg";
		}
		else{
			photoName = PathUtils.OWNER_DIR + CarOwnerInfo.DRIVING_POSITIVE_HEAD + System.currentTimeMillis()+".jpg";
		}
		return photoName;
	}

	public void setOwnerCarPlate(OwnerCarPlate info){
		// Stores the reference as given; no copy is made.
		this.carInfo = info;
	}

}
