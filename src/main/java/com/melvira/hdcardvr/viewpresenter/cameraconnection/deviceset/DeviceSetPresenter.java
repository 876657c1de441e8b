/*
 * Drives the camera settings screen: most public methods send one get or set request through a
 * DeviceDomain and hand the result to the DeviceSetView. Each request runs on the RxJava IO
 * scheduler, and its reply is delivered on the Android main thread. Replies are text lines. A
 * request succeeds only when the first line is "0" and the second is "OK"; getters then take the
 * value after "=" on the third line. getDeviceMenu instead parses an XML reply with PullXMLUtils
 * and keeps its version in mVersion. The DeviceDomain is fetched from the injected
 * DeviceConnectionDomain on the first call of any method and reused after that.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.util.Log;

import com.melvira.hdcardvr.domain.DeviceConnectionDomain;
import com.melvira.hdcardvr.domain.device.DeviceDomain;
import com.melvira.hdcardvr.domain.device.camera.DeviceMenu;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.pullxmlutils.PullXMLUtils;
import com.melvira.support.mvp.BaseMvpPresenter;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Public methods return at once without keeping their subscriptions. Results arrive later on the
 * main thread through DeviceSetView callbacks, so two calls in a row may report back in either
 * order.
 */
public class DeviceSetPresenter extends BaseMvpPresenter<DeviceSetView> {
    /**
     * Assigned by injection. It is read only while mDeviceDomain is still null, so it must be in
     * place before the first public call of any kind.
     */
    @Inject
    DeviceConnectionDomain mDeviceConnectionDomain;

    /**
     * Written on the IO thread inside getDeviceMenu's flatMap. Each non-null menu reply overwrites
     * it with the version read from that reply's parser.
     */
    private String mVersion;

    private static final String TAG = "DeviceSetPresenter";
    /**
     * Set lazily from mDeviceConnectionDomain's device info and never reassigned afterwards. A
     * later change to the connection's device info does not reach this presenter.
     */
    private DeviceDomain mDeviceDomain;

    /**
     * Fetches the camera menu as XML text, parses it into DeviceMenu entries and gives the list to
     * the view. A null reply reaches the view as a null list rather than as an error.
     */
    public void getDeviceMenu() {
        // Same lazy lookup as every other public method. Whichever method runs first decides which
        // DeviceDomain all later calls use.
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        // The flatMap runs on the thread chosen by subscribeOn, so XML parsing happens on the IO
        // scheduler and not on the main thread.
        mDeviceDomain.getDeviceMenu().flatMap(new Func1<String, Observable<List<DeviceMenu>>>() {
            @Override
            public Observable<List<DeviceMenu>> call(String s) {
                if (s != null) {
                    Log.i(TAG, " getDeviceMenu onNext: " + s);
                    // A new parser for each reply. mVersion is read from this same instance right
                    // after PullXmlParser returns.
                    PullXMLUtils pullXMLUtils = new PullXMLUtils();
                    List<DeviceMenu> list = pullXMLUtils.PullXmlParser(s);
                    mVersion=pullXMLUtils.getmVersion();
                    Log.i(TAG, "onNext: "+mVersion);

                    return Observable.just(list);
                } else {
                    // RxJava 1 accepts a null item here, so onNext below receives null and
                    // forwards it unchanged to the view's getDeviceMenu.
                    return Observable.just(null);

                }

            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<DeviceMenu>>() {
                    // Completion needs no handling in any subscriber of this class; all view
                    // updates happen in onNext or onError.
                    @Override
                    public void onCompleted() {

                    }

                    // Errors from the menu request are printed and reported through setFailed.
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        getMvpView().setFailed();
                    }

                    @Override
                    public void onNext(List<DeviceMenu> menus) {
                        // Runs on the main thread because of observeOn, so the view may update its
                        // widgets directly.
                        getMvpView().getDeviceMenu(menus);

                    }
                });

    }

    /**
     * Reads one setting by key. The key "UserSetMerge" is decoded and reported through getLicense;
     * any other key is reported through getSetting together with its value.
     */
    public void getValue(final String value) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        // The key is sent with the "get" verb. The reply is expected as text lines, with the
        // status lines first and the "key=value" line third.
        mDeviceDomain.getValue("get", value)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only printed. Neither getSetting nor getLicense is called, so
                        // the view is not told the read failed.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "get onNext: "+s);

                            // Decodes the same way as getLicense() further down, so a change to
                            // that format has to be made in both places.
                            if (value.equals("UserSetMerge")) {
                                String number = " ";
                                // Split on the platform line separator. A reply of "0", "OK",
                                // "key=1234567" yields three entries, and str[2] carries the
                                // value.
                                String[] str = s.split(System.getProperty("line.separator"));
                                if (str[0].equals("0") && str[1].equals("OK")) {

                                    // Splitting "key=1234567" on "=" gives ["key", "1234567"].
                                    // Only the part between the first "=" and any second "=" is
                                    // kept.
                                    String[] strings = str[2].split("=");
                                    if (strings.length >= 2) {
                                        number = strings[1];
                                    }

                                    // An all-zero seven-character value is shown as a single space
                                    // instead of being passed through Num2License.
                                    if (number.equals("0000000")) {
                                        getMvpView().getLicense(" ");
                                    } else {
                                        // The first two characters go through
                                        // DeviceTransform.Num2License and the rest is appended
                                        // unchanged. For "1234567" that is Num2License("12") +
                                        // "34567".
                                        number = DeviceTransform.Num2License(number.substring(0, 2)) + number.substring(2, number.length());
                                        Log.i(TAG, "onNext: " + number);
                                        getMvpView().getLicense(number);
                                    }

                                }else {
                                    // Any status other than "0" followed by "OK" also shows as a
                                    // single space.
                                    getMvpView().getLicense(" ");
                                }


                            }else {
                                // Stays a single space when the status is not "0"/"OK" or when the
                                // third line has no "=". The view receives that space in place of
                                // a value.
                                String time = " ";
                                String[] str = s.split(System.getProperty("line.separator"));
                                if (str[0].equals("0") && str[1].equals("OK")) {
                                    String[] strings = str[2].split("=");
                                    if (strings.length >= 2) {
                                        time = strings[1];
                                    }
                                }
                                // Unlike the license branch, getSetting is called on every
                                // non-null reply, failed or not. The view has to treat " " as no
                                // value; for example, reply "1", "ERR" gives getSetting(key, " ").
                                getMvpView().getSetting(value, time);

                            }

                        }
                    }
                });
    }


    /**
     * Sets any key through the domain's setVideoResolution call, with the caller's key in place of
     * "Videores". The reply is only logged, so the view hears nothing either way.
     */
    public void setValue(final String value, String val) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setVideoResolution("set", value, val)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "set onNext: "+s);
                        }
                    }
                });
    }


    /**
     * Requests every key matching "Camera.Menu.*" and gives the view the whole reply split into
     * lines. No "0"/"OK" check is made here, unlike getValue2.
     */
    public void getDeviceSet() {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.getDeviceSet("get", "Camera.Menu.*")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "getDeviceSet onNext: "+s);
                            // For a reply "0", "OK", "a=1", "b=2", the view receives all four
                            // entries, with the status lines first.
                            String []str=s.split(System.getProperty("line.separator"));
                            Log.i(TAG, "onNext: "+str.length);
                            getMvpView().getDeviceSet(str);

                        }
                    }
                });
    }

    /**
     * Sets Videores and reports the outcome together with the requested value. This lets the view
     * show the new resolution only once the camera answers 0/OK.
     */
    public void setVideoResolution(final String res) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setVideoResolution("set", "Videores", res)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "set res onNext: "+s);

                            String []str=s.split(System.getProperty("line.separator"));
                            // The success test shared by the setters is first line "0" and second
                            // line "OK". The comparison is case-sensitive, so "ok" counts as
                            // failure.
                            if (str[0].equals("0")&&str[1].equals("OK")){

                                getMvpView().setResolution(true,res);

                            }else {
                                getMvpView().setResolution(false,res);

                            }

                        }
                    }
                });
    }

    /**
     * Sets the LoopingVideo key. The view's setDuration gets the outcome and the requested value,
     * the same callback setValue2 uses for this key.
     */
    public void setDuration(final String res) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setDuration("set", "LoopingVideo", res)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "set duration onNext: "+s);
                            String []str=s.split(System.getProperty("line.separator"));
                            if (str[0].equals("0")&&str[1].equals("OK")){

                                getMvpView().setDuration(true,res);

                            }else {
                                getMvpView().setDuration(false,res);

                            }


                        }
                    }
                });
    }

    /**
     * Sets the Parking key but reports through the view's setGsensor callback. setValue2 makes the
     * same pairing for "Parking".
     */
    public void setCollision(final String res) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setCollision("set", "Parking", res)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "set Parking onNext: "+s);

                            String []str=s.split(System.getProperty("line.separator"));
                            if (str[0].equals("0")&&str[1].equals("OK")){

                                getMvpView().setGsensor(true,res);

                            }else {
                                getMvpView().setGsensor(false,res);

                            }

                        }
                    }
                });
    }


    /**
     * Sets Imageres. The reply is only logged and no view callback follows, for success or
     * failure.
     */
    public void setImageResolution(String resolution) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setImageResolution("set", "Imageres", resolution)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "set res onNext: "+s);

                        }
                    }
                });
    }

    /**
     * Sets MTD. The reply is only logged, so the view is not told the outcome.
     */
    public void setMotion(String value) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setMotion("set", "MTD", value)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "set motion onNext: "+s);

                        }
                    }
                });
    }

    /**
     * Sets Flicker. The reply is only logged, so the view is not told whether the camera accepted
     * it.
     */
    public void setFlicker(String value) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setFlicker("set", "Flicker", value)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "set flicker onNext: "+s);

                        }
                    }
                });
    }


    /**
     * Sets Exposure. On success the view gets the requested value; on any other reply it gets a
     * single space, which is how it tells the two apart.
     */
    public void setExposure(final String value) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setExposure("set", "Exposure", value)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "set exposure onNext: "+s);

                            String []str=s.split(System.getProperty("line.separator"));
                            if (str[0].equals("0")&&str[1].equals("OK")){

                                getMvpView().setExposure(value);

                            }else {
                                getMvpView().setExposure(" ");

                            }

                        }
                    }
                });
    }

    /**
     * Sets GeneralSwitch and reports only a boolean to setGesture. The value is not passed back.
     */
    public void setGesture(final String value) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setGesture("set", "GeneralSwitch", value)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "set Gesture onNext: "+s);

                            String []str=s.split(System.getProperty("line.separator"));
                            if (str[0].equals("0")&&str[1].equals("OK")){
                                getMvpView().setGesture(true);

                            }else {

                                getMvpView().setGesture(false);

                            }

                        }
                    }
                });
    }

    /**
     * Sets LDWS and reports the outcome as a boolean. A null reply produces no callback.
     */
    public void setLDWS(final String value) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setLdws("set", "LDWS", value)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "set setLDWS onNext: "+s);
                            String []str=s.split(System.getProperty("line.separator"));
                            if (str[0].equals("0")&&str[1].equals("OK")){
                                getMvpView().setLDWS(true);

                            }else {

                                getMvpView().setLDWS(false);

                            }

                        }
                    }
                });
    }

    /**
     * Sets FCWS and reports the outcome as a boolean. A null reply produces no callback.
     */
    public void setFCWS(final String value) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setFcws("set", "FCWS", value)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "set setFCWS onNext: "+s);
                            String []str=s.split(System.getProperty("line.separator"));
                            if (str[0].equals("0")&&str[1].equals("OK")){

                                getMvpView().setFCWS(true);

                            }else {

                                getMvpView().setFCWS(false);

                            }

                        }
                    }
                });
    }

    /**
     * Sets CameraSag and reports the outcome to setSAG as a boolean.
     */
    public void setSAG(final String value) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setSag("set", "CameraSag", value)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "set setSAG onNext: "+s);

                            String []str=s.split(System.getProperty("line.separator"));
                            if (str[0].equals("0")&&str[1].equals("OK")){
                                getMvpView().setSAG(true);

                            }else {

                                getMvpView().setSAG(false);

                            }

                        }
                    }
                });
    }

    /**
     * Sends the caller's value under TimeSettings as given, with no check of its form here. The
     * view's setsynTime gets the outcome.
     */
    public void setTime(String value) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setTime("set", "TimeSettings", value)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "setTime onNext: "+s);
                            String []str=s.split(System.getProperty("line.separator"));
                            if (str[0].equals("0")&&str[1].equals("OK")){
                                getMvpView().setsynTime(true);

                            }else {

                                getMvpView().setsynTime(false);

                            }
                        }
                    }
                });
    }

    /**
     * Sends FactoryReset with the fixed argument "Camera". Here, as with other setters, an error
     * is only printed.
     */
    public void setDefault() {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setDefault("set", "FactoryReset", "Camera")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "set setDefault onNext: "+s);

                            String []str=s.split(System.getProperty("line.separator"));
                            if (str[0].equals("0")&&str[1].equals("OK")){

                                getMvpView().setDefault(true);

                            }else {

                                getMvpView().setDefault(false);

                            }
                        }
                    }
                });
    }

    /**
     * Sends "format" under SD0. The view's setStorageSD reports whether the camera answered 0/OK.
     */
    public void setStorage() {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setStorage("set", "SD0", "format")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "set setStorage onNext: "+s);

                            String []str=s.split(System.getProperty("line.separator"));
                            if (str[0].equals("0")&&str[1].equals("OK")){

                                getMvpView().setStorageSD(true);

                            }else {

                                getMvpView().setStorageSD(false);

                            }
                        }
                    }
                });
    }

    /**
     * Sets SoundIndicator and reports the outcome to setBeep.
     */
    public void setBeep(String beep) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setBeep("set", "SoundIndicator", beep)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "set setBeep onNext: "+s);

                            String []str=s.split(System.getProperty("line.separator"));
                            if (str[0].equals("0")&&str[1].equals("OK")){

                                getMvpView().setBeep(true);

                            }else {

                                getMvpView().setBeep(false);

                            }
                        }
                    }
                });
    }

    /**
     * Sets SoundRecord and reports the outcome to setCaptureVolume.
     */
    public void setCaptureVolume(String vol) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setCaptureVolume("set", "SoundRecord", vol)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "set setCaptureVolume onNext: "+s);

                            String []str=s.split(System.getProperty("line.separator"));
                            if (str[0].equals("0")&&str[1].equals("OK")){

                                getMvpView().setCaptureVolume(true);

                            }else {

                                getMvpView().setCaptureVolume(false);

                            }
                        }
                    }
                });
    }

    /**
     * Sets VideoTimeLapse and reports the outcome with the requested value to setSSLY.
     */
    public void setSSLY(final String vol) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setSSLY("set", "VideoTimeLapse", vol)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "set setSSLY onNext: "+s);

                            String []str=s.split(System.getProperty("line.separator"));
                            if (str[0].equals("0")&&str[1].equals("OK")){

                                getMvpView().setSSLY(true,vol);

                            }else {

                                getMvpView().setSSLY(false,vol);

                            }

                        }else {
                                // The only dedicated setter here that also reports failure on a
                                // null reply; the others ignore a null reply.
                                getMvpView().setSSLY(false,vol);

                            }
                    }
                });
    }

    /**
     * Sends the caller's string unchanged under UserSetMerge. No Num2License step is applied on
     * the way out, unlike the decoding in getLicense.
     */
    public void setLicense(String vol) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setLicense("set", "UserSetMerge", vol)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only printed, so the view gets no setLicense call.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "set setLicense onNext: "+s);
                            String []str=s.split(System.getProperty("line.separator"));
                            if (str[0].equals("0")&&str[1].equals("OK")){

                                getMvpView().setLicense(true);

                            }else {

                                getMvpView().setLicense(false);

                            }

                        }
                    }
                });
    }

    /**
     * Reads UserSetMerge and decodes it the same way as getValue("UserSetMerge"). This method uses
     * the domain's getLicense call instead of getValue.
     */
    public void getLicense() {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.getLicense("get", "UserSetMerge")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            String number=" ";
                            // With reply "0", "OK", "key=0000000", the view gets " ". With "0",
                            // "OK", "key=1234567", it gets Num2License("12") + "34567".
                            String []str=s.split(System.getProperty("line.separator"));
                            if (str[0].equals("0")&&str[1].equals("OK")){

                                String []strings=str[2].split("=");
                                if (strings.length >= 2) {
                                    number=strings[1];
                                }
                                if (number.equals("0000000")){
                                    getMvpView().getLicense(" ");

                                }else {
                                    number=DeviceTransform.Num2License(number.substring(0,2))+number.substring(2,number.length());
                                    Log.i(TAG, "onNext: "+number);
                                    getMvpView().getLicense(number);

                                }

                            }else {
                                getMvpView().getLicense(" ");

                            }
                        }
                    }
                });

    }

    /**
     * Sends AppInterface through setValue. Both the reply and any error are only logged, with no
     * view callback.
     */
    public void setAppInterface(String val) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setValue("set", "AppInterface",  val)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i(TAG, "onError: setAppInterface ");
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "onNext: setAppInterface "+s);
                        }
                    }
                });
    }

    /**
     * Sets Volume. On success the view gets the requested value, and on a non-OK reply a single
     * space, as setExposure does.
     */
    public void setVolume(final String val) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setValue("set", "Volume",  val)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i(TAG, "onError: setVolume ");
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "onNext: setVolume "+s);
                            String []str=s.split(System.getProperty("line.separator"));
                            if (str[0].equals("0")&&str[1].equals("OK")){
                                getMvpView().setVolume(val);

                            }else {

                                getMvpView().setVolume(" ");

                            }
                        }
                    }
                });
    }

    /**
     * Reads a caller-chosen key through getValue2. The split reply goes to getDeviceSet only when
     * it is 0/OK; a non-OK reply produces no view call, while a null reply or an error calls
     * setFailed.
     */
    public void getValue2(String s) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        // delay holds each reply for 1000 ms before it moves on to the main thread. The request
        // itself is sent without waiting.
        mDeviceDomain.getValue2("get", s)
                .delay(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        getMvpView().setFailed();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "get onNext: ");
                            Log.i(TAG, s);

                                // The status lines stay in the array given to the view, just as
                                // getDeviceSet passes them.
                                String []str=s.split(System.getProperty("line.separator"));
                                if (str[0].equals("0")&&str[1].equals("OK")){
                                    getMvpView().getDeviceSet(str);
                                }
                        }else {

                            getMvpView().setFailed();
                        }

                    }
                });
    }


    /**
     * Points the settings that have no "2" variant (watermark, gesture, FCWS, LDWS) at the camera
     * family's address, as FilePresenter.setDeviceDomain does for the file screens.
     */
    public void setDeviceType(String deviceType) {
        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setDeviceAPI(deviceType);
    }

    /**
     * Sends any key through setValue2 and maps the reply back onto the dedicated setters' view
     * callbacks by key name. type must be one of the short keys in the switch below for success to
     * reach the view.
     */
    public void setValue2(final String type ,final String value) {

        if (mDeviceDomain == null)
            mDeviceDomain =  mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        mDeviceDomain.setValue2("set", type, value)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // An error on a FactoryReset request is only printed. An error for any
                        // other key reaches the view as setFailed.
                        if (type.equals("FactoryReset")){

                        }else {
                            getMvpView().setFailed();

                        }
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "set onNext: "+s);
                            String []str=s.split(System.getProperty("line.separator"));
                            if (str[0].equals("0")&&str[1].equals("OK")){
                                // Only the type keys listed here have a success callback; any
                                // other key the camera accepts finishes with no view call. These
                                // are short keys such as "LoopingVideo", as setDuration sends too.
                                switch (type){
                                    case  "LoopingVideo":
                                        // Reports the requested value along with success, as
                                        // setDuration does.
                                        getMvpView().setDuration(true,value);
                                        break;
                                    case "Parking":
                                        // Parking success maps to setGsensor, the same callback
                                        // setCollision uses.
                                        getMvpView().setGsensor(true,value);
                                        break;
                                    case "Videores":
                                        getMvpView().setResolution(true,value);
                                        break;
                                    case "SoundIndicator":
                                        getMvpView().setBeep(true);
                                        break;
                                    case "SoundRecord":
                                        getMvpView().setCaptureVolume(true);
                                        break;
                                    case "VideoTimeLapse":
                                        getMvpView().setSSLY(true,value);
                                        break;
                                    // SD0 success maps to setStorageSD, matching setStorage, which
                                    // sends "format" under this key.
                                    case "SD0":
                                        getMvpView().setStorageSD(true);
                                        break;
                                    // FactoryReset success maps to setDefault, the callback used
                                    // by setDefault() above.
                                    case "FactoryReset":
                                        getMvpView().setDefault(true);
                                        break;
                                    // Exposure and Volume report the value itself on success. On
                                    // failure they go to setFailed, not the single space their
                                    // dedicated setters send.
                                    case "Exposure":
                                        getMvpView().setExposure(value);
                                        break;
                                    case "Volume":
                                        getMvpView().setVolume(value);
                                        break;
                                    default:
                                        break;
                                }
                            }else {
                                // On a non-OK reply, only Videores and VideoTimeLapse get their
                                // own false callback with the value. Every other key, FactoryReset
                                // included, falls through to setFailed.
                                switch (type){
                                    case "Videores":
                                        getMvpView().setResolution(false,value);
                                        break;
                                    case "VideoTimeLapse":
                                        getMvpView().setSSLY(false,value);
                                        break;
                                    default:
                                        getMvpView().setFailed();
                                        break;
                                }
                            }
                        } else {
                            // A null reply counts as failure for every key and always reaches the
                            // view as setFailed.
                            getMvpView().setFailed();
                        }
                    }
                });
    }
}
