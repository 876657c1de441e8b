package casemanager

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.camera.MStarCaseStrategy
import app.camera.core.BaseCamera
import app.camera.core.ChipType
import app.camera.core.StubCaseRepository
import app.device.GkCase
import app.galsarix.GalsaRix
import app.dvr.DvrLog
import app.parser.HaiSiCase
import camera.JLCase
import com.drameria.common.net.wifi.WifiTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 维护当前生效的设备指令策略。
 */
object DeviceHolder {
    /**
     * Shared fallback strategy for the "no chip" state, so isIdleCase can test it by type.
     */
    private val idleStrategy = StubCaseRepository()

    /** Where a new strategy connects to its camera, off the caller's thread. */
    private val connectScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 共享 IP（192.168.1.1 / 192.72.1.1）下使用的协议 */
    @Volatile
    var sharedChip: ChipType = ChipType.MStar
        private set

    @Volatile
    var caseInstance: BaseCamera = idleStrategy
        private set

    /** The result of the latest connect (the device tab shows it). */
    val connectResult = MutableLiveData<Boolean>()

    /** The strategy of the other protocol that a failed connect on a shared address switched to. */
    private var sharedRetry: BaseCamera? = null

    /** 根据网关 IP 解析芯片类型，不修改当前策略 */
    fun detectChip(context: Context, checkConnected: Boolean = false): ChipType {
        val ip = WifiTools.getInstance().getGatewayIp() ?: return ChipType.None
        DvrLog.log("getCaseChipByRouteIp ip=$ip")
        return chipFromIp(ip)
    }

    /**
     * Both shared IPs resolve to sharedChip, so the result depends on the last markSharedChip or
     * trySwitchSharedIpProtocol call.
     */
    fun chipFromIp(ip: String): ChipType = when (ip) {
        "192.168.0.1" -> ChipType.GK
        "192.168.1.1" -> sharedChip
        "192.168.1.254" -> ChipType.HiSi
        "192.168.169.1" -> ChipType.YiZhi
        "192.72.1.1" -> sharedChip
        else -> ChipType.None
    }

    fun ipFromChip(chip: ChipType): String = when (chip) {
        ChipType.GK -> "192.168.0.1"
        ChipType.MStar -> "192.168.1.1"
        ChipType.JL -> "192.168.1.1"
        ChipType.HiSi -> "192.168.1.254"
        ChipType.YiZhi -> "192.168.169.1"
        else -> ""
    }

    fun isIdleCase(): Boolean = caseInstance is StubCaseRepository

    fun isSharedIp(ip: String): Boolean = ip == "192.168.1.1" || ip == "192.72.1.1"

    /** 记录共享 IP 下的协议偏好，仅接受 MStar/JL */
    fun markSharedChip(chip: ChipType = caseInstance.type) {
        // Other chip types are ignored, leaving the previous preference in place.
        if (chip == ChipType.MStar || chip == ChipType.JL) {
            sharedChip = chip
            Log.d("CaseManager", "markSharedIpProtocolConnected chip=$chip")
        }
    }

    fun reset() {
        setCaseInstance(ChipType.None)
    }

    @Synchronized
    fun setCaseInstance(chip: ChipType) {
        // Same type returns without release or rebuild, even if the gateway IP has changed since.
        if (caseInstance.type == chip) return

        // The old strategy is released before it is replaced.
        caseInstance.release()
        caseInstance = when (chip) {
            ChipType.GK -> GkCase(WifiTools.getInstance().getGatewayIp() ?: "192.168.0.1")
            ChipType.MStar -> MStarCaseStrategy(WifiTools.getInstance().getGatewayIp() ?: "")
            ChipType.JL -> JLCase(WifiTools.getInstance().getGatewayIp() ?: "192.168.1.1")
            ChipType.HiSi -> HaiSiCase()
            ChipType.YiZhi -> GalsaRix(WifiTools.getInstance().getGatewayIp() ?: "192.168.169.1")
            else -> idleStrategy
        }
        Log.d("CaseManager", "setCaseInstance=$chip")
        // A new strategy connects at once: it reads the camera's identity, lenses and settings.
        val instance = caseInstance
        if (instance !== idleStrategy) {
            connectScope.launch {
                instance.connected = runCatching { instance.connectTo().isSuccess }.getOrDefault(false)
                Log.d("CaseManager", "connect $chip connected=${instance.connected}")
                // On a shared address a failed connect tries the other protocol once; a working one is kept.
                synchronized(this@DeviceHolder) {
                    if (instance !== caseInstance) return@launch
                    if (instance.connected) markSharedChip(chip)
                    else if (instance !== sharedRetry && trySwitchSharedIpProtocol()) { sharedRetry = caseInstance; return@launch }
                }
                // Set on the main thread (a postValue whose task is dropped would hold back every later one).
                withContext(Dispatchers.Main) { connectResult.value = instance.connected }
            }
        }
    }

    /** Puts an already made strategy in place (released and replaced like one made from a chip type). */
    fun setCaseInstance(instance: BaseCamera) {
        if (instance === caseInstance) return
        caseInstance.release()
        caseInstance = instance
    }

    /** 共享 IP 下在 MStar/JL 之间切换到另一协议 */
    fun trySwitchSharedIpProtocol(): Boolean {
        val ip = WifiTools.getInstance().getGatewayIp() ?: return false
        if (!isSharedIp(ip)) return false

        // From a non-shared strategy such as idle, this flips the stored preference: sharedChip
        // MStar gives JL.
        val nextChip = when (caseInstance.type) {
            ChipType.MStar -> ChipType.JL
            ChipType.JL -> ChipType.MStar
            else -> if (sharedChip == ChipType.MStar) ChipType.JL else ChipType.MStar
        }
        // Stored first so that a later detectChip on this IP resolves to the new chip.
        sharedChip = nextChip
        setCaseInstance(nextChip)
        Log.d("CaseManager", "trySwitchSharedIpProtocol ip=$ip nextChip=$nextChip")
        return true
    }

    /**
     * @return true 表示已按连接状态重新设置策略
     */
    fun onConnectionChanged(context: Context, connected: Boolean): Boolean {
        if (connected) {
            val chip = detectChip(context.applicationContext)
            // A connection to an unknown gateway keeps the current strategy and returns false.
            if (chip != ChipType.None) {
                setCaseInstance(chip)
                return true
            }
            return false
        }
        // Returns false when already idle, so true always means the strategy changed.
        if (!isIdleCase()) {
            setCaseInstance(ChipType.None)
            return true
        }
        return false
    }
}
