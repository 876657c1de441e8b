package com.renvofen.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.quasalor.vpnkit.LocalVpnService

/**
 * Starts and stops LocalVpnService, which routes the app's internet traffic over cellular while the
 * phone is on the camera's Wi-Fi. The user's VPN consent is asked first when missing.
 */
class RxtVpnManager private constructor() {
    private var started = false

    /**
     * Asks for VPN consent when needed (accepting it opens the VPN again at once), then starts the
     * service with the [timestamp] and its encrypted [token]. [listener] gets the service's start result.
     */
    fun openVpn(activity: Activity, timestamp: Long, token: String, tokenLength: Int, listener: OpenVpnResultListener) {
        val consent = VpnService.prepare(activity)
        if (consent != null) {
            (activity as ComponentActivity).activityResultRegistry.register("vpn_consent", ActivityResultContracts.StartActivityForResult()) {
                if (it.resultCode == Activity.RESULT_OK) openVpn(activity, timestamp, token, tokenLength, listener)
            }.launch(consent)
            listener.onResult(false, -1)
            return
        }
        val intent = Intent(activity, LocalVpnService::class.java)
            .putExtra("timestamp", timestamp).putExtra("token", token).putExtra("tokenLength", tokenLength)
        // Without the native tunnel library (libnet) the service cannot run (its class would end the
        // process on loading), so the VPN stays off.
        if (runCatching { System.loadLibrary("net") }.isFailure) {
            listener.onResult(false, -1)
            return
        }
        val ret = try {
            LocalVpnService.startVpnService(activity, intent)
        } catch (e: UnsatisfiedLinkError) {
            -1
        }
        started = ret == 1
        listener.onResult(started, ret)
    }

    fun stopVpn(context: Context) {
        if (!started) return
        started = false
        LocalVpnService.stopVpnService(context, Intent(context, LocalVpnService::class.java))
    }

    companion object {
        private val INSTANCE = RxtVpnManager()

        @JvmStatic
        fun getInstance(): RxtVpnManager = INSTANCE
    }
}
