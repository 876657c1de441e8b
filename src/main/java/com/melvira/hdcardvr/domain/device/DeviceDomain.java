/*
 * Wraps the device HTTP calls behind three Retrofit-style interfaces and turns each reply into an
 * RxJava 1 Observable. Most methods emit the body as a String, and getVideoThumb and getThumb emit
 * a decoded Bitmap. Most calls go through mDeviceAPI, which setDeviceAPI can repoint at the second
 * DeviceAPI. The methods ending in 2 always use that second interface, and the sendCommand
 * overloads and getThumb use the LYDeviceAPI. Every mapping unwraps a Result and yields a value
 * only for status 200. Any other status, a transport failure, or a String read that throws
 * IOException emits a single null item instead of an error.
 */
package com.melvira.hdcardvr.domain.device;

import com.melvira.hdcardvr.CameraHost;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melvira.hdcardvr.data.device.DeviceAPI;
import com.melvira.hdcardvr.data.device.LYDeviceAPI;
import com.melvira.hdcardvr.domain.storage.LocalStorage;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.adapter.rxjava.Result;

import rx.Observable;
import rx.functions.Func1;

public class DeviceDomain {
    /**
     * Used by every method without a 2 suffix, apart from the sendCommand overloads and getThumb.
     * After setDeviceAPI("mstar2") this field holds the same object as mDeviceAPI2.
     */
    private DeviceAPI mDeviceAPI;
    /**
     * Only the three sendCommand overloads and getThumb go through this interface, so setDeviceAPI
     * never changes where they are sent.
     */
    private LYDeviceAPI mLYDeviceAPI;
    /**
     * getValue2, setValue2, getWifiSet2 and setWifi2 always read this field. It is also the value
     * copied into mDeviceAPI on the mstar2 switch.
     */
    private DeviceAPI mDeviceAPI2;
    private LocalStorage mStorage;

    private String mIp;

    /**
     * The two DeviceAPI arguments are positional: primary first, secondary third. Passing them the
     * other way round would send every unsuffixed method to the interface meant for the 2
     * variants. No argument is null-checked, so a null API fails only when a method that uses it
     * is called.
     */
    public DeviceDomain(DeviceAPI deviceAPI, LYDeviceAPI LYDeviceAPI, DeviceAPI deviceAPI2, LocalStorage storage, String ip) {
        mDeviceAPI = deviceAPI;
        mLYDeviceAPI = LYDeviceAPI;
        mDeviceAPI2 = deviceAPI2;
        mStorage = storage;
        mIp = ip;
    }

    /**
     * Only the exact, case-sensitive string "mstar2" switches, and any other value leaves
     * mDeviceAPI as it is. The switch is one-way: the first reference is overwritten and nothing
     * here restores it. A later call with another customer does not undo it. customer must be
     * non-null because equals is called on it.
     */
    public void setDeviceAPI(String customer) {
        if (customer.equals("mstar2")) {
            // From here on each unsuffixed method and its 2 counterpart, for example getValue and
            // getValue2, call the very same object.
            mDeviceAPI = mDeviceAPI2;
        }
    }

    /**
     * Sends through whichever interface mDeviceAPI holds at the moment of the call and maps each
     * Result the call emits to one String item. The methods below repeat this mapping, so the
     * rules noted here about status codes, nulls and exceptions hold for them as well.
     */
    public Observable<String> getValue(String action, String property) {
        // flatMap lets both branches return Observable.just. RxJava 1 allows just to carry null,
        // and that null is how failures reach subscribers instead of through onError.
        return mDeviceAPI.getValue(action, property).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                // With the Retrofit RxJava Result wrapper, a network or conversion failure arrives
                // as a Result whose response() is null, not as an error. This null check is what
                // folds such failures into a null item.
                Response response = responseBodyResult.response();
                // Only exactly 200 counts as success. A 201 or 204 reply takes the else branch and
                // emits null just like a 404 or a 500.
                if (response != null && response.code() == 200) {
                    // s is returned only after string() completes. The catch branch returns its
                    // own null, so the initial value is never emitted.
                    String s = null;
                    try {
                        // The raw Response type makes body() return Object, hence the cast.
                        // string() reads the whole body into memory and closes it, so the body can
                        // be consumed only once.
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        // A read failure is printed and mapped to null, so a subscriber cannot
                        // tell it apart from a non-200 status.
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    // Reached both when there is no Response at all and when the status is
                    // anything but 200. Those two cases emit the same null item.
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Write counterpart to getValue with the same routing through mDeviceAPI and the same 200-only
     * mapping. The emitted String is whatever text the device returns, and nothing here parses it
     * to see whether the value was accepted.
     */
    public Observable<String> setValue(String action, String property, String value) {
        return mDeviceAPI.setValue(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                // The only path that reads the body is a non-null Response with code 200. For
                // example, status 500 skips the read entirely and emits null at once.
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Exceptions other than IOException are not caught in this mapping, so
                        // they surface through flatMap as onError rather than as a null item.
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Same mapping as getValue but pinned to mDeviceAPI2. It reaches the second interface even if
     * setDeviceAPI was never called with mstar2.
     */
    public Observable<String> getValue2(String action, String property) {
        return mDeviceAPI2.getValue(action, property).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                // The status test here is identical to getValue, so the two variants differ only
                // in which interface object builds the request.
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Pinned to mDeviceAPI2 like getValue2. Before the mstar2 switch, setValue and setValue2 with
     * identical arguments can reach different interfaces; after it they behave identically.
     */
    public Observable<String> setValue2(String action, String property, String value) {
        return mDeviceAPI2.setValue(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    /**
     * Uses the current interface. The arguments are forwarded unchanged and in the given order.
     */
    public Observable<String> snapShot(String action, String property, String value) {
        // Exactly one item is emitted per Result the snapshot call delivers: the reply text for
        // status 200, otherwise null. Nothing here retries, so a failed request reaches the caller
        // only as that null String, never through onError.
        return mDeviceAPI.snapshot(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                // For example, a 503 reply lands in the else branch below and yields null, exactly
                // as a dropped connection would.
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Same shape as snapShot. property and value are forwarded exactly as the caller supplies
     * them.
     */
    public Observable<String> record(String action, String property, String value) {
        // The device reply is passed through as text without being parsed. Whether the command
        // took effect has to be read from that text or from a later getRecordStatus call.
        return mDeviceAPI.record(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                // The check is on the HTTP status alone, so a 200 reply whose text reports an
                // error still takes the success branch.
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Forwards action and property to the record status request. The reply is emitted as raw
     * text, or null on failure.
     */
    public Observable<String> getRecordStatus(String action, String property) {
        return mDeviceAPI.recordStatus(action, property).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                // A 200 reply with an empty body yields an empty String rather than null, so
                // callers face three outcomes: text, empty text and null.
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Takes no arguments, so the whole request is fixed by the interface method. The complete menu
     * reply is held in memory as one String by the mapping below.
     */
    public Observable<String> getDeviceMenu() {
        return mDeviceAPI.getDeviceMenu().flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        // string() decodes the bytes with the charset named in the reply's
                        // Content-Type and falls back to UTF-8 when none is given. A wrong header
                        // would therefore garble non-ASCII menu text.
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * The value parameter is used only to build the request.
     */
    public Observable<String> setVideoType(String action, String property, String value) {
        // Routed through mDeviceAPI, so once setDeviceAPI has switched to the mstar2 interface
        // this request goes there too. The same holds for every other method without a 2 suffix.
        return mDeviceAPI.setVideoType(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Forwards action and property unchanged. Same mapping as getValue.
     */
    public Observable<String> getVideoType(String action, String property) {
        // Whatever setVideoType stored is read back as raw text. Any comparison with the value
        // sent earlier has to be done by the caller on Strings.
        return mDeviceAPI.getVideoType(action, property).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * The parameter order is action, property, value, and it is forwarded in that order.
     */
    public Observable<String> setTime(String action, String property, String value) {
        // The time value travels as the String passed in. Its format is left entirely to the
        // caller, since nothing here builds, pads or validates it.
        return mDeviceAPI.setTime(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Takes action, property, value, in the same order as setTime, and forwards them in that order.
     */
    public Observable<String> setEmer(String action, String property, String value) {
        // Only the HTTP status is tested, so a 200 reply whose text reports a refusal still
        // arrives as that text rather than as null.
        return mDeviceAPI.setEmer(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Takes action, property, value, in the same order as setTime. The reply text is emitted unparsed.
     */
    public Observable<String> setMute(String action, String property, String value) {
        // value is sent as any String given; there is no boolean form here, so the caller chooses
        // the exact text the device expects.
        return mDeviceAPI.setMute(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        // An IOException while reading the reply is printed and swallowed. The
                        // subscriber receives null and onError is not called.
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Read counterpart to setMute. It takes only action and property.
     */
    public Observable<String> getMute(String action, String property) {
        // There is no value to send. The reply text is the only result, and interpreting it is
        // left to the caller.
        return mDeviceAPI.getMute(action, property).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    /**
     * Forwards action and property unchanged. The reply is raw text, or null on failure.
     */
    public Observable<String> getVideoClipTime(String action, String property) {
        // A request that fails before any response yields null, the same item a 404 would give, so
        // a null here does not say which of the two happened.
        return mDeviceAPI.getVideoClipTime(action, property).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    /**
     * Forwards action and property unchanged. The reply is raw text, or null on failure.
     */
    public Observable<String> getCameraRecTime(String action, String property) {
        // Each Result is mapped on its own, and the mapping keeps no state between calls, so
        // repeated polling builds no history in this class.
        return mDeviceAPI.getCameraRecTime(action, property).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    /**
     * Forwards action and property unchanged. Same mapping as getValue.
     */
    public Observable<String> getDeviceSet(String action, String property) {
        // The returned text is not cached in this class. Each call goes back to mDeviceAPI, so
        // every read costs one request.
        return mDeviceAPI.getDeviceSet(action, property).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    /**
     * From here the setters take action, property, value and forward them in that order.
     */
    public Observable<String> setVideoResolution(String action, String property, String value) {
        // value is forwarded as text with no check that the device supports it. An unsupported
        // resolution shows up only in the reply text, or as a non-200 status that turns into null.
        return mDeviceAPI.setVideoResolution(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Takes action, property, value, like setVideoResolution.
     */
    public Observable<String> setImageResolution(String action, String property, String value) {
        // Independent of setVideoResolution: each call sends one request, and nothing here keeps
        // the two resolution settings in step.
        return mDeviceAPI.setImageResolution(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Takes action, property, value. The value is forwarded as text, with no range check here.
     */
    public Observable<String> setDuration(String action, String property, String value) {
        // For example, passing "0" or "-5" still produces a request, and the outcome is whatever
        // the device replies.
        return mDeviceAPI.setDuration(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Takes action, property, value. Same mapping as getValue.
     */
    public Observable<String> setCollision(String action, String property, String value) {
        // Like the neighbouring setters it holds no state, so calling it twice with the same
        // arguments sends two identical requests.
        return mDeviceAPI.setCollision(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Takes action, property, value. Same mapping as getValue.
     */
    public Observable<String> setGesture(String action, String property, String value) {
        // value goes out unchanged, including null or an empty String. How such a request is built
        // is decided by the interface, not here.
        return mDeviceAPI.setGesture(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Takes action, property, value. Same mapping as getValue.
     */
    public Observable<String> setLdws(String action, String property, String value) {
        // mDeviceAPI is read when this method is called, not when the Observable is subscribed. A
        // setDeviceAPI call made afterwards does not redirect an Observable already obtained.
        return mDeviceAPI.setLdws(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Takes action, property, value. Same mapping as getValue.
     */
    public Observable<String> setFcws(String action, String property, String value) {
        // Each emitted item is exactly one String or null. For status or read failures no onError
        // reaches the subscriber.
        return mDeviceAPI.setFcws(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Takes action, property, value. Same mapping as getValue.
     */
    public Observable<String> setSag(String action, String property, String value) {
        // Every failure path in the mapping emits null, so a subscriber that dereferences the item
        // without a null check will fail on each of them.
        return mDeviceAPI.setSag(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Like its neighbours, this takes action, property, value, and it is forwarded in that order.
     */
    public Observable<String> setDefault(String action, String property, String value) {
        // A success here changes no field of this class. Any copy of device settings held
        // elsewhere is not touched by this method.
        return mDeviceAPI.setDefault(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Takes action, property, value. Same mapping as getValue.
     */
    public Observable<String> setStorage(String action, String property, String value) {
        // A 200 reply is buffered in full by string(), while any other status skips reading the
        // body and emits null straight away.
        return mDeviceAPI.setStorage(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Takes action, property, value. Same mapping as getValue.
     */
    public Observable<String> setMotion(String action, String property, String value) {
        // The emitted text is the device's reply, not an echo of value, so it need not match what
        // was sent.
        return mDeviceAPI.setMotion(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Takes action, property, value. Same mapping as getValue.
     */
    public Observable<String> setFlicker(String action, String property, String value) {
        // The same error folding applies: an IOException, a missing response and a non-200 status
        // all end up as one identical null item.
        return mDeviceAPI.setFlicker(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Takes action, property, value. Same mapping as getValue.
     */
    public Observable<String> setExposure(String action, String property, String value) {
        // Like the other setters it returns only the raw reply. A caller wanting the applied value
        // has to read it back with a separate request.
        return mDeviceAPI.setExposure(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Forwards action and property. The folder listing comes back as unparsed text.
     */
    public Observable<String> getFileFolder(String action, String property) {
        // Splitting the listing into entries is left to the caller, since this method does no
        // parsing at all.
        return mDeviceAPI.getFileFolder(action, property).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        // string() reads the whole listing into memory at once, so even a very
                        // long folder reply is held as a single String.
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    /**
     * count and from reach the request exactly as given. Nothing here checks them, so
     * negative or oversized values are sent as they are.
     */
    public Observable<String> getNormalFileList(String action, String property, String format, int count, int from) {
        // format, count and from follow action and property in that order. For example
        // getNormalFileList(a, p, f, 20, 40) sends 20 as count and 40 as from; swapping the two
        // ints at a call site would still compile.
        return mDeviceAPI.getNormalFileList(action, property, format, count, from).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Takes action, property, value. Same mapping as getValue.
     */
    public Observable<String> getThumbPrepare(String action, String property, String value) {
        // This sends one request and emits its reply. Nothing in this class ties it to
        // getThumbExit or to the thumbnail fetches, so any required order of those calls is kept
        // by the caller.
        return mDeviceAPI.getThumbPrepare(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Takes action, property, value, like getThumbPrepare, and forwards them in that
     * order.
     */
    public Observable<String> getThumbExit(String action, String property, String value) {
        // As with getThumbPrepare, nothing here tracks whether a prepare call came first. Each
        // call stands alone and emits its own reply or null.
        return mDeviceAPI.getThumbExit(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Argument names map onto the interface's own positions: getVideoThumb(n, c, t) calls
     * getNormalVideoThumb(t, c, n). The reply bytes are decoded straight from the body stream into
     * a Bitmap.
     */
    public Observable<Bitmap> getVideoThumb(String name, String camera, String type) {
        // the API takes the arguments in reverse order
        return mDeviceAPI.getNormalVideoThumb(type, camera, name).flatMap(new Func1<Result<ResponseBody>, Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    // Unlike the String methods, a null body is checked before reading. No
                    // IOException catch is needed because byteStream and decodeStream declare
                    // none.
                    if (response.body() != null) {
                        // BitmapFactory.decodeStream returns null when the bytes are not a
                        // decodable image, so a 200 reply carrying text also emits null. Decoding
                        // runs on whatever thread delivers the Result, since no scheduler is
                        // applied here.
                        Bitmap bitmap = BitmapFactory.decodeStream(((ResponseBody)response.body()).byteStream());
                        return Observable.just(bitmap);
                    }
                    // A 200 status without a body yields null as well, the same item a failed
                    // request produces.
                    return Observable.just(null);
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Forwards action and property. The reply text is emitted whether or not the device actually removed
     * anything.
     */
    public Observable<String> deleteFile(String action, String property) {
        // No local list is updated here. After a delete the caller has to request a fresh file
        // list to see the change.
        return mDeviceAPI.deleteFile(action, property).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    /**
     * Same paging arguments as getNormalFileList. count and from are not range-checked here.
     */
    public Observable<String> getEventFileList(String action, String property, String format, int count, int from) {
        // Same five-argument shape as getNormalFileList, forwarded to getEventFileList on
        // mDeviceAPI, and the reply is one unparsed String.
        return mDeviceAPI.getEventFileList(action, property, format, count, from).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    /**
     * Same paging arguments as getNormalFileList. count and from are not range-checked here.
     */
    public Observable<String> getParkingFileList(String action, String property, String format, int count, int from) {
        // This method keeps no paging state between calls, so fetching page after page means the
        // caller supplies each new count and from itself.
        return mDeviceAPI.getParkingFileList(action, property, format, count, from).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    /**
     * Same paging arguments as getNormalFileList. count and from are not range-checked here.
     */
    public Observable<String> getPhotoFileList(String action, String property, String format, int count, int from) {
        // Served by the same mDeviceAPI as the other list calls, so after the mstar2 switch all
        // four list methods move to the second interface together.
        return mDeviceAPI.getPhotoFileList(action, property, format, count, from).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    /**
     * Forwards action and property unchanged. Same mapping as getValue.
     */
    public Observable<String> getWifiSetPrepare(String action, String property) {
        // A separate request from getWifiSet. Nothing here records that it was sent, so any order
        // the device needs between the two is kept by the caller.
        return mDeviceAPI.getWifiSetPrepare(action, property).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    /**
     * Forwards the action and the four property strings in the same positions to getWifiSet on
     * mDeviceAPI, and emits the single reply as one String.
     */
    public Observable<String> getWifiSet(String action, String firstProperty, String secondProperty, String thirdProperty, String fourthProperty) {
        return mDeviceAPI.getWifiSet(action, firstProperty, secondProperty, thirdProperty, fourthProperty).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    /**
     * Always uses the second DeviceAPI. Before any mstar2 switch, getWifiSet and this method can
     * therefore return different replies for the same arguments.
     */
    public Observable<String> getWifiSet2(String action, String firstProperty, String secondProperty, String thirdProperty, String fourthProperty) {
        return mDeviceAPI2.getWifiSet(action, firstProperty, secondProperty, thirdProperty, fourthProperty).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    /**
     * Uses the current interface. action, property, value, secondProperty and secondValue are
     * forwarded unchanged.
     */
    public Observable<String> setWifi(String action, String property, String value, String secondProperty, String secondValue) {
        // The two property and value pairs are passed positionally. Swapping secondProperty and
        // value at a call site compiles but changes the request that is sent.
        return mDeviceAPI.setWifi(action, property, value, secondProperty, secondValue).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    /**
     * Pinned to mDeviceAPI2. Until setDeviceAPI switches, setWifi and setWifi2 with identical
     * arguments can reach different interfaces.
     */
    public Observable<String> setWifi2(String action, String property, String value, String secondProperty, String secondValue) {
        return mDeviceAPI2.setWifi(action, property, value, secondProperty, secondValue).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Takes action, property, value. Same mapping as getValue.
     */
    public Observable<String> setBeep(String action, String property, String value) {
        // value is forwarded as given; no on/off mapping happens here, so the caller supplies the
        // exact text the request needs.
        return mDeviceAPI.setBeep(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Read counterpart to setBeep. It takes only action and property.
     */
    public Observable<String> getBeep(String action, String property) {
        // Only the status decides between text and null. An unexpected reply body still comes
        // through as text for the caller to check.
        return mDeviceAPI.getBeep(action, property).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    /**
     * Takes action, property, value. Same mapping as getValue.
     */
    public Observable<String> setCaptureVolume(String action, String property, String value) {
        // value is passed as a String, so any numeric level must be converted by the caller first,
        // and no range is enforced here.
        return mDeviceAPI.setCaptureVolume(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }
    /**
     * Read counterpart to setCaptureVolume. It takes only action and property.
     */
    public Observable<String> getCaptureVolume(String action, String property) {
        // Reads through the same mDeviceAPI as setCaptureVolume, so after a switch both the write
        // and the read go to the second interface.
        return mDeviceAPI.getCaptureVolume(action, property).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    /**
     * Takes action, property, value. Same mapping as getValue.
     */
    public Observable<String> setSSLY(String action, String property, String value) {
        // Three Strings forwarded in order to setSSLY on mDeviceAPI. The reply text, or null on
        // any failure, is the only result.
        return mDeviceAPI.setSSLY(action, property, value).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    /**
     * The parameters are named cmd, par and str instead of action, property and value. They are
     * still forwarded in the same positional order to setLicense on mDeviceAPI.
     */
    public Observable<String> setLicense(String cmd, String par, String str) {
        return mDeviceAPI.setLicense(cmd, par, str).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    /**
     * Takes two arguments, cmd and str, and forwards both unchanged. The reply is emitted raw, so
     * any check of its content is left to the caller.
     */
    public Observable<String> getLicense(String cmd, String str) {
        return mDeviceAPI.getLicense(cmd, str).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    /**
     * Uses the LYDeviceAPI, which takes two ints instead of the action and property Strings, so
     * setDeviceAPI has no effect on any sendCommand overload.
     */
    public Observable<String> sendCommand(int custom, int cmd) {
        return mLYDeviceAPI.setCommand(custom, cmd).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    /**
     * Java picks the overload from the static type of the third argument. sendCommand(1, 2, "5")
     * comes here and sendCommand(1, 2, 5) goes to the int overload below.
     */
    public Observable<String> sendCommand(int custom, int cmd, String data) {
        return mLYDeviceAPI.setCommand(custom, cmd, data).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    /**
     * The int data overload. A value held in a String variable would not reach it, since overload
     * choice is made at compile time.
     */
    public Observable<String> sendCommand(int custom, int cmd, int data) {
        return mLYDeviceAPI.setCommand(custom, cmd, data).flatMap(new Func1<Result<ResponseBody>, Observable<String>>() {
            @Override
            public Observable<String> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    String s = null;
                    try {
                        s = ((ResponseBody) response.body()).string();
                        return Observable.just(s);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return Observable.just(null);
                    }
                }
                else {
                    return Observable.just(null);
                }
            }
        });
    }

    public Observable<Bitmap> getThumb(String path, int width, int height) {
        return mLYDeviceAPI.getThumb("http://" + CameraHost.of("192.168.1.254") + path, width, height).flatMap(new Func1<Result<ResponseBody>, Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call(Result<ResponseBody> responseBodyResult) {
                Response response = responseBodyResult.response();
                if (response != null && response.code() == 200) {
                    // The body is checked for null before decoding, the same guard as in
                    // getVideoThumb.
                    if (response.body() != null) {
                        // decodeStream returns null for bytes it cannot decode, so a 200 reply
                        // that is not an image also emits null rather than an error.
                        Bitmap bitmap = BitmapFactory.decodeStream(((ResponseBody)response.body()).byteStream());
                        return Observable.just(bitmap);
                    }
                    return Observable.just(null);
                }
                else {
                    return Observable.just(null);
                }
                }
        });
    }
}
