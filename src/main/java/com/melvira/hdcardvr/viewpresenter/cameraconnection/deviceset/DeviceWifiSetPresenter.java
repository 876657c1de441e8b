/*
 * Talks to the connected dash camera for the Wi-Fi settings screen, using a different request
 * style for each camera type the fragment picks. Each method fetches the device domain from the
 * injected connection domain on first use, runs its request chain on the IO scheduler, and
 * delivers results to the attached view on the main thread. The MSTAR paths first query a
 * mode-switch property and read the settings only if that reply contains "OK"; writes send
 * name/value property pairs. The LY path sends numbered commands, parses each XML reply into an
 * LYCommand, and checks its status before sending the next. Success callbacks on the view call
 * back into the reset or reboot methods here.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.support.v4.util.Pair;
import android.util.Log;

import com.melvira.hdcardvr.domain.DeviceConnectionDomain;
import com.melvira.hdcardvr.domain.device.DeviceDomain;
import com.melvira.hdcardvr.domain.device.command.LYCommand;
import com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset.pullxmlutils.PullXMLUtils;
import com.melvira.support.mvp.BaseMvpPresenter;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DeviceWifiSetPresenter extends BaseMvpPresenter<DeviceWifiSetView> {


  /**
   * These property names and values are sent as name/value pairs by both MSTAR paths. The fragment
   * also passes them to setWifi2.
   */
  public static String PROPERTY_NET = "Net";
  public static String PROPERTY_HOTSPOT_SSID = "Net.WIFI_STA.AP.2.SSID";
  public static String PROPERTY_HOTSPOT_ENCRYPTION_KEY = "Net.WIFI_STA.AP.2.CryptoKey";
  public static String PROPERTY_HOTSPOT_ENABLE = "Net.Dev.1.Type";
  public static String COMMAND_WIFI_STAMODE = "STA";
  public static String PROPERTY_SSID = "Net.WIFI_AP.SSID";
  public static String PROPERTY_ENCRYPTION_KEY = "Net.WIFI_AP.CryptoKey";
  public static String COMMAND_RESET = "reset";
  private static final String TAG = "DeviceWifiSetPresenter";
  private static String COMMAND_WIFI_MODE_SW_ENABLE = "Net.WIFI_STA.AP.Switch";
  @Inject
  DeviceConnectionDomain mDeviceConnectionDomain;
  /**
   * Fetched on first use; each later request from this presenter reuses it.
   */
  private DeviceDomain mDeviceDomain;

  public DeviceWifiSetPresenter() {
  }

  public void getWifiSet() {
    if (mDeviceDomain == null) {
      mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
    }
    mDeviceDomain.getWifiSetPrepare("get", COMMAND_WIFI_MODE_SW_ENABLE)
        .subscribeOn(Schedulers.io())
        .flatMap(new Func1<String, Observable<String>>() {
          @Override public Observable<String> call(String s) {
            // The settings are read only when the prepare reply contains "OK". Otherwise a null is
            // emitted and onNext skips it, so the fields keep whatever they held.
            if (s.contains("OK")) {

              return mDeviceDomain.getWifiSet("get", DeviceWifiSetPresenter.PROPERTY_SSID,
                  DeviceWifiSetPresenter.PROPERTY_ENCRYPTION_KEY,
                  DeviceWifiSetPresenter.PROPERTY_HOTSPOT_SSID,
                  DeviceWifiSetPresenter.PROPERTY_HOTSPOT_ENCRYPTION_KEY);
            } else {
              return Observable.just(null);
            }
          }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<String>() {
          @Override public void onCompleted() {
          }

          @Override public void onError(Throwable e) {
          }

          @Override public void onNext(String s) {
            if (s != null) {
              // the response holds the Wi-Fi keys, so only its size is logged
              Log.i(TAG, "onNext: " + s.length() + " chars");
              // The reply is parsed by position: index 2 holds the SSID line and index 3 its key
              // line, each as "name=value". split("=", 2)[1] keeps all the text after the first
              // "=". The line separator is the platform one, "\n" on Android.
              String[] split = s.split(System.getProperty("line.separator"));
              String ssid = split[2].split("=", 2)[1];
              String psw = split[3].split("=", 2)[1];
              Pair<String, String> p = new Pair<>(ssid, psw);
              getMvpView().getWifiSet(p);
            }
          }
        });
  }

  public void setWifi(String ssid, String psw) {
    if (mDeviceDomain == null) {
      mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
    }
    // Writes the access-point name and key in one request. The view is told only when the reply
    // contains "OK", and its setWifi then calls resetWifi.
    mDeviceDomain.setWifi("set", PROPERTY_SSID, ssid, PROPERTY_ENCRYPTION_KEY, psw)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<String>() {
          @Override public void onCompleted() {
          }

          @Override public void onError(Throwable e) {
          }

          @Override public void onNext(String s) {
            if (s != null && s.contains("OK")) {
              Log.i(TAG, "onNext: " + s);
              getMvpView().setWifi();
            }
          }
        });
  }

  public void resetWifi() {
    if (mDeviceDomain == null) {
      mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
    }
    // Sets the network type property to "STA" and sends "reset" for the Net property in a single
    // request; the result is only logged.
    mDeviceDomain.setWifi("set", PROPERTY_HOTSPOT_ENABLE,
        COMMAND_WIFI_STAMODE, PROPERTY_NET, COMMAND_RESET)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<String>() {
          @Override public void onCompleted() {
          }

          @Override public void onError(Throwable e) {
          }

          @Override public void onNext(String s) {
            if (s != null && s.contains("OK")) {
              Log.i(TAG, "onNext: " + s);
            }
          }
        });
  }

  public void getWifiSet2() {
    if (mDeviceDomain == null) {
      mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
    }
    // Follows the getWifiSet flow through the MSTAR2 calls, but the reply is searched by property
    // name instead of being read by position.
    mDeviceDomain.getValue2("get",
        COMMAND_WIFI_MODE_SW_ENABLE)
        .subscribeOn(Schedulers.io())
        .flatMap(new Func1<String, Observable<String>>() {
          @Override public Observable<String> call(String s) {
            if (s.contains("OK")) {

              return mDeviceDomain.getWifiSet2("get", PROPERTY_SSID,
                  PROPERTY_ENCRYPTION_KEY,
                  PROPERTY_HOTSPOT_SSID,
                  PROPERTY_HOTSPOT_ENCRYPTION_KEY);
            } else {
              return Observable.just(null);
            }
          }
        })

        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<String>() {
          @Override public void onCompleted() {
          }

          @Override public void onError(Throwable e) {
          }

          @Override public void onNext(String s) {
            if (s != null) {
              // the response holds the Wi-Fi keys, so only its size is logged
              Log.i(TAG, "onNext: " + s.length() + " chars");
              String[] split = s.split(System.getProperty("line.separator"));
              String ssid = "";
              String psw = "";
              // A line containing a property name sets that value, and a later match overwrites an
              // earlier one. If neither line appears, both values stay "" and the view's fields
              // are cleared. For example, "Net.WIFI_AP.SSID=Cam" gives ssid "Cam". The
              // WIFI_STA.AP.2 lines contain neither AP property name, so they are not picked up.
              for (String s1 : split) {

                if (s1.contains(PROPERTY_SSID)) {
                  ssid = s1.split("=", 2)[1];
                }
                if (s1.contains(PROPERTY_ENCRYPTION_KEY)) {
                  psw = s1.split("=", 2)[1];
                }
              }
              Pair<String, String> p = new Pair<>(ssid, psw);
              getMvpView().getWifiSet(p);
            }
          }
        });
  }

  /**
   * Takes two name/value pairs. The fragment calls it once with the AP SSID and key, and again
   * from its setWifi2 with the network type and reset pair.
   */
  public void setWifi2(final String propertyName, String propertyValue,
      String secondPropertyName, String secondPropertyValue) {
    if (mDeviceDomain == null) {
      mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
    }
    mDeviceDomain.setWifi2("set", propertyName, propertyValue,
        secondPropertyName, secondPropertyValue)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<String>() {
          @Override public void onCompleted() {
          }

          @Override public void onError(Throwable e) {
          }

          @Override public void onNext(String s) {
            if (s != null && s.contains("OK")) {
              Log.i(TAG, "onNext: " + s);
              // Only a write whose first property is PROPERTY_SSID reports success to the view.
              // The reset write also goes through this method, and this check keeps its success
              // from starting another round.
              if (propertyName.equals(PROPERTY_SSID)) {
                getMvpView().setWifi2();
              }
            }
          }
        });
  }

  public void getLYWifi() {
    if (mDeviceDomain == null) {
      mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
    }
    // Sends one query command and reads only the password from the parsed reply. The view takes
    // the SSID from the phone's own connection.
    mDeviceDomain.sendCommand(1, 3029)
        .flatMap(new Func1<String, Observable<LYCommand>>() {
          @Override public Observable<LYCommand> call(String s) {
            if (s != null) {

              // PullXmlParseWifi turns the XML reply into an LYCommand whose getSsid and getPsw
              // are read below.
              return Observable.just(new PullXMLUtils().PullXmlParseWifi(s));
            } else {
              return Observable.just(null);
            }
          }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<LYCommand>() {
          @Override public void onCompleted() {
          }

          @Override public void onError(Throwable e) {
          }

          @Override public void onNext(LYCommand command) {
            Log.d(TAG, "onNext: cmd = " + command.getSsid());
            // Only whether a password came back is logged, not its value.
            Log.d(TAG, "onNext: status = " + (command.getPsw() != null ? "***" : null));
            getMvpView().getLYWifi(command.getPsw());
          }
        });
  }

  /**
   * ssid and psw are final so the later steps of the chain can still use psw.
   */
  public void setLYWifi(final String ssid, final String psw) {
    if (mDeviceDomain == null) {
      mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
    }
    // Writes in three steps, each sent only after the previous reply parses to status "0": the
    // SSID command, then the password command, then a final command whose status decides whether
    // the view is told. A different status at any step emits null in place of the next request, so
    // no further command is sent.
    mDeviceDomain.sendCommand(1, 3003, ssid)
        .flatMap(new Func1<String, Observable<LYCommand>>() {
          @Override public Observable<LYCommand> call(String s) {
            if (s != null) {

              return Observable.just(new PullXMLUtils().PullXmlParseCommand(s));
            } else {
              return Observable.just(null);
            }
          }
        })
        .flatMap(new Func1<LYCommand, Observable<String>>() {
          @Override public Observable<String> call(LYCommand command) {
            Log.d(TAG, "onNext: cmd = " + command.getCmd());
            Log.d(TAG, "onNext: status = " + command.getStatus());
            // Status is compared as the string "0", so a reply whose status text differs in any
            // way counts as a failure.
            if (command.getStatus().equals("0")) {

              return mDeviceDomain.sendCommand(1, 3004, psw);
            } else {
              return Observable.just(null);
            }
          }
        })
        .flatMap(new Func1<String, Observable<LYCommand>>() {
          @Override public Observable<LYCommand> call(String s) {
            if (s != null) {

              return Observable.just(new PullXMLUtils().PullXmlParseCommand(s));
            } else {
              return Observable.just(null);
            }
          }
        })
        .flatMap(new Func1<LYCommand, Observable<String>>() {
          @Override public Observable<String> call(LYCommand command) {
            Log.d(TAG, "onNext: cmd = " + command.getCmd());
            Log.d(TAG, "onNext: status = " + command.getStatus());
            if (command.getStatus().equals("0")) {

              return mDeviceDomain.sendCommand(1, 3021);
            } else {
              return Observable.just(null);
            }
          }
        })
        .flatMap(new Func1<String, Observable<LYCommand>>() {
          @Override public Observable<LYCommand> call(String s) {
            if (s != null) {

              return Observable.just(new PullXMLUtils().PullXmlParseCommand(s));
            } else {
              return Observable.just(null);
            }
          }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<LYCommand>() {
          @Override public void onCompleted() {
          }

          @Override public void onError(Throwable e) {
          }

          @Override public void onNext(LYCommand command) {
            Log.d(TAG, "onNext: cmd = " + command.getCmd());
            Log.d(TAG, "onNext: status = " + command.getStatus());
            // The view is notified only when the last reply reports status "0".
            if ("0".equals(command.getStatus())) {
              getMvpView().setLYWifi();
            }
          }
        });
  }

  public void rebootDevice() {
    if (mDeviceDomain == null) {
      mDeviceDomain = mDeviceConnectionDomain.getDeviceInfo().getDeviceDomain();
    }
    // Sends the reboot command; the parsed reply is only logged, so nothing on screen depends on
    // it.
    mDeviceDomain.sendCommand(1, 3018)
        .flatMap(new Func1<String, Observable<LYCommand>>() {
          @Override public Observable<LYCommand> call(String s) {
            if (s != null) {

              return Observable.just(new PullXMLUtils().PullXmlParseCommand(s));
            } else {
              return Observable.just(null);
            }
          }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<LYCommand>() {
          @Override public void onCompleted() {
          }

          @Override public void onError(Throwable e) {
          }

          @Override public void onNext(LYCommand command) {
            Log.d(TAG, "onNext: cmd = " + command.getCmd());
            Log.d(TAG, "onNext: status = " + command.getStatus());
          }
        });
  }
}
