/*
 * Builds image URLs for remote storage: a path is classified by host markers, and the width and
 * height are added in that host's resize form. Download URLs are handed to SdkManager's fileSize
 * object under the "img" type.
 */
package com.bririrex.app.sdk.utils;

import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.paiyouq.model.UploadInfo;

/**
 * 远程资源相关的工具
 *
 */
public class RemoteUtils {

    /**
     * A path containing this text is treated as an S3 URL; paths that also contain
     * S3_UN_CHANGE_FLAG, built from UploadInfo.getTypePath(6), are returned unchanged by
     * getS3ImgName.
     */
    public static final String S3_PATH_FLAG = ".amazonaws.com/";
    public static final String ALIYUN_PATH_FLA = "";
    public static final String ALIYUN_PATH_FLA_HTTPS = "";
    public static final String S3_UN_CHANGE_FLAG = "/" + UploadInfo.getTypePath(6) + "/";

    private static final String TAG = "RemoteUtils";

    /**
     * 获取下限存储路径 url
     */
    public static String getImgDownUrls(String path, int width, int height) {
        // An empty path gives null before SdkManager is touched; the one-argument overload passes
        // 0 for both sizes.
        if (StringUtils.isEmpty(path))
            return null;
        return SdkManager.getInstance().fileSize.getUrl("img", path, width, height);
    }

    /**
     * 获取下载缩略路径
     */
    public static String getImgDownUrls(String namePath) {
        return getImgDownUrls(namePath, 0, 0);
    }

    /**
     * 获取文件图片的兼容链接
     *
     * @param path   原始路径
     * @param width  图片宽度
     * @param height 图片高度
     * @return 图片地址
     */
    public static String getImgUrls(String path, int width, int height) {
        if (StringUtils.isEmpty(path))
            return null;

        // The S3 check comes first, so an S3 URL never reaches the other branches.
        if (path.contains(S3_PATH_FLAG)) { // s3数据
            return getS3ImgName(path, width, height);
        } else if (path.contains(ALIYUN_PATH_FLA) || path.contains(ALIYUN_PATH_FLA_HTTPS)) {
            return getALiYunImgName(path, width, height);
        } else { // 默认七牛数据
            String namePrefx = path + "?imageView2/0/w/" + width + "" + height;
            VLog.v(TAG, "getQiniuImgName : " + namePrefx);
            return namePrefx;
        }
    }

    public static String getImgSub2DownUrls(String path, int width, int height) {
        if (!StringUtils.isEmpty(path)) {
            if (path.contains(S3_PATH_FLAG)) {
                return getS3ImgName(path, width, height);
            } else {
                // Sizes are halved with integer division, so 301 by 200 becomes 150 by 100.
                return path + "?imageView2/0/w/" + width / 2 + "" + height / 2;
            }
        }
        return null;
    }

    // 不改变原有的，还包含亚马逊路径
    private static String getS3ImgName(String urlS3, int width, int height) {
        if (urlS3.contains(S3_UN_CHANGE_FLAG)) {
            return urlS3;
        }
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(FileUtils.getFileNameNoEx(urlS3));
        sBuilder.append("");
        sBuilder.append("." + FileUtils.getFileExtension(urlS3));
        VLog.v(TAG, "" + sBuilder.toString());
        return sBuilder.toString();
    }

    private static String getALiYunImgName(String url, int width, int height) {
        // A 0 by 0 request returns the URL unchanged, with no resize parameters.
        if (width == 0 && height == 0) {
            return url;
        } else {
            String newUrl = url + "?x-oss-process=image/resize,w_" + width + "" + height;
            VLog.v(TAG, "getALiYunImgName : " + newUrl);
            return newUrl;
        }
    }

}
