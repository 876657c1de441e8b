/*
 * Callback for a VPN start attempt: success flag and the service's code.
 */
package com.renvofen.vpn

interface OpenVpnResultListener {
    fun onResult(isSuccess: Boolean, resultCode: Int)
}
