/*
 * Retrofit calls to a device server that takes numeric custom and cmd codes on its root path, with
 * overloads that add an int par or a String str.
 */
package com.melvira.hdcardvr.data.device;

import okhttp3.ResponseBody;

import retrofit2.adapter.rxjava.Result;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

public interface LYDeviceAPI {
    @GET("/")
    Observable<Result<ResponseBody>> setCommand(@Query("custom") int custom, @Query("cmd") int cmd);

    @GET("/")
    Observable<Result<ResponseBody>> setCommand(@Query("custom") int custom, @Query("cmd") int cmd, @Query("par") int par);

    @GET("/")
    Observable<Result<ResponseBody>> setCommand(@Query("custom") int custom, @Query("cmd") int cmd, @Query("str") String str);

    @Streaming
    @GET
    Observable<Result<ResponseBody>> getThumb(@Url String fileUrl, @Query("custom") int custom, @Query("cmd") int cmd);
}
