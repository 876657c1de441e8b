/*
 * Retrofit declaration of the HTTP calls to the device's server. Each returns an RxJava Observable
 * of Result, which wraps either the response or the network error, so transport failures arrive as
 * items. All but two methods are GETs on one CGI path and differ only in the action, property,
 * value and paging query parameters. Those strings come from the caller, so a method's name does
 * not fix what the device is asked. The other two methods read a fixed menu XML and stream a
 * thumbnail.
 */
package com.melvira.hdcardvr.data.device;

import okhttp3.ResponseBody;

import retrofit2.adapter.rxjava.Result;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import rx.Observable;

public interface DeviceAPI {

    /**
     * Takes no parameters; the body is returned raw for the caller to parse.
     */
    @GET("/cammenu.xml")
    Observable<Result<ResponseBody>> getDeviceMenu();

    /**
     * Argument names such as get or set are only labels; whatever string is passed becomes the
     * action value.
     */
    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> getDeviceSet(@Query("action") String get, @Query("property") String property);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> getFileFolder(@Query("action") String get, @Query("property") String property);

    /**
     * offset goes out under the name from, and both ints are sent as decimal text, so count 10 and
     * offset 20 add count=10&from=20 to the query.
     */
    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> getNormalFileList(@Query("action") String get, @Query("property") String property, @Query("format") String format, @Query("count") int count, @Query("from") int offset);

    /**
     * The four list methods build identical requests from identical arguments; what is listed
     * depends only on the values passed.
     */
    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> getParkingFileList(@Query("action") String get, @Query("property") String property, @Query("format") String format, @Query("count") int count, @Query("from") int offset);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> getEventFileList(@Query("action") String get, @Query("property") String property, @Query("format") String format, @Query("count") int count, @Query("from") int offset);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> getPhotoFileList(@Query("action") String get, @Query("property") String property, @Query("format") String format, @Query("count") int count, @Query("from") int offset);

    /**
     * Same request shape as getDeviceSet and getFileFolder: action and property only.
     */
    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> getValue(@Query("action") String get, @Query("property") String property);

    /**
     * encoded = true sends value exactly as given, so the caller must already have percent-encoded
     * any reserved characters; otherwise Retrofit would escape them.
     */
    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setValue(@Query("action") String set, @Query("property") String property, @Query(value = "value", encoded = true) String value);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> record(@Query("action") String get, @Query("property") String property, @Query("value") String value);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> recordStatus(@Query("action") String get, @Query("property") String property);

    /**
     * Here property, not value, is sent pre-encoded, so slashes or other reserved characters in it
     * reach the server unescaped.
     */
    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> deleteFile(@Query("action") String set, @Query(value = "property", encoded = true) String property);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> snapshot(@Query("action") String get, @Query("property") String property, @Query("value") String value);

    /**
     * Like record and snapshot, the set methods from here on send action, property and value, and
     * Retrofit escapes value unless it is marked encoded.
     */
    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setVideoResolution(@Query("action") String set, @Query("property") String property, @Query("value") String value);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setImageResolution(@Query("action") String set, @Query("property") String property, @Query("value") String value);

    /**
     * getVideoClipTime, getCameraRecTime and getVideoType send action and property only, with no
     * value.
     */
    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> getVideoClipTime(@Query("action") String get, @Query("property") String property);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setDuration(@Query("action") String set, @Query("property") String property, @Query("value") String value);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> getCameraRecTime(@Query("action") String get, @Query("property") String property);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> getVideoType(@Query("action") String get, @Query("property") String property);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setVideoType(@Query("action") String set, @Query("property") String property, @Query("value") String value);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setFlicker(@Query("action") String set, @Query("property") String property, @Query("value") String value);

    /**
     * Repeating the property name yields four separate property parameters in argument order, for
     * example property=a&property=b&property=c&property=d after the action.
     */
    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> getWifiSet(@Query("action") String get, @Query("property") String wifiSet, @Query("property") String wifi_m, @Query("property") String wifi_de, @Query("property") String wifi_channel);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> getWifiSetPrepare(@Query("action") String get, @Query("property") String property);

    /**
     * Two property/value pairs share one request; parameters follow argument order, giving action,
     * property, value, property, value.
     */
    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setWifi(@Query("action") String get, @Query("property") String property, @Query(value = "value") String value, @Query(value = "property") String wifiProperty, @Query(value = "value") String wifiValue);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setStorage(@Query("action") String set, @Query("property") String property, @Query("value") String value);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setSag(@Query("action") String set, @Query("property") String property, @Query("value") String value);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setBeep(@Query("action") String set, @Query("property") String property, @Query("value") String value);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> getBeep(@Query("action") String set, @Query("property") String property);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setMute(@Query("action") String set, @Query("property") String property, @Query("value") String value);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> getMute(@Query("action") String set, @Query("property") String property);

    /**
     * value is sent pre-encoded here too, as with setValue.
     */
    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setTime(@Query("action") String set, @Query("property") String property, @Query(value = "value", encoded = true) String value);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setCaptureVolume(@Query("action") String set, @Query("property") String property, @Query("value") String value);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> getCaptureVolume(@Query("action") String get, @Query("property") String property);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setDefault(@Query("action") String set, @Query("property") String property, @Query("value") String value);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setEmer(@Query("action") String set, @Query("property") String property, @Query("value") String value);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> getLicense(@Query("action") String get, @Query("property") String property);

    /**
     * The first argument is named get, but as elsewhere it simply fills action.
     */
    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setLicense(@Query("action") String get, @Query("property") String property, @Query("value") String value);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setSSLY(@Query("action") String set, @Query("property") String property, @Query("value") String value);

    /**车道偏离报警(Lane Departure Warning System)*/
    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setLdws(@Query("action") String set, @Query("property") String property, @Query("value") String value);

    /**前方防撞报警(Forward Collision Warning System) */
    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setFcws(@Query("action") String set, @Query("property") String property, @Query("value") String value);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setExposure(@Query("action") String set, @Query("property") String property, @Query("value") String value);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setGesture(@Query("action") String set, @Query("property") String property, @Query("value") String value);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setCollision(@Query("action") String set, @Query("property") String property, @Query("value") String value);

    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> setMotion(@Query("action") String set, @Query("property") String property, @Query("value") String value);

    /**
     * getThumbPrepare and getThumbExit use the same action/property/value shape as the set calls.
     */
    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> getThumbPrepare(@Query("action") String get, @Query("property") String property, @Query("value") String value);
    @GET("/cgi-bin/Config.cgi/")
    Observable<Result<ResponseBody>> getThumbExit(@Query("action") String get, @Query("property") String property, @Query("value") String value);
    @GET("/thumb/{type}/{camera}/{name}")
    @Streaming
    Observable<Result<ResponseBody>> getNormalVideoThumb(@Path("type") String type, @Path("camera") String camera, @Path("name") String name);
}
