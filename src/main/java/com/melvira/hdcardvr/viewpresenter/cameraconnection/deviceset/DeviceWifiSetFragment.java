/*
 * Shows and edits the dash camera's Wi-Fi name and password. When its view is created, it injects
 * and attaches a presenter, reads the camera type from PreviewFragment, asks for the current
 * settings in that type's protocol, and wires the confirm button to the matching setter. The
 * presenter answers through the view methods at the bottom. These fill the two fields or, after a
 * successful save, show a toast and start a follow-up reset or reboot back in the presenter. The
 * toolbar title goes through a helper that needs the provider captured in onAttach.
 */
package com.melvira.hdcardvr.viewpresenter.cameraconnection.deviceset;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.melvira.hdcardvr.ApplicationComponentContext;
import com.melvira.hdcardvr.R;
import com.melvira.hdcardvr.viewpresenter.preview.PreviewFragment;
import com.melvira.support.view.toolbar.ToolbarViewGroupFragmentHelper;
import com.melvira.support.view.toolbar.ToolbarViewGroupProvider;
import com.trello.rxlifecycle.components.support.RxFragment;

public class DeviceWifiSetFragment extends RxFragment implements DeviceWifiSetView {


  private static final String TAG = "DeviceWifiSetFragment";
  /**
   * These three fields are package-private so the generated ViewBinder can assign them directly.
   */
  EditText mSSidEv;
  EditText mPswEv;
  Button mConfirmBtn;
  private ToolbarViewGroupFragmentHelper mToolbarViewGroupFragmentHelper;
  private ToolbarViewGroupProvider mViewGroupProvider;
  private DeviceWifiSetPresenter mPresenter;


  public static DeviceWifiSetFragment newInstance() {
    return new DeviceWifiSetFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_device_wifi, container, false);
    // Binding has to come first, because every branch below uses mConfirmBtn and the listeners
    // read the two EditTexts.
    ButterKnife.bind(this, view);
    //Toolbar
    TextView titleView =
        (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_toolbar_text, null);
    titleView.setText(R.string.device_set_wifi);

    // mViewGroupProvider is set in onAttach, which runs before onCreateView; it stays null if the
    // host activity is not a ToolbarViewGroupProvider.
    mToolbarViewGroupFragmentHelper =
        new ToolbarViewGroupFragmentHelper(mViewGroupProvider, titleView);

    mToolbarViewGroupFragmentHelper.onFragmentCreateView(getUserVisibleHint());
    //Dagger注入
    ((ApplicationComponentContext) getActivity().getApplication()).getComponent().inject(this);
    //Presenter加入Fragment
    mPresenter = new DeviceWifiSetPresenter();
    ((ApplicationComponentContext) getActivity().getApplication()).getComponent().inject(mPresenter);
    mPresenter.attachView(this);

    // The camera type picks one of three protocols: MSTAR and MSTAR2 each have their own get and
    // set calls, and any other value, null included, falls through to the LY commands.
    PreviewFragment.CarCameraType deviceType = PreviewFragment.getDeviceType();
    Log.d(TAG, "onCreateView: " + deviceType);
    if (deviceType == PreviewFragment.CarCameraType.CAR_CAMERA_TYPE_MSTAR) {
      mPresenter.getWifiSet();
      mConfirmBtn.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          String ssid = mSSidEv.getText().toString();
          String psw = mPswEv.getText().toString();
          // The SSID must be non-empty and the password 8 to 12 characters inclusive. "abcd1234"
          // (8) is sent, while a 7- or 13-character password only shows the error toast.
          if (ssid == null || psw == null || ssid.isEmpty() || psw.isEmpty() || psw.length() < 8 || psw.length()> 12) {
            Toast.makeText(getContext(), getString(R.string.device_set_wifi_error), Toast.LENGTH_SHORT)
                .show();
          } else {
            mPresenter.setWifi(ssid, psw);
          }
        }
      });
    } else if (deviceType == PreviewFragment.CarCameraType.CAR_CAMERA_TYPE_MSTAR2) {
      mPresenter.getWifiSet2();
      mConfirmBtn.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          Log.i(TAG, "onClick: 6666666666666666");

          String ssid = mSSidEv.getText().toString();
          String psw = mPswEv.getText().toString();
          if (ssid == null || psw == null || ssid.isEmpty() || psw.isEmpty() || psw.length() < 8 || psw.length()> 12) {
            Toast.makeText(getContext(), getString(R.string.device_set_wifi_error), Toast.LENGTH_SHORT)
                .show();
          } else {
            // Only the access-point SSID and key pair is written here. The presenter calls back
            // setWifi2 only for writes whose first property is the SSID, and that callback sends
            // the follow-up reset.
            mPresenter.setWifi2(DeviceWifiSetPresenter.PROPERTY_SSID, ssid,
                DeviceWifiSetPresenter.PROPERTY_ENCRYPTION_KEY, psw);
          }
        }
      });
    } else {
      mPresenter.getLYWifi();
      mConfirmBtn.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          String ssid = mSSidEv.getText().toString();
          String psw = mPswEv.getText().toString();
          if (ssid == null || psw == null || ssid.isEmpty() || psw.isEmpty() || psw.length() < 8 || psw.length()> 12) {
            Toast.makeText(getContext(), getString(R.string.device_set_wifi_error), Toast.LENGTH_SHORT)
                .show();
          } else {
            mPresenter.setLYWifi(ssid, psw);
          }
        }
      });
    }

    return view;
  }

  /**
   * The presenter and toolbar helper are released before super tears down the view.
   */
  @Override public void onDestroyView() {
    mPresenter.detachView();
    mToolbarViewGroupFragmentHelper.onFragmentDestroyView();
    super.onDestroyView();
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof ToolbarViewGroupProvider) {
      mViewGroupProvider = (ToolbarViewGroupProvider) context;
    }
  }

  @Override public void onDetach() {
    mViewGroupProvider = null;
    super.onDetach();
  }

  @Override public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if (mToolbarViewGroupFragmentHelper != null) {
      //如果fragment想要捕获setUserVisibleHint方法
      // ToolbarViewGroupFragmentHelper的onFragmentSetUserVisibleHint必须被调用
      mToolbarViewGroupFragmentHelper.onFragmentSetUserVisibleHint(isVisibleToUser);
    }
  }

  /**
   * Used by both MSTAR paths; first holds the SSID and second the password.
   */
  @Override public void getWifiSet(Pair<String, String> p) {
    mSSidEv.setText(p.first);
    mPswEv.setText(p.second);
  }

  @Override public void setWifi() {
    Toast.makeText(getContext(), getString(R.string.device_set_wifi_success), Toast.LENGTH_SHORT)
        .show();
    // After the MSTAR write succeeds, the presenter sends a second write that changes the network
    // type property and resets the network.
    mPresenter.resetWifi();
  }

  @Override public void setWifi2() {
    Toast.makeText(getContext(), getString(R.string.device_set_wifi_success), Toast.LENGTH_LONG)
        .show();
    // This second write starts with PROPERTY_HOTSPOT_ENABLE, not PROPERTY_SSID, so its success
    // does not call this method again.
    mPresenter.setWifi2(DeviceWifiSetPresenter.PROPERTY_HOTSPOT_ENABLE, DeviceWifiSetPresenter.COMMAND_WIFI_STAMODE,
        DeviceWifiSetPresenter.PROPERTY_NET, DeviceWifiSetPresenter.COMMAND_RESET);
  }

  @Override public void getLYWifi(String psw) {

    WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiinfo = wifiManager.getConnectionInfo();
    // The SSID shown comes from the phone's current connection, not from the device reply. Android
    // wraps a UTF-8 SSID in double quotes, so a name reported as "Cam" in quotes is shown as Cam.
    mSSidEv.setText(wifiinfo.getSSID().replace("\"",""));
    mPswEv.setText(psw);
  }

  @Override public void setLYWifi() {
    Toast.makeText(getContext(), getString(R.string.device_set_wifi_success), Toast.LENGTH_SHORT)
        .show();
    // The reboot request goes out right after the success toast; the presenter only logs its
    // reply.
    mPresenter.rebootDevice();
    Toast.makeText(getContext(), getString(R.string.reboot_device), Toast.LENGTH_LONG).show();
  }
}
