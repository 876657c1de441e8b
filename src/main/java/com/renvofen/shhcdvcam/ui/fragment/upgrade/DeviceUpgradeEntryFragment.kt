/*
 * Runs a firmware update of a nearby Bluetooth device from one screen. It finds the device with a
 * BLE scan, falling back to classic discovery, connects through BleManager, picks a write and a
 * notify characteristic, and exchanges frames delimited by 0x7E that carry a 16-bit additive
 * checksum. The latest version number and the firmware image come over HTTP on worker threads, and
 * the image is kept both in memory and in a file under the app's files directory. After
 * connecting, a bind request (0x01, with 0x02 as fallback) asks the device for its version. A
 * start request (0x04) then lets the device pull the image in slices through 0x85 requests, each
 * answered with a 0x05 frame, until a 0x86 result arrives. The mutable fields are shared by button
 * handlers, Handler tasks and BLE callbacks, and resetUpgradeState returns them to the
 * disconnected state.
 */
package com.renvofen.shhcdvcam.ui.fragment.upgrade

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleMtuChangedCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.ex.showFragmentSnackbar
import com.drameria.common.ex.showFragmentToast
import com.drameria.common.viewmodel.BaseViewModel
import com.drameria.widget.PressTextView
import com.renvofen.shhcdvcam.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 设备升级与固件下载界面
 * 负责连接蓝牙、升级固件、下载/清理固件
 */
class DeviceUpgradeEntryFragment : BaseSupportFragment<BaseViewModel>() {
    /**
     * Log tag used for every protocol, scan and download log line in this class.
     */
    private val tag = "DeviceUpgradeEntry"
    /**
     * Request code that onRequestPermissionsResult matches so that startScan resumes after the
     * permission prompt.
     */
    private val permissionRequestCode = 10031
    /**
     * Whole scan window: after 12 s scanTimeoutTask calls finishScan, which stops BLE scanning and
     * classic discovery and shows the device list.
     */
    private val scanTimeoutMillis = 12000L
    /**
     * If BLE has found no supported device after 5 s, classicTimeoutTask also starts classic
     * discovery, which runs alongside the BLE scan until the 12 s window ends.
     */
    private val classicDiscoveryTimeoutMillis = 5000L
    /**
     * Only devices whose name equals one of these, ignoring case, are listed; see
     * isSupportedDeviceName.
     */
    private val supportedDeviceNames = setOf("BLE_DOG", "BT_EDOG")
    /**
     * Upper bound on the retries scheduled by scheduleVersionRetry; with the 1500 ms delay, one
     * full sequence of retries spans about 7.5 s after restartVersionQuery.
     */
    private val maxVersionQueryRetries = 5
    /**
     * Ten bytes that fill body positions 6 to 15 of the 16-byte bind request, after the six MAC
     * bytes.
     */
    private val bindSuffix = byteArrayOf(
        0x54, 0x67, 0x42, 0x74, 0x44, 0x6F, 0x67, 0x30, 0x30, 0x32
    )
    /**
     * MAC bytes used in the bind request when the saved override text is blank; buildFrame also
     * compares against this array before returning its prebuilt frame.
     */
    private val fixedMacBytes = byteArrayOf(0x31, 0x32, 0x33, 0x34, 0x35, 0x36)
    /**
     * Returned by loadBindMacOverride when the preference is blank, so both the dialog prefill and
     * the bind request use it until the user saves another value.
     */
    private val defaultBindMac = "31:32:33:34:35:36"
    /**
     * SharedPreferences file that holds only the bind MAC override.
     */
    private val prefsName = "device_upgrade_prefs"
    /**
     * Key of the saved bind MAC; an empty string stored here means no override.
     */
    private val bindMacPrefKey = "bind_mac_override"
    // 仅在打开时/刷新时更新最新版本，设备版本来自蓝牙
    // -Ddashcam.updates.host points the update server at this machine (default: the host named here).
    private val updatesHost = System.getProperty("dashcam.updates.host", "http://updates.example")
    /**
     * Plain-text file whose first version-like token parseVersion takes as the latest version.
     */
    private val versionUrl = "$updatesHost/ddl/S8/TW_ADD/R_TW_ADD.txt"
    /**
     * Firmware image, downloaded whole and saved as firmwareFileName inside cacheDirName.
     */
    private val firmwareUrl = "$updatesHost/ddl/S8/TW_ADD/TW_ADD_S8MAP.bin"
    /**
     * Subdirectory of the app's files directory; the image path is rebuilt from these two names in
     * initData, updateStatus, saveFirmwareFile, loadFirmwareFromCache and deleteLocalFirmware.
     */
    private val cacheDirName = "upgrade_cache"
    private val firmwareFileName = "TW_ADD_S8MAP.bin"

    /**
     * Main-looper handler for the scan timers, the version retries, the delayed connect and the
     * hand-back of network results, so those run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Scan candidates keyed by address, so duplicates collapse; re-inserting an address replaces
     * the device but keeps its first position, and that order is the order shown in the list.
     */
    private val scanResults = LinkedHashMap<String, BluetoothDevice>()
    /**
     * Snapshot of scanResults taken in finishScan; the dialog's adapter reads this list.
     */
    private val foundDevices = ArrayList<BluetoothDevice>()
    /**
     * Display name per address. BLE results always write it, while bonded, connected and classic
     * entries fill it only when it is blank.
     */
    private val deviceNames = HashMap<String, String>()
    /**
     * Source label per address. BLE results write "BLE", classic discovery never overwrites "BLE",
     * and bonded and connected entries set their own labels.
     */
    private val deviceSources = HashMap<String, String>()
    /**
     * Holds notify bytes across callbacks until parseFrames can cut out whole frames; it is reset
     * whenever a channel is selected or state is reset.
     */
    private val frameBuffer = ByteArrayOutputStream()
    
    /**
     * The single loading dialog shared by scanning, connecting and downloading; null when hidden.
     */
    private var loadingDialog: AlertDialog? = null
    /**
     * Device picker dialog, kept so that a row tap or the cancel action can dismiss it.
     */
    private var deviceListDialog: AlertDialog? = null
    /**
     * True from startBleScan until finishScan or onDestroyView; it blocks a second scan and makes
     * finishScan run once per scan.
     */
    private var scanning = false
    /**
     * Set once classic discovery has been started, so finishScan cancels discovery only when it
     * was begun.
     */
    private var discovering = false
    /**
     * Keeps registerReceiver and unregisterReceiver paired for classicDiscoveryReceiver.
     */
    private var classicReceiverRegistered = false
    /**
     * Set by the first supported BLE result, which stops classicTimeoutTask from starting classic
     * discovery.
     */
    private var bleDeviceFound = false
    /**
     * Counts accepted BLE callbacks, including repeats of one address; zero at finishScan triggers
     * the no-BLE-device warning.
     */
    private var bleFoundCount = 0
    /**
     * Incremented on every supported classic broadcast and cleared at each scan start.
     */
    private var classicFoundCount = 0
    /**
     * Non-null means a device is connected; the main button's click handler branches on it.
     */
    private var connectedDevice: BleDevice? = null
    /**
     * Write service and characteristic chosen by selectChannel; sendFrame and sendBindRequest
     * refuse to send while either is null or blank.
     */
    private var writeServiceUuid: String? = null
    private var writeCharUuid: String? = null
    /**
     * Notify service and characteristic chosen by selectChannel; enableNotifyThen needs both.
     */
    private var notifyServiceUuid: String? = null
    private var notifyCharUuid: String? = null
    /**
     * notifyEnabled gates every write, and notifyEnabling keeps a second enable request from
     * starting while one is in flight.
     */
    private var notifyEnabled = false
    private var notifyEnabling = false
    /**
     * mtuSupported means frames longer than 20 bytes may be sent; mtuRequesting keeps MTU requests
     * from overlapping.
     */
    private var mtuSupported = false
    private var mtuRequesting = false
    /**
     * Last known MTU, starting at 20; handleChunkRequest sizes slices from it and requestLargeMtu
     * treats 26 or more as already enlarged.
     */
    private var mtuSize = 20
    /**
     * One parked outgoing frame, held while notify or the MTU is not ready; sendNextUpgradeFrame
     * sends it and clears both fields.
     */
    private var pendingMsgId: Int? = null
    private var pendingBody: ByteArray? = null

    /**
     * Time of the last click that got through isClickDebounced.
     */
    private var lastClickTime = 0L

    /**
     * Data version from body bytes 8-9 of a 0x81 or 0x82 frame, or the target version after a
     * successful upgrade; it is compared against latestVersion.
     */
    private var deviceVersion: Int? = null
    /**
     * Server version as an Int; it stays null when the server text is not a plain integer.
     */
    private var latestVersion: Int? = null
    /**
     * Firmware version from body bytes 6-7 of a version frame; it is stored but not compared.
     */
    private var reportedFirmwareVersion: Int? = null

    /**
     * In-memory image plus its size and 16-bit checksum, filled by download or by
     * loadFirmwareFromCache and cleared by deleteLocalFirmware.
     */
    private var firmwareBytes: ByteArray? = null
    private var firmwareSize: Int? = null
    private var firmwareChecksum: Int? = null
    /**
     * Versions of the upgrade in progress, set by startUpgrade and by each chunk request and
     * cleared by the 0x86 result or a reset.
     */
    private var upgradeFromVersion: Int? = null
    private var upgradeToVersion: Int? = null
    /**
     * While true, updateConnectionUi does nothing and write failures are shown as a failed
     * upgrade; only setUpgradingUi changes it.
     */
    private var upgrading = false
    /**
     * Retries used in the current version-query sequence; restartVersionQuery sets it back to 0.
     */
    private var versionQueryRetries = 0

    companion object {
        fun newInstance(): DeviceUpgradeEntryFragment {
            return DeviceUpgradeEntryFragment().apply { arguments = Bundle() }
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_device_upgrade_entry

    /**
     * The UI is set to disconnected and the cached image is loaded before updateStatus reads
     * firmwareBytes for the file size, then the server version is fetched; button handlers are
     * wired after that, and an existing BleManager connection is picked up last.
     */
    override fun initData(savedInstanceState: Bundle?) {
        updateConnectionUi(false)
        loadFirmwareFromCache()
        updateStatus()
        fetchLatestVersion()

        // 返回
        requireView().findViewById<ImageView>(R.id.viewBack).setOnClickListener { onBackPressed() }

        requireView().findViewById<PressTextView>(R.id.btnRefreshServer).setOnClickListener {
            if (isClickDebounced()) return@setOnClickListener
            fetchLatestVersion()
        }

        // A file on disk or bytes in memory mean delete, otherwise download; updateStatus sets the
        // button label to match the file's presence.
        requireView().findViewById<PressTextView>(R.id.btnDownloadOrDelete).setOnClickListener {
            if (isClickDebounced()) return@setOnClickListener
            val file = File(File(requireContext().filesDir, cacheDirName), firmwareFileName)
            if (file.exists() || firmwareBytes?.isNotEmpty() == true) {
                deleteLocalFirmware()
            } else {
                downloadFirmware()
            }
        }

        requireView().findViewById<PressTextView>(R.id.btnConnectOrUpgrade).setOnClickListener {
            if (isClickDebounced()) return@setOnClickListener
            // 未连接时扫描附近设备；已连接但未获取版本时查询版本；获取到版本后开始升级
            if (connectedDevice == null) {
                startScan()
            } else if (deviceVersion == null) {
                restartVersionQuery()
            } else {
                startUpgrade()
            }
        }

        // A long press opens the bind MAC dialog without going through the debounce; returning
        // true consumes the event so no click follows.
        requireView().findViewById<PressTextView>(R.id.btnConnectOrUpgrade).setOnLongClickListener {
            showBindMacDialog()
            return@setOnLongClickListener true
        }

        // 注册断开连接按钮事件
        requireView().findViewById<PressTextView>(R.id.btnDisconnect).setOnClickListener {
            if (isClickDebounced()) return@setOnClickListener
            // The disconnect is only requested here, and local state is cleared at once rather
            // than waiting for onDisConnected, which clears it a second time.
            connectedDevice?.let { BleManager.getInstance().disconnect(it) }
            // 重置升级相关流程并更新界面状态
            resetUpgradeState()
            updateConnectionUi(false)
            showFragmentSnackbar(R.string.text_device_status_disconnected)
        }

        requireView().findViewById<TextView>(R.id.viewUpgradeStatus).text = ""
        // 尝试恢复已有的蓝牙连接
        tryRestoreSession()
    }

    /**
     * A second call while the dialog is showing only replaces its message, so successive steps
     * share one dialog; the cancelable argument is not applied and the dialog is always
     * non-cancelable.
     */
    override fun showLoading(message: String, cancelable: Boolean) {
        if (loadingDialog != null && loadingDialog?.isShowing == true) {
            loadingDialog?.findViewById<TextView>(R.id.viewLoadingMsg)?.text = message
            return
        }
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_custom_loading, null)
        view.findViewById<TextView>(R.id.viewLoadingMsg).text = message
        loadingDialog = AlertDialog.Builder(requireContext())
            .setView(view)
            .setCancelable(false)
            .create()
        loadingDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        loadingDialog?.show()
    }

    override fun hideLoading() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /**
     * 验证当下时间距离上一次点击事件的时间差是否符合防抖要求
     * @return true: 正在防抖拦截中; false: 可放行点击事件
     */
    private fun isClickDebounced(): Boolean {
        // The window is 1000 ms and only allowed clicks move lastClickTime: clicks at 0, 400 and
        // 1100 ms are allowed, blocked and allowed, because 1100 - 0 >= 1000.
        val now = System.currentTimeMillis()
        if (now - lastClickTime < 1000) return true
        lastClickTime = now
        return false
    }

    /**
     * Each failing check returns and waits for the user. Missing permissions are requested and
     * resume through onRequestPermissionsResult, a disabled adapter triggers
     * BleManager.enableBluetooth, and location off only shows a warning; startBleScan runs only
     * when every check passes.
     */
    private fun startScan() {
        if (scanning) {
            Log.i(tag, "scan is already in progress, ignore")
            return
        }
        if (!hasRequiredPermissions()) {
            requestPermissions(requiredPermissions(), permissionRequestCode)
            return
        }
        val adapter = getBluetoothAdapter()
        if (adapter == null || !adapter.isEnabled) {
            BleManager.getInstance().enableBluetooth()
            showFragmentSnackbar(R.string.text_bluetooth_not_enabled)
            return
        }
        // 扫描需要开启定位服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationEnabled()) {
            showFragmentSnackbar(R.string.text_location_service_not_enabled_warning)
            return
        }
        startBleScan()
    }

    /**
     * Returns true when no LocationManager is available, so this check never blocks scanning on
     * its own. From Android 9 the global location switch is read; before that, either the GPS or
     * the network provider counts as on, and an exception counts as off.
     */
    private fun isLocationEnabled(): Boolean {
        val lm = requireContext().getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return true
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lm.isLocationEnabled
        } else {
            try {
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            } catch (e: Throwable) {
                false
            }
        }
    }

    private fun hasRequiredPermissions(): Boolean {
        return requiredPermissions().all { permission ->
            ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Prefers the adapter from BluetoothManager and falls back to the default adapter; any
     * exception during the lookup yields null, which callers treat as no Bluetooth.
     */
    private fun getBluetoothAdapter(): BluetoothAdapter? {
        return runCatching {
            val manager = requireContext().getSystemService(BluetoothManager::class.java)
            manager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
        }.getOrNull()
    }

    /**
     * From Android 12 the runtime Bluetooth scan and connect permissions are needed alongside fine
     * location; earlier versions need only fine location.
     */
    private fun requiredPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            // An empty result array, which can arrive when the prompt is interrupted, counts as
            // denied; on grant, startScan runs again from the top, so the adapter and location
            // checks still apply.
            val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (granted) {
                startScan()
            } else {
                showFragmentSnackbar(R.string.text_bluetooth_permission_denied_warning)
            }
        }
    }

    /**
     * 启动 BLE 蓝牙扫描
     */
    private fun startBleScan() {
        val adapter = getBluetoothAdapter()
        val scanner: BluetoothLeScanner? = adapter?.bluetoothLeScanner
        
        // 清理缓存列表
        scanResults.clear()
        deviceNames.clear()
        deviceSources.clear()
        
        // 将用户已配对、或底层已连接的蓝牙设备也添加进来供选择
        loadBondedDevices()
        
        // 记录标记状态
        bleDeviceFound = false
        discovering = false
        bleFoundCount = 0
        classicFoundCount = 0
        scanning = true
        
        showLoading(getString(R.string.text_scanning_bluetooth_devices))
        
        // 重设扫描超时任务与经典蓝牙兜底任务
        mainHandler.removeCallbacks(scanTimeoutTask)
        mainHandler.removeCallbacks(classicTimeoutTask)
        // Both tasks are removed before being posted, so a repeated scan never stacks timers: at 5
        // s classicTimeoutTask may start classic discovery, and at 12 s scanTimeoutTask ends
        // everything.
        mainHandler.postDelayed(scanTimeoutTask, scanTimeoutMillis)
        mainHandler.postDelayed(classicTimeoutTask, classicDiscoveryTimeoutMillis)
        
        Log.i(tag, "starting ble scan...")
        
        // BLE 扫描参数使用低延迟模式
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
            
        if (scanner != null) {
            // No scan filter is passed, so every advertiser reaches bleScanCallback, which keeps
            // only supported names. If startScan throws, scanning stays true and the posted
            // timeout still ends the scan and shows the list.
            runCatching { scanner.startScan(null, settings, bleScanCallback) }
                .onFailure { error ->
                    Log.e(tag, "ble scan start failed", error)
                    hideLoading()
                    // BLE 扫描启动失败时改用经典蓝牙发现
                    startClassicDiscovery()
                }
        } else {
            // 没有 BLE 扫描器时直接使用经典蓝牙发现
            startClassicDiscovery()
        }
    }

    /**
     * Posted for scanTimeoutMillis by startBleScan; if the scan has already ended, finishScan
     * returns at once.
     */
    private val scanTimeoutTask = Runnable { finishScan() }

    /**
     * BLE 扫描一段时间内未发现目标设备时，启动经典蓝牙发现
     */
    private val classicTimeoutTask = Runnable {
        // Skips when the scan has ended, when BLE already found a supported device, or when
        // classic discovery is already running.
        if (scanning && !bleDeviceFound && !discovering) startClassicDiscovery()
    }

    /**
     * 启动经典蓝牙设备发现
     */
    private fun startClassicDiscovery() {
        // cancelDiscovery before startDiscovery restarts any discovery already in progress.
        // discovering is set once both calls return, exceptions are swallowed, and the receiver
        // stays registered until finishScan or onDestroyView unregisters it.
        val adapter = getBluetoothAdapter() ?: return
        registerClassicReceiver()
        runCatching {
            adapter.cancelDiscovery()
            adapter.startDiscovery()
            discovering = true
        }
    }

    /**
     * 注册经典蓝牙发现广播
     */
    private fun registerClassicReceiver() {
        // The flag prevents registering the same receiver twice when both the timeout fallback and
        // a BLE failure start classic discovery.
        if (classicReceiverRegistered) return
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        requireContext().registerReceiver(classicDiscoveryReceiver, filter)
        classicReceiverRegistered = true
    }

    /**
     * 经典蓝牙 (Bluetooth Classic) 设备发现的广播处理器
     */
    private val classicDiscoveryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != BluetoothDevice.ACTION_FOUND) return
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
            // 只接收支持的设备名称
            val name = device.name?.takeIf { it.isNotBlank() } ?: return
            if (!isSupportedDeviceName(name)) return
            val address = device.address ?: return
            // A device already seen by BLE keeps its "BLE" label; any other device is labelled as
            // classic.
            if (deviceSources[address] != "BLE") {
                deviceSources[address] = "经典"
            }
            // Counted on every broadcast for a supported device, including repeats of one address.
            classicFoundCount++
            scanResults[address] = device
            if (deviceNames[address].isNullOrBlank()) {
                deviceNames[address] = name
            }
        }
    }

    /**
     * 注销经典蓝牙发现广播
     */
    private fun unregisterClassicReceiver() {
        // runCatching absorbs the exception thrown when the receiver is not registered with this
        // context; the flag is cleared either way.
        if (!classicReceiverRegistered) return
        runCatching { requireContext().unregisterReceiver(classicDiscoveryReceiver) }
        classicReceiverRegistered = false
    }

    /**
     * BLE 扫描结果回调
     */
    private val bleScanCallback = object : ScanCallback() {
        // A result needs an address and a supported name, taken from the device or from its scan
        // record. Each accepted result replaces the stored device, name and label, and marks BLE
        // as successful so the classic fallback is skipped.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            val address = device.address ?: return
            val name = extractDeviceName(result) ?: return
            // 只记录支持的设备
            if (!isSupportedDeviceName(name)) return
            bleDeviceFound = true
            bleFoundCount++
            scanResults[address] = device
            deviceSources[address] = "BLE"
            deviceNames[address] = name
        }
        // Same filtering per item as onScanResult, for scanners that deliver their results in
        // batches.
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { item ->
                val device = item.device ?: return@forEach
                val address = device.address ?: return@forEach
                val name = extractDeviceName(item) ?: return@forEach
                if (!isSupportedDeviceName(name)) return@forEach
                bleDeviceFound = true
                bleFoundCount++
                scanResults[address] = device
                deviceSources[address] = "BLE"
                deviceNames[address] = name
            }
        }

        // The error code is mapped to a readable reason for the toast, and classic discovery is
        // started. scanning stays true, so the 12 s timer still ends the scan and shows whatever
        // was found.
        override fun onScanFailed(errorCode: Int) {
            Log.e(tag, "ble scan failed: errorCode=$errorCode")
            hideLoading()
            val errorMsg = when (errorCode) {
                SCAN_FAILED_ALREADY_STARTED -> getString(R.string.text_scan_already_running)
                SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> getString(R.string.text_app_registration_failed)
                SCAN_FAILED_INTERNAL_ERROR -> getString(R.string.text_bluetooth_internal_error)
                SCAN_FAILED_FEATURE_UNSUPPORTED -> getString(R.string.text_device_not_support_scan)
                else -> getString(R.string.text_error_code_label) + errorCode
            }
            showFragmentToast(getString(R.string.text_bluetooth_scan_failed_label) + errorMsg)
            // BLE 扫描失败时改用经典蓝牙发现
            startClassicDiscovery()
        }
    }

    /**
     * 结束扫描并弹出设备列表
     */
    private fun finishScan() {
        // The scanning flag makes this run once per scan; a timer that fires after the scan has
        // already ended returns here.
        if (!scanning) return
        scanning = false
        mainHandler.removeCallbacks(classicTimeoutTask)
        
        val adapter = getBluetoothAdapter()
        val scanner = adapter?.bluetoothLeScanner
        runCatching { scanner?.stopScan(bleScanCallback) }
        // 停止经典蓝牙发现
        if (discovering) runCatching { adapter?.cancelDiscovery() }
        unregisterClassicReceiver()
        hideLoading()
        
        // The list is copied so that the adapter's data does not change while the dialog is open.
        foundDevices.clear()
        foundDevices.addAll(scanResults.values)
        
        // The warning counts only BLE hits; devices from bonding, an existing connection or
        // classic discovery are still offered by the dialog below.
        if (bleFoundCount == 0) showFragmentSnackbar(R.string.text_no_ble_devices_found_warning)
        
        showDeviceListDialog()
    }

    /**
     * 以对话框展示附近找到的设备列表
     */
    private fun showDeviceListDialog() {
        if (foundDevices.isEmpty()) {
            showFragmentSnackbar(R.string.text_no_bluetooth_devices_found)
            return
        }
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_ble_device_list, null)
        val recyclerView = dialogView.findViewById<RecyclerView>(R.id.viewDeviceList)
        val actionCancel = dialogView.findViewById<View>(R.id.viewActionCancel) 

        dialogView.findViewById<TextView>(R.id.viewDialogTitle).text = getString(R.string.text_select_device)

        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = DeviceListAdapter(foundDevices) { device ->
            deviceListDialog?.dismiss()
            // 关闭列表 500ms 后再连接
            mainHandler.postDelayed({
                // isAdded guards against the fragment being removed during the 500 ms wait after
                // the list closes.
                if(isAdded) connectToDevice(device)
            }, 500)
        }
        
        actionCancel.setOnClickListener { deviceListDialog?.dismiss() }
        deviceListDialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setCancelable(true)
            .create()
        deviceListDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        deviceListDialog?.show()
    }

    /**
     * 在设备列表中点选后的建立连接请求
     */
    private fun connectToDevice(bluetoothDevice: BluetoothDevice) {
        // Connects by address through BleManager; the BluetoothDevice from the list is used only
        // for that address and as a name fallback in the success toast.
        val address = bluetoothDevice.address ?: return
        showLoading(getString(R.string.text_connecting_bluetooth))
        BleManager.getInstance().connect(address, object : BleGattCallback() {
            override fun onStartConnect() = Unit
            // A failed connect clears every channel, version and pending-frame field before the UI
            // returns to disconnected.
            override fun onConnectFail(device: BleDevice?, exception: BleException?) {
                hideLoading()
                resetUpgradeState()
                updateConnectionUi(false)
                showFragmentSnackbar(R.string.text_connection_failed_retry)
            }

            // selectChannel picks the UUIDs and starts notify. Only when it succeeds is the MTU
            // raised and the version query begun, but the success toast shows either way.
            override fun onConnectSuccess(device: BleDevice?, gatt: BluetoothGatt?, status: Int) {
                hideLoading()
                connectedDevice = device
                // 连接成功后选择收发通道
                val selected = selectChannel(gatt)
                updateConnectionUi(selected)
                if (selected) {
                    // 请求 247 字节 MTU 并开始查询设备版本
                    requestLargeMtu()
                    restartVersionQuery()
                }
                val showName = device?.name?.takeIf { it.isNotBlank() } ?: bluetoothDevice.name ?: bluetoothDevice.address
                showFragmentToast(getString(R.string.text_connection_success_with_name, showName))
            }

            // Any disconnect, whether requested here or not, clears all protocol and version
            // state.
            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                device: BleDevice?,
                gatt: BluetoothGatt?,
                status: Int
            ) {
                resetUpgradeState()
                updateConnectionUi(false)
            }
        })
    }

    /**
     * 查找已连接的支持设备并恢复会话
     */
    private fun tryRestoreSession() {
        // Only the first connected device with a supported name is restored; any exception from
        // BleManager is logged and ignored.
        runCatching {
            val connected = BleManager.getInstance().allConnectedDevice.orEmpty().firstOrNull { device ->
                val name = device.name
                !name.isNullOrBlank() && isSupportedDeviceName(name)
            } ?: return@runCatching
            Log.i(tag, "found already connected device on init: ${connected.mac}")
            restoreSession(connected)
        }.onFailure { error ->
            Log.w(tag, "try restore session failed: ${error.message}")
        }
    }

    /**
     * 按地址重新连接设备以恢复会话
     */
    private fun restoreSession(device: BleDevice) {
        // The address comes from the BleDevice mac, or else from the BluetoothDevice it wraps; a
        // blank address ends the restore.
        val address = device.mac ?: runCatching { device.device?.address }.getOrNull()
        if (address.isNullOrBlank()) {
            Log.w(tag, "restore session failed: no address")
            return
        }
        Log.i(tag, "re-connecting via BleManager for session restore: $address")
        showLoading(getString(R.string.text_connecting_bluetooth))
        BleManager.getInstance().connect(address, object : BleGattCallback() {
            override fun onStartConnect() = Unit
            // Unlike connectToDevice, a failed restore clears only connectedDevice and shows no
            // message to the user.
            override fun onConnectFail(device: BleDevice?, exception: BleException?) {
                hideLoading()
                Log.w(tag, "restore session reconnect failed: ${exception?.description}")
                connectedDevice = null
                updateConnectionUi(false)
            }

            override fun onConnectSuccess(device: BleDevice?, gatt: BluetoothGatt?, status: Int) {
                hideLoading()
                connectedDevice = device
                val selected = selectChannel(gatt)
                updateConnectionUi(selected)
                if (selected) {
                    requestLargeMtu()
                    restartVersionQuery()
                }
                val showName = device?.name?.takeIf { it.isNotBlank() } ?: address
                Log.i(tag, "restored session: $showName")
            }

            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                device: BleDevice?,
                gatt: BluetoothGatt?,
                status: Int
            ) {
                resetUpgradeState()
                updateConnectionUi(false)
            }
        })
    }

    /**
     * 重置连接与升级状态，并刷新界面
     */
    private fun resetUpgradeState() {
        // Every channel, notify, MTU, pending-frame and version field returns to its initial
        // value, with mtuSize back at 20. Cached firmware and latestVersion are kept because they
        // do not depend on the device.
        connectedDevice = null
        writeServiceUuid = null
        writeCharUuid = null
        notifyServiceUuid = null
        notifyCharUuid = null
        notifyEnabled = false
        notifyEnabling = false
        mtuSupported = false
        mtuRequesting = false
        mtuSize = 20
        pendingMsgId = null
        pendingBody = null
        frameBuffer.reset()
        reportedFirmwareVersion = null
        deviceVersion = null
        upgradeFromVersion = null
        upgradeToVersion = null
        // The UI part runs only while a view exists, because BLE callbacks can arrive after the
        // view is gone; setUpgradingUi(false) also clears the upgrading flag.
        if (view != null) {
            setUpgradingUi(false)
            requireView().findViewById<TextView>(R.id.viewUpgradeStatus).text = getString(R.string.text_waiting_operation)
        }
    }

    /**
     * 从 GATT 服务中选择用于收发的写入特征与通知特征
     */
    private fun selectChannel(gatt: BluetoothGatt?): Boolean {
        // Returns false when there is no GATT or it lists no services, so the caller keeps the UI
        // disconnected.
        val bluetoothGatt = gatt ?: return false
        val services = bluetoothGatt.services.orEmpty()
        if (services.isEmpty()) return false
        logGattServices(services)
        
        // 优先选择同一服务内得分最高的写入/通知特征组合
        val bestPair = services.mapNotNull { service ->
            val writeChars = service.characteristics.filter {
                // 可写（带响应或无响应）
                it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 ||
                    it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
            }
            val notifyChars = service.characteristics.filter {
                // 支持通知或指示
                it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 ||
                    it.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
            }
            // Services lacking either a writable or a notifying characteristic are dropped, so the
            // !! on maxByOrNull below never meets an empty list.
            if (writeChars.isEmpty() || notifyChars.isEmpty()) return@mapNotNull null
            val writeChar = writeChars.maxByOrNull { scoreCharacteristic(service.uuid.toString(), it.uuid.toString()) }!!
            val notifyChar = notifyChars.maxByOrNull { scoreCharacteristic(service.uuid.toString(), it.uuid.toString()) }!!
            Triple(service, writeChar, notifyChar)
        }.maxByOrNull {
            scoreCharacteristic(it.first.uuid.toString(), it.second.uuid.toString()) +
                scoreCharacteristic(it.first.uuid.toString(), it.third.uuid.toString())
        }
        
        // Fallback when no single service has both kinds. The write characteristic comes from the
        // first service with any writable one, and the notify characteristic comes from that same
        // service or else from the first service that has one.
        if (bestPair == null) {
            val service = services.firstOrNull { svc -> svc.characteristics.any { 
                it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 || it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0 
            }} ?: return false
            val writeChar = service.characteristics.filter {
                it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 || it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
            }.maxByOrNull { scoreCharacteristic(service.uuid.toString(), it.uuid.toString()) } ?: return false
            
            var notifyService = service
            val notifyChar = service.characteristics.filter {
                it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 || it.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
            }.maxByOrNull { scoreCharacteristic(service.uuid.toString(), it.uuid.toString()) } ?: run {
                notifyService = services.firstOrNull { svc ->
                    svc.characteristics.any { 
                        it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 || it.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0 
                    }
                } ?: service
                notifyService.characteristics.filter {
                    it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 || it.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
                }.maxByOrNull { scoreCharacteristic(notifyService.uuid.toString(), it.uuid.toString()) } ?: return false
            }

            val bestService = service
            val bestWrite = writeChar
            val bestNotify = notifyChar
            // A best write characteristic that is the GAP device name or appearance is refused,
            // and the connection is then treated as having no channel.
            if (isIgnoredCharUuid(bestWrite.uuid.toString())) return false
            
            writeServiceUuid = bestService.uuid.toString()
            writeCharUuid = bestWrite.uuid.toString()
            notifyServiceUuid = notifyService.uuid.toString()
            notifyCharUuid = bestNotify.uuid.toString()
            
            Log.i(tag, "协议通道已建立 write=$writeServiceUuid/$writeCharUuid notify=$notifyServiceUuid/$notifyCharUuid")
            // The buffer is cleared so that bytes from an earlier connection cannot merge into the
            // first frame, and notify is enabled before returning true.
            frameBuffer.reset()
            enableNotify()
            return true
        }
        
        val (bestService, bestWrite, bestNotify) = bestPair
        if (isIgnoredCharUuid(bestWrite.uuid.toString())) return false
        
        writeServiceUuid = bestService.uuid.toString()
        writeCharUuid = bestWrite.uuid.toString()
        notifyServiceUuid = bestService.uuid.toString()
        notifyCharUuid = bestNotify.uuid.toString()
        Log.i(tag, "协议通道已建立 write=$writeServiceUuid/$writeCharUuid notify=$notifyServiceUuid/$notifyCharUuid")
        frameBuffer.reset()
        enableNotify()
        return true
    }

    private fun logGattServices(services: List<BluetoothGattService>) {
        services.forEach { service ->
            val serviceUuid = service.uuid.toString()
            service.characteristics.forEach { characteristic ->
                val charUuid = characteristic.uuid.toString()
                Log.i(tag, "gatt service=$serviceUuid char=$charUuid props=${describeProperties(characteristic.properties)}")
            }
        }
    }

    /**
     * Builds a readable flag list for the log, for example WRITE|NOTIFY when both bits are set, or
     * NONE when none of the checked bits is set.
     */
    private fun describeProperties(properties: Int): String {
        val list = ArrayList<String>()
        if (properties and BluetoothGattCharacteristic.PROPERTY_READ != 0) list.add("READ")
        if (properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) list.add("WRITE")
        if (properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) list.add("WRITE_NR")
        if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) list.add("NOTIFY")
        if (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) list.add("INDICATE")
        return if (list.isEmpty()) "NONE" else list.joinToString("|")
    }

    private fun enableNotify() {
        enableNotifyThen(null)
    }

    /**
     * Needs a device and the notify UUIDs, and runs the callback at once if notify is already on.
     * While a request is in flight, a second call returns without keeping its callback, but
     * onNotifySuccess calls sendNextUpgradeFrame anyway, so a parked frame still goes out.
     */
    private fun enableNotifyThen(onSuccess: (() -> Unit)?) {
        val device = connectedDevice ?: return
        val serviceUuid = notifyServiceUuid ?: return
        val charUuid = notifyCharUuid ?: return
        if (notifyEnabled) {
            onSuccess?.invoke()
            return
        }
        if (notifyEnabling) return
        notifyEnabling = true
        BleManager.getInstance().notify(device, serviceUuid, charUuid, object : BleNotifyCallback() {
            override fun onNotifySuccess() {
                notifyEnabling = false
                notifyEnabled = true
                Log.i(tag, "notify enabled: $notifyServiceUuid/$notifyCharUuid")
                onSuccess?.invoke()
                // Sends any frame that sendFrame parked while notify was off.
                sendNextUpgradeFrame()
                // If the version is still unknown 500 ms after notify comes on, a fresh query
                // starts with its retry count reset.
                handler.postDelayed({
                    if (isAdded && connectedDevice != null && deviceVersion == null) {
                        restartVersionQuery()
                    }
                }, 500)
            }

            override fun onNotifyFailure(exception: BleException?) {
                notifyEnabling = false
                notifyEnabled = false
                Log.e(tag, "notify failed: ${exception?.description}")
                showFragmentSnackbar(R.string.text_enable_notify_failed)
            }

            // Every notification goes to parseFrames, which may hold the bytes until a whole frame
            // has arrived.
            override fun onCharacteristicChanged(data: ByteArray?) {
                if (data == null || data.isEmpty()) return
                Log.d(tag, "notify rx=${data.toHexString()}")
                parseFrames(data)
            }
        })
    }

    /**
     * An mtuSize of 26 or more counts as already enlarged; otherwise 247 is requested, one request
     * at a time. On change, mtuSupported follows the new size and a parked frame is retried; on
     * failure the size falls back to 20 and long frames stay parked until the next attempt.
     */
    private fun requestLargeMtu() {
        val device = connectedDevice ?: return
        if (mtuSize >= 26) {
            mtuSupported = true
            return
        }
        if (mtuRequesting) return
        mtuRequesting = true
        BleManager.getInstance().setMtu(device, 247, object : BleMtuChangedCallback() {
            override fun onMtuChanged(mtu: Int) {
                mtuRequesting = false
                mtuSize = mtu
                mtuSupported = mtu >= 26
                Log.i(tag, "mtu changed: $mtu")
                sendNextUpgradeFrame()
            }

            override fun onSetMTUFailure(exception: BleException?) {
                mtuRequesting = false
                mtuSupported = false
                mtuSize = 20
                Log.w(tag, "set mtu failed: ${exception?.description}")
            }
        })
    }

    /**
     * Sends the one parked frame once notify is on and, for a frame over 20 bytes, once the MTU is
     * raised. Each unmet condition starts the missing step and leaves the frame parked, and that
     * step's success callback calls back here.
     */
    private fun sendNextUpgradeFrame() {
        val msgId = pendingMsgId ?: return
        val body = pendingBody ?: return
        val device = connectedDevice ?: return
        val service = writeServiceUuid ?: return
        val char = writeCharUuid ?: return
        if (!notifyEnabled) {
            enableNotifyThen { sendNextUpgradeFrame() }
            return
        }
        val frame = buildFrame(msgId, body)
        if (frame.size > 20 && !mtuSupported) {
            // 帧超过 20 字节时需先协商更大的 MTU，协商完成后再发送
            requestLargeMtu()
            return
        }
        // The slot is cleared before the write, so a later call finds nothing to resend.
        pendingMsgId = null
        pendingBody = null
        sendBleFrame(device, service, char, msgId, frame)
    }

    /**
     * Writes immediately when notify is on. Otherwise the frame goes into the single pending slot,
     * replacing any frame already there, and is sent from sendNextUpgradeFrame once notify
     * succeeds; nothing is sent without write UUIDs.
     */
    private fun sendFrame(msgId: Int, body: ByteArray) {
        val device = connectedDevice ?: return
        val service = writeServiceUuid
        val char = writeCharUuid
        if (service.isNullOrBlank() || char.isNullOrBlank()) return
        val frame = buildFrame(msgId, body)
        // 通知未开启时先缓存该帧，开启通知后再发送
        if (!notifyEnabled) {
            pendingMsgId = msgId
            pendingBody = body.copyOf()
            enableNotifyThen { sendNextUpgradeFrame() }
            return
        }
        sendBleFrame(device, service, char, msgId, frame)
    }

    /**
     * Write success is ignored. A failure only changes the UI while an upgrade runs: it shows a
     * failed status and re-enables the buttons.
     */
    private fun sendBleFrame(
        device: BleDevice,
        serviceUuid: String,
        charUuid: String,
        msgId: Int,
        frame: ByteArray
    ) {
        Log.i(tag, "tx msgId=${msgId.toHex()} frame=${frame.toHexString()}")

        BleManager.getInstance().write(
            device,
            serviceUuid,
            charUuid,
            frame,
            true,
            object : BleWriteCallback() {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {}
                override fun onWriteFailure(exception: BleException?) {
                    Log.e(tag, "write failed msgId=${msgId.toHex()}: ${exception?.description}")
                    // Callbacks can arrive after the fragment is detached, when getString and the
                    // views are no longer usable.
                    if (!isAdded) return
                    if (upgrading) {
                        updateStatus("升级失败：写入失败")
                        showFragmentToast("升级失败：写入失败")
                        setUpgradingUi(false)
                    }
                }
            }
        )
    }

    /**
     * 拼接通知数据并拆出完整帧（处理半包、粘包）
     */
    private fun parseFrames(data: ByteArray) {
        // Example: bytes 00 7E 02 00 00 00 02 7E yield one 7-byte frame after the leading 00 is
        // skipped. If only 7E 02 00 had arrived, the loop would not run and those three bytes
        // would wait in frameBuffer for the next notification.
        synchronized(frameBuffer) {
            frameBuffer.write(data)
            val buffer = frameBuffer.toByteArray()
            var index = 0
            while (buffer.size - index >= 7) {
                // 查找帧头 0x7E
                while (index < buffer.size && buffer[index].toInt() != 0x7E) index += 1
                // Fewer than 7 bytes from the header onward cannot hold even a frame with an empty
                // body, so parsing waits for more data.
                if (buffer.size - index < 7) break
                
                // 消息体长度
                val bodyLength = ((buffer[index + 2].toInt() and 0xFF) shl 8) or
                    (buffer[index + 3].toInt() and 0xFF)
                // 完整帧 = 帧头 + 消息ID + 2字节长度 + 消息体 + 2字节校验和 + 帧尾
                val frameLength = 1 + 1 + 2 + bodyLength + 2 + 1
                // 数据不完整，等待后续数据
                if (buffer.size - index < frameLength) break
                // No escaping is applied, so 0x7E may occur inside a body or a checksum. A
                // candidate whose last byte is not 0x7E is treated as a false start, and the
                // search resumes one byte later.
                val frame = buffer.copyOfRange(index, index + frameLength)
                // 帧尾不是 0x7E 时跳过该帧头
                if (frame.last().toInt() != 0x7E) {
                    index += 1
                    continue
                }
                // A frame with the right delimiters still goes through isValidFrame; a bad
                // checksum drops that frame, and parsing continues after it.
                handleFrame(frame)
                index += frameLength
            }
            // 保留未处理的剩余数据
            val remaining = if (index < buffer.size) buffer.copyOfRange(index, buffer.size) else ByteArray(0)
            // Bytes before the last header found are discarded, and from that header on they are
            // written back, so a partial frame survives until the next call.
            frameBuffer.reset()
            frameBuffer.write(remaining)
        }
    }

    /**
     * 校验帧并按消息ID分发消息体
     */
    private fun handleFrame(frame: ByteArray) {
        // The body is bytes 4 up to 4 + length; isValidFrame has already confirmed that this
        // length matches the frame size.
        if (!isValidFrame(frame)) return
        val msgId = frame[1].toInt() and 0xFF
        val bodyLength = ((frame[2].toInt() and 0xFF) shl 8) or (frame[3].toInt() and 0xFF)
        val body = frame.copyOfRange(4, 4 + bodyLength)
        when (msgId) {
            0x81 -> {
                Log.i(tag, "rx 81 version frame")
                handleVersionFrame(frame, msgId, body)
            }
            0x82 -> {
                Log.i(tag, "rx 82 version frame")
                // 消息体第 6~7 字节为固件版本，第 8~9 字节为数据版本
                if (body.size >= 10) {
                    val fw = ((body[6].toInt() and 0xFF) shl 8) or (body[7].toInt() and 0xFF)
                    val data = ((body[8].toInt() and 0xFF) shl 8) or (body[9].toInt() and 0xFF)
                    onVersionReport(fw, data)
                    Log.i(tag, "rx 82 fw=$fw data=$data")
                }
            }
            0x88 -> Log.d(tag, "rx realtime 88 body=${body.toHexString()}")
            0x92 -> Log.i(tag, "rx 92 body=${body.toHexString()}")
            0x84 -> handleStartResponse(body)
            // 0x85：设备请求固件分片
            0x85 -> handleChunkRequest(body)
            // 0x86：升级结果
            0x86 -> handleUpgradeResult(body)
        }
    }

    /**
     * Body layout: bytes 0-5 are a MAC, 6-7 the firmware version and 8-9 the data version, both
     * big-endian; bodies shorter than 10 bytes are logged and ignored. For example, body bytes 6-9
     * of 00 02 00 69 report firmware 2 and data 105.
     */
    private fun handleVersionFrame(frame: ByteArray, msgId: Int, body: ByteArray) {
        if (body.size < 10) {
            Log.w(tag, "rx ${msgId.toHex()} short body=${body.toHexString()}")
            return
        }
        val macBytes = body.copyOfRange(0, 6)
        val fw = ((body[6].toInt() and 0xFF) shl 8) or (body[7].toInt() and 0xFF)
        val data = ((body[8].toInt() and 0xFF) shl 8) or (body[9].toInt() and 0xFF)
        onVersionReport(fw, data)
        Log.i(
            tag,
            "rx ${msgId.toHex()} mac=${macBytes.toHexString()} fw=$fw data=$data raw=${body.toHexString()}"
        )
    }

    /**
     * Body byte 0 is a result code and bytes 1-2 a big-endian current version that is only logged.
     * Any result other than 0x00 ends the upgrade UI, while 0x00 leaves it waiting for chunk
     * requests.
     */
    private fun handleStartResponse(body: ByteArray) {
        if (body.size < 3) return
        val result = body[0].toInt() and 0xFF
        val current = ((body[1].toInt() and 0xFF) shl 8) or (body[2].toInt() and 0xFF)
        val msg = when (result) {
            0x00 -> getString(R.string.text_device_ready)
            0x01 -> getString(R.string.text_version_mismatch)
            0x02 -> getString(R.string.text_insufficient_space)
            0x03 -> getString(R.string.text_device_not_ready)
            else -> getString(R.string.text_unknown_error_with_code, result)
        }
        updateStatus(getString(R.string.text_device_response_with_msg, msg))
        if (result != 0x00) setUpgradingUi(false)
        Log.i(tag, "rx 84 result=$result current=$current")
    }

    /**
     * 处理设备请求的固件分片 (0x85)，回发对应的固件数据
     */
    private fun handleChunkRequest(body: ByteArray) {
        // Request body: from version and to version (2 bytes each), a 4-byte offset and a 2-byte
        // length, all big-endian; shorter bodies are ignored.
        if (body.size < 10) return
        val fromVersion = ((body[0].toInt() and 0xFF) shl 8) or (body[1].toInt() and 0xFF)
        val toVersion = ((body[2].toInt() and 0xFF) shl 8) or (body[3].toInt() and 0xFF)
        val offset = readInt32(body, 4)
        val length = ((body[8].toInt() and 0xFF) shl 8) or (body[9].toInt() and 0xFF)
        // The image is fetched again for each request, and the file is read only if the in-memory
        // copy was cleared.
        val firmware = loadFirmwareFromCache()
        if (firmware == null || firmware.isEmpty()) {
            updateStatus(getString(R.string.text_firmware_file_lost))
            showFragmentSnackbar(R.string.text_please_redownload_firmware)
            return
        }
        upgradeFromVersion = fromVersion
        upgradeToVersion = toVersion
        // 按 MTU 计算单次可发送的数据长度
        val payload = if (mtuSize > 24) mtuSize - 24 else 128
        // Slice size comes from the MTU: 223 bytes at 247, and 128 when the MTU is 24 or below.
        // With 247, offset 1000, a requested length of 512 and a 1100-byte image, endOffset is
        // min(1100, 1000 + 223) = 1100, giving a 100-byte slice.
        val endOffset = minOf(firmware.size, offset + minOf(length, payload))
        // A negative offset, an offset at or past the end, or an empty slice is reported in the
        // status and gets no reply.
        if (offset < 0 || offset >= firmware.size || endOffset <= offset) {
            updateStatus(getString(R.string.text_upgrade_request_exception_offset, offset))
            return
        }
        val slice = firmware.copyOfRange(offset, endOffset)
        val sliceLength = slice.size
        Log.i(
            tag,
            "upgrade chunk request old=$fromVersion new=$toVersion offset=$offset length=$length sendLength=$sliceLength fileSize=${firmware.size} slice=${slice.toHexString()} sliceSummary=${describeSlice(slice)}"
        )
        // Reply layout: from and to version, total image size, offset and slice length, followed
        // by the slice; the 100-byte slice above makes a 114-byte body.
        val body = ByteArray(14 + sliceLength)
        writeInt16(body, 0, fromVersion)
        writeInt16(body, 2, toVersion)
        writeInt32(body, 4, firmware.size)
        writeInt32(body, 8, offset)
        writeInt16(body, 12, sliceLength)
        System.arraycopy(firmware, offset, body, 14, sliceLength)
        // Progress is the share of the image before this slice, so offset 550 of 1100 shows 50.
        val percent = ((offset.toFloat() / firmware.size) * 100).toInt()
        updateStatus(getString(R.string.text_transferring_firmware_progress, percent))
        sendFrame(0x05, body)
    }

    /**
     * 处理升级结果 (0x86)
     */
    private fun handleUpgradeResult(body: ByteArray) {
        // Body: from and to version, then one result byte; shorter bodies are ignored. Only result
        // 0 sets the device version to the target and refreshes the status; every result clears
        // the target versions and ends the upgrade UI.
        if (body.size < 5) return
        val fromVersion = ((body[0].toInt() and 0xFF) shl 8) or (body[1].toInt() and 0xFF)
        val toVersion = ((body[2].toInt() and 0xFF) shl 8) or (body[3].toInt() and 0xFF)
        val result = body[4].toInt() and 0xFF
        val msg = when (result) {
            0 -> getString(R.string.text_upgrade_success)
            1 -> getString(R.string.text_checksum_failed)
            2 -> getString(R.string.text_content_abnormal)
            else -> getString(R.string.text_upgrade_failed_with_code, result)
        }
        updateStatus(getString(R.string.text_upgrade_result_with_msg, msg))
        if (result == 0) {
            showFragmentSnackbar(R.string.text_upgrade_success_rebooting)
            deviceVersion = toVersion
            requireView().findViewById<TextView>(R.id.viewDeviceVersionValue).text = toVersion.toString()
            requireView().findViewById<TextView>(R.id.viewDeviceVersion).text = getString(R.string.text_current_version_v_prefix, toVersion.toString())
            updateConnectionUi(connectedDevice != null)
            updateStatus()
        }
        Log.i(
            tag,
            "upgrade result summary old=$fromVersion new=$toVersion result=$result file=${describeFirmware(firmwareBytes)}"
        )
        upgradeFromVersion = null
        upgradeToVersion = null
        setUpgradingUi(false)
        Log.i(tag, "rx 86 old=$fromVersion new=$toVersion result=$result")
    }

    /**
     * 发送绑定请求以查询设备版本，响应在 [handleVersionFrame] 中处理
     */
    private fun sendBindRequest() {
        // The MAC bytes come from the saved text parsed with parseMacBytes; fixedMacBytes are used
        // only when that text is blank.
        val macBytes = loadBindMacOverride().takeIf { it.isNotBlank() }?.let { parseMacBytes(it) } ?: fixedMacBytes
        val body = ByteArray(16)
        System.arraycopy(macBytes, 0, body, 0, 6)
        System.arraycopy(bindSuffix, 0, body, 6, bindSuffix.size)
        Log.i(tag, "bind mobile mac=fixed retry=$versionQueryRetries ${macBytes.toHexString()}")
        val device = connectedDevice
        val serviceUuid = writeServiceUuid
        val charUuid = writeCharUuid
        // A channel or notify that is not ready schedules a retry; in the notify case, enabling
        // also starts, and its success path queries again after 500 ms.
        if (device == null || serviceUuid.isNullOrBlank() || charUuid.isNullOrBlank()) {
            scheduleVersionRetry("通道未就绪")
            return
        }
        
        if (!notifyEnabled) {
            scheduleVersionRetry("等待通知就绪")
            enableNotify()
            return
        }
        sendFrame(0x01, body)
        // 500ms 后仍未获取到版本时，发送 0x02 查询
        mainHandler.postDelayed({
            if (!isAdded || connectedDevice == null) return@postDelayed
            if (deviceVersion == null) {
                Log.i(tag, "send 0x02 as fallback query")
                sendFrame(0x02, ByteArray(0))
            }
        }, 500)
    }

    /**
     * 版本查询重试
     */
    private fun retryVersionQuery() {
        if (connectedDevice == null || !isAdded) return
        sendBindRequest()
    }

    private val versionQueryRetryTask = Runnable {
        retryVersionQuery()
    }

    /**
     * Starts a fresh sequence: the count goes to 0 and any queued retry is removed before sending,
     * so repeated calls do not stack retries.
     */
    private fun restartVersionQuery() {
        versionQueryRetries = 0
        mainHandler.removeCallbacks(versionQueryRetryTask)
        sendBindRequest()
    }

    /**
     * Retries stop after 5, and only restartVersionQuery resets the count; each retry runs 1500 ms
     * after it is scheduled.
     */
    private fun scheduleVersionRetry(reason: String) {
        if (versionQueryRetries >= maxVersionQueryRetries) {
            Log.w(tag, "version query max retries reached: $reason")
            return
        }
        versionQueryRetries++
        Log.i(tag, "version query retry scheduled: count=$versionQueryRetries reason=$reason")
        mainHandler.postDelayed(versionQueryRetryTask, 1500)
    }

    /**
     * The data version, not the firmware version, becomes deviceVersion and is what startUpgrade
     * compares with the server version. State is stored before the view check, so it survives when
     * no view exists.
     */
    private fun onVersionReport(fw: Int, data: Int) {
        reportedFirmwareVersion = fw
        deviceVersion = data
        if (view == null) return
        requireView().findViewById<TextView>(R.id.viewDeviceVersionValue).text = data.toString()
        requireView().findViewById<TextView>(R.id.viewDeviceVersion).text = getString(R.string.text_current_version_v_prefix, data.toString())
        showFragmentToast(getString(R.string.text_got_device_version, data.toString()))
        updateConnectionUi(connectedDevice != null)
        updateStatus()
    }

    /**
     * 根据连接状态刷新界面
     */
    private fun updateConnectionUi(connected: Boolean) {
        // Does nothing while upgrading, so a connection event cannot relabel the disabled upgrade
        // button; setUpgradingUi(false) calls back here once the upgrade ends.
        if (view == null) return
        if (upgrading) return
        if (connected) {
            requireView().findViewById<TextView>(R.id.viewBluetoothStatus).text = getString(R.string.text_device_status_connected)
            requireView().findViewById<PressTextView>(R.id.btnDisconnect).visibility = View.VISIBLE
            // The main button's label follows the same three stages as its click handler: scan,
            // get version, start upgrade.
            if (deviceVersion == null) {
                requireView().findViewById<PressTextView>(R.id.btnConnectOrUpgrade).text = getString(R.string.text_get_current_version)
                requireView().findViewById<TextView>(R.id.viewDeviceVersionValue).text = "--"
            } else {
                requireView().findViewById<PressTextView>(R.id.btnConnectOrUpgrade).text = getString(R.string.text_start_upgrade)
                requireView().findViewById<TextView>(R.id.viewDeviceVersionValue).text = deviceVersion.toString()
            }
            requireView().findViewById<TextView>(R.id.viewDeviceVersion).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.viewBluetoothStatus).text = getString(R.string.text_device_status_disconnected)
            requireView().findViewById<PressTextView>(R.id.btnDisconnect).visibility = View.GONE
            requireView().findViewById<PressTextView>(R.id.btnConnectOrUpgrade).text = getString(R.string.text_scan_nearby_devices)
            requireView().findViewById<TextView>(R.id.viewDeviceVersion).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.viewDeviceVersion).text = getString(R.string.text_current_version_none)
            requireView().findViewById<TextView>(R.id.viewDeviceVersionValue).text = "--"
        }
    }

    /**
     * Refreshes the local-file section from the file on disk and then the status line; a message
     * passed in takes precedence over the computed one.
     */
    private fun updateStatus(message: String? = null) {
        if (view == null) return
        val context = context ?: return
        val version = deviceVersion
        val latest = latestVersion
        
        val cacheDir = File(context.filesDir, cacheDirName)
        val file = File(cacheDir, firmwareFileName)
        val hasFile = file.exists()
        
        if (hasFile) {
            // The size prefers the in-memory bytes and falls back to the file length, so 2048
            // bytes shows as 2.00 KB.
            val sizeBytes = firmwareBytes?.size?.toLong() ?: file.length()
            val sizeKb = sizeBytes / 1024.0
    
            // 本地版本显示服务器最新版本号，未获取时显示“已保存”
            val localVersionText = requireView().findViewById<TextView>(R.id.viewLocalVersionValue)
            localVersionText.text = latestVersion?.toString() ?: getString(R.string.text_saved_label)
            requireView().findViewById<LinearLayout>(R.id.layoutLocalDetails).visibility = View.VISIBLE
            
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            requireView().findViewById<TextView>(R.id.viewDownloadTime).text = getString(R.string.text_download_time_label) + dateFormat.format(Date(file.lastModified()))
            requireView().findViewById<TextView>(R.id.viewFileSize).text = String.format(Locale.US, getString(R.string.text_file_size_label) + "%.2f KB", sizeKb)
            requireView().findViewById<PressTextView>(R.id.btnDownloadOrDelete).text = getString(R.string.text_delete_file)
        } else {
            requireView().findViewById<TextView>(R.id.viewLocalVersionValue).text = "--"
            requireView().findViewById<LinearLayout>(R.id.layoutLocalDetails).visibility = View.GONE
            requireView().findViewById<PressTextView>(R.id.btnDownloadOrDelete).text = getString(R.string.text_download_file)
        }

        // 未指定提示时根据连接、版本与本地文件状态生成提示
        val status = message ?: when {
            connectedDevice == null -> ""
            version == null || latest == null -> getString(R.string.text_getting_device_version)
            // Example: device 3, server 5 and a saved file give the ready-to-upgrade text, while a
            // device version of 5 or higher gives the already-latest text whether or not a file
            // exists.
            version >= latest -> getString(R.string.text_already_latest_version)
            hasFile -> getString(R.string.text_firmware_downloaded_ready_to_upgrade)
            else -> getString(R.string.text_new_version_found_please_download)
        }
        // In the colour check below, getString without arguments returns the raw progress
        // template, and stripping its placeholder suffix leaves the fixed prefix to search for;
        // any message containing a percent sign also turns blue.
        requireView().findViewById<TextView>(R.id.viewUpgradeStatus).text = status
        
        // 升级中/传输中的提示使用蓝色，其余使用深灰色
        if (message != null && message.contains(getString(R.string.text_upgrading_label))) {
            requireView().findViewById<TextView>(R.id.viewUpgradeStatus).setTextColor(Color.parseColor("#4A90E2"))
        } else if (message != null && (message.contains(getString(R.string.text_transferring_firmware_progress).replace(": %d%%", "")) || message.contains("%"))) {
            requireView().findViewById<TextView>(R.id.viewUpgradeStatus).setTextColor(Color.parseColor("#4A90E2"))
        } else {
            requireView().findViewById<TextView>(R.id.viewUpgradeStatus).setTextColor(Color.parseColor("#333333"))
        }
    }

    /**
     * 在后台线程查询服务器上的最新版本
     */
    private fun fetchLatestVersion() {
        val url = versionUrl
        // Each call starts its own thread, so overlapping refreshes each post a result, and the
        // one that arrives last is shown.
        Thread { fetchLatestVersionBlocking(url) }.start()
    }

    /**
     * Runs on a worker thread with 8 s connect and read timeouts and reads the whole body as text.
     * Any failure, including an HTTP error status that makes inputStream throw, is caught in the
     * Result and handed to the main thread.
     */
    private fun fetchLatestVersionBlocking(url: String) {
        val result = runCatching {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.requestMethod = "GET"
                connection.instanceFollowRedirects = true
                connection.useCaches = false
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        }
        mainHandler.post { onLatestVersionResult(result) }
    }

    /**
     * Ignored once the view is gone. The screen shows whatever parseVersion found, but
     * latestVersion is set only when that text is a plain integer, so "105" gives 105, while
     * "v1.2" is displayed and leaves latestVersion null.
     */
    private fun onLatestVersionResult(result: Result<String?>) {
        if (view == null) return
        result.onSuccess { text ->
            val version = parseVersion(text)
            latestVersion = version.toIntOrNull()
            requireView().findViewById<TextView>(R.id.viewLatestVersionValue).text = version.ifBlank { "-" }
            updateStatus()
        }.onFailure { error ->
            Log.w(tag, "latest version query failed: ${error.message}")
            requireView().findViewById<TextView>(R.id.viewLatestVersionValue).text = getString(R.string.text_query_failed)
            showFragmentSnackbar(R.string.text_latest_version_query_failed)
        }
    }

    /**
     * The application context is passed to the worker, so the file can be written without the
     * fragment's context.
     */
    private fun downloadFirmware() {
        val appContext = context?.applicationContext ?: return
        showLoading(getString(R.string.text_downloading_firmware))
        Thread { downloadFirmwareBlocking(appContext) }.start()
    }

    /**
     * The file is written on the worker before the result is posted, so it is saved even if the
     * view is gone when the result arrives; the whole image is held in memory while this happens.
     */
    private fun downloadFirmwareBlocking(context: Context) {
        val result = runCatching {
            val connection = URL(firmwareUrl).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.requestMethod = "GET"
                connection.instanceFollowRedirects = true
                connection.useCaches = false
                val bytes = connection.inputStream.use { it.readBytes() }
                saveFirmwareFile(context, bytes)
                bytes
            } finally {
                connection.disconnect()
            }
        }
        mainHandler.post { onFirmwareDownloaded(result) }
    }

    private fun onFirmwareDownloaded(result: Result<ByteArray>) {
        if (view == null) return
        hideLoading()
        result.onSuccess { bytes ->
            firmwareBytes = bytes
            firmwareSize = bytes.size
            firmwareChecksum = checksum16AndLog(bytes)
            updateStatus()
            Log.i(tag, "upgrade bin downloaded summary=${describeFirmware(bytes)}")
        }.onFailure { error ->
            Log.w(tag, "download bin failed: ${error.message}")
            requireView().findViewById<TextView>(R.id.viewUpgradeStatus).text = getString(R.string.text_firmware_download_failed)
            showFragmentSnackbar(R.string.text_firmware_download_failed)
        }
    }

    /**
     * Creates the directory on first use and overwrites any earlier image.
     */
    private fun saveFirmwareFile(context: Context, bytes: ByteArray) {
        val dir = File(context.filesDir, cacheDirName)
        if (!dir.exists()) dir.mkdirs()
        val file = File(dir, firmwareFileName)
        FileOutputStream(file).use { fos ->
            fos.write(bytes)
            fos.flush()
        }
    }

    /**
     * The in-memory copy takes precedence; otherwise the file is read once and its size and
     * checksum are cached. A missing file, no attached context or a read error gives null.
     */
    private fun loadFirmwareFromCache(): ByteArray? {
        if (firmwareBytes != null) return firmwareBytes
        val context = context ?: return null
        val file = File(File(context.filesDir, cacheDirName), firmwareFileName)
        if (!file.exists()) return null
        return runCatching { file.readBytes() }.getOrNull()?.also { bytes ->
            firmwareBytes = bytes
            firmwareSize = bytes.size
            firmwareChecksum = checksum16AndLog(bytes)
            Log.i(tag, "upgrade bin loaded summary=${describeFirmware(bytes)}")
        }
    }

    /**
     * The in-memory copy is dropped even when the file cannot be deleted, so the next
     * loadFirmwareFromCache reads whatever file remains.
     */
    private fun deleteLocalFirmware() {
        val context = context ?: return
        val file = File(File(context.filesDir, cacheDirName), firmwareFileName)
        Log.i(tag, "attempt to delete local firmware: ${file.absolutePath}")
        firmwareBytes = null
        firmwareSize = null
        firmwareChecksum = null
        if (file.exists()) {
            if (file.delete()) {
                showFragmentSnackbar(R.string.text_delete_success)
            } else {
                showFragmentSnackbar(R.string.text_delete_failed_manual)
            }
        } else {
            showFragmentSnackbar(R.string.text_no_local_firmware)
        }
        updateStatus()
    }

    /**
     * Returns the first token of digits with up to three dotted parts and an optional v, for
     * example "v1.2.3" from "ver: v1.2.3". Without such a token it returns the first non-blank
     * line cut to 120 characters, and blank input gives an empty string.
     */
    private fun parseVersion(text: String?): String {
        val body = text?.trim().orEmpty()
        if (body.isEmpty()) return ""
        val regex = Regex("\\b(?:v|V)?\\d+(?:\\.\\d+){0,3}\\b")
        val matched = regex.find(body)?.value?.trim().orEmpty()
        if (matched.isNotBlank()) return matched
        return body.lines().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
            .take(120)
    }

    /**
     * Checks run in order: connection, both versions known, device older than server, image
     * available. The first failing check shows its message and stops.
     */
    private fun startUpgrade() {
        // 开始前需已连接设备、已获取版本信息并有可用的固件文件
        val version = deviceVersion
        val latest = latestVersion
        val firmware = loadFirmwareFromCache()
        if (connectedDevice == null) {
            showFragmentSnackbar(R.string.text_please_connect_device_first)
            return
        }
        if (version == null || latest == null) {
            showFragmentSnackbar(R.string.text_getting_version_info_please_wait)
            return
        }
        if (version >= latest) {
            showFragmentSnackbar(R.string.text_already_latest_version)
            return
        }
        if (firmware == null || firmware.isEmpty()) {
            showFragmentSnackbar(R.string.text_please_download_firmware_first)
            return
        }
        // A cached checksum is reused; otherwise one is computed and stored.
        val checksum = firmwareChecksum ?: checksum16AndLog(firmware).also { firmwareChecksum = it }
        firmwareBytes = firmware
        firmwareSize = firmware.size
        upgradeFromVersion = version
        upgradeToVersion = latest
        Log.i(tag, "start upgrade current=$version latest=$latest summary=${describeFirmware(firmware)}")

        // 升级请求：当前版本、目标版本、文件大小、16 位校验和
        setUpgradingUi(true)
        // Start request: device version, target version, image size and checksum, then a zero
        // byte, 11 bytes in all. For version 3, target 5 and a 70000-byte image, the body begins
        // 00 03 00 05 00 01 11 70, followed by the checksum and 00.
        val body = ByteArray(11)
        writeInt16(body, 0, version)
        writeInt16(body, 2, latest)
        writeInt32(body, 4, firmware.size)
        writeInt16(body, 8, checksum)
        body[10] = 0
        updateStatus(getString(R.string.text_notifying_device_upgrade_waiting))
        sendFrame(0x04, body)
    }

    // 升级中禁用按钮，防止误触
    private fun setUpgradingUi(isUpgrading: Boolean) {
        // The flag is set only when a view exists. True disables all three action buttons and
        // hides disconnect; false restores them and lets updateConnectionUi relabel the main
        // button.
        if (view == null) return
        upgrading = isUpgrading
        if (isUpgrading) {
            requireView().findViewById<PressTextView>(R.id.btnConnectOrUpgrade).isEnabled = false
            requireView().findViewById<PressTextView>(R.id.btnConnectOrUpgrade).text = getString(R.string.text_upgrading_label)
            requireView().findViewById<PressTextView>(R.id.btnConnectOrUpgrade).setTextColor(Color.WHITE)
            requireView().findViewById<PressTextView>(R.id.btnDisconnect).visibility = View.GONE
            // 创建一个圆角灰色背景Drawable
            val grayBg = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = 6f * resources.displayMetrics.density
                setColor(Color.parseColor("#CCCCCC"))
            }
            requireView().findViewById<PressTextView>(R.id.btnConnectOrUpgrade).background = grayBg
            
            requireView().findViewById<PressTextView>(R.id.btnDownloadOrDelete).isEnabled = false
            requireView().findViewById<PressTextView>(R.id.btnDownloadOrDelete).alpha = 0.5f
            requireView().findViewById<PressTextView>(R.id.btnRefreshServer).isEnabled = false
            requireView().findViewById<PressTextView>(R.id.btnRefreshServer).alpha = 0.5f
        } else {
            requireView().findViewById<PressTextView>(R.id.btnConnectOrUpgrade).isEnabled = true
            requireView().findViewById<PressTextView>(R.id.btnConnectOrUpgrade).setTextColor(Color.parseColor("#4A90E2"))
            requireView().findViewById<PressTextView>(R.id.btnConnectOrUpgrade).setBackgroundResource(R.drawable.selector_btn_light_blue_bg)
            
            requireView().findViewById<PressTextView>(R.id.btnDownloadOrDelete).isEnabled = true
            requireView().findViewById<PressTextView>(R.id.btnDownloadOrDelete).alpha = 1.0f
            requireView().findViewById<PressTextView>(R.id.btnRefreshServer).isEnabled = true
            requireView().findViewById<PressTextView>(R.id.btnRefreshServer).alpha = 1.0f
            updateConnectionUi(connectedDevice != null)
        }
    }

    /**
     * 组帧：0x7E + 消息ID + 2字节长度 + 消息体 + 2字节校验和 + 0x7E
     * 默认绑定请求直接使用固定帧
     */
    private fun buildFrame(msgId: Int, body: ByteArray): ByteArray {
        // The default bind request is answered with a prebuilt 23-byte frame, which matches 1 + 1
        // + 2 + 16 + 2 + 1 for a 16-byte body.
        if (msgId == 0x01 && body.size == 16 && body.copyOfRange(0, 6).contentEquals(fixedMacBytes) && body.copyOfRange(6, 16).contentEquals(bindSuffix)) {
            return byteArrayOf(
                0x7E, 0x01, 0x00, 0x10, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x54, 0x67, 0x42, 0x74, 0x44,
                0x6F, 0x67, 0x30, 0x30, 0x32, 0x04, 0x63, 0x7E
            )
        }
        // raw holds the id, the big-endian length and the body, so the checksum covers exactly
        // those bytes. Example: id 0x02 with an empty body gives raw 02 00 00, checksum 0x0002 and
        // the frame 7E 02 00 00 00 02 7E.
        val totalLength = body.size + 3
        val raw = ByteArray(totalLength)
        raw[0] = (msgId and 0xFF).toByte()
        raw[1] = ((body.size shr 8) and 0xFF).toByte()
        raw[2] = (body.size and 0xFF).toByte()
        if (body.isNotEmpty()) System.arraycopy(body, 0, raw, 3, body.size)

        // 校验和覆盖消息ID、长度与消息体
        val checksum = checksum16(raw)
        val frame = ByteArray(1 + raw.size + 2 + 1)
        frame[0] = 0x7E
        System.arraycopy(raw, 0, frame, 1, raw.size)
        val checksumOffset = 1 + raw.size
        frame[checksumOffset] = ((checksum shr 8) and 0xFF).toByte()
        frame[checksumOffset + 1] = (checksum and 0xFF).toByte()
        frame[frame.size - 1] = 0x7E
        return frame
    }

    /**
     * 校验帧头尾、长度与校验和
     */
    private fun isValidFrame(frame: ByteArray): Boolean {
        // Rejects a frame under 7 bytes, one without 0x7E at both ends, one whose length field
        // disagrees with its actual size, or one whose checksum over id, length and body differs
        // from the big-endian value before the end byte.
        if (frame.size < 7) return false
        if (frame.first().toInt() != 0x7E || frame.last().toInt() != 0x7E) return false
        val bodyLength = ((frame[2].toInt() and 0xFF) shl 8) or (frame[3].toInt() and 0xFF)
        val totalLength = 1 + 1 + 2 + bodyLength + 2 + 1
        if (frame.size != totalLength) return false
        val checksumOffset = 1 + 1 + 2 + bodyLength
        val checksum = checksum16(frame.copyOfRange(1, checksumOffset))
        val expected = ((frame[checksumOffset].toInt() and 0xFF) shl 8) or (frame[checksumOffset + 1].toInt() and 0xFF)
        return checksum == expected
    }

    /**
     * 16 位累加和
     */
    private fun checksum16(data: ByteArray): Int {
        // Sums unsigned byte values and keeps the low 16 bits after each step, so bytes FF FF 02
        // give 0x0200 and any total past 0xFFFF wraps around.
        var sum = 0
        for (b in data) sum = (sum + (b.toInt() and 0xFF)) and 0xFFFF
        return sum
    }

    /**
     * Used for the whole image and for slices; each call writes its own log line.
     */
    private fun checksum16AndLog(data: ByteArray): Int {
        val sum = checksum16(data)
        Log.i(tag, "Firmware Checksum (Sum16): 0x${String.format(Locale.US, "%04X", sum)}")
        return sum
    }

    /**
     * 固件摘要：大小与校验和
     */
    private fun describeFirmware(data: ByteArray?): String {
        // Each summary recomputes the checksum through checksum16AndLog, so it also logs a
        // checksum line.
        if (data == null || data.isEmpty()) return getString(R.string.text_empty_file)
        val size = data.size
        val sum = checksum16AndLog(data)
        return "大小=$size, CRC=0x${String.format(Locale.US, "%04X", sum)}"
    }

    private fun describeSlice(data: ByteArray): String {
        if (data.isEmpty()) return getString(R.string.text_empty_slice)
        val size = data.size
        val sum = checksum16AndLog(data)
        return "大小=$size, CRC=0x${String.format(Locale.US, "%04X", sum)}"
    }

    /**
     * 设置绑定 MAC 的对话框
     */
    private fun showBindMacDialog() {
        // The field is prefilled with the saved override, or with defaultBindMac when none is
        // saved.
        val input = EditText(requireContext()).apply {
            hint = "AA:BB:CC:DD:EE:FF"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setText(loadBindMacOverride())
        }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.text_set_bind_mac)
            .setMessage(R.string.text_bind_mac_hint)
            .setView(input)
            .setPositiveButton(R.string.text_save) { _, _ ->
                val raw = input.text?.toString().orEmpty().trim()
                // Input that normalizeMac cannot read also comes back null and therefore clears
                // the override; the format-error message appears only for well-formed addresses
                // that isValidMac rejects, such as all zeros.
                val normalized = normalizeMac(raw)
                if (normalized.isNullOrBlank()) {
                    saveBindMacOverride("")
                    showFragmentSnackbar(R.string.text_bind_mac_cleared)
                } else if (isValidMac(normalized)) {
                    saveBindMacOverride(normalized)
                    showFragmentToast(getString(R.string.text_bind_mac_saved, normalized))
                } else {
                    showFragmentSnackbar(R.string.text_mac_format_error)
                }
            }
            .setNegativeButton(R.string.text_cancel, null)
            .show()
    }

    /**
     * 规范化 MAC 地址为冒号分隔格式，无法识别时返回 null
     */
    private fun normalizeMac(value: String): String? {
        // Dashes become colons and spaces are removed; then either six groups of two hex digits or
        // twelve hex digits are accepted and returned in upper case with colons.
        // "aa-bb-cc-dd-ee-ff" and "aabbccddeeff" both give "AA:BB:CC:DD:EE:FF".
        val cleaned = value.replace("-", ":").replace(" ", "").trim()
        val parts = cleaned.split(":")
        if (parts.size == 6 && parts.all { it.length == 2 && it.all { c -> c.isDigit() || c.lowercaseChar() in 'a'..'f' } }) {
            return parts.joinToString(":") { it.uppercase() }
        }
        if (cleaned.length == 12 && cleaned.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
            return (0 until 6).joinToString(":") { i ->
                cleaned.substring(i * 2, i * 2 + 2).uppercase()
            }
        }
        return null
    }

    /**
     * 将 MAC 字符串解析为 6 字节，格式不符时返回全 0
     */
    private fun parseMacBytes(mac: String): ByteArray {
        // A wrong group count gives six zero bytes, and a group that does not parse becomes 0 in
        // its place; "AA:BB:CC:DD:EE:FF" gives 0xAA through 0xFF.
        val parts = mac.split(":")
        if (parts.size != 6) return ByteArray(6)
        return ByteArray(6) { i -> parts[i].toIntOrNull(16)?.toByte() ?: 0 }
    }

    /**
     * Rejects the all-zero address, 02:00:00:00:00:00, and any text whose parsed bytes are all
     * zero.
     */
    private fun isValidMac(mac: String): Boolean {
        val bytes = parseMacBytes(mac)
        if (bytes.size != 6) return false
        val lower = mac.lowercase(Locale.US)
        return lower != "02:00:00:00:00:00" && lower != "00:00:00:00:00:00" && bytes.any { it.toInt() != 0 }
    }

    /**
     * 读取保存的绑定 MAC，未设置时返回默认值
     */
    private fun loadBindMacOverride(): String {
        // A blank saved value yields defaultBindMac. An exception, such as requireContext failing
        // when detached, yields an empty string, which sendBindRequest replaces with
        // fixedMacBytes.
        return runCatching {
            val prefs = requireContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            prefs.getString(bindMacPrefKey, "").orEmpty().ifBlank { defaultBindMac }
        }.getOrDefault("")
    }

    /**
     * apply saves in the background without blocking; an empty value removes the override in
     * effect.
     */
    private fun saveBindMacOverride(value: String) {
        runCatching {
            val prefs = requireContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            prefs.edit().putString(bindMacPrefKey, value).apply()
        }
    }

    /**
     * 大端读取 32 位整数
     */
    private fun readInt32(buffer: ByteArray, offset: Int): Int {
        // Big-endian: the bytes 00 01 11 70 read as 70000.
        return ((buffer[offset].toInt() and 0xFF) shl 24) or
            ((buffer[offset + 1].toInt() and 0xFF) shl 16) or
            ((buffer[offset + 2].toInt() and 0xFF) shl 8) or
            (buffer[offset + 3].toInt() and 0xFF)
    }

    /**
     * Big-endian mirror of readInt32; 70000 is written as 00 01 11 70.
     */
    private fun writeInt32(buffer: ByteArray, offset: Int, value: Int) {
        buffer[offset] = ((value shr 24) and 0xFF).toByte()
        buffer[offset + 1] = ((value shr 16) and 0xFF).toByte()
        buffer[offset + 2] = ((value shr 8) and 0xFF).toByte()
        buffer[offset + 3] = (value and 0xFF).toByte()
    }

    /**
     * Only the low 16 bits are written, so 70000 would be stored as 0x1170 and read back as 4464.
     */
    private fun writeInt16(buffer: ByteArray, offset: Int, value: Int) {
        buffer[offset] = ((value shr 8) and 0xFF).toByte()
        buffer[offset + 1] = (value and 0xFF).toByte()
    }

    /**
     * Two upper-case hex digits for 0..255, so 0x85 gives "85"; larger values print more digits.
     */
    private fun Int.toHex(): String = String.format(Locale.US, "%02X", this)

    /**
     * Space-separated upper-case bytes for logs, such as 7E 02 00.
     */
    private fun ByteArray.toHexString(): String {
        return joinToString(" ") { byte -> "%02X".format(byte.toInt() and 0xFF) }
    }

    /**
     * The device name the adapter reports is tried first, then the name in the advertisement
     * record; blank names count as missing.
     */
    private fun extractDeviceName(result: ScanResult): String? {
        return result.device?.name?.takeIf { it.isNotBlank() }
            ?: result.scanRecord?.deviceName?.takeIf { it.isNotBlank() }
    }

    private fun isSupportedDeviceName(name: String): Boolean {
        return supportedDeviceNames.any { it.equals(name, ignoreCase = true) }
    }

    // 非标准（自定义）服务与特征得分更高，GAP 设备名称/外观特征大幅降分
    private fun scoreCharacteristic(serviceUuid: String, charUuid: String): Int {
        // Example: characteristic 00002a00 in service 00001800 scores 0 + 0 - 200 = -200, while a
        // custom characteristic in a custom service scores 100 + 80 = 180.
        var score = 0
        if (!isServiceUuid(serviceUuid)) score += 100
        if (!isStandardCharUuid(charUuid)) score += 80
        if (isIgnoredCharUuid(charUuid)) score -= 200
        return score
    }

    /**
     * Matches 16-bit SIG UUIDs in the 0x18xx range expanded with the Bluetooth base UUID, the
     * range that holds the standard services.
     */
    private fun isServiceUuid(uuid: String): Boolean {
        val value = uuid.lowercase(Locale.US)
        return value.startsWith("000018") && value.endsWith("-0000-1000-8000-00805f9b34fb")
    }

    /**
     * The same test for the 0x2Axx range that holds the standard characteristics.
     */
    private fun isStandardCharUuid(uuid: String): Boolean {
        val value = uuid.lowercase(Locale.US)
        return value.startsWith("00002a") && value.endsWith("-0000-1000-8000-00805f9b34fb")
    }

    /**
     * 0x2A00 and 0x2A01 are the GAP Device Name and Appearance characteristics; selectChannel
     * refuses either one as the write target.
     */
    private fun isIgnoredCharUuid(uuid: String): Boolean {
        val value = uuid.lowercase(Locale.US)
        return value == "00002a00-0000-1000-8000-00805f9b34fb" ||
            value == "00002a01-0000-1000-8000-00805f9b34fb"
    }

    /**
     * 将已连接的支持设备加入候选列表
     */
    private fun loadConnectedDevices() {
        // Adds BleManager's connected devices that have supported names and labels them as
        // connected, replacing a paired label set just before; names are filled only when blank.
        val connected = runCatching { BleManager.getInstance().allConnectedDevice.orEmpty() }.getOrDefault(emptyList())
        connected.forEach { device ->
            val address = device.mac ?: return@forEach
            val name = device.name ?: return@forEach
            if (name.isBlank() || !isSupportedDeviceName(name)) return@forEach
            val bleDevice = runCatching { device.device }.getOrNull() ?: return@forEach
            scanResults[address] = bleDevice
            deviceSources[address] = getString(R.string.text_device_status_connected)
            if (deviceNames[address].isNullOrBlank()) {
                deviceNames[address] = name
            }
        }
    }

    private fun loadBondedDevices() {
        // Bonded devices with supported names are added as paired before scanning starts, then
        // loadConnectedDevices merges in connected ones; a missing adapter or an exception gives
        // an empty set.
        val bonded = runCatching { getBluetoothAdapter()?.bondedDevices }.getOrNull().orEmpty()
        bonded.forEach { device ->
            val name = device.name ?: return@forEach
            if (name.isBlank() || !isSupportedDeviceName(name)) return@forEach
            val address = device.address ?: return@forEach
            scanResults[address] = device
            deviceSources[address] = getString(R.string.text_paired)
            if (deviceNames[address].isNullOrBlank()) {
                deviceNames[address] = name
            }
        }
        loadConnectedDevices()
    }

    /**
     * Pending timers and retries are removed first so that none runs against a destroyed view. A
     * running scan is stopped directly without showing the list, then state, receiver and dialog
     * are cleaned up before the base class runs. The BLE connection itself is left open, and
     * tryRestoreSession can pick it up when the view is created again.
     */
    override fun onDestroyView() {
        mainHandler.removeCallbacks(scanTimeoutTask)
        mainHandler.removeCallbacks(classicTimeoutTask)
        mainHandler.removeCallbacks(versionQueryRetryTask)
        if (scanning) {
            scanning = false
            val adapter = getBluetoothAdapter()
            runCatching { adapter?.bluetoothLeScanner?.stopScan(bleScanCallback) }
            runCatching { adapter?.cancelDiscovery() }
        }
        resetUpgradeState()
        unregisterClassicReceiver()
        hideLoading()
        super.onDestroyView()
    }

    /**
     * 设备列表适配器，显示名称、地址与来源
     */
    inner class DeviceListAdapter(
        private val devices: List<BluetoothDevice>,
        private val onItemClick: (BluetoothDevice) -> Unit
    ) : RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder>() {

        inner class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val nameTextView: TextView = view.findViewById(R.id.viewDeviceName)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ble_device, parent, false)
            return DeviceViewHolder(view)
        }

        /**
         * The row name falls back from the name recorded during the scan to the device name and
         * then to a placeholder; each row shows name, address and source label, and a tap hands
         * the device to the dialog's callback.
         */
        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            val device = devices[position]
            val displayName = deviceNames[device.address]
                ?: device.name?.takeIf { it.isNotBlank() }
                ?: getString(R.string.text_unknown_device)
            val source = deviceSources[device.address] ?: getString(R.string.text_unknown_source)
            holder.nameTextView.text = "$displayName (${device.address}) [$source]"
            holder.itemView.setOnClickListener { onItemClick(device) }
        }

        override fun getItemCount() = devices.size
    }
}
