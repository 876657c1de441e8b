package app.camera.core

/** The camera family, chosen from the Wi-Fi gateway address by casemanager.DeviceHolder. */
enum class ChipType {
    None, GK, MStar, JL, HiSi, YiZhi
}
