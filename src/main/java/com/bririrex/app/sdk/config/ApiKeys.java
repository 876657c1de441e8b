/*
 * Static, mutable holders of keys and server prefixes, filled by the setters. Each URL-style value
 * passes through Hosts.server before it is stored. Keys, the S3 settings, the QQ id and the abroad
 * flags are stored exactly as given. Readers see the field defaults until the matching setter has
 * run.
 */
package com.bririrex.app.sdk.config;

/** Keys and server prefixes the build carries in its string resources (set by SplashActivity). */
public class ApiKeys {
    public static String baiduMapKey = "";
    public static String baiduTransAppId = "";
    public static String baiduTransSecret = "";
    /**
     * This value is computed once, when the class loads, and no setter changes it.
     */
    public static String translateServer = Hosts.server("http://api.fanyi.baidu.com/api/trans/vip/translate");
    /**
     * These stay null until setAmazonS3Config is called, as do qqCloudAppId and the qiniu and
     * update prefixes until their setters run.
     */
    public static String amazonS3PoolId, amazonS3UploadPrePath, amazonS3BucketNames, amazonS3Region;
    public static String qqCloudAppId;
    public static String qiniuDownPreVideo, qiniuDownPreOther;
    public static String updateServerRelease, updateServerBeta;
    /**
     * These default to "" rather than null, so apiServer returns "" instead of throwing before
     * setApiServers has run.
     */
    public static String apiHttp = "", apiHttps = "", apiShareHttps = "", apiShoppingHttp = "";
    public static boolean apiAbroad;
    public static String apiBetaHttp = "", apiBetaHttps = "";
    public static boolean apiBetaAbroad;

    public static void setBaiduKeys(String mapKey, String transAppId, String transSecret) {
        baiduMapKey = mapKey;
        baiduTransAppId = transAppId;
        baiduTransSecret = transSecret;
    }

    public static void setAmazonS3Config(String poolId, String uploadPrePath, String bucketNames, String region) {
        amazonS3PoolId = poolId;
        amazonS3UploadPrePath = uploadPrePath;
        amazonS3BucketNames = bucketNames;
        amazonS3Region = region;
    }

    public static void setQqCloudAppId(String id) { qqCloudAppId = id; }

    public static void setQiniuDownloadPrefixes(String video, String other) {
        // Both prefixes go through Hosts.server, just as the API and update prefixes do.
        qiniuDownPreVideo = Hosts.server(video);
        qiniuDownPreOther = Hosts.server(other);
    }

    public static void setUpdateServerPrefixes(String release, String beta) {
        updateServerRelease = Hosts.server(release);
        updateServerBeta = Hosts.server(beta);
    }

    /**
     * This replaces all eight API fields in one call. The beta prefixes and flag are stored
     * alongside the release ones and are not chosen between here.
     */
    public static void setApiServers(String http, String https, String shareHttps, String shoppingHttp, boolean abroad,
                                     String betaHttp, String betaHttps, boolean betaAbroad) {
        apiHttp = Hosts.server(http);
        apiHttps = Hosts.server(https);
        apiShareHttps = Hosts.server(shareHttps);
        apiShoppingHttp = Hosts.server(shoppingHttp);
        apiAbroad = abroad;
        apiBetaHttp = Hosts.server(betaHttp);
        apiBetaHttps = Hosts.server(betaHttps);
        apiBetaAbroad = betaAbroad;
    }

    /** The API server prefix in use, without the trailing "/" the resources give (paths are added with their own). */
    public static String apiServer() { return apiHttp.replaceFirst("/+$", ""); }
}
