/*
 * Shows a single-image connection guide whose texts and background, for the Custom_ami_app device
 * type, depend on a stored connect mode and on whether the first known device's WiFi is in the
 * scanned list. onCreate binds the views and then calls updateGuideText; the start button opens
 * DeviceSearchActivity and finishes, and the close button only finishes.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.wifi.model.ConnectStatus;
import com.bririrex.app.sdk.prefs.PrefsStore;

import java.util.List;

public class CameraGuideActivityOneImg extends AbsDftActivity implements View.OnClickListener {
    private static final String TAG  = CameraGuideActivityOneImg.class.getSimpleName();

    private View                        closeButton;
    private ImageView                   bgImage;
    private TextView                    startButton;
    private TextView                    tipBig;
    private TextView                    tipSmall, tipSmall2, tipSmall3;

    /**
     * Only Custom_ami_app changes anything; other device types keep the layout's texts. A non-zero
     * connect_mode_tagint together with no associated device picks the first hint and background,
     * otherwise the second; each branch also stores its own default password in
     * AppConfig.defaultPassword, so that value follows the hint shown.
     */
    private void updateGuideText() {
        if(AppConfig.deviceType == AppConfig.DeviceType.Custom_ami_app) {
            this.tipBig.setText("记录仪开机状态，且在您的附近");
            this.tipSmall.setText("（开机后请耐心等待，直到听到记录仪提示语）");
            if (((Integer)PrefsStore.get("connect_mode_tagint", 0)) != 0 && !isDeviceAssociated()) {
                this.tipSmall2.setText("在WiFi列表中选择CHZ-WIFI-XXXXXX进行连接");
                bgImage.setBackgroundResource(R.drawable.guide_img_bg_wifi);
                this.tipSmall3.setText("（默认的初始密码：12345678）");
                AppConfig.defaultPassword = "12345678";
            } else {
                this.tipSmall2.setText("在WiFi列表中选择CHZ-US-XXXXXX进行连接");
                bgImage.setBackgroundResource(R.drawable.guide_img_bg_us);
                this.tipSmall3.setText("（记录仪默认的初始密码：1234567890）");
                AppConfig.defaultPassword = "1234567890";
            }
            this.tipSmall.setVisibility(View.VISIBLE);
            this.tipSmall2.setVisibility(View.VISIBLE);
            this.tipSmall3.setVisibility(View.VISIBLE);
            this.startButton.setText("马上连接");
        }
    }
    
 // 判断设备列表中第一个设备的SSID是否在WiFi列表中
   		private boolean isDeviceAssociated() {
   			// An empty device list, a null or hidden first device, or no access point from
   			// apManager with an equal ssid all give false; devices after the first are not looked
   			// at.
   			if (SdkManager.getInstance().deviceManager.getDevices().isEmpty()) {
   				return false;
   			}
   			CameraDevice device = SdkManager.getInstance().deviceManager.getDevices().get(0);
   			if (device != null && !device.isHidden()) {
   				List<ConnectStatus.ApInfo> apInfo= SdkManager.getInstance().business.wifi.apManager.getApInfos();
   				for(ConnectStatus.ApInfo apinfo : apInfo) {
   					if(apinfo.ssid.equals(device.ssid)) {
   						return true;
   					}	
   				}
   			} 			
   			return false;
   		}

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 设置去标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置窗体全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_guide_activity_layout_one_img);
        closeButton = this.findViewById(R.id.tv_close);
        closeButton.setOnClickListener(this);
        VApplication.getApplication().curActivity = CameraGuideActivityOneImg.this;

        this.bgImage = (ImageView) findViewById(R.id.bg_img);
        this.startButton = (TextView) findViewById(R.id.start_button);
        this.startButton.setOnClickListener(this);
        this.tipBig = (TextView) findViewById(R.id.tv_tip_big);
        this.tipSmall = (TextView) findViewById(R.id.tv_tip_small);
       this.tipSmall2 = (TextView) findViewById(R.id.tv_tip_small2);
       this.tipSmall3= (TextView) findViewById(R.id.tv_tip_small3);
        // Views are bound before this call, since updateGuideText writes to all of them.
        updateGuideText();
    }

    @Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_close:
                this.finish();
                break;
            case R.id.start_button:
                // The guide finishes after starting device search, so it is not kept behind it.
                Intent intent = new Intent(this, DeviceSearchActivity.class);
                this.startActivity(intent);
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
