package app.preference

/**
 * This is String.hashCode, so distinct strings can yield the same id.
 */
fun String.id() = hashCode()

// UI type identifiers: the UI name used in the JSON paired with its numeric uiType.
val header      = "UIHeader" to 0

val list        = "UIList" to 1

val input       = "UIInput" to 2

val switch      = "UISwitch" to 3

val sdFormat    = "UISDFormat" to 4

val action      = "UIAction" to 5

val reset       = "UIReset" to 6

val text        = "UIText" to 7

val wifiSetup   = "UIWiFiSet" to 8

val wifiName    = "UIWifiName" to 9

val wifiPsw     = "UIWifiPsw" to 10

/**
 * This differs from wifiSetup's "UIWiFiSet" only in letter case.
 */
val wifiSet     = "UIWifiSet" to 11

val filePwdSet  = "UIFilePwdSet" to 12
