/*
 * Sends commands to a connected device through a DeviceDomain and reports each result to a
 * PreviewView on the Android main thread. Every request method first takes the DeviceDomain from
 * the injected DeviceConnectionDomain if it is not yet cached. It then builds an RxJava 1
 * observable that is subscribed on the io scheduler and observed on the main thread, and turns the
 * reply into a view callback. Two reply styles are handled: line-based text, where a first line
 * "0" and a second line "OK" mean success and later lines hold key=value pairs, and replies from
 * sendCommand, which PullXMLUtils parses into LYCommand objects. The mCaptureSuccess field is
 * shared between stages of the setLYCapture chain and its final subscriber.
 */
package com.melvira.hdcardvr.viewpresenter.preview;

import android.util.Log;

import com.melvira.hdcardvr.domain.DeviceConnectionDomain;
import com.melvira.hdcardvr.domain.device.DeviceDomain;
import com.melvira.hdcardvr.domain.device.command.LYCommand;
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

public class PreviewPresenter extends BaseMvpPresenter<PreviewView> {
    /**
     * Log tag used by all of this presenter's Log calls.
     */
    private static final String TAG = "PreviewPresenter";
    /**
     * Source of the active device. It must be injected before any request method runs, because
     * each of them dereferences it while mDeviceDomain is still null.
     */
    @Inject
    DeviceConnectionDomain mDeviceConnectionDomain;
    /**
     * Cached device handle, filled on the first request from
     * mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain() and reused afterwards. Once it is
     * set, a different device later held by the connection domain is not picked up by this
     * presenter.
     */
    private DeviceDomain mDeviceDomain;
    //拍照成功标志
    private boolean mCaptureSuccess=false;

    /**
     * Does no setup. mDeviceConnectionDomain is filled by field injection after construction, and
     * mDeviceDomain stays null until the first request.
     */
    public PreviewPresenter() {
    }
    /**
     * Sends the text command set/Video/capture. If the reply's first line is "0" and its second is
     * "OK", the view gets snapShot(true); any other non-null reply gives false. Errors are only
     * printed, so the view gets no callback then, and a null reply is skipped.
     */
    public void snapShot() {
        // The same lazy fetch opens every request method, so any of them can be the first call. If
        // the injected field is still null, this line throws a NullPointerException.
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        // The request runs on the io scheduler and its results are delivered on the Android main
        // thread, so the getMvpView() calls in the subscriber run on the UI thread.
        mDeviceDomain.snapShot("set", "Video", "capture")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The error is only printed. The view keeps its previous state and is not
                        // told that the capture failed.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "snapShot onNext: " + s);
                            // On Android the line separator is "\n". A reply "0\nOK" therefore
                            // splits into ["0", "OK"] and leads to snapShot(true).
                            String[] results = s.split(System.getProperty("line.separator"));
                            if (results[0].equals("0") && results[1].equals("OK")) {
                                getMvpView().snapShot(true);
                            } else {
                                getMvpView().snapShot(false);
                            }
                        }
                    }
                });

    }

    /**
     * Sends set/Video/record, the same text that stopRecord sends. The state argument is not sent
     * to the device: once a non-null reply arrives, whatever its content, it is passed back
     * unchanged through setRecordState(state). Errors are logged without a view callback.
     */
    public void setRecordState(boolean state) {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.record("set", "Video", "record")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.d(TAG, "onError: setRecordState");
                    }

                    @Override
                    public void onNext(String s) {
                        Log.i(TAG, "record onNext: " + s);
                        // Only a null reply is filtered out. A reply that reports failure still
                        // leads to the view being told that the state changed.
                        if (s != null) {
                            getMvpView().setRecordState(state);
                        }
                    }
                });
    }

    /**
     * Sends the same set/Video/record command as setRecordState. On any non-null reply it hands
     * value back through stopRecord(value); the reply text is logged but not checked for "0" and
     * "OK".
     */
    public void stopRecord(boolean isMunual, String value) {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.record("set", "Video", "record")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.d(TAG, "onError: setRecordState");
                    }

                    @Override
                    public void onNext(String s) {
                        Log.i(TAG, "stop record onNext: " + s);
                        if (s != null) {
                            getMvpView().stopRecord(value);
                        }
                    }
                });
    }

    /**
     * Queries the key Camera.Preview.MJPEG.status.record and passes the text after "=" on the
     * reply's last line to getRecordStatus. For example, a reply ending in "...status.record=abc"
     * gives "abc".
     */
    public void getRecordStatus() {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.getRecordStatus("get", "Camera.Preview.MJPEG.status.record")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .timeout(2000, TimeUnit.MILLISECONDS)
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // Any failure, including the timeout, is reported to the view as the
                        // status "Standby" rather than as an error. The view therefore treats an
                        // unreachable device as a standby one.
                        getMvpView().getRecordStatus("Standby");
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            String[] results = s.split(System.getProperty("line.separator"));
                            // The code takes the last line, splits it on "=" and keeps index 1.
                            // For example, "k=a=b" gives "a". This path does not check for "0" and
                            // "OK" first.
                            String currentState = results[results.length - 1].split("=")[1];
                            getMvpView().getRecordStatus(currentState);
                        }
                    }
                });
    }

    /**
     * Sets Camera.Preview.Source.1.Camid to type and reports true or false to setVideoType, using
     * the same "0"/"OK" check as snapShot. Errors produce no callback.
     */
    public void setVideoType(String type) {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.setVideoType("set", "Camera.Preview.Source.1.Camid", type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((new Subscriber<String>() {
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
                            Log.i(TAG, "setVideoType onNext: " + s);
                            String[] results = s.split(System.getProperty("line.separator"));
                            if (results[0].equals("0") && results[1].equals("OK")) {
                                getMvpView().setVideoType(true);
                            } else {
                                getMvpView().setVideoType(false);
                            }
                        }
                    }
                }));
    }

    /**
     * Reads the same Camid key. On a "0"/"OK" reply, the value after "=" on the last line goes to
     * getVideoType; for any other reply null is passed, so the view can tell a rejected read from
     * a real value.
     */
    public void getVideoType() {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.getVideoType("get", "Camera.Preview.Source.1.Camid")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((new Subscriber<String>() {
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
                            Log.i(TAG, "setVideoType onNext: " + s);
                            String[] results = s.split(System.getProperty("line.separator"));
                            if (results[0].equals("0") && results[1].equals("OK")) {
                                // The value is taken from the last line, not from a fixed index. A
                                // reply "0\nOK\nCamera.Preview.Source.1.Camid=x" therefore yields
                                // "x".
                                String value = results[results.length - 1];
                                Log.i(TAG, "onNext: " + value);
                                getMvpView().getVideoType(value.split("=")[1]);
                            } else {
                                getMvpView().getVideoType(null);
                            }
                        }
                    }
                }));
    }

    /**
     * Sends set/TimeSettings with the given time string. It calls setTime() on any non-null reply
     * without checking the status, and errors are only printed.
     */
    public void setTime(String time) {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.setTime("set", "TimeSettings", time)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((new Subscriber<String>() {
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
                            Log.i(TAG, "setTime onNext: " + s);
                            getMvpView().setTime();
                        }
                    }
                }));
    }

    /**
     * Sends set/Video/rec_emer and reports the result of the "0"/"OK" check through setEmer,
     * handling the reply the same way as snapShot.
     */
    public void setEmer() {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.setEmer("set", "Video", "rec_emer")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((new Subscriber<String>() {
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
                            Log.i(TAG, "setEmer onNext: " + s);
                            String[] results = s.split(System.getProperty("line.separator"));
                            if (results[0].equals("0") && results[1].equals("OK")) {
                                getMvpView().setEmer(true);
                            } else {
                                getMvpView().setEmer(false);
                            }

                        }
                    }
                }));
    }

    /**
     * Sends set/SoundRecord with type and calls setMute() on any non-null reply. The reply is
     * logged but its status is not checked.
     */
    public void setMute(String type) {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.setMute("set", "SoundRecord", type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((new Subscriber<String>() {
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
                            Log.i(TAG, "setMute onNext: " + s);
                            getMvpView().setMute();
                        }
                    }
                }));
    }

    /**
     * Reads Camera.Menu.SoundRecord and hands the text after "=" on the last line to getMute. A
     * reply that is not "0"/"OK", or an error, gives no callback at all, so the view keeps what it
     * showed before.
     */
    public void getMute() {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.getMute("get", "Camera.Menu.SoundRecord")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((new Subscriber<String>() {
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
                            Log.i(TAG, "getMute onNext: " + s);
                            String[] results = s.split(System.getProperty("line.separator"));
                            if (results[0].equals("0") && results[1].equals("OK")) {
                                String value = results[results.length - 1];
                                getMvpView().getMute(value.split("=")[1]);
                            }

                        }
                    }
                }));
    }

    /**
     * Follows the same pattern for Camera.Menu.VideoClipTime. On success the last line's value
     * goes to getVideoClipTime; on a failed reply or an error the view is not called.
     */
    public void getVideoClipTime() {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.getVideoClipTime("get", "Camera.Menu.VideoClipTime")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((new Subscriber<String>() {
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
                            Log.i(TAG, "getVideoClipTime onNext: " + s);
                            String[] results = s.split(System.getProperty("line.separator"));
                            if (results[0].equals("0") && results[1].equals("OK")) {
                                String value = results[results.length - 1];
                                Log.i(TAG, "onNext: " + value);
                                getMvpView().getVideoClipTime(value.split("=")[1]);
                            }

                        }
                    }
                }));
    }


    /**
     * Follows the same pattern for Camera.Menu.CameraRecTime and delivers the value through
     * getCameraRecTime. A failed reply or an error produces no callback.
     */
    public void getCameraRecTime() {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.getCameraRecTime("get", "Camera.Menu.CameraRecTime")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((new Subscriber<String>() {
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
                            Log.i(TAG, "getCameraRecTime onNext: " + s);
                            String[] results = s.split(System.getProperty("line.separator"));
                            if (results[0].equals("0") && results[1].equals("OK")) {
                                String value = results[results.length - 1];
                                getMvpView().getCameraRecTime(value.split("=")[1]);
                            }

                        }
                    }
                }));
    }


    /**
     * Sends set/Playback/enter. The reply is only logged and the view is not notified, so a caller
     * cannot tell from this method when the command has finished.
     */
    public void startGetFile() {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.getThumbPrepare("set", "Playback", "enter")//获取图片的端口连接
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i(TAG, "onError: ");
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        Log.i(TAG, "onNext: " + s);

                    }
                });
    }

    /**
     * Sends set/Playback with the caller's state value. It calls getThumbExit() on any non-null
     * reply, whichever state was sent and whatever the reply says.
     */
    public void setThumbState(String state) {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.getThumbExit("set", "Playback", state)//断开图片连接
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i(TAG, "onError: getThumbExit ");
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "onNext: getThumbExit " + s);
                            getMvpView().getThumbExit();
                        }
                    }
                });
    }

    /**
     * Sends set/AppInterface/setting and only logs the outcome. No view callback follows on
     * success, on error or on completion.
     */
    public void setAppInterface() {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.setValue("set", "AppInterface", "setting")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        Log.i(TAG, "onCompleted: setAppInterface ");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i(TAG, "onError: setAppInterface ");
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(String s) {
                        Log.i(TAG, "setAppInterface: " + s);
                        if (s != null) {
                            Log.i(TAG, "onNext: setAppInterface " + s);
                        }
                    }
                });
    }

    /**
     * 获取指定设置项的值，通过 getSetting 返回
     */
    public void getValue(final String sub) {
        // Reads the value on the third reply line (index 2), not on the last line as getVideoType
        // does. The key sub is passed back with the value, so one getSetting callback can serve
        // many settings. An error is printed only.
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.getValue("get", sub)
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
                            Log.i(TAG, s);
                            String mCurrentSetting;
                            String[] strs = s.split(System.getProperty("line.separator"));
                            // A reply "0\nOK\nk=v" gives getSetting(sub, "v"). A failed reply
                            // gives a single space " " instead of null, so the view never receives
                            // null from this method.
                            if (strs[0].equals("0") && strs[1].equals("OK")) {
                                String[] keyValue = strs[2].split("=");
                                // "k=".split("=") returns ["k"], because split drops trailing
                                // empty strings. The length check therefore turns an empty value
                                // into " " instead of throwing.
                                if (keyValue.length >= 2) {
                                    mCurrentSetting = keyValue[1];
                                } else {
                                    mCurrentSetting = " ";
                                }
                            } else {
                                mCurrentSetting = " ";
                            }
                            Log.i(TAG, "onNext: " + mCurrentSetting);
                            getMvpView().getSetting(sub, mCurrentSetting);
                        }
                    }
                });
    }

    /**
     * Works like getValue, but it goes through getValue2 and reads the fourth reply line (index
     * 3). For example, "0\nOK\nx\nk=v" gives "v". A failed reply gives " ".
     */
    public void getValue2(final String sub, final String type) {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.getValue2("get", sub)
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
                            Log.i(TAG, s);
                            String mCurrentSetting;
                            String[] strs = s.split(System.getProperty("line.separator"));
                            if (strs[0].equals("0") && strs[1].equals("OK")) {
                                String[] keyValue = strs[3].split("=");
                                if (keyValue.length >= 2) {
                                    mCurrentSetting = keyValue[1];
                                } else {
                                    mCurrentSetting = " ";
                                }
                            } else {
                                mCurrentSetting = " ";
                            }
                            Log.i(TAG, "onNext: " + mCurrentSetting);
                            // When type is "heartBeat", the value is treated as a recording status
                            // and sent to getRecordStatus. Any other type reports it through
                            // getSetting under the fixed key Camera.Preview.MJPEG.status.record,
                            // not under sub.
                            if (type.equals("heartBeat")) {
                                getMvpView().getRecordStatus(mCurrentSetting);
                            } else {
                                getMvpView().getSetting("Camera.Preview.MJPEG.status.record", mCurrentSetting);
                            }
                        }
                    }
                });
    }

    /**
     * A generic setter that picks its success callback by type and value. Under Video, capture
     * maps to snapShot(true), rec_emer to setEmer(true) and record to setRecordState(true);
     * TimeSettings maps to setTime(). A "0"/"OK" reply for any other pair produces no callback.
     */
    public void setValue2(final String type, final String value) {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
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
                        // Errors, null replies and replies without "0"/"OK" all end in
                        // setFailed(), so the view gets a single failure signal whatever the
                        // cause.
                        getMvpView().setFailed();
                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, "setValue2 onNext: " + s);
                            String[] results = s.split(System.getProperty("line.separator"));
                            if (results[0].equals("0") && results[1].equals("OK")) {
                                // A String switch compares with equals, so type must match
                                // exactly, including case. A null type would throw a
                                // NullPointerException at this switch.
                                switch (type) {
                                    case "Video":
                                        if (value.equals("capture")) {
                                            getMvpView().snapShot(true);
                                        } else if (value.equals("rec_emer")) {
                                            getMvpView().setEmer(true);
                                        } else if (value.equals("record")) {
                                            getMvpView().setRecordState(true);
                                        }
                                        break;
                                    case "TimeSettings":
                                        getMvpView().setTime();
                                        break;
                                }

                            } else {
                                getMvpView().setFailed();
                            }


                        } else {
                            getMvpView().setFailed();
                        }
                    }
                });
    }

    /**
     * Reads Camera.Menu.CustomId with a 3000 ms timeout and reports getCustomId(true) only when
     * the third line's value equals "SHHCYHDVR" exactly. Errors, timeouts, null replies and any
     * other value report false.
     */
    public void getCustomId() {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.getValue("get", "Camera.Menu.CustomId")
                .subscribeOn(Schedulers.io())
                .timeout(3000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        getMvpView().getCustomId(false);

                    }

                    @Override
                    public void onNext(String s) {
                        if (s != null) {
                            Log.i(TAG, s);
                            String mCurrentSetting;
                            String[] strs = s.split(System.getProperty("line.separator"));
                            if (strs[0].equals("0") && strs[1].equals("OK")) {
                                String[] keyValue = strs[2].split("=");
                                if (keyValue.length >= 2) {
                                    mCurrentSetting = keyValue[1];
                                } else {
                                    mCurrentSetting = " ";
                                }
                            } else {
                                mCurrentSetting = " ";
                            }
                            Log.i(TAG, "onNext: " + mCurrentSetting);
                            // The comparison is case-sensitive. The " " placeholder used for
                            // failed reads cannot equal the expected text, so failed reads fall
                            // into the false branch.
                            if (mCurrentSetting.equals("SHHCYHDVR")) {
                                getMvpView().getCustomId(true);
                            } else {
                                getMvpView().getCustomId(false);
                            }

                        } else {
                            getMvpView().getCustomId(false);
                        }
                    }
                });
    }


    /**
     * Sends command 8567 through sendCommand and parses the reply into an LYCommand. If the status
     * is "0", the command's string field goes to getEncryption; otherwise "error" is passed. A
     * null reply also gives "error", while a stream error gives no callback.
     */
    public void getEncryption() {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 8567)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if (s != null) {
                            Log.i(TAG, " getEncryption onNext: " + s);
                            // The parse runs inside flatMap on the thread that emits the reply,
                            // before observeOn moves the result to the main thread. A new
                            // PullXMLUtils is created for each reply.
                            return Observable.just(new PullXMLUtils().PullXmlParseCommand(s));
                        }
                        // RxJava 1 allows null items, so a missing reply travels on as a null
                        // LYCommand for onNext to handle, rather than ending the stream with an
                        // error.
                        return Observable.just(null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LYCommand>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(LYCommand cmd) {
                        if(cmd==null){
                            getMvpView().getEncryption("error");
                            return;
                        }
                        Log.d(TAG, "onNext: cmd = " + cmd.getCmd());
                        Log.d(TAG, "onNext: status = " + cmd.getStatus());
                        Log.d(TAG, "onNext: string = " + cmd.getString());
                        if (cmd.getStatus().equals("0")) {
                            getMvpView().getEncryption(cmd.getString());
                        } else {
                            getMvpView().getEncryption("error");
                        }
                    }
                });
    }



    /**
     * Sends command 7016 and passes the parsed status string to getRtspType. A null reply and an
     * error both pass null, so the view sees the same value in both cases.
     */
    public void getRtspType() {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 7016)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                       if (s != null) {
                            Log.i(TAG, " getRtspType onNext: " + s);
                            return Observable.just(new PullXMLUtils().PullXmlParseCommand(s));
                        }
                        return Observable.just(null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LYCommand>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        getMvpView().getRtspType(null);
                    }

                    @Override
                    public void onNext(LYCommand cmd) {
                       if(cmd != null){
                           Log.d(TAG, "onNext: cmd = " + cmd.getCmd());
                           Log.d(TAG, "onNext: status = " + cmd.getStatus());
                           getMvpView().getRtspType(cmd.getStatus());
                       }else{
                           getMvpView().getRtspType(null);
                       }

                    }
                });
    }

    /**
     * Sends command 3016 as a liveness check. Any reply that parses to a non-null LYCommand counts
     * as alive, whatever its status; a null reply or a stream error reports false.
     */
    public void sendHeartBeat() {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 3016)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if (s != null) {
                            return Observable.just(new PullXMLUtils().PullXmlParseCommand(s));
                        }
                        return Observable.just(null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LYCommand>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "sendHeartBeat error");
                        getMvpView().sendHeartBeat(false);
                    }

                    @Override
                    public void onNext(LYCommand cmd) {
                        if (cmd != null) {
                            Log.d(TAG, "onNext: cmd = " + cmd.getCmd());
                            Log.d(TAG, "onNext: status = " + cmd.getStatus());
                            getMvpView().sendHeartBeat(true);
                        } else {
                            Log.d(TAG, "sendHeartBeat null");
                            getMvpView().sendHeartBeat(false);
                        }
                    }
                });
    }

    /**
     * Sends command 3005 with date and calls setLYDate(true) for any parsed reply, without
     * checking its status. A null reply reports false, and an error produces no callback.
     */
    public void setLYDate(String date) {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 3005, date)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {

                        if (s != null) {
                            Log.i(TAG, " setLYDate onNext: " + s);
                            return Observable.just(new PullXMLUtils().PullXmlParseCommand(s));
                        }
                        return Observable.just(null);

                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LYCommand>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(LYCommand cmd) {
                        if (cmd == null) {
                            getMvpView().setLYDate(false);
                            return;
                        }
                        Log.d(TAG, "onNext: cmd = " + cmd.getCmd());
                        Log.d(TAG, "onNext: status = " + cmd.getStatus());
                        getMvpView().setLYDate(true);
                    }
                });
    }

    /**
     * Follows the same flow as setLYDate, using command 3006 with time. The result is reported
     * through the view's seLYTime callback.
     */
    public void setLYTime(String time) {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 3006, time)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if (s != null) {
                            Log.i(TAG, " setLYTime onNext: " + s);
                            return Observable.just(new PullXMLUtils().PullXmlParseCommand(s));
                        }
                        return Observable.just(null);

                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LYCommand>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(LYCommand cmd) {
                        if (cmd == null) {
                            getMvpView().seLYTime(false);
                            return;
                        }
                        Log.d(TAG, "onNext: cmd = " + cmd.getCmd());
                        Log.d(TAG, "onNext: status = " + cmd.getStatus());
                        getMvpView().seLYTime(true);
                    }
                });
    }

    /**
     * Sends command 3014 and parses the reply into a list of LYCommand entries with
     * PullXmlParserDeviceStatus. The subscriber reduces that list to one integer status for
     * getDeviceStatus. Errors produce no callback.
     */
    public void getDeviceStatus() {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 3014)
                .flatMap(new Func1<String, Observable<List<LYCommand>>>() {
                    @Override
                    public Observable<List<LYCommand>> call(String s) {
                        if (s != null) {
                            Log.i(TAG, " getDeviceStatus onNext: " + s);
                            return Observable.just(new PullXMLUtils().PullXmlParserDeviceStatus(s));
                        }
                        return Observable.just(null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<LYCommand>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(List<LYCommand> cmdList) {
                        // Defaults to 0 when there is no list or no entry with cmd "2003" is in
                        // it. If several entries match, the last one wins. A non-numeric status
                        // is logged and skipped.
                        int status = 0;
                        if (cmdList != null) {
                            for (LYCommand cmd : cmdList) {
                                if (cmd.getCmd().equals("2003")) {
                                    try {
                                        status = Integer.parseInt(cmd.getStatus());
                                    } catch (NumberFormatException ex) {
                                        Log.w(TAG, "getDeviceStatus: status = " + cmd.getStatus());
                                    }
                                }
                            }
                        }
                        getMvpView().getDeviceStatus(status);
                    }
                });
    }


    /**
     * Probes which reply style the device answers. It first sends command 3001 with 1 and reports
     * "lianyong" if a parsed reply arrives. A timeout, any other error or a null reply falls back
     * to tryGetResponds2, which tries a text query; that path ends in "mstar2" or "invalid".
     */
    public void tryGetResponds() {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 3001, 1)
                .timeout(1500, TimeUnit.MILLISECONDS)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {

                        if (s != null) {
                            Log.i(TAG, " tryToGetResponds onNext: " + s);
                            return Observable.just(new PullXMLUtils().PullXmlParseCommand(s));
                        }
                        return Observable.just(null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LYCommand>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The fallback runs as a new, separate subscription. This subscriber does
                        // nothing further after handing over.
                        tryGetResponds2();
                    }

                    @Override
                    public void onNext(LYCommand cmd) {
                        if (cmd != null) {
                            getMvpView().tryGetResponds("lianyong");
                        }else{
                            tryGetResponds2();
                        }
                    }
                });
    }

    /**
     * The fallback probe reads Camera.Preview.MJPEG.status.* through getValue2. It reports
     * "mstar2" when the reply starts with "0" and "OK", and "invalid" for any other reply or an
     * error. It sets no timeout of its own, so it waits as long as getValue2 does.
     */
    private void tryGetResponds2() {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.getValue2("get", "Camera.Preview.MJPEG.status.*")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        getMvpView().tryGetResponds("invalid");
                    }

                    @Override
                    public void onNext(String s) {
                        // Only the first two lines are checked. The status values that follow are
                        // not read here.
                        String[] strs = s.split(System.getProperty("line.separator"));
                        if (strs[0].equals("0") && strs[1].equals("OK")) {
                            getMvpView().tryGetResponds("mstar2");
                        }else{
                            getMvpView().tryGetResponds("invalid");
                        }
                    }
                });
    }

    /**
     * Sends command 3001 with mode and calls setDeviceMode(mode, type) once a reply item arrives,
     * whether it parsed or is null and whatever its status. type is not sent to the device and is
     * only passed back. Errors produce no callback.
     */
    public void setDeviceMode(final int mode, final int type) {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 3001, mode)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {

                        if (s != null) {
                            Log.i(TAG, " setDeviceMode onNext: " + s);
                            return Observable.just(new PullXMLUtils().PullXmlParseCommand(s));
                        }
                        return Observable.just(null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LYCommand>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(LYCommand cmd) {
                        if (cmd != null) {
                            Log.d(TAG, "onNext: cmd = " + cmd.getCmd());
                            Log.d(TAG, "onNext: status = " + cmd.getStatus());
                        }
                        getMvpView().setDeviceMode(mode, type);
                    }
                });
    }

    /**
     * Sends command 2016, converts the parsed command's value field with Integer.parseInt and
     * passes it to getLYDuration. For example, a value of "120" gives 120. Errors produce no
     * callback.
     */
    public void getLYDuration() {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 2016)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if (s != null) {
                            Log.i(TAG, " getLYDuration onNext: " + s);
                            return Observable.just(new PullXMLUtils().PullXmlParseCommand(s));
                        }
                        return Observable.just(null);

                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LYCommand>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(LYCommand cmd) {
                        Log.d(TAG, "onNext: cmd = " + cmd.getCmd());
                        Log.d(TAG, "onNext: status = " + cmd.getStatus());
                        Log.d(TAG, "onNext: value = " + cmd.getValue());
                        int duration = Integer.parseInt(cmd.getValue());
                        getMvpView().getLYDuration(duration);
                    }
                });
    }

    /**
     * Sends command 2001 with flag. The view's setLYRecord(isRecord, isLook) is called only when
     * the parsed status is "0"; isRecord and isLook are not sent and are only passed back. Any
     * other status or a null reply is only logged, and errors are ignored.
     */
    public void setLYRecord(int flag, final boolean isRecord, final int isLook) {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 2001, flag)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if (s != null) {
                            Log.i(TAG, " setLYRecord onNext: " + s);
                            return Observable.just(new PullXMLUtils().PullXmlParseCommand(s));
                        }
                        return Observable.just(null);

                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LYCommand>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(LYCommand cmd) {
                        if (cmd != null) {
                            Log.d(TAG, "onNext: cmd = " + cmd.getCmd());
                            Log.d(TAG, "onNext: status = " + cmd.getStatus());
                            // Only status "0" counts as success. Any other status leaves the view
                            // waiting without a callback.
                            if (cmd.getStatus().equals("0"))
                                getMvpView().setLYRecord(isRecord, isLook);
                            else {
                                Log.d(TAG, "setLYRecord status not normal ");
                            }
                        } else {
                            Log.d(TAG, "setLYRecord null ");
                        }
                    }
                });
    }

    /**
     * Sends command 2017 and reports snapShot(true) for status "0", or snapShot(false) for any
     * other status or a null reply; errors give no callback. It shares the snapShot view callback
     * with the text-based snapShot().
     */
    public void setLYSnap() {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 2017)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if (s != null) {
                            Log.i(TAG, " setLYSnap onNext: " + s);
                            return Observable.just(new PullXMLUtils().PullXmlParseCommand(s));
                        }
                        return Observable.just(null);

                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LYCommand>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(LYCommand cmd) {
                        if (cmd == null) {
                            getMvpView().snapShot(false);
                            return;
                        }
                        Log.d(TAG, "onNext: cmd = " + cmd.getCmd());
                        Log.d(TAG, "onNext: status = " + cmd.getStatus());
                        if (cmd.getStatus().equals("0"))
                            getMvpView().snapShot(true);
                        else {
                            getMvpView().snapShot(false);
                        }
                    }
                });
    }

    /**
     * Sends commands in a fixed order with concatMap: 3001 with 0, then 1001 only if the first
     * status is "0", then 3001 with 1. It reports snapShot(true) only when both the 1001 step and
     * the last step return status "0". For example, if the first step gives "0", the 1001 step
     * gives "1" and the last step gives "0", the flag is false and the view gets false.
     */
    public void setLYCapture() {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 3001, 0)
                .concatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {

                        if (s != null) {
                            Log.i(TAG, " setLYCapture onNext: " + s);
                            return Observable.just(new PullXMLUtils().PullXmlParseCommand(s));
                        }
                        return Observable.just(null);
                    }
                })
                .concatMap(new Func1<LYCommand, Observable<String>>() {
                    @Override
                    public Observable<String> call(LYCommand cmd) {
                        // A failed first step skips command 1001 by emitting null. The next stage
                        // passes that on as a null LYCommand, so the chain still reaches the final
                        // 3001 with 1 step.
                        if(cmd != null && cmd.getStatus().equals("0"))
                        return mDeviceDomain.sendCommand(1, 1001);
                        else{
                            return Observable.just(null);
                        }
                    }
                })
                .concatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if (s != null) {
                            Log.i(TAG, " onNext: " + s);
                            return Observable.just(new PullXMLUtils().PullXmlParseCommand(s));
                        }
                        return Observable.just(null);

                    }
                })
                .concatMap(new Func1<LYCommand, Observable<String>>() {
                    @Override
                    public Observable<String> call(LYCommand cmd) {
                        // The 1001 result must survive past another request, because the
                        // subscriber only sees the final reply. It is kept in a field because the
                        // anonymous classes cannot assign to a local variable.
                        if(cmd != null && cmd.getStatus().equals("0")){
                            mCaptureSuccess = true;
                        }else{
                            mCaptureSuccess = false;
                        }
                        // This is sent whether or not the 1001 step succeeded, so every attempt
                        // whose first reply arrives ends with 3001 with 1.
                        return mDeviceDomain.sendCommand(1, 3001, 1);
                    }
                })
                .concatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if (s != null) {
                            Log.i(TAG, " onNext: " + s);
                            return Observable.just(new PullXMLUtils().PullXmlParseCommand(s));
                        }
                        return Observable.just(null);

                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LYCommand>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error in any step ends the chain here and reports false. If the error
                        // comes before the last step, the final 3001 with 1 is not sent.
                        e.printStackTrace();
                        getMvpView().snapShot(false);
                    }

                    @Override
                    public void onNext(LYCommand cmd) {
                        if (cmd != null) {
                            Log.d(TAG, "onNext: cmd = " + cmd.getCmd());
                            Log.d(TAG, "onNext: status = " + cmd.getStatus());
                            // Both the final status and the flag from the 1001 step must agree. If
                            // the last step succeeds but the capture failed, the view still gets
                            // false.
                            if (cmd.getStatus().equals("0")&&mCaptureSuccess){
                                // The flag is cleared after a success so that a stale true cannot
                                // leak into another run. Each run also overwrites it before
                                // reading it.
                                mCaptureSuccess=false;
                                getMvpView().snapShot(true);
                            }
                            else {
                                getMvpView().snapShot(false);
                            }
                        } else {
                            getMvpView().snapShot(false);
                        }
                    }
                });
    }


    /**
     * Sends the caller's command code with no argument and reports setLYEmer(command) once a reply
     * item arrives, whatever it contains. Errors produce no callback.
     */
    public void setLYEmer(final int command) {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, command)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if (s != null) {
                            Log.i(TAG, " setLYEmer onNext: " + s);
                            return Observable.just(new PullXMLUtils().PullXmlParseCommand(s));
                        }
                        return Observable.just(null);

                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LYCommand>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(LYCommand cmd) {
                        if (cmd != null) {
                            Log.d(TAG, "onNext: cmd = " + cmd.getCmd());
                            Log.d(TAG, "onNext: status = " + cmd.getStatus());
                        }
                        getMvpView().setLYEmer(command);
                    }
                });
    }

    /**
     * Sends command 3028 with videoType. The view gets "success" for status "0", "invalid" for any other
     * status, and "failed" for an error or a null reply.
     */
    public void setLYVideoType(final int videoType) {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 3028, videoType)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {

                        if (s != null) {
                            Log.i(TAG, " setLYVideoType onNext: " + s);
                            return Observable.just(new PullXMLUtils().PullXmlParseCommand(s));
                        }
                        // Mapping a null reply to a null item, rather than ending the stream, is
                        // what routes it to the "failed" branch in onNext.
                        return Observable.just(null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LYCommand>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        //failed
                        Log.d(TAG, "setLYVideoType error");
                        getMvpView().setLYVideoType("failed");
                    }

                    @Override
                    public void onNext(LYCommand cmd) {
                        if (cmd != null) {
                            Log.d(TAG, "onNext: cmd = " + cmd.getCmd());
                            Log.d(TAG, "onNext: status = " + cmd.getStatus());
                            if (cmd.getStatus().equals("0")) {
                                getMvpView().setLYVideoType("success");
                            }else{
                                getMvpView().setLYVideoType("invalid");
                            }
                        }else{
                            Log.d(TAG, "setLYVideoType null");
                            getMvpView().setLYVideoType("failed");
                        }
                    }
                });
    }
    /**
     * Sends the same command 3028 with mode as setLYVideoType and reports through the same
     * setLYVideoType callback. Unlike setLYVideoType, an error here produces no callback.
     */
    public void setRemoteFileMode(  final int mode) {
        if(mDeviceDomain==null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 3028, mode)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if (s != null) {
                            Log.i(TAG, " setRemoteFileMode onNext: " + s);
                            return Observable.just(new PullXMLUtils().PullXmlParseCommand(s));
                        }
                        return Observable.just(null);

                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LYCommand>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(LYCommand cmd) {
                        if (cmd != null) {
                            Log.d(TAG, "onNext: cmd = " + cmd.getCmd());
                            Log.d(TAG, "onNext: status = " + cmd.getStatus());
                            // The status is checked the same way as in setLYVideoType. The view
                            // cannot tell from the callback alone which of the two methods
                            // produced the result.
                            if (cmd.getStatus().equals("0")) {
                                getMvpView().setLYVideoType("success");
                            } else {
                                getMvpView().setLYVideoType("invalid");
                            }
                        } else {

                            getMvpView().setLYVideoType("failed");

                        }
                    }
                });
    }

}
