/*
 * Lists three WiFi security kinds: WEP, WPA, and no password.
 */
package app.wifi

enum class WifiCipher {
    WIFI_CIPHER_WEP,
    WIFI_CIPHER_WPA,
    WIFI_CIPHER_NO_PASS
}
