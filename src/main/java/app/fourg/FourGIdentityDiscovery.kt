/*
 * Finds the IMEI of the 4G device whose Wi-Fi the phone is joined to, recognised by a fixed
 * gateway route. identify runs probes one at a time under a mutex, reuses a cached result for the
 * same Wi-Fi snapshot within a short window, and probes through HaiSiCase with a timeout. A found
 * IMEI is pushed to DeviceStore and selected there. findImei is a non-suspending lookup that reads
 * the volatile cachedEntry written by identify, then falls back to the stored connected device.
 */
package app.fourg

import android.content.Context
import app.parser.HaiSiCase
import app.parser.HaiSiCase.FourGIdentityResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

object FourGIdentityDiscovery {
    private val mutex = Mutex()
    /**
     * These three fields are read and written only inside identify while holding mutex.
     */
    private var cachedRouter: DeviceWifiSnapshot? = null
    private var cachedIdentity = FourGIdentityResult(null, confirmedOrdinary = false)
    private var cachedAt = 0L
    /**
     * Volatile because findImei reads it without taking the mutex.
     */
    @Volatile
    private var cachedEntry: Pair<DeviceWifiSnapshot, FourGIdentityResult>? = null

    fun findImei(context: Context): String? {
        val wifi = DeviceWifiSnapshot.currentSnapshot() ?: return null
        if (wifi.route != "192.168.1.254") return null
        val entry = cachedEntry
        if (entry != null && wifi == entry.first) {
            // A confirmed ordinary result stops the stored-device fallback, so null is returned.
            if (entry.second.confirmedOrdinary) return null
            entry.second.imei?.let { return it }
        }
        // The stored IMEI is used only if it is 14 to 17 digits.
        val stored = DeviceStore(context.applicationContext).getConnectedDevice()?.imei?.takeIf {
            it.matches(Regex("[0-9]{14,17}"))
        }
        return stored
    }

    suspend fun detect(context: Context, force: Boolean = false): String? = identify(context, force).imei

    suspend fun identify(context: Context, force: Boolean = false): FourGIdentityResult = mutex.withLock {
        val unavailable = FourGIdentityResult(null, confirmedOrdinary = false)
        val wifi = DeviceWifiSnapshot.currentSnapshot() ?: return@withLock unavailable
        if (wifi.route != "192.168.1.254") return@withLock unavailable
        val now = System.currentTimeMillis()
        // Misses expire after 3 s and hits after 15 s, so a failed probe is retried sooner.
        val ttl = if (cachedIdentity.imei == null) 3_000L else 15_000L
        if (!force && wifi == cachedRouter && now - cachedAt < ttl) return@withLock cachedIdentity
        val result = try {
            // A probe taking longer than 5 s also counts as unavailable.
            withTimeoutOrNull(5_000L) { HaiSiCase.probeFourGIdentity() } ?: unavailable
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            unavailable
        }
        // The network changed while probing, so the result no longer applies
        if (DeviceWifiSnapshot.currentSnapshot() != wifi) {
            return@withLock unavailable
        }
        // The caches are updated only after the network is confirmed unchanged.
        cachedRouter = wifi
        cachedAt = System.currentTimeMillis()
        cachedIdentity = result
        cachedEntry = wifi to result
        result.imei?.let { imei ->
            val store = DeviceStore(context.applicationContext)
            // The device is pushed first and then selected.
            store.pushDevice(
                imei,
                DeviceWifiSnapshot.normalizeSsid(wifi.name)
            )
            store.selectDevice(imei)
        }
        result
    }

    fun isOnGateway(): Boolean =
        DeviceWifiSnapshot.currentSnapshot()?.route == "192.168.1.254"
}
