/*
 * Gates the device connection flow. Fragment checks test Wi-Fi, Bluetooth and location in turn,
 * and on the first one that is off they open its settings screen or ask BleManager to enable
 * Bluetooth, then return false. ViewModel helpers reach DeviceHolder.caseInstance, run its
 * startAsync check, and compare the Wi-Fi gateway string with fixed values.
 */
package app.utils

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import androidx.lifecycle.viewModelScope
import app.camera.core.BaseCamera
import app.camera.core.StubCaseRepository
import casemanager.DeviceHolder
import com.clj.fastble.BleManager
import com.drameria.acase.R
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.ex.showFragmentSnackbar
import com.drameria.common.net.wifi.WifiTools
import com.drameria.common.viewmodel.BaseViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Calls block once with whether startAsync succeeded; any non-cancellation exception counts as
 * false.
 */
fun BaseViewModel.checkAsync(block: (Boolean) -> Unit) {
    var delivered = false
    viewModelScope.launch {
        val checkResult = try {
            getService().startAsync().isSuccess()
        } catch (e: CancellationException) {
            // Rethrowing lets the job finish as cancelled, and the completion handler then reports
            // false.
            throw e
        } catch (e: Exception) {
            false
        }
        // Set before block runs, so an exception thrown by block does not cause a second, false
        // delivery.
        delivered = true
        block(checkResult)
    }.invokeOnCompletion {
        // Reached on cancellation before delivery, including cancellation before the coroutine
        // starts.
        if (it != null && !delivered) {
            block(false)
        }
    }
}

fun <VM : BaseViewModel> BaseSupportFragment<VM>.checkWifiAndLocation(): Boolean {
    // Checks run in order and each failure returns at once, so only the first unmet requirement
    // opens settings or calls BleManager.getInstance().enableBluetooth().
    if (!WifiTools.getInstance().requireWifiManager().isWifiEnabled) {
        showFragmentSnackbar(R.string.text_open_wifi)
        // The result callback is empty, so the caller has to run the check again after the user
        // returns.
        launchIntentForResult(Intent(Settings.ACTION_WIFI_SETTINGS)) {}
        return false
    }
    if(!BleManager.getInstance().isBlueEnable()){
        // Does not wait for Bluetooth to come on; returning false makes the caller check again
        // later.
        BleManager.getInstance().enableBluetooth()
        return false
    }

    // Location counts as on when either the GPS or the network provider is enabled; any exception
    // counts as off.
    val isLocationEnabled = try {
        val locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || 
        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (e: Exception) {
        false
    }
    
    if (!isLocationEnabled) {
        val intent = Intent()
        intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
        launchIntentForResult(intent) {}
        return false
    }
    return true
}

/**
 * Same Wi-Fi then Bluetooth steps as checkWifiAndLocation, without the location step.
 */
fun <VM : BaseViewModel> BaseSupportFragment<VM>.checkWifiAndService(): Boolean {
    if (!WifiTools.getInstance().requireWifiManager().isWifiEnabled) {
        showFragmentSnackbar(R.string.text_open_wifi)
        launchIntentForResult(Intent(Settings.ACTION_WIFI_SETTINGS)) {}
        return false
    }
    if(!BleManager.getInstance().isBlueEnable()){
        BleManager.getInstance().enableBluetooth()
        return false
    }
    return true
}
fun BaseViewModel.getService(): BaseCamera {
    // Every helper that needs the device goes through this shared DeviceHolder instance.
    return DeviceHolder.caseInstance
}
fun <VM : BaseViewModel> BaseSupportFragment<VM>.checkService(): Boolean {
    // Checks only Bluetooth.
    if(!BleManager.getInstance().isBlueEnable()){
        BleManager.getInstance().enableBluetooth()
        return false
    }
    return true
}
/**
 * 判断当前网关是否为默认网关
 * @return true表示当前网关是默认网关(192.168.1.1)或当前设备不是StubCaseRepository，false表示不是
 */
fun BaseViewModel.isDefaultGateway(): Boolean {
    // Any caseInstance other than StubCaseRepository yields true whatever the gateway; for the
    // stub, only an exact string match counts.
    val currentGateway = WifiTools.getInstance().getGatewayIp()
    return when {
        currentGateway == "192.168.1.1" -> true
        DeviceHolder.caseInstance !is StubCaseRepository -> true
        else -> false
    }
}
/**
 * 判断当前网关是否为替代网关
 * @return true表示当前网关是替代网关(193.168.0.1)，false表示不是
 */
fun BaseViewModel.isAltGateway(): Boolean {
    // Exact string comparison only.
    val currentGateway = WifiTools.getInstance().getGatewayIp()
    return when {
        currentGateway == "193.168.0.1" -> true
        else -> false
    }
}

/**
 * 判断是否开启了位置服务
 */
fun <VM : BaseViewModel> BaseSupportFragment<VM>.isLocationEnabled(): Boolean {
    // Same provider test as in checkWifiAndLocation, but no settings screen is opened.
    return try {
        val locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || 
        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (e: Exception) {
        false
    }
}

/**
 * 判断是否开启WiFi
 */
fun <VM : BaseViewModel> BaseSupportFragment<VM>.checkWifiEnabled(): Boolean {
    if (!WifiTools.getInstance().requireWifiManager().isWifiEnabled) {
        showFragmentSnackbar(R.string.text_open_wifi)
        launchIntentForResult(Intent(Settings.ACTION_WIFI_SETTINGS)) {}
        return false
    }
    return true
}

/**
 * 打开位置服务设置界面
 */
fun <VM : BaseViewModel> BaseSupportFragment<VM>.openLocationSettings() {
    // The result callback is empty, so nothing here reports what the user changed.
    val intent = Intent()
    intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
    launchIntentForResult(intent) {}
}
