/*
 * Sends an IOV bind request for a camera, built from three text fields, and marks the device bound
 * on success. The device arrives through onMessage. The save menu item starts a task that packs
 * the trimmed SSID, password and verification code into JSON, sends it with CommandSender, then
 * dismisses the waiting dialog and either goes back or shows a failure toast.
 */
package com.bririrex.app.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cam.cre_app.R;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.cmd.CommandSender;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.widget.dialog.WaitingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *    desc   : 绑定IOV设备
 */
public class SettingDeviceBindIOVFragment extends AbsFragment {
    private View contentView;
    private CameraDevice device;
    private EditText ssidEdit,passwordEdit,verCodeEdit;
    /**
     * Created in onPreExecute and dismissed in handleResult of the same task.
     */
    private WaitingDialog waitDialog;


    /**
     * Only binds the three input fields; it must run before saving, because sendBindCommand reads them.
     */
    private void initViews() {
        ssidEdit = contentView.findViewById(R.id.et_ssid);
        passwordEdit = contentView.findViewById(R.id.et_password);
        verCodeEdit = contentView.findViewById(R.id.et_ver_code);
    }

    private void sendBindCommand() {
        SystemUtils.asyncTaskExec(new AsyncTask() {
            protected Integer work(Object... params) {
                JSONObject json = new JSONObject();
                try {
                    // Values are trimmed but not checked, so empty fields are sent as empty
                    // strings.
                    json.put("ssid", ssidEdit.getText().toString().trim());
                    json.put("password", passwordEdit.getText().toString().trim());
                    json.put("verification", verCodeEdit.getText().toString().trim());
                } catch (JSONException e) {
                    // After a JSON error the command is still sent, carrying only the keys already
                    // added.
                    VLog.e("SettingDeviceBindIOVFragment", e.toString());
                }
                // A faultNo of 0 is the only result treated as success.
                return CommandSender.send(device, CommandType.DEV_GET_BANMASYNC, json).faultNo;
            }

            protected void handleResult(Integer result) {
                waitDialog.dismiss();
                if (result == 0) {
                    //结果成功，更新设备属性
                    device.params.isIovBound = true;
                    ToastUtils.showText(getStringById(R.string.comm_msg_save_success));
                    goBack();
                } else {
                    ToastUtils.showText(getStringById(R.string.comm_msg_save_failed));
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return work(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((Integer) result);
            }

            @Override
            protected void onPreExecute() {
                waitDialog = WaitingDialog.build(getActivity(), getStringById(R.string.comm_waiting));
                waitDialog.show();
            }
        });
    }


    @Override
    public void onMessage(Object message) {
        // Any message is cast to CameraDevice, and one must arrive before save is tapped, since
        // the task dereferences device.
        device = (CameraDevice)message;
    }

    @Override
    protected boolean shouldRefreshOnResume() {
        return false;
    }

    @Override
    public String getActionBarTitle() {
        return getStringById(R.string.iov_bind_cam);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_save, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        contentView = inflater
                .inflate(R.layout.setting_fragment_device_bind_iov_layout,
                        null);

        initViews();

        return contentView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save_btn) {
            // Each tap starts a new task with its own waiting dialog.
            sendBindCommand();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
