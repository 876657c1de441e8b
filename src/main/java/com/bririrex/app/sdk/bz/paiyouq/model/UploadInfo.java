/*
 * Describes one file to upload: its local and remote paths, a resource-type code, progress
 * counters and compression settings. The type code drives the static and instance helpers, which
 * classify the resource as image, video or plain file and map it to a short path name.
 */
package com.bririrex.app.sdk.bz.paiyouq.model;

/**
 * 上传对象.
 */
public class UploadInfo {
    /**
     * The codes are not in declaration order (6 is avatar and 7 is normal drive), and no constant
     * uses 10 to 15.
     */
    public static final int RES_TYPE_UNKNOWN = 0;
    public static final int RES_TYPE_IMG = 1;
    public static final int RES_TYPE_VIDEO = 2;
    public static final int RES_TYPE_GPS = 3;
    public static final int RES_TYPE_GPSIMG = 4;
    public static final int RES_TYPE_DRIVE_COLLECT= 5;//用户采集的行车信息
    public static final int RES_TYPE_DRIVE_NORMAL= 7;//用正常行车上传协议上传的行车信息
    public static final int RES_TYPE_AVATAR = 6;
    public static final int RES_TYPE_LOGS = 8;
    public static final int RES_TYPE_CAROWNER = 9;
    public static final int RES_TYPE_SPORT = 16;

    public long total = 0;
    public long current = 0;
    public String localPath;
    public String remotePath;
    public String remotePathH265;
    public String imageAve;
    public int resType;
    public long duration;// 资源时长
    public long createTime;
    public boolean isUploadErr;
    /**是否是H265视频文件*/
    public boolean isH265Video;
    public String des;
    /**是否允许压缩
     * true:压缩 false:不压缩
     */
    public boolean isAllowCompress;
    /**该视频大小为1M 时才进行压缩*/
    public long compressMaxLenght;
    public String deviceUuid;
    public String srcVideoName;

    /**
     * A new upload starts as unknown type, with zero progress, no error, an empty description,
     * compression allowed and a threshold of 1048576 (1024 × 1024).
     */
    public UploadInfo() {
        this.resType = RES_TYPE_UNKNOWN;
        this.total = 0;
        this.current = 0;
        this.isUploadErr = false;
        this.des="";
        this.compressMaxLenght = 1048576L;
        this.isAllowCompress = true;
    }

    /**
     * Uses the same image set as the instance isImageFile: plain image, GPS image and avatar.
     */
    public static boolean isImageFile(int resType) {
        if (resType == RES_TYPE_IMG
            || resType == RES_TYPE_GPSIMG
            || resType == RES_TYPE_AVATAR) {
            return true;
        }

        return false;
    }


    public static String getTypePath(int type){
        // Any code without a case, including RES_TYPE_UNKNOWN, yields "unknow".
        String path = "unknow";
        switch (type) {
            case UploadInfo.RES_TYPE_IMG:
                path = "img";
                break;
            case UploadInfo.RES_TYPE_VIDEO:
                path = "video";
                break;
            case RES_TYPE_GPS:
                path = "gps";
                break;
            case RES_TYPE_GPSIMG:
                path = "gimg";
                break;
            case RES_TYPE_DRIVE_COLLECT:
                path = "drive";
                break;
            case RES_TYPE_DRIVE_NORMAL:
                path = "normalDrive";
                break;
            case RES_TYPE_AVATAR:
                path = "avatar";
                break;
            case RES_TYPE_LOGS:
                path = "logs";
                break;
            case RES_TYPE_CAROWNER:
                path = "CarOwnerPic";
                break;
            case RES_TYPE_SPORT:
                path = "sport";
                break;
        }

        return path;
    }

    /** 判断是否是图片文件 */
    public boolean isImageFile() {
        if (resType == RES_TYPE_IMG || resType == RES_TYPE_GPSIMG || resType == RES_TYPE_AVATAR) {
            return true;
        }
        return false;
    }

    public boolean isNormalFile() {
        // Unknown, GPS and user-collected drive data count as plain files. Normal-drive uploads,
        // logs, car-owner pictures and sport fall under none of the three checks.
        if (resType == RES_TYPE_UNKNOWN 
                || resType == RES_TYPE_GPS || resType == RES_TYPE_DRIVE_COLLECT) {
            return true;
        }
        return false;
    }
    
    public boolean isVideoFile() {
        if (resType == RES_TYPE_VIDEO) {
            return true;
        }
        return false;
    }
}
