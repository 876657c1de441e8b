/*
 * Top-level WiFi helpers that share two file-private variables, the recorded network and the
 * registered callback. requestWifiNetwork registers a callback that records and binds the process
 * to an available WiFi network, and clears both when a network is lost. bindProcessToWifi later
 * rebinds to that recorded network, while unbindProcess drops the binding. The remaining functions
 * read the DHCP gateway, check mobile data and connectivity, and build a WiFi picker Intent.
 */
package app.wifi

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager

// 仅处理 WiFi 相关操作（绑定、网关查询、连接请求）。

// 记录当前已绑定的 WiFi 网络
private var boundNetwork: Network? = null

// 记录当前已注册的 WiFi 网络请求回调
private var wifiCallback: ConnectivityManager.NetworkCallback? = null

/**
 * Replaces the recorded network that bindProcessToWifi uses. Passing null makes that call do
 * nothing until a new network is recorded.
 */
fun setBoundNetwork(network: Network?) {
    boundNetwork = network
}

fun requestWifiNetwork(context: Context) {
    try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Unregistering a callback that is not registered throws IllegalArgumentException, so
        // runCatching lets a stale or never-registered callback pass silently.
        wifiCallback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        // The callback object is stored through also while the argument is built, before
        // requestNetwork runs. If the request throws, wifiCallback still points to that callback,
        // and the next call's unregister attempt is swallowed.
        cm.requestNetwork(
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    // Below API 23 the network is neither recorded nor bound, so bindProcessToWifi
                    // has nothing to restore there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        setBoundNetwork(network)
                        cm.bindProcessToNetwork(network)
                    }
                }
                override fun onLost(network: Network) {
                    super.onLost(network)
                    // The record is cleared and the process unbound for any lost network, without
                    // comparing it to the recorded one.
                    setBoundNetwork(null)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        cm.bindProcessToNetwork(null)
                    }
                }
            }.also { wifiCallback = it }
        )
    } catch (_: Exception) {}
}

@SuppressLint("WifiManagerPotentialLeak")
@SuppressWarnings("deprecation")
fun getGatewayAddress(context: Context, requireActiveNetwork: Boolean = true): String? {
    // With requireActiveNetwork set, any connected active network passes this check, even one that
    // is not WiFi. Having no active network returns null.
    if (requireActiveNetwork && !isActiveNetworkConnected(context)) return null
    val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    if (!wifiManager.isWifiEnabled) return null
    val dhcp = wifiManager.dhcpInfo
    // A DHCP server address of 0 means none was reported, so the gateway address is used instead.
    val addr = dhcp.serverAddress.takeIf { it != 0 } ?: dhcp.gateway
    return ipToString(addr).trim()
}

fun ipToString(ip: Int): String {
    return "${ip and 0xFF}.${ip shr 8 and 0xFF}.${ip shr 16 and 0xFF}.${ip shr 24 and 0xFF}"
}

@SuppressWarnings("deprecation")
fun isMobileDataEnabled(ctx: Context): Boolean {
    val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // On API 26 and later this reports the user's data setting. Below that, any data state other
    // than disconnected, such as connecting or suspended, counts as enabled.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) tm.isDataEnabled
    else tm.dataState != TelephonyManager.DATA_DISCONNECTED
}

@SuppressWarnings("deprecation")
fun isNetworkConnected(context: Context): Boolean {
    val connectivityManager = context.applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        // A null active network gives null capabilities and so false. An active network with
        // neither WiFi nor cellular transport, such as Ethernet alone, also returns false.
        val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        return networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
               (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true)
    } else {
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}

fun isActiveNetworkConnected(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Having no active network counts as not connected.
    val active = cm.activeNetworkInfo ?: return false
    return active.isConnected
}

/**
 * 将进程绑定到之前记录的 WiFi 网络（需要 API 23+）。
 */
fun bindProcessToWifi(context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Does nothing when no network has been recorded by requestWifiNetwork or setBoundNetwork.
        val net = boundNetwork ?: return
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.bindProcessToNetwork(net)
    }
}

/**
 * 解绑进程网络。
 */
fun unbindProcess(context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only the process binding is dropped; the recorded network stays, so bindProcessToWifi
        // can rebind to it later.
        cm.bindProcessToNetwork(null)
    }
}

/**
 * 创建打开系统 WiFi 选择界面的 Intent，只提供 Intent 配置。
 */
fun createWifiPickerIntent(
    showButtonBar: Boolean = true,
    backText: String? = null,
    nextText: String? = null
): Intent {
    return Intent("android.net.wifi.PICK_WIFI_NETWORK").apply {
        // The back and next texts are only added together with the button bar, and null or empty
        // texts are skipped.
        if (showButtonBar) {
            putExtra("extra_prefs_show_button_bar", true)
            putExtra("wifi_enable_next_on_connect", true)
            if (!backText.isNullOrEmpty()) putExtra("extra_prefs_set_back_text", backText)
            if (!nextText.isNullOrEmpty()) putExtra("extra_prefs_set_next_text", nextText)
        }
    }
}
