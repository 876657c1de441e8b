/*
 * Shows whether a camera is connected, read from DeviceHolder.caseInstance.connected, and sets the
 * button to match. When no camera is connected, the button opens the phone's Wi-Fi settings. When
 * one is, it opens ContentActivity in control mode. The texts are refreshed when
 * DeviceHolder.connectResult changes, on resume, and when the fragment is shown again.
 */
package player2

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView
import app.core.HomeDeviceDiscovery
import casemanager.DeviceHolder
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.viewmodel.BaseViewModel
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.ui.activity.ContentActivity

/**
 * MainActivity's first tab: shows whether a dash-cam is connected over Wi-Fi and leads to its
 * live view (ContentActivity TYPE_CONTROL), or to the phone's Wi-Fi settings when none is.
 */
class DeviceFragment : BaseSupportFragment<BaseViewModel>() {

    override fun getLayoutId(): Int = R.layout.fragment_device

    override fun initData(savedInstanceState: Bundle?) {
    }

    override fun initView() {
        rootView.findViewById<TextView>(R.id.viewConnect).setOnClickListener { onConnectClick() }
        // The observer ignores the value it receives and reads caseInstance again, so the texts
        // follow the holder's state rather than the emitted result.
        DeviceHolder.connectResult.observe(this) { updateDeviceState() }
        // Sets the texts at once instead of waiting for the first change to be observed.
        updateDeviceState()
    }

    override fun onResume() {
        super.onResume()
        // Back in the foreground: detect the camera again from the current gateway.
        if (HomeDeviceDiscovery.consumeHomePending()) {
            // Asks DeviceHolder to detect the connection again only when home discovery reports a
            // pending check; the texts are then read afresh below.
            DeviceHolder.onConnectionChanged(requireContext(), true)
        }
        updateDeviceState()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Refreshes only while a view exists, because updateDeviceState looks up its texts in
        // rootView.
        if (!hidden && view != null) updateDeviceState()
    }

    private fun updateDeviceState() {
        val connected = DeviceHolder.caseInstance.connected
        rootView.findViewById<TextView>(R.id.viewDeviceState).setText(
            if (connected) R.string.text_device_connected else R.string.text_device_not_connected
        )
        rootView.findViewById<TextView>(R.id.viewConnect).setText(
            if (connected) R.string.text_enter_device else R.string.text_connect_device
        )
    }

    private fun onConnectClick() {
        // With no camera, the user must first join its Wi-Fi network, so the system settings open
        // instead and the live view is not started.
        if (!DeviceHolder.caseInstance.connected) {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            return
        }
        val intent = Intent(requireContext(), ContentActivity::class.java)
        // TYPE_CONTROL makes ContentActivity open its control page.
        intent.putExtra(ContentActivity.EXTRA_START_TYPE, ContentActivity.TYPE_CONTROL)
        startActivity(intent)
    }

    companion object {
        fun newInstance(): DeviceFragment = DeviceFragment()
    }
}
