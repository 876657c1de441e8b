/*
 * Holds one account's profile, login state, social counts and linked accounts, and carries it
 * three ways. Jackson maps the fields not marked JsonIgnore to and from JSON. Java serialization
 * carries every non-transient field. The Parcelable methods copy a fixed subset in a fixed order.
 * The display getters read the SDK's current user from SdkManager to decide whether to show a full
 * login name or a shortened one. Two notions of sameness exist: equals compares login name, phone
 * number, email and id, while simpleEquals compares only the id.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.bz.usermgr.model.grade.GradeInfo;
import com.bririrex.app.sdk.utils.MD5Utils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A mutable bean whose public fields are read and written directly; the no-argument constructor
 * leaves every field at its declared default, so the sets, lists, grade, secrecyInfo and
 * bindAccount start as empty objects rather than null.
 */
public class User implements Parcelable, Serializable{

	private static final long serialVersionUID = -4561871293612344333L;
	public static final int APP_SVR = 1;
	public static final int DDP_HOMEPAGE_SVR = 2;
	
	/**
	 * Status codes held in the status field below, which starts at USER_HEALTH.
	 */
	public static final int USER_HEALTH = 0;
	public static final int USER_LOCKED = 1;
	public static final int USER_DEL = 2;
	public static final int USER_UNACTIVATED = 3;
	public static final int USER_BANNED_TO_POST = 4;
	/**
	 * Fields marked JsonIgnore stay out of the JSON form but still travel through Java
	 * serialization; only the fields written in writeToParcel survive a Parcel.
	 */
	@JsonIgnore
	public int couponNum;
	@JsonIgnore
	public long serverUserId;
	public long id;
	@JsonProperty("loginName")
	public String loginName;
	/**
	 * The JSON key "name" fills nickName.
	 */
	@JsonProperty("name")
	public String nickName;
	public String des = "";
	@JsonProperty("plainPassword")
	public String plainPassword;
	@JsonIgnore
	@Deprecated
	public String password;
	@JsonProperty("phoneNo")
	public String phoneNo;
	@JsonProperty("email")
	public String email;
	public Set<Role> roles = new HashSet<Role>();
	@JsonProperty("location")
	public String location = "";
	@JsonProperty("friends")
	public Set<User> friends = new HashSet<User>();
	@JsonProperty("sex")
    public int sex = SEX_UNKNOW;
	@JsonProperty("groups")
	public Set<Group> groups = new HashSet<Group>();
	@JsonIgnore
	public boolean isLogon = false;
	@JsonIgnore
	public boolean isManualLogout = false;
	@JsonProperty("vcode")
	public String vcode = "";
	@JsonProperty("designation")
	public List<Designation> designation;
	public long registerDate = 0;
	public long lastLoginDate = 0;
	public String coverPath = "";//头像存储路径
	@JsonProperty("backgroundPath")
	public String backgroundPath;//个人中心背景图路径
	@JsonIgnore
	public String localBackGroundPath;//个人中心背景图本地路径
	@JsonIgnore
	public String uid = "";
	@JsonIgnore
	public int authType = - 1;
	@JsonIgnore
	public String localCoverPath = "";//头像本地存储路径
	@JsonIgnore
	public boolean isSvrDirty = false;//是否属和服务端的数据不一致
	public int points = 0;//用户积分
    @JsonProperty("pointsObj")
	public Points point;
	@JsonIgnore
	public int sessionOutNum = 0;
	@JsonIgnore
	public long lastSessionRefreshData;
	public String language;
	/**
	 * 用户来源
	 */
	public int fromWhere = 1;
	@JsonIgnore
	public List<Integer> thirdAuthInfos = new ArrayList<Integer>();
	
	@JsonProperty("grade")
	public GradeInfo grade = new GradeInfo();

    /**
     * 加密信息
     */
    @JsonIgnore
    public SecrecyInfo secrecyInfo = new SecrecyInfo();

    @JsonProperty("bindAccount")
    public BindAccount bindAccount = new BindAccount();

	/**
	 * 关注、被关注数量
	 */
	@JsonIgnore
	public int followNum;
	@JsonIgnore
	public int inviteNum;
	@JsonIgnore
	public List<Attention> followList = new ArrayList<Attention>();
	@JsonIgnore
	public List<Attention> fansList = new ArrayList<Attention>();
	public int attentionType = 0;
	public int status = USER_HEALTH;
	public long lockTime;

    @JsonProperty("temporaryContact")
	public String temporaryContact;

    public String cloudName;
    public String cloudPassword;
    
	public User() {
		super();
	}
	
	@JsonIgnore
	public String getFlag(){
		// Prefixing an empty string turns a null loginName into the text "null", so the MD5 call
		// never receives null; the hash becomes the per-account key in the cover and background
		// file names below.
		return MD5Utils.Md5("" + loginName);
	}

	/**
	 * 优先使用temporaryContact作为联系方式,其次为phoneNo, 最后是bindPhoneNo
	 */
	@JsonIgnore
	public String getTemporaryContact(){
		// StringUtils.isEmpty decides each step, so an empty temporaryContact falls through just
		// like a null one, and a null bindAccount skips the bound-number check instead of
		// throwing.
		if (!StringUtils.isEmpty(temporaryContact))
			return temporaryContact;

		if (!StringUtils.isEmpty(phoneNo))
			return phoneNo;
		
		if (bindAccount != null && !StringUtils.isEmpty(bindAccount.bindPhoneNo))
			return bindAccount.bindPhoneNo;
		return "";
	}


	@JsonIgnore
	public String getLocalDftCoverPath(){
		// With hash F the path is COVER_DIR + "user_" + F + ".jpg"; getLocalBgPath differs only by
		// the "bg_" prefix, so both files for one login name share the same hash.
		return PathUtils.COVER_DIR + COVER_HEAD + getFlag() + ".jpg";
	}

	@JsonIgnore
	public String getLocalBgPath(){
		return PathUtils.COVER_DIR + COVER_BG + getFlag() + ".jpg";
	}
	
	@JsonIgnore
	public String getUserNameForFile(){
		// Each display name is passed through StringUtils.stringFilter with 20 before the two are
		// joined by an underscore.
		return StringUtils.stringFilter(getShowNickName(), 20) + "_" + StringUtils.stringFilter(getShowLoginName(), 20);
	}
	
	@JsonIgnore
	public String getShowLoginName(){
		if (StringUtils.isEmpty(loginName)){
			return "";
		}
			
		// The current user sees their own login name in full; this needs a logged-on current user
		// with the same loginName, and a null getCurUser simply falls through.
		User loginUser = SdkManager.getInstance().userMgr.getCurUser();
		if (loginUser != null && loginUser.isLogon && loginName.equals(loginUser.loginName))
			return loginName;
		
		// Third-party account names are masked: the prefix for their auth type is kept, plus at
		// most three more characters, then "....". With a 4-character prefix and a 12-character
		// name, 12 - 4 = 8 > 3, so the first 7 characters are shown; with a 6-character name, 6 -
		// 4 = 2, so only the prefix is shown.
		if(ThridAuthInfo.isAuthUserName(loginName)){
			int loginAuthType = ThridAuthInfo.getAuthType(loginName);
			String pre = ThridAuthInfo.getAuthPre(loginAuthType);
			String showLogName = pre;
			//可能存在同pre,但type不匹配的情况
			if (loginName.contains(pre)){
				if (loginName.length() - pre.length() > 3)
					showLogName = loginName.substring(0, pre.length() + 3);
			}
			else
				VLog.e("User", loginName + " " + authType + " pre and type unmatched.");
			
			return showLogName + "....";
		}
		return loginName;
	}
	
	@JsonIgnore
	public String getShowNickName(){
		if (StringUtils.isEmpty(nickName)){
			return "";
		}
		// A nick name equal to the login name goes through the same masking, so a third-party
		// login name is not exposed through the nick name.
		if (nickName.equals(loginName))
			return getShowLoginName();
			
		User loginUser = SdkManager.getInstance().userMgr.getCurUser();
		if (loginUser != null && loginUser.isLogon && loginUser.simpleEquals(this))
			return nickName;
		
		return nickName;
	}
	
	/** 返回所有称号中最大的type,没有时为-1 */
	@JsonIgnore
	public int getShowDesignationType() {
		// Starting at -1 makes a null or empty list report -1; types 2, 5 and 1 give 5.
		int showType = -1;
		if (designation != null ) {
			for (Designation des : designation) {
				if (des.type > showType) {
					showType = des.type;
				}
			}
		}
		return showType;
	}
	
	@JsonIgnore
	public boolean isPhoneSelfLogon(){
		// True only when a current user exists, is marked logged on, and has the same id as this
		// object.
		User loginUser = SdkManager.getInstance().userMgr.getCurUser();
		if (loginUser == null || !loginUser.isLogon)
			return false;
		
		if (simpleEquals(loginUser))
			return true;
		return false;
	}
	
	/**注册顶视网*/
	@JsonIgnore
	public boolean isRegisterTopvdn(){
		// The literal text "null" counts as not registered, as do a null or empty cloudName.
		return !StringUtils.isEmpty(cloudName) && !"null".equals(cloudName);
	}
	
	/**
	 * 只根据id比较，一般用于登录判断。
	 */
	public boolean simpleEquals(Object obj) {
		// Unlike equals, this ignores loginName, phoneNo and email; objects of the exact same
		// class with equal ids match, and a subclass instance never matches a User because
		// getClass is compared.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		if (id != other.id)
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		// Mixes loginName, phoneNo and email with the usual 31 multiplier; id is left out, so
		// objects differing only by id share a hash while equals still tells them apart.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((loginName == null) ? 0 : loginName.hashCode());
		result = prime * result + ((phoneNo == null) ? 0 : phoneNo.hashCode());
		result = prime * result + ((email == null) ? 0 : email.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		// Each of the three strings is compared with null and empty treated alike: null against ""
		// passes, "" against "a" fails, and two non-empty values must be equal; the id must match
		// as well.
		if (StringUtils.isEmpty(loginName)){
			if (!StringUtils.isEmpty(other.loginName))
				return false;
		}
		else if (StringUtils.isEmpty(other.loginName))
			return false;
		else if (!loginName.equals(other.loginName))
			return false;

		if (StringUtils.isEmpty(phoneNo)){
			if (!StringUtils.isEmpty(other.phoneNo))
				return false;
		}
		else if (StringUtils.isEmpty(other.phoneNo))
			return false;
		else if (!phoneNo.equals(other.phoneNo))
			return false;

		if (StringUtils.isEmpty(email)){
			if (!StringUtils.isEmpty(other.email))
				return false;
		}
		else if (StringUtils.isEmpty(other.email))
			return false;
		else if (!email.equals(other.email))
			return false;

		if (id != other.id)
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		// Builds a one-line dump of most fields for logging; collections print through their own
		// toString.
		StringBuilder builder = new StringBuilder();
		builder.append("User{id=").append(id);
		builder.append(", loginName='").append(loginName).append('\'');
		builder.append(", nickName='").append(nickName).append('\'');
		builder.append(", des='").append(des).append('\'');
		builder.append("', password='").append(password).append('\'');
		builder.append(", roles=").append(roles);
		builder.append(", phoneNo='").append(phoneNo).append('\'');
		builder.append(", email='").append(email).append('\'');
		builder.append(", location='").append(location).append('\'');
		builder.append(", friends=").append(friends);
		builder.append(", sex=").append(sex);
		builder.append(", groups=").append(groups);
		builder.append(", isLogon=").append(isLogon);
		builder.append(", isManualLogout=").append(isManualLogout);
		builder.append(", vcode='").append(vcode).append('\'');
		builder.append(", designation=").append(designation);
		builder.append(", registerDate=").append(registerDate);
		builder.append(", lastLoginDate=").append(lastLoginDate);
		builder.append(", coverPath='").append(coverPath).append('\'');
		builder.append(", uid='").append(uid).append('\'');
		builder.append(", authType=").append(authType);
		builder.append(", localCoverPath='").append(localCoverPath).append('\'');
		builder.append(", isSvrDirty=").append(isSvrDirty);
		builder.append(", points=").append(points);
		builder.append(", point=").append(point);
		builder.append(", sessionOutNum=").append(sessionOutNum);
		builder.append(", language='").append(language).append('\'');
		builder.append(", fromWhere=").append(fromWhere);
		builder.append(", followNum=").append(followNum);
		builder.append(", inviteNum=").append(inviteNum);
		builder.append(", followList=").append(followList);
		builder.append(", fansList=").append(fansList);
		builder.append(", attentionType=").append(attentionType);
		builder.append(", status=").append(status);
		builder.append(", lockTime=").append(lockTime);
		builder.append(", temporaryContact='").append(temporaryContact).append('\'');
		builder.append('}');

		return builder.toString();
	}

	/** {@inheritDoc} */
	@Override
	public int describeContents() {
		// Returns 0, declaring no special objects such as file descriptors in the parcel.
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in User(Parcel) field for field; adding,
		// removing or reordering a line on one side only shifts every later value into the wrong
		// field. Fields not written here, such as roles, friends, groups, isLogon, uid, authType
		// and status, come back at their declared defaults.
		dest.writeLong(id);
		dest.writeString(loginName);
		dest.writeString(nickName);
		dest.writeString(des);
		dest.writeString(plainPassword);
		dest.writeString(password);
		dest.writeString(phoneNo);
		dest.writeString(email);
		dest.writeString(location);
		dest.writeInt(sex);
		dest.writeString(vcode);
		// writeTypedList also accepts a null list, which createTypedArrayList reads back as null.
		dest.writeTypedList(designation);
		dest.writeLong(registerDate);
		dest.writeString(coverPath);
		dest.writeString(backgroundPath);
		dest.writeString(localBackGroundPath);
		dest.writeString(localCoverPath);
		dest.writeInt(points);
		dest.writeInt(fromWhere);
		dest.writeInt(followNum);
		dest.writeInt(inviteNum);
		dest.writeInt(attentionType);
		dest.writeString(temporaryContact);
		dest.writeString(cloudName);
		dest.writeString(cloudPassword);

		// The three nested objects go last, each tagged with its class name so readParcelable can
		// rebuild it.
		dest.writeParcelable(secrecyInfo,flags);
		dest.writeParcelable(bindAccount,flags);
		dest.writeParcelable(grade,flags);
	}

	/** 用户头像文件名前缀 */
	public static final String COVER_HEAD = "user_";
	/** 用户头像背景图片的常量 */
	public static final String COVER_BG = "bg_";
	/**性別*/
	public static final int SEX_MALE = 1;//男
	public static final int SEX_FEMALE = 2;//女
	public static final int SEX_UNKNOW = 0;//未知

	/**
	 * Reads in exactly writeToParcel's order; fields not read keep their initializer values, since
	 * field initializers run before this body.
	 */
	protected User(Parcel in) {
		id = in.readLong();
		loginName = in.readString();
		nickName = in.readString();
		des = in.readString();
		plainPassword = in.readString();
		password = in.readString();
		phoneNo = in.readString();
		email = in.readString();
		location = in.readString();
		sex = in.readInt();
		vcode = in.readString();
		// Designation.CREATOR rebuilds each element; a list written as null comes back as null,
		// which getShowDesignationType's null check handles.
		designation = in.createTypedArrayList(Designation.CREATOR);
		registerDate = in.readLong();
		coverPath = in.readString();
		backgroundPath = in.readString();
		localBackGroundPath = in.readString();
		localCoverPath = in.readString();
		points = in.readInt();
		fromWhere = in.readInt();
		followNum = in.readInt();
		inviteNum = in.readInt();
		attentionType = in.readInt();
		temporaryContact = in.readString();
		cloudName = in.readString();
		cloudPassword = in.readString();

		// Each cast relies on the writer having stored that exact type; a null written value reads
		// back as null, so these three fields can be null after unparceling even though their
		// declared defaults are not.
		secrecyInfo = (SecrecyInfo) in.readParcelable(SecrecyInfo.class.getClassLoader());
		bindAccount = (BindAccount) in.readParcelable(BindAccount.class.getClassLoader());
		grade = (GradeInfo) in.readParcelable(GradeInfo.class.getClassLoader());
	}

	/**
	 * Android uses this static creator to rebuild users from a Parcel and to allocate arrays of
	 * them.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
