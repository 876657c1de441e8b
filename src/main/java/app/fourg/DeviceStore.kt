/*
 * Keeps a list of 4G router records as a JSON array string in private shared preferences, plus one
 * selection that is either an IMEI or, for a record with no IMEI, a Wi-Fi name. Records with an
 * IMEI are matched by IMEI, and records without one are matched by Wi-Fi name. pushDevice can fold
 * a record without an IMEI into an IMEI record that has the same Wi-Fi name. Each synchronized
 * mutator reloads the whole list, transforms it and rewrites it. The live connection is held only
 * in a companion field shared by all instances, and it stays valid only while the current Wi-Fi
 * snapshot equals the one recorded at connect time.
 */
package app.fourg

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class DeviceStore(context: Context) {
    private val prefs = context.getSharedPreferences("four_g_devices", Context.MODE_PRIVATE)

    companion object {
        // 仅在进程内存中保存：App 关闭后需重新匹配路由器。
        data class WifiConnection(
            val wifi: DeviceWifiSnapshot,
            val device: FourGDevice,
        )

        // Volatile makes writes visible across threads, and the identity checks below only clear
        // the exact value that call read.
        @Volatile
        private var connection: WifiConnection? = null
    }

    fun getConnectedDevice(): FourGDevice? {
        val conn = connection ?: return null
        // Compares snapshots with equals, so any change in the current Wi-Fi drops the stored
        // device and returns null.
        return if (DeviceWifiSnapshot.currentSnapshot() == conn.wifi) {
            conn.device
        } else {
            // 快照不匹配，仅当当前持有的引用仍是同一个 conn 时才清空
            if (connection === conn) connection = null
            null
        }
    }

    fun clearConnection(wifi: DeviceWifiSnapshot) {
        // Clears only when the stored connection belongs to the given snapshot, so a call for an
        // older network leaves a newer connection in place.
        val conn = connection
        // 仅当当前持有的引用仍是同一个 conn 时才清空
        if (conn?.wifi == wifi && connection === conn) connection = null
    }

    fun connect(wifi: DeviceWifiSnapshot, device: FourGDevice) {
        // 仅当连接时的 Wi‑Fi 与当前连接一致时才记录，避免写入过期状态。
        if (DeviceWifiSnapshot.currentSnapshot() == wifi) connection = WifiConnection(wifi, device)
    }

    /**
     * Records never stamped by pushDevice or addWifiDevice (lastConnectedAt 0) are skipped, and an
     * empty result gives null.
     */
    fun getMostRecentDevice(): FourGDevice? =
        loadDevices().filter { it.lastConnectedAt > 0L }.maxByOrNull { it.lastConnectedAt }

    /**
     * A missing or unparseable string yields an empty list. Entries that are not objects, or whose
     * imei and wifiName are both blank, are dropped, and missing fields fall back to opt defaults
     * ("" or 0).
     */
    fun loadDevices(): List<FourGDevice> =
        runCatching { JSONArray(prefs.getString("devices", "[]")) }.getOrDefault(JSONArray())
            .let { array ->
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val imei = item.optString("imei")
                val wifiName = item.optString("wifiName")
                if (imei.isNotBlank() || wifiName.isNotBlank()) {
                    add(
                        FourGDevice(
                            imei = imei,
                            wifiName = wifiName,
                            lastConnectedAt = item.optLong("lastConnectedAt"),
                            model = item.optString("model"),
                            firmwareVersion = item.optString("firmwareVersion"),
                        ),
                    )
                }
            }
        }
    }

    @Synchronized
    fun addDevice(imei: String, wifiName: String = "") {
        if (imei.isBlank()) return
        val devices = loadDevices()
        // A new IMEI is placed first. An existing one only gains a Wi-Fi name if it had none;
        // otherwise nothing is written.
        val existing = devices.firstOrNull { it.imei == imei }
        if (existing == null) {
            saveDevices(listOf(FourGDevice(imei = imei, wifiName = wifiName)) + devices)
        } else if (existing.wifiName.isBlank() && wifiName.isNotBlank()) {
            // 已有记录缺少 Wi‑Fi 名称时补全
            saveDevices(devices.map { if (it.imei == imei) it.copy(wifiName = wifiName) else it })
        }
    }

    @Synchronized
    fun pushDevice(imei: String, wifiName: String = "") {
        if (imei.isBlank()) return
        val existing = loadDevices()
        val bySelectedImei = existing.firstOrNull { it.imei == imei }
        // The fallback is used when no record has this IMEI. For example, with [{imei "", wifi
        // "R1"}], calling pushDevice("123", "R1") turns that record into {imei "123", wifi "R1"},
        // keeping its model and firmware and stamping the current time.
        val byWifi = existing.firstOrNull { it.imei.isBlank() && wifiName.isNotBlank() && it.wifiName == wifiName }
        val resolvedWifiName = wifiName.ifBlank { (bySelectedImei ?: byWifi)?.wifiName.orEmpty() }
        // 移除同 IMEI 的旧记录，以及同名 Wi‑Fi 的无 IMEI 记录（已合并进新记录）
        val base = loadDevices().filter {
            // Keeps a record only if its IMEI differs and it is not a record without an IMEI named
            // resolvedWifiName. When the resolved name is blank, no record without an IMEI is
            // removed.
            it.imei != imei && (resolvedWifiName.isBlank() || it.imei.isNotBlank() || it.wifiName != resolvedWifiName)
        }
        val nextDevices = buildList {
            add((bySelectedImei ?: byWifi ?: FourGDevice(imei)).copy(
                imei = imei,
                wifiName = resolvedWifiName,
                lastConnectedAt = System.currentTimeMillis(),
            ))
            addAll(base)
        }
        saveDevices(nextDevices)
        // 不自动选择设备
    }

    @Synchronized
    fun addWifiDevice(wifiName: String) {
        if (wifiName.isBlank()) return
        val current = loadDevices()
        // Every duplicate record without an IMEI that has this name is removed, and only the first
        // one is kept at the front.
        val existing = current.firstOrNull { it.imei.isBlank() && it.wifiName == wifiName }
        val rest = current.filterNot { it.imei.isBlank() && it.wifiName == wifiName }
        val nextDevices = buildList {
            add((existing ?: FourGDevice(imei = "", wifiName = wifiName)).copy(lastConnectedAt = System.currentTimeMillis()))
            addAll(rest)
        }
        saveDevices(nextDevices)
        selectWifi(wifiName)
    }

    @Synchronized
    fun forgetWifi(wifiName: String) {
        if (wifiName.isBlank()) return
        // When a record with an IMEI already carries this Wi-Fi name, that record is promoted and
        // selected by IMEI; otherwise a record without an IMEI is promoted and selected. The
        // nested synchronized calls re-enter the same monitor.
        val wifiDevice = loadDevices().firstOrNull { it.imei.isNotBlank() && it.wifiName == wifiName }
        if (wifiDevice != null) {
            pushDevice(wifiDevice.imei, wifiName)
            selectDevice(wifiDevice.imei)
        } else {
            addWifiDevice(wifiName)
        }
    }

    @Synchronized
    fun removeDevice(imei: String) {
        saveDevices(loadDevices().filterNot { it.imei == imei })
        // The selection is cleared only when it pointed at the removed IMEI.
        if (selectedImei == imei) prefs.edit().remove("selected_imei").apply()
    }

    @Synchronized
    fun removeDeviceByWifi(wifiName: String) {
        // Only records without an IMEI are removed, so IMEI records with this Wi-Fi name stay.
        saveDevices(loadDevices().filterNot { it.imei.isBlank() && it.wifiName == wifiName })
        if (selectedWifi == wifiName) prefs.edit().remove("selected_wifi").apply()
    }

    private fun saveDevices(devices: List<FourGDevice>) {
        val array = JSONArray()
        devices.forEach {
            array.put(JSONObject().put("imei", it.imei).put("wifiName", it.wifiName).put("lastConnectedAt", it.lastConnectedAt).put("model", it.model).put("firmwareVersion", it.firmwareVersion))
        }
        // apply updates the in-memory preferences at once, so the next loadDevices sees this list
        // even before the disk write ends.
        prefs.edit().putString("devices", array.toString()).apply()
    }

    fun selectDevice(imei: String) {
        // The two selection keys are mutually exclusive: setting one removes the other.
        prefs.edit().putString("selected_imei", imei).remove("selected_wifi").apply()
    }

    fun selectWifi(wifiName: String) {
        prefs.edit().putString("selected_wifi", wifiName).remove("selected_imei").apply()
    }

    fun getSelectedDevice(): FourGDevice? =
        loadDevices().firstOrNull {
            // If both keys are blank, this looks for a record with no IMEI and a blank name, which
            // loadDevices never returns, so the result is null.
            if (selectedImei.isBlank()) it.imei.isBlank() && it.wifiName == selectedWifi
            else it.imei == selectedImei
        }

    val selectedImei: String get() = prefs.getString("selected_imei", "").orEmpty()
    val selectedWifi: String get() = prefs.getString("selected_wifi", "").orEmpty()

    @Synchronized
    fun updateDeviceInfo(device: FourGDevice, model: String, firmwareVersion: String) {
        val current = loadDevices()
        val updated = current.map {
            // Matching uses the same keys as elsewhere. Blank or whitespace-only inputs keep the
            // old values, and the list is rewritten only when the mapped list differs.
            val matches = if (device.imei.isBlank()) it.imei.isBlank() && it.wifiName == device.wifiName else it.imei == device.imei
            if (matches) {
                val nextModel = model.trim().ifBlank { it.model }
                val nextFirmware = firmwareVersion.trim().ifBlank { it.firmwareVersion }
                it.copy(model = nextModel, firmwareVersion = nextFirmware)
            } else it
        }
        if (updated != current) saveDevices(updated)
    }
}
