/*
 * Captures the current Wi-Fi connection as a name, BSSID, network id, gateway address and network
 * key, and checks whether that connection belongs to a given FourGDevice. currentSnapshot picks a
 * Wi-Fi network with an IPv4 address and reads its WifiInfo from the network capabilities or from
 * WifiManager. It takes the gateway from the default route or from WifiTools, and returns null on
 * any exception or when no gateway is found. matchesDevice accepts a device by IMEI or by
 * normalized SSID, then requires a second snapshot equal to the first. normalizeSsid is shared by
 * both and turns placeholder names into "".
 */
package app.fourg

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.os.Build
import com.drameria.common.base.BaseApp
import com.drameria.common.net.wifi.WifiTools
import java.net.Inet4Address

/**
 * route holds the gateway's IPv4 address. networkKey is the Network's toString form.
 */
data class DeviceWifiSnapshot(
    val name: String,
    val bssid: String,
    val networkId: Int,
    val route: String,
    val networkKey: String = ""
) {
    companion object {
        @SuppressLint("MissingPermission")
        fun currentSnapshot(): DeviceWifiSnapshot? = runCatching {
            val wifiManager = WifiTools.getInstance().requireWifiManager()
            if (!wifiManager.isWifiEnabled) return@runCatching null

            val connectivity = BaseApp.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Takes the first network with Wi-Fi transport and at least one IPv4 link address; if
            // there is none, the result is null.
            val network = connectivity.allNetworks.firstOrNull { net ->
                connectivity.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
                    connectivity.getLinkProperties(net)?.linkAddresses?.any { it.address is Inet4Address } == true
            } ?: return@runCatching null

            val linkProperties = connectivity.getLinkProperties(network) ?: return@runCatching null
            val capabilities = connectivity.getNetworkCapabilities(network)
            // transportInfo exists only from Android Q, so older versions rely on
            // WifiManager.connectionInfo.
            val transportWifiInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                capabilities?.transportInfo as? WifiInfo
            } else {
                null
            }
            val connectionInfo = runCatching { wifiManager.connectionInfo }.getOrNull()
            // Prefer whichever source reports a usable SSID
            val info = listOfNotNull(transportWifiInfo, connectionInfo)
                .firstOrNull { normalizeSsid(it.ssid).isNotEmpty() }
                ?: connectionInfo ?: transportWifiInfo

            val toolsGateway = runCatching { WifiTools.getInstance().getGatewayIp() }.getOrNull()
                ?.takeIf { it.isNotBlank() && it != "0.0.0.0" }
            // A default route whose gateway is IPv4 and not the wildcard address wins over the
            // WifiTools value.
            val defaultRoute = linkProperties.routes
                .firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address && it.gateway?.isAnyLocalAddress == false }
                ?.gateway?.hostAddress
            val gateway = defaultRoute ?: toolsGateway
            if (gateway == null) return@runCatching null
            val ssid = normalizeSsid(info?.ssid).ifBlank {
                normalizeSsid(runCatching { WifiTools.getInstance().getCurrentSsid() }.getOrNull())
            }
            // This fallback name holds the gateway. normalizeSsid maps it back to "", so it is
            // never taken for a real SSID.
            val displayName = ssid.ifBlank { "设备 Wi-Fi（$gateway）" }
            DeviceWifiSnapshot(
                name = displayName,
                bssid = info?.bssid.orEmpty(),
                networkId = info?.networkId ?: -1,
                route = gateway,
                networkKey = network.toString()
            )
        }.getOrNull()

        fun matchesDevice(context: Context, device: FourGDevice): Boolean {
            val current = currentSnapshot() ?: return false
            val appContext = context.applicationContext
            val saved = DeviceStore(appContext).getConnectedDevice()
            // IMEI path: accepted only if the discovered IMEI equals the device's. The SSID is not
            // checked.
            val accepted = if (device.imei.isNotBlank()) {
                FourGIdentityDiscovery.findImei(context) == device.imei
            } else {
                val expectedName = normalizeSsid(device.wifiName)
                val actualName = normalizeSsid(current.name).ifBlank { normalizeSsid(saved?.wifiName) }
                val savedImei = saved?.imei
                // Name path, example: wifiName "\"Cam\"" and current name "Cam" both normalize to
                // "Cam". It is accepted only if the saved device has no IMEI.
                savedImei.isNullOrBlank() && expectedName.isNotBlank() && expectedName == actualName
            }
            // Data class equality compares all five fields, so a change in network, gateway or
            // SSID during the check rejects the match.
            return accepted && currentSnapshot() == current
        }

        fun normalizeSsid(value: String?): String {
            // trim('"') strips every leading and trailing quote, not just one pair.
            val stripped = value.orEmpty().trim('"')
            // Blank names, the "unknown ssid" forms, "0x" and the gateway-based fallback name all
            // count as no SSID.
            if (stripped.isBlank() ||
                stripped.equals("<unknown ssid>", ignoreCase = true) ||
                stripped.equals("unknown ssid", ignoreCase = true) ||
                stripped == "0x" ||
                stripped.startsWith("设备 Wi-Fi（")
            ) return ""
            return stripped
        }
    }
}
