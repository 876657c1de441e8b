/*
 * Links a device uuid to a cloud user ID and the nickname given at binding time. The constants 0
 * to 2 stand for an unauthorized device, a device bound by the current user, and a device bound by
 * another user.
 */
package com.bririrex.app.sdk.bz.vod.model;

/**
 * 设备用户权限
 */
public class DevUserAuthorityModel {
    /**未授权*/
    public static final int                         DEV_NOT_AUTHORITY                           = 0;
    /**当前用户绑定*/
    public static final int                         DEV_AUTHORITY_BY_CUR_USER                   = 1;
    /**其它用户绑定*/
    public static final int                         DEV_AUTHORITY_BY_OTHER_USER                   = 2;
    public int   id;
    /**设备uuid*/
    public String devUuid;
    /**云user ID*/
    public long userId;
    /*** 设备绑定昵称*/
    public String nickName;

    public DevUserAuthorityModel() {}

    public DevUserAuthorityModel(String devUuid, long userId, String nickName) {
        this.devUuid = devUuid;
        this.userId = userId;
        this.nickName = nickName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        DevUserAuthorityModel that = (DevUserAuthorityModel) o;

        // Identity is the pair userId and devUuid, compared null-safely on devUuid. id and
        // nickName are ignored, so two records for the same binding are equal whatever their id.
        if (userId != that.userId)
            return false;
        return devUuid != null ? devUuid.equals(that.devUuid) : that.devUuid == null;
    }

    @Override
    public int hashCode() {
        int result = devUuid != null ? devUuid.hashCode() : 0;
        result = 31 * result + (int) (userId ^ (userId >>> 32));
        return result;
    }
}
