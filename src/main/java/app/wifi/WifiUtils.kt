/*
 * Singleton WiFi helpers whose only state is the last registered network callback.
 * requestWifiNetwork unregisters that callback before registering a new WifiNetworkCallback, which
 * binds the process to available WiFi and unbinds only when the lost network is the one currently
 * bound. No network is recorded here. The gateway lookup requires WiFi itself to be connected, and
 * the remaining functions check mobile data and connectivity and build a WiFi picker Intent.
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

object WifiUtils {

    /**
     * Null before the first request and after a request that threw.
     */
    private var wifiCallback: WifiNetworkCallback? = null

    fun requestWifiNetwork(context: Context) {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            wifiCallback?.let { try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {} }
            // Clearing the field first and assigning it only after requestNetwork succeeds means a
            // failed request leaves null, not an unregistered callback.
            wifiCallback = null
            val callback = WifiNetworkCallback(cm)
            cm.requestNetwork(
                NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                callback
            )
            wifiCallback = callback
        } catch (_: Exception) {}
    }

    /**
     * Keeps the ConnectivityManager it was created with, so its callbacks can change the process
     * binding.
     */
    class WifiNetworkCallback(private val cm: ConnectivityManager) : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cm.bindProcessToNetwork(network)
            }
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            // Comparing with the process's current binding keeps the loss of some other network
            // from undoing a newer binding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && cm.boundNetworkForProcess == network) {
                cm.bindProcessToNetwork(null)
            }
        }
    }

    /**
     * Fetched through the application context; getGatewayAddress below uses the given context
     * instead, with the leak lint check suppressed.
     */
    fun getWifiManager(context: Context): WifiManager {
        return context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    @SuppressLint("WifiManagerPotentialLeak")
    @SuppressWarnings("deprecation")
    fun getGatewayAddress(context: Context, requireActiveNetwork: Boolean = true): String? {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (!wifiManager.isWifiEnabled) return null
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With requireActiveNetwork set, the WiFi network itself must be connected. Missing WiFi
        // network info also returns null.
        if (requireActiveNetwork && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.isConnected != true) return null
        val dhcp = wifiManager.dhcpInfo
        // A DHCP server address of 0 falls back to the gateway address.
        val addr = dhcp.serverAddress.takeIf { it != 0 } ?: dhcp.gateway
        return ipToString(addr).trim()
    }

    fun ipToString(ip: Int): String {
        return "${ip and 0xFF}.${ip shr 8 and 0xFF}.${ip shr 16 and 0xFF}.${ip shr 24 and 0xFF}"
    }

    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    fun isMobileDataEnabled(ctx: Context): Boolean {
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // On API 26 and later this is the user's data setting. Earlier versions treat any state
        // except disconnected as enabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) tm.isDataEnabled
        else tm.dataState != TelephonyManager.DATA_DISCONNECTED
    }

    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any connected active network counts, whatever its transport. Having no active network
        // gives false.
        return connectivityManager.activeNetworkInfo?.isConnected ?: false
    }

    fun createWifiPickerIntent(
        showButtonBar: Boolean = true,
        backText: String? = null,
        nextText: String? = null
    ): Intent {
        val intent = Intent("android.net.wifi.PICK_WIFI_NETWORK")
        if (showButtonBar) {
            intent.putExtra("extra_prefs_show_button_bar", true)
            intent.putExtra("wifi_enable_next_on_connect", true)
        }
        // The back and next texts are added even when the button bar is off; only null or empty
        // texts are skipped.
        if (!backText.isNullOrEmpty()) intent.putExtra("extra_prefs_set_back_text", backText)
        if (!nextText.isNullOrEmpty()) intent.putExtra("extra_prefs_set_next_text", nextText)
        return intent
    }
}
