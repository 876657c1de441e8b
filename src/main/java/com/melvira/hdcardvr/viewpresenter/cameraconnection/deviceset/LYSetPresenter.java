/*
 * Drives a device settings screen by sending numbered commands to the connected device and turning
 * its XML replies into calls on the attached LYSetView. Each public method follows the same path.
 * It resolves the DeviceDomain from the injected DeviceConnectionDomain if needed, sends a command
 * code with an optional value, and parses the reply string with PullXMLUtils inside flatMap. The
 * request is subscribed on the IO scheduler and the result is delivered on the Android main
 * thread. Most value setters treat a reply status of "0" as success, then call saveCommand and
 * echo the requested value to the view; setFormat and setDefault report only through their own
 * toasts. The only state shared between calls is the cached mDeviceDomain.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.util.Log;

import com.melvira.hdcardvr.domain.DeviceConnectionDomain;
import com.melvira.hdcardvr.domain.device.DeviceDomain;
import com.melvira.hdcardvr.domain.device.command.LYCommand;
import com.melvira.hdcardvr.domain.device.command.LYItem;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.pullxmlutils.PullXMLUtils;
import com.melvira.support.mvp.BaseMvpPresenter;

import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Each public method starts its own subscription and keeps no per-request state. Several commands
 * can therefore be in flight at once, and each reply is handled on its own.
 */
public class LYSetPresenter extends BaseMvpPresenter<LYSetView>{

    private static final String TAG = "LYSetPresenter";
    /**
     * Set by LYSetPresenter_MembersInjector. It must be filled before any public method runs,
     * because every method reads it while mDeviceDomain is still null.
     */
    @Inject
    DeviceConnectionDomain mDeviceConnectionDomain;
    /**
     * Filled on the first call of any command method and reused by all later calls. Nothing in
     * this class reassigns or clears it once it is set.
     */
    private DeviceDomain mDeviceDomain;

    /**
     * Requests the device's current settings with command 3014 and reports eight values to the
     * view in a single call. A slot stays -1 when its code is missing from the reply, when the
     * reply is null, or when the chain fails.
     */
    public void getDeviceStatus(){
        // This lazy lookup is repeated at the top of every public method, so any of them can be
        // the first one called.
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        // Two-argument form with no value. The reply arrives as a raw XML string that may be null.
        mDeviceDomain.sendCommand(1, 3014)
                .flatMap(new Func1<String, Observable<List<LYCommand>>>() {
                    @Override
                    public Observable<List<LYCommand>> call(String s) {
                        // A null reply becomes a null list instead of an error, so onNext still
                        // runs and reports all -1.
                        if(s != null){
                            Log.i(TAG, " getDeviceStatus onNext: " +s);
                        List<LYCommand>  mList = new PullXMLUtils().PullXmlParserDeviceStatus(s);
                            return Observable.just(mList);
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
                        // Any failure ends here, including a non-numeric status. In RxJava 1 an
                        // exception thrown by parseInt inside onNext is routed back into onError,
                        // so that case also gives all eight slots -1.
                        Log.e(TAG, "getDeviceStatus onError: ", e);
                        getMvpView().getDeviceStatus(-1,-1,-1,-1,-1,-1,-1,-1);
                    }

                    @Override
                    public void onNext(List<LYCommand> list) {
                        // Every slot starts at -1, meaning not reported. A code absent from the
                        // list leaves its slot at that value.
                        int _w_Recording = -1;
                        int _w_Parking = -1;
                        int _w_Beep = -1;
                        int _w_Resolution = -1;
                        int _w_Duration = -1;
                        int _w_Exposure = -1;
                        int _w_ParkingTime = -1;
                        int _w_ParkingDuration = -1;
                        // This unbraced if guards the whole for loop, so a null list skips
                        // straight to the view call with all values at -1.
                        if(list != null)
                        for(LYCommand mCommand : list){
                            // Every if is tested for each entry, and each one overwrites its slot.
                            // If a code appears twice, the later entry wins. For example, entries
                            // 2002/"1" then 2002/"3" leave _w_Resolution at 3.
                            if(mCommand.getCmd().equals("2007")){
                                _w_Recording = Integer.parseInt(mCommand.getStatus());
                            }
                            if(mCommand.getCmd().equals("3038")){
                                _w_Parking = Integer.parseInt(mCommand.getStatus());
                            }
                            if(mCommand.getCmd().equals("3048")){
                                _w_Beep = Integer.parseInt(mCommand.getStatus());
                            }
                            if(mCommand.getCmd().equals("2002")){
                                _w_Resolution = Integer.parseInt(mCommand.getStatus());
                            }
                            if(mCommand.getCmd().equals("2003")){
                                _w_Duration = Integer.parseInt(mCommand.getStatus());
                            }
                            if(mCommand.getCmd().equals("2005")){
                                _w_Exposure = Integer.parseInt(mCommand.getStatus());
                            }
                            if(mCommand.getCmd().equals("3040")){
                                _w_ParkingTime = Integer.parseInt(mCommand.getStatus());
                            }
                            if(mCommand.getCmd().equals("3041")){
                                _w_ParkingDuration = Integer.parseInt(mCommand.getStatus());
                            }
                        }
                        // The argument order must match LYSetView.getDeviceStatus: recording,
                        // parking, beep, resolution, duration, exposure, parking time, parking
                        // duration.
                        getMvpView().getDeviceStatus(_w_Recording,_w_Parking,_w_Beep,
                                _w_Resolution,_w_Duration,_w_Exposure,_w_ParkingTime,_w_ParkingDuration);
                    }
                });
    }

    /**
     * Sends command 3012 and passes the string field of the parsed reply to the view. A null reply
     * or an error produces no view call at all, so the view keeps whatever it showed before.
     */
    public void getVersion(){
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 3012)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if(s != null){
                            // Parses one command element. getDeviceStatus and getMenuList use list
                            // parsers instead.
                            LYCommand mCommand = new PullXMLUtils().PullXmlParseCommand(s);
                            return Observable.just(mCommand);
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
                    public void onNext(LYCommand mCommand) {
                        if(mCommand != null){
                            getMvpView().getVersion(mCommand.getString());
                        }
                    }
                });
    }
    /**
     * Sends command 3031 and hands the option lists of items 2002, 3040 and 3041 to their matching
     * view methods. Other item codes are ignored, and a code listed twice calls its view method
     * twice.
     */
    public void getMenuList(){
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 3031)
                .flatMap(new Func1<String, Observable<List<LYItem>>>() {
                    @Override
                    public Observable<List<LYItem>> call(String s) {
                        if(s != null){
                            // The settings parser yields LYItem entries that carry option lists
                            // rather than single status values.
                            List<LYItem>  mList = new PullXMLUtils().PullXmlParserDeviceSetting(s);
                            return Observable.just(mList);
                        }
                        return Observable.just(null);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<LYItem>>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(List<LYItem> list) {
                        // This handler tolerates the null item produced for a null reply. In that
                        // case no option lists are sent.
                        if(list != null){
                        for(LYItem mLYItem:list){
                            // These are the same codes getDeviceStatus reads into resolution,
                            // parking time and parking duration. Each option list therefore pairs
                            // with a reported current value.
                            if(mLYItem.getCmd().equals("2002")){
                                List<LYItem.option> mOptionList = mLYItem.getMenuList();
                                getMvpView().getResolutionOptions(mOptionList);
                            }
                            if(mLYItem.getCmd().equals("3040")){
                                List<LYItem.option> mOptionList = mLYItem.getMenuList();
                                getMvpView().getParkingTimeOptions(mOptionList);
                            }
                            if(mLYItem.getCmd().equals("3041")){
                                List<LYItem.option> mOptionList = mLYItem.getMenuList();
                                getMvpView().getParkingDurationOptions(mOptionList);
                            }
                        }}
                    }
                });
    }
    /**
     * Sends command 3021 with no value. The value setters call it only after the device has
     * accepted a change. Its reply is parsed and only logged; no view method is called either way.
     */
    public void saveCommand(){
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 3021)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if(s != null){
                            LYCommand mCommand = new PullXMLUtils().PullXmlParseCommand(s);
                            return Observable.just(mCommand);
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
                    public void onNext(LYCommand mCommand) {
                        Log.d(TAG, "onNext: cmd = "+mCommand.getCmd());
                        Log.d(TAG, "onNext: status = "+mCommand.getStatus());
                        mCommand.getStatus().equals("0");
                    }
                });
    }

    /**
     * Sends command 2007 with the given value. On status "0" it starts saveCommand and then tells
     * the view the new value. A null reply or any other status shows setDefaultToast(false), and
     * an error makes no view call.
     */
    public void setRecording(int recording){
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        // The three-argument sendCommand carries the value being set, while read-only requests use
        // the two-argument form.
        mDeviceDomain.sendCommand(1, 2007, recording)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if(s != null){
                            LYCommand mCommand = new PullXMLUtils().PullXmlParseCommand(s);
                            return Observable.just(mCommand);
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
                    public void onNext(LYCommand mCommand) {
                        // A null item comes from the flatMap above, which turns a missing reply
                        // string into null. The value setters reuse setDefaultToast(false) as
                        // their failure message.
                        if(mCommand == null){
                            getMvpView().setDefaultToast(false);
                            return;
                        }
                        Log.d(TAG, "onNext: cmd = "+mCommand.getCmd());
                        Log.d(TAG, "onNext: status = "+mCommand.getStatus());
                        // Only "0" counts as success. For example, status "0" calls saveCommand
                        // and then setRecording(recording), while status "1" shows
                        // setDefaultToast(false) and skips the save.
                        if(mCommand.getStatus().equals("0")){
                            // saveCommand subscribes on the IO scheduler and returns at once. The
                            // view is therefore updated before the save reply arrives, whatever
                            // that reply turns out to be.
                            saveCommand();
                            getMvpView().setRecording( recording);
                        }else {
                            getMvpView().setDefaultToast(false);
                        }
                    }
                });
    }
    /**
     * Same flow as setRecording, for command 3048. Success starts saveCommand and then passes the
     * beep value to the view.
     */
    public void setBeep(int beep){
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 3048,beep)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if(s != null){
                            LYCommand mCommand = new PullXMLUtils().PullXmlParseCommand(s);
                            return Observable.just(mCommand);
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
                    public void onNext(LYCommand mCommand) {
                        if(mCommand == null){
                            getMvpView().setDefaultToast(false);
                            return;
                        }
                        Log.d(TAG, "onNext: cmd = "+mCommand.getCmd());
                        Log.d(TAG, "onNext: status = "+mCommand.getStatus());
                        if(mCommand.getStatus().equals("0")){
                            saveCommand();
                            getMvpView().setBeep( beep);
                        }else {
                            getMvpView().setDefaultToast(false);
                        }
                    }
                });
    }
    /**
     * Same flow for command 2005, the code getDeviceStatus reads into the exposure slot. The
     * requested value is logged before it is sent.
     */
    public void setExposure(int exposure){
        //曝光补偿
        Log.d(TAG, "setExposure: "+exposure);
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 2005,exposure)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if(s != null){
                            LYCommand mCommand = new PullXMLUtils().PullXmlParseCommand(s);
                            return Observable.just(mCommand);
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
                    public void onNext(LYCommand mCommand) {
                        if(mCommand == null){
                            getMvpView().setDefaultToast(false);
                            return;
                        }
                        Log.d(TAG, "onNext: cmd = "+mCommand.getCmd());
                        Log.d(TAG, "onNext: status = "+mCommand.getStatus());
                        if(mCommand.getStatus().equals("0")){
                            saveCommand();
                            getMvpView().setExposure( exposure);
                        }else {
                            getMvpView().setDefaultToast(false);
                        }
                    }
                });
    }
    /**
     * Same flow for command 2002, the code whose option list getMenuList passes to
     * getResolutionOptions.
     */
    public void setResolution(int resolution){
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 2002,resolution)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if(s != null){
                            LYCommand mCommand = new PullXMLUtils().PullXmlParseCommand(s);
                            return Observable.just(mCommand);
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
                    public void onNext(LYCommand mCommand) {
                        if(mCommand == null){
                            getMvpView().setDefaultToast(false);
                            return;
                        }
                        Log.d(TAG, "onNext: cmd = "+mCommand.getCmd());
                        Log.d(TAG, "onNext: status = "+mCommand.getStatus());
                        if(mCommand.getStatus().equals("0")){
                            saveCommand();
                            getMvpView().setResolution( resolution);
                        }else {
                            getMvpView().setDefaultToast(false);
                        }
                    }
                });
    }
    /**
     * Same flow for command 2003, the code getDeviceStatus reads into the duration slot.
     */
    public void setDuration(int duration){
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 2003,duration)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if(s != null){
                            LYCommand mCommand = new PullXMLUtils().PullXmlParseCommand(s);
                            return Observable.just(mCommand);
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
                    public void onNext(LYCommand mCommand) {
                        if(mCommand == null){
                            getMvpView().setDefaultToast(false);
                            return;
                        }
                        Log.d(TAG, "onNext: cmd = "+mCommand.getCmd());
                        Log.d(TAG, "onNext: status = "+mCommand.getStatus());
                        if(mCommand.getStatus().equals("0")){
                            saveCommand();
                            getMvpView().setDuration( duration);
                        }else {
                            getMvpView().setDefaultToast(false);
                        }
                    }
                });
    }

    /**
     * Same flow for command 3038, the code getDeviceStatus reads into the parking slot.
     */
    public void setParking(int parking){
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 3038,parking)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if(s != null){
                            LYCommand mCommand = new PullXMLUtils().PullXmlParseCommand(s);
                            return Observable.just(mCommand);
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
                    public void onNext(LYCommand mCommand) {
                        if(mCommand == null){
                            getMvpView().setDefaultToast(false);
                            return;
                        }
                        Log.d(TAG, "onNext: cmd = "+mCommand.getCmd());
                        Log.d(TAG, "onNext: status = "+mCommand.getStatus());
                        if(mCommand.getStatus().equals("0")){
                            saveCommand();
                            getMvpView().setParking( parking);
                        }else {
                            getMvpView().setDefaultToast(false);
                        }
                    }
                });
    }
    /**
     * Sends command 3010 with the value and reports only success or failure through
     * setFormatToast. It does not call saveCommand. It is the only setter whose onError also
     * reports, so an error shows setFormatToast(false) as well.
     */
    public void setFormat(int format){
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 3010,format)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if(s != null){
                            LYCommand mCommand = new PullXMLUtils().PullXmlParseCommand(s);
                            return Observable.just(mCommand);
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
                        getMvpView().setFormatToast(false);
                    }

                    @Override
                    public void onNext(LYCommand mCommand) {
                        if(mCommand == null){
                            getMvpView().setFormatToast(false);
                            return;
                        }
                        Log.d(TAG, "onNext: cmd = "+mCommand.getCmd());
                        Log.d(TAG, "onNext: status = "+mCommand.getStatus());
                        if(mCommand.getStatus().equals("0")){
                            getMvpView().setFormatToast(true);
                        }else {
                            getMvpView().setFormatToast(false);
                        }
                    }
                });
    }
    /**
     * Sends command 3011 with no value and reports through setDefaultToast, which is true only for
     * status "0". No saveCommand follows, and an error produces no toast.
     */
    public void setDefault(){
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 3011)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if(s != null){
                            LYCommand mCommand = new PullXMLUtils().PullXmlParseCommand(s);
                            return Observable.just(mCommand);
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
                    public void onNext(LYCommand mCommand) {
                        if(mCommand == null){
                            getMvpView().setDefaultToast(false);
                            return;
                        }
                        Log.d(TAG, "onNext: cmd = "+mCommand.getCmd());
                        Log.d(TAG, "onNext: status = "+mCommand.getStatus());
                        if(mCommand.getStatus().equals("0")){
                            getMvpView().setDefaultToast(true);
                        }else {
                            getMvpView().setDefaultToast(false);
                        }
                    }
                });
    }


    /**
     * Same flow for command 3040, the code whose options getMenuList sends to
     * getParkingTimeOptions.
     */
    public void setParkingTime(int time) {
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 3040,time)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if(s != null){
                            LYCommand mCommand = new PullXMLUtils().PullXmlParseCommand(s);
                            return Observable.just(mCommand);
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
                    public void onNext(LYCommand mCommand) {
                        if(mCommand == null){
                            getMvpView().setDefaultToast(false);
                            return;
                        }
                        Log.d(TAG, "onNext: cmd = "+mCommand.getCmd());
                        Log.d(TAG, "onNext: status = "+mCommand.getStatus());
                        if(mCommand.getStatus().equals("0")){
                            saveCommand();
                            getMvpView().setParkingTime( time);
                        }else {
                            getMvpView().setDefaultToast(false);
                        }
                    }
                });
    }
    /**
     * Same flow for command 3041, the code whose options getMenuList sends to
     * getParkingDurationOptions.
     */
    public void setParkingDuration(int duration){
        if(mDeviceDomain == null){
            mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
        }
        mDeviceDomain.sendCommand(1, 3041,duration)
                .flatMap(new Func1<String, Observable<LYCommand>>() {
                    @Override
                    public Observable<LYCommand> call(String s) {
                        if(s != null){
                            LYCommand mCommand = new PullXMLUtils().PullXmlParseCommand(s);
                            return Observable.just(mCommand);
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
                    public void onNext(LYCommand mCommand) {
                        if(mCommand == null){
                            getMvpView().setDefaultToast(false);
                            return;
                        }
                        Log.d(TAG, "onNext: cmd = "+mCommand.getCmd());
                        Log.d(TAG, "onNext: status = "+mCommand.getStatus());
                        if(mCommand.getStatus().equals("0")){
                            saveCommand();
                            getMvpView().setParkingDuration( duration);
                        }else {
                            getMvpView().setDefaultToast(false);
                        }
                    }
                });
    }
}
