/*
 * Models a profile obtained from a third-party login and maps between login types and the username
 * prefixes that tag such users. getAuthPre turns a type into its prefix and getAuthType reads the
 * prefix back, so getAuthType(getAuthPre(2) + "123") yields 2. isAuthUserName tests for any of the
 * five known prefixes. Instances cross components as a Parcel, rebuilt field by field in CREATOR.
 */
package com.bririrex.app.sdk.bz.usermgr.model.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bririrex.app.sdk.utils.StringUtils;

/**
 * 第三方登录
 */
public class ThridAuthInfo implements Parcelable {
    // 第三方登录时传入的值自定义，以区分相同id不同站的用户。
    public static final String WECHAT_AUTH_PRE   = "wechat-";
    public static final String WEIBO_AUTH_PRE    = "weibo-";
    public static final String FACEBOOK_AUTH_PRE = "facebook-";
    public static final String INSTAGRAM_AUTH_PRE= "instagram-";
    public static final String TWITTER_AUTH_PRE  = "twitter-";
    public static final String UNKNOW_AUTH_PRE   = "unknown-";
    /**
     * getAuthType returns -1 for an empty or unrecognised name, and getAuthPre maps -1 to the
     * unknown prefix; each of the other five types pairs with exactly one prefix constant.
     */
    public static final int    UNKNOWN_AUTH_TYPE   = -1;
    public static final int    WECHAT_AUTH_TYPE   = 1;
    public static final int    WEIBO_AUTH_TYPE     = 2;
    public static final int    FACEBOOK_AUTH_TYPE   = 3;
    public static final int    INSTAGRAM_AUTH_TYPE  = 4;
    public static final int    TWITTER_AUTH_TYPE   = 5;

    public int     authType = WECHAT_AUTH_TYPE;// 登录方法类型
    public String  nickName;
    public String  headImgUrl;
    public String  uid;
    public int     sex = -1;// 性别:0男,1女,-1无性别
    public String  location;
    public String  des;


    /**
     * Needs a non-null userName because it calls startsWith directly, unlike getAuthType, which
     * checks for empty input first. A name starting with the unknown prefix returns false, and the
     * result is a boxed Boolean.
     */
    public static Boolean isAuthUserName(String userName){
        if(userName.startsWith(WECHAT_AUTH_PRE)
                ||userName.startsWith(WEIBO_AUTH_PRE)
                ||userName.startsWith(FACEBOOK_AUTH_PRE)
                ||userName.startsWith(INSTAGRAM_AUTH_PRE)
                ||userName.startsWith(TWITTER_AUTH_PRE)){
            return true;
        }
        return false;
    }

    /**
     * Any type outside 1 to 5, including UNKNOWN_AUTH_TYPE, falls through to the default and keeps
     * the unknown prefix; for example, 3 gives "facebook-".
     */
    @JsonIgnore
    public static String getAuthPre(int authType) {
        String value = UNKNOW_AUTH_PRE;
        switch (authType) {
            case WECHAT_AUTH_TYPE:
                value = WECHAT_AUTH_PRE;
                break;
            case WEIBO_AUTH_TYPE:
                value = WEIBO_AUTH_PRE;
                break;
            case FACEBOOK_AUTH_TYPE:
                value = FACEBOOK_AUTH_PRE;
                break;
            case INSTAGRAM_AUTH_TYPE:
                value = INSTAGRAM_AUTH_PRE;
                break;
            case TWITTER_AUTH_TYPE:
                value = TWITTER_AUTH_PRE;
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Returns UNKNOWN_AUTH_TYPE for input that StringUtils.isEmpty treats as empty, then tests the
     * prefixes in turn. "twitter-abc" gives 5, while a name with none of the five prefixes,
     * including one starting with "unknown-", stays -1.
     */
    @JsonIgnore
    public static int getAuthType(String userName) {
        if(StringUtils.isEmpty(userName)){
            return UNKNOWN_AUTH_TYPE;
        }
        int value = UNKNOWN_AUTH_TYPE;
        if(userName.startsWith(WECHAT_AUTH_PRE)){
            value = WECHAT_AUTH_TYPE;
        }else if(userName.startsWith(WEIBO_AUTH_PRE)){
            value = WEIBO_AUTH_TYPE;
        }else if(userName.startsWith(FACEBOOK_AUTH_PRE)){
            value = FACEBOOK_AUTH_TYPE;
        }else if(userName.startsWith(INSTAGRAM_AUTH_PRE)){
            value = INSTAGRAM_AUTH_TYPE;
        }else if(userName.startsWith(TWITTER_AUTH_PRE)){
            value = TWITTER_AUTH_TYPE;
        }
        return value;
    }

    public ThridAuthInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "ThridAuthInfo [authType=" + authType + ", nickName=" + nickName + ", headImgUrl=" + headImgUrl + ", uid=" + uid +
                ", sex=" + sex + ", location=" + location + ", des=" + des + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel carries authType, nickName, headImgUrl, uid, sex, location and des in this order.
        dest.writeInt(authType);
        dest.writeString(nickName);
        dest.writeString(headImgUrl);
        dest.writeString(uid);
        dest.writeInt(sex);
        dest.writeString(location);
        dest.writeString(des);
    }

    /**
     * Builds an instance with the no-arg constructor and assigns each field in writeToParcel's
     * order, so the default authType and sex are always replaced by the values in the Parcel.
     */
    public static final Creator<ThridAuthInfo> CREATOR = new Creator<ThridAuthInfo>() {
        @Override
        public ThridAuthInfo createFromParcel(Parcel in) {
            ThridAuthInfo info = new ThridAuthInfo();
            info.authType = in.readInt();
            info.nickName = in.readString();
            info.headImgUrl = in.readString();
            info.uid = in.readString();
            info.sex = in.readInt();
            info.location = in.readString();
            info.des = in.readString();
            return info;
        }

        @Override
        public ThridAuthInfo[] newArray(int size) {
            return new ThridAuthInfo[size];
        }
    };


}
