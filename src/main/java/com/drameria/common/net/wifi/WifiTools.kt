package com.drameria.common.net.wifi

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager

/** Reads the phone's Wi-Fi state: the manager, the current SSID and the gateway address. */
class WifiTools private constructor() {
    private var context: Context? = null

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun requireWifiManager(): WifiManager =
        requireNotNull(context) { "WifiTools.init was not called" }.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /** SSID of the connected network without quotes; "" when there is none. */
    @SuppressLint("MissingPermission")
    fun getSsid(): String {
        val ssid = runCatching { requireWifiManager().connectionInfo?.ssid }.getOrNull() ?: return ""
        return if (ssid == WifiManager.UNKNOWN_SSID) "" else ssid.removeSurrounding("\"")
    }

    fun getCurrentSsid(): String = getSsid()

    /** Gateway of the Wi-Fi network as dotted IPv4 ("0.0.0.0" when not connected). */
    fun getGatewayIp(): String {
        val gw = runCatching { requireWifiManager().dhcpInfo?.gateway }.getOrNull() ?: 0
        return "${gw and 0xff}.${gw shr 8 and 0xff}.${gw shr 16 and 0xff}.${gw shr 24 and 0xff}"
    }

    companion object {
        private val INSTANCE = WifiTools()

        @JvmStatic
        fun getInstance(): WifiTools = INSTANCE
    }
}
