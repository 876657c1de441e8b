/*
 * Stores one locally saved remote-permission operation (delete, authorize or bind) by a user on a
 * device, with a sync flag and the time the operation was made. Instances sort by operation time,
 * but equality is keyed on user, device and type. Two operations with the same key and different
 * times are therefore equal, yet compareTo does not return 0 for them.
 */
package com.bririrex.app.sdk.bz.vod.model;

public class LocalSaveUserOptBean implements Comparable<LocalSaveUserOptBean> {
    // 操作类型 0删除 1授权 2绑定
    /**删除远程权限*/
    public static final int OPERATE_TYPE_DELETE_REMOTE = 0;
    /**授权远程权限*/
    public static final int OPERATE_TYPE_AUTHORITY_REMOTE = 1;
    /**绑定远程*/
    public static final int OPERATE_TYPE_BIND_REMOTE = 2;

    public int id;
    public long userServerId;
    public String devUuid;
    public int operateType;
    public boolean isSyncServer;
    public long optTime;

    public LocalSaveUserOptBean(){

    }

    public LocalSaveUserOptBean(long userId, String devUuid, int opType, boolean isSyncServer){
        this.userServerId = userId;
        this.devUuid = devUuid;
        this.operateType = opType;
        this.isSyncServer = isSyncServer;
        // compareTo orders on this timestamp; the no-argument constructor leaves it at 0.
        this.optTime = System.currentTimeMillis();
    }
    @Override
    public int compareTo(LocalSaveUserOptBean another) {
        // Sorts oldest first, and comparing explicitly avoids the overflow that subtracting two
        // longs and casting to int could cause.
        if(optTime > another.optTime){
            return 1;
        } else if(optTime < another.optTime){
            return -1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        LocalSaveUserOptBean that = (LocalSaveUserOptBean) o;

        if (userServerId != that.userServerId)
            return false;
        if (operateType != that.operateType)
            return false;
        // devUuid must be non-null, because both equals and hashCode dereference it.
        return devUuid.equals(that.devUuid);

    }

    @Override
    public int hashCode() {
        int result = (int) (userServerId ^ (userServerId >>> 32));
        result = 31 * result + devUuid.hashCode();
        result = 31 * result + operateType;
        return result;
    }

    @Override
    public String toString() {
        return "LocalSaveUserOptBean{" +
                "id=" + id +
                ", userServerId=" + userServerId +
                ", devUuid='" + devUuid + '\'' +
                ", operateType=" + operateType +
                ", isSyncServer=" + isSyncServer +
                ", optTime=" + optTime +
                '}';
    }
}
