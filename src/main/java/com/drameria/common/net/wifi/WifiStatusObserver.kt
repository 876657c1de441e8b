/*
 * Tracks Wi-Fi connectivity for the app process and can pin the whole process to one chosen
 * network. A single shared instance registers a ConnectivityManager callback and a broadcast
 * receiver in initialize. Callback events are posted to the main thread and sent to listeners
 * keyed by LifecycleOwner, each told whether its owner is between ON_START and ON_STOP. The
 * switching methods share the one switchCallback slot, releasing any previous request before
 * issuing a new one, and their onAvailable binds the process to the delivered network unless
 * skipBind is set. Until initialize runs, the manager and context are null, so most calls do
 * nothing.
 */
package com.drameria.common.net.wifi

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CompletableDeferred
import app.dvr.DvrLog

/**
 * One instance per process, reached through the companion; all listener maps and binding state
 * live on it.
 */
class WifiStatusObserver {
    /**
     * Only consulted by dispatchNetworkChanged, and only when a registered VisibilityListener also
     * implements this interface.
     */
    interface VisibilityCallback {
        fun onVisibilityChanged(isVisible: Boolean)
    }
    /**
     * The Boolean passed to both methods is the owner's current visibility, or false when none is
     * recorded.
     */
    interface VisibilityListener {
        fun onNetworkAvailable(visible: Boolean)
        fun onNetworkLost(visible: Boolean)
    }
    companion object {
        /**
         * SYNCHRONIZED lazy ensures a single instance even if several threads touch the companion
         * first.
         */
        private val _instance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            WifiStatusObserver()
        }
        val instance: WifiStatusObserver
            get() = _instance.value

        /**
         * The property `instance` already produces a JVM getter named getInstance, so this
         * function is exposed to Java as obtain to avoid a signature clash.
         */
        @JvmName("obtain")
        fun getInstance(): WifiStatusObserver = instance
    }
    /**
     * The dispatch runnables run on the main looper, the same thread that delivers lifecycle
     * events, so the two maps are read and written there.
     */
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    val wifiReceiver = WifiReceiver()
    var appContext: Context? = null
    /**
     * Starts true so the first CONNECTED Wi-Fi broadcast triggers switchNetwork; a DISCONNECTED
     * broadcast sets it back to true.
     */
    var needsRebind = true
    private var connectivityManager: ConnectivityManager? = null
    /**
     * False when added, true after ON_START, false after ON_STOP, and the entry is removed on
     * ON_DESTROY.
     */
    val lifecycleOwnerVisibleMap = hashMapOf<LifecycleOwner, Boolean>()
    val lifecycleOwnerCallBackMap = hashMapOf<LifecycleOwner, VisibilityListener>()
    /**
     * Last Wi-Fi network handed to a switch callback; rebindLastNetwork binds to it again.
     */
    var boundNetwork: Network? = null
    // 是否跳过进程网络绑定
    @Volatile
    private var skipBind: Boolean = false
    /**
     * Single shared slot: bindWifiNetwork, switchNetwork, switchNetworkAwait and
     * requestWifiNetwork all read and replace it.
     */
    var switchCallback: NetworkCallback? = null
    /**
     * Wall-clock milliseconds of the most recent onLost; stays 0 until a loss is reported.
     */
    var lostTimeMillis: Long = 0
    /**
     * Each runnable is a fixed instance so removeCallbacks can cancel a pending post; a burst of
     * events before the main thread runs collapses into one dispatch.
     */
    val lostRunnable = Runnable {
        dispatchNetworkLost(this)
    }
    val availableRunnable = Runnable {
        dispatchNetworkAvailable(this)
    }
    val capabilitiesRunnable = Runnable {
        dispatchNetworkChanged(this)
    }
    // 网络状态回调
    val wifiNetworkCallback = object : NetworkCallback() {
        // ConnectivityManager calls this on its own thread, so the work is handed to the main
        // thread rather than touching listeners here.
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            mainHandler.removeCallbacks(availableRunnable)
            mainHandler.post(availableRunnable)
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            // Capability and link-property changes share one runnable, so a mix of both still
            // produces a single dispatch.
            mainHandler.removeCallbacks(capabilitiesRunnable)
            mainHandler.post(capabilitiesRunnable)
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            mainHandler.removeCallbacks(capabilitiesRunnable)
            mainHandler.post(capabilitiesRunnable)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            // The time is taken on the callback thread before posting, so it reflects when the
            // loss was reported, not when listeners ran.
            lostTimeMillis = System.currentTimeMillis()
            mainHandler.removeCallbacks(lostRunnable)
            mainHandler.post(lostRunnable)
        }
    }
    /**
     * 初始化
     *
     * @param context ApplicationContext
     */
    fun initialize(context: Context) {
        // Keeps the application context, which outlives any activity passed in and is used later
        // for receiver and service calls.
        appContext = context.applicationContext
        connectivityManager = appContext?.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        // The callback is registered before the receiver; both need connectivityManager or
        // appContext set just above.
        registerWifiCallback()
        registerWifiReceiver()
    }
    /**
     * 注册Wi-Fi NetworkCallback
     */
    @SuppressLint("MissingPermission")
    private fun registerWifiCallback() {
        // Builder defaults plus the Wi-Fi transport, so this callback only hears about Wi-Fi
        // networks.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        connectivityManager?.registerNetworkCallback(request, wifiNetworkCallback)
    }
    /**
     * 注册 Wi-Fi 状态广播
     */
    @SuppressLint("WrongConstant")
    private fun registerWifiReceiver() {
        val intentFilter = IntentFilter()
        // The receiver acts only on STATE_CHANGE (the Wi-Fi network state broadcast); the other
        // two actions reach onReceive without changing any state.
        intentFilter.addAction("android.net.wifi.STATE_CHANGE")
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        // API 33 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext?.registerReceiver(
                wifiReceiver,
                intentFilter,
                Context.RECEIVER_EXPORTED
            )
        } else {
            appContext?.registerReceiver(wifiReceiver, intentFilter)
        }
    }

    /**
     * 重新绑定最近一次记录的网络
     */
    fun rebindLastNetwork() {
        // Does nothing when no Wi-Fi network has been recorded yet, and still obeys skipBind.
        boundNetwork?.let { bindProcessTo(it) }
    }

    /**
     * skipBind is volatile so a value set here is seen by network callbacks running on other
     * threads.
     */
    fun setSkipBind(skip: Boolean) {
        skipBind = skip
    }

    /**
     * Passing null releases the process binding, returning traffic to the system default network.
     */
    fun clearBinding() {
        bindProcessTo(null)
    }
    /**
     * 取消所有注册
     */
    fun unregisterAll() {
        connectivityManager?.unregisterNetworkCallback(wifiNetworkCallback)
        unregisterWifiReceiver()
    }
    /**
     * 取消广播注册
     */
    private fun unregisterWifiReceiver() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example on a second unregisterAll; that is caught and printed.
        try {
            appContext?.unregisterReceiver(wifiReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * 添加生命周期绑定
     */
    fun addLifecycleListener(
        lifecycleOwner: LifecycleOwner,
        listener: VisibilityListener
    ) {
        // Adding an observer to an already started lifecycle replays events up to its current
        // state, so such an owner flips to true at once; calling again for the same owner replaces
        // its listener.
        lifecycleOwnerVisibleMap[lifecycleOwner] = false
        lifecycleOwnerCallBackMap[lifecycleOwner] = listener
        val appLifecycleObserver: LifecycleEventObserver = object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // The observer removes itself on destroy, so a destroyed owner keeps no reference
                // to this instance through it.
                if (event === Lifecycle.Event.ON_DESTROY) {
                    source.lifecycle.removeObserver(this)
                }
                if (null == null || event === null) {
                    // Only START, STOP and DESTROY matter; DESTROY drops the owner from both maps
                    // so it gets no further dispatches.
                    when (event) {
                        Lifecycle.Event.ON_DESTROY -> {
                            lifecycleOwnerVisibleMap.remove(lifecycleOwner)
                            lifecycleOwnerCallBackMap.remove(lifecycleOwner)
                        }

                        Lifecycle.Event.ON_START -> {
                            lifecycleOwnerVisibleMap[lifecycleOwner] = true
                        }

                        Lifecycle.Event.ON_STOP -> {
                            lifecycleOwnerVisibleMap[lifecycleOwner] = false
                        }

                        else -> {}
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(appLifecycleObserver)
    }
    /**
     * 分发网络断开事件
     */
    private fun dispatchNetworkLost(observer: WifiStatusObserver) {
        // Each registered listener gets the loss; an owner missing from the visibility map is
        // reported as not visible.
        if (!observer.lifecycleOwnerCallBackMap.isEmpty()) {
            for (lifecycleOwner in observer.lifecycleOwnerCallBackMap.keys) {
                observer.lifecycleOwnerCallBackMap[lifecycleOwner]?.onNetworkLost(
                    observer.lifecycleOwnerVisibleMap[lifecycleOwner] ?: false
                )
            }
        }
    }
    /**
     * 分发网络可用事件
     */
    private fun dispatchNetworkAvailable(observer: WifiStatusObserver) {
        if (!observer.lifecycleOwnerCallBackMap.isEmpty()) {
            for (lifecycleOwner in observer.lifecycleOwnerCallBackMap.keys) {
                observer.lifecycleOwnerCallBackMap[lifecycleOwner]?.onNetworkAvailable(
                    observer.lifecycleOwnerVisibleMap[lifecycleOwner] ?: false
                )
            }
        }
    }
    /**
     * 分发网络能力或链路属性变化事件
     */
    private fun dispatchNetworkChanged(observer: WifiStatusObserver) {
        // Plain VisibilityListeners are skipped; a callback receives true only when the map holds
        // true for its owner.
        for (lifecycleOwner in observer.lifecycleOwnerCallBackMap.keys) {
            val listener = observer.lifecycleOwnerCallBackMap[lifecycleOwner]

            if (listener is VisibilityCallback) {
                listener.onVisibilityChanged(
                    observer.lifecycleOwnerVisibleMap[lifecycleOwner] == true
                )
            }
        }
    }
    /**
     * Wi-Fi广播接收器
     */
    inner class WifiReceiver : BroadcastReceiver() {

        /**
         * Runs on the main thread, since the receiver is registered without a handler.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null)
                return
            if (intent.action.equals("android.net.wifi.RSSI_CHANGED", false)) {// 信号强度发生变化
            }
            if (intent.action.equals("android.net.wifi.STATE_CHANGE", false)) {// 网络状态改变
                val networkInfo =
                    intent.getParcelableExtra<NetworkInfo>("networkInfo")
                // DISCONNECTED unbinds on API 23+ and flags a rebind; CONNECTED with the flag set
                // calls switchNetwork once. A second CONNECTED without a DISCONNECTED between, or
                // any other state, does nothing.
                if (networkInfo?.state == NetworkInfo.State.DISCONNECTED) {
                    println("123->  WifiReceiver wifi断开 ")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        bindProcessTo(null)
                    }
                    needsRebind = true
                } else if (networkInfo?.state == NetworkInfo.State.CONNECTED) {
                    println("123->  WifiReceiver wifi连接 ")
                    if (needsRebind) {
                        needsRebind = false
                        // 仅当需要时绑定
                        switchNetwork(NetworkCapabilities.TRANSPORT_WIFI)
                    }
                }
            }
            if (intent.action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION, false)) {// wifi打开与关闭
                intent.getIntExtra(
                    WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_DISABLED
                )
            }
        }
    }
    // 强制绑定Wi-Fi网络
    fun bindWifiNetwork() {
        // The first call creates a callback that records boundNetwork and binds; later calls
        // unregister whatever callback is in the slot and request it again, even one created by
        // another switch method with different onAvailable behaviour.
        try {
            if (null == switchCallback) {
                switchCallback = object : NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            println("===============wifi绑定 ${connectivityManager != null}")
                            boundNetwork = network
                            bindProcessTo(network)
                        }
                        println("===============网络切换到wifi")
                    }
                }
            } else {
                switchCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
            }
            // Builder defaults plus the Wi-Fi transport; requestNetwork keeps it active until the
            // callback is unregistered.
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
            switchCallback?.let {
                connectivityManager?.requestNetwork(request, it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * skipBind overrides everything, including a null unbind; below API 23 this does nothing.
     */
    fun bindProcessTo(network: Network?) {
        if (skipBind) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager?.bindProcessToNetwork(network)
        }
    }
    // NetworkCapabilities.TRANSPORT_WIFI]
    // NetworkCapabilities.TRANSPORT_ETHERNET]
    fun switchNetwork(network: Int) {
        try {
            if (null == switchCallback) {
                switchCallback = object : NetworkCallback() {
                    override fun onAvailable(network1: Network) {
                        super.onAvailable(network1)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (NetworkCapabilities.TRANSPORT_WIFI == network) {
                                boundNetwork = network1
                                println("===============网络切换到 1 bindNetwork = network")
                            }
                            bindProcessTo(network1)
                            println("===============网络切换到 1 $network")
                            DvrLog.logDebug("======== changeNetWorkBind 1 $network")
                        }
                    }
                }
            } else {
                switchCallback?.let {
                    try {
                        connectivityManager?.unregisterNetworkCallback(it)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                //reregister wifi callback
                connectivityManager =
                    appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                switchCallback = object : NetworkCallback() {
                    override fun onAvailable(network1: Network) {
                        super.onAvailable(network1)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (NetworkCapabilities.TRANSPORT_WIFI == network) {
                                boundNetwork = network1
                                println("===============网络切换到 2 bindNetwork = network")
                            }
                            bindProcessTo(network1)
                            println("===============网络切换到 2 $network")
                            DvrLog.logDebug("======== changeNetWorkBind 2 $network")
                        }
                    }
                }
            }

            // Besides the transport, the network must be unrestricted, trusted and
            // internet-capable; switchNetwork(TRANSPORT_ETHERNET) waits for an Ethernet network
            // with all three.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(network)
                .build()
            // The request stays active, so onAvailable can fire again for a later matching network
            // and rebind the process each time.
            switchCallback?.let {
                connectivityManager?.requestNetwork(request, it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 异步切换 等待是否切换成功
    suspend fun switchNetworkAwait(typeNetworkCapabilities: Int): Boolean? {
        val switchResult = CompletableDeferred<Boolean>()
        if (typeNetworkCapabilities == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                bindProcessTo(null)
            }
        }
        // 2秒内未回调则返回false
        mainHandler.postDelayed({
            // isActive is false once a result is set, so a timeout after success does nothing, and
            // a late onAvailable's complete(true) is ignored after the timeout.
            if (switchResult.isActive) {
                DvrLog.logDebug("======== changeNetWorkBind 2 $typeNetworkCapabilities  未响应")
                switchResult.complete(false)
            }
        }, 2000)
        // If building or requesting throws, the error is printed and the caller still waits out
        // the timeout and gets false.
        try {
            if (null == switchCallback) {
                switchCallback = object : NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (NetworkCapabilities.TRANSPORT_WIFI == typeNetworkCapabilities) {
                                boundNetwork = network
                                println("===============网络切换到 1 bindNetwork = network")
                            }
                            bindProcessTo(network)
                            println("===============网络切换到 1 $typeNetworkCapabilities")
                            DvrLog.logDebug("======== changeNetWorkBind 1 $typeNetworkCapabilities")
                            // The first onAvailable decides the result; below API 23 no binding
                            // happens but the result is still true.
                            switchResult.complete(true)
                        } else {
                            switchResult.complete(true)
                        }
                    }
                }
            } else {
                switchCallback?.let {
                    try {
                        connectivityManager?.unregisterNetworkCallback(it)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        DvrLog.logDebug("======== changeNetWorkBind unregisterNetworkCallback error=$e")
                    }
                }
                //reregister wifi callback
                connectivityManager =
                    appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                switchCallback = object : NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (NetworkCapabilities.TRANSPORT_WIFI == typeNetworkCapabilities) {
                                boundNetwork = network
                                println("===============网络切换到 2 bindNetwork = network")
                            }
                            bindProcessTo(network)
                            println("===============网络切换到 2 $typeNetworkCapabilities")
                            DvrLog.logDebug("======== changeNetWorkBind 2 $typeNetworkCapabilities")
                            switchResult.complete(true)
                        } else {
                            switchResult.complete(true)
                        }
                    }
                }
            }
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(typeNetworkCapabilities)
                .build()
            switchCallback?.let {
                connectivityManager?.requestNetwork(request, it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Suspends until either onAvailable or the delayed timeout completes the deferred, so the
        // caller waits at most about 2 seconds.
        return switchResult.await()
    }
    /**
     * Takes any transport value and requests it with builder defaults only; its callback binds the
     * process but never updates boundNetwork.
     */
    fun requestWifiNetwork(transportType: Int) {
        try {
            // A local manager is fetched here instead of the field, so this works on its own; a
            // null appContext makes the cast throw, which the catch below prints.
            val connectivityManager =
                appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val request = NetworkRequest.Builder()
                .addTransportType(transportType)
                .build()
            // This callback is stored in switchCallback, so the previous one is released here and
            // the other switch methods release this one.
            switchCallback?.let {
                try {
                    connectivityManager.unregisterNetworkCallback(it)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            switchCallback = object : NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        bindProcessTo(network)
                        println("===============网络切换到 $transportType")
                        DvrLog.logDebug("======== changeNetWorkBind  $transportType")
                    }
                }
            }
            switchCallback?.let {
                connectivityManager.requestNetwork(request, it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns 0 if no loss has been reported since the instance was created.
     */
    fun getLostTime(): Long {
        return lostTimeMillis
    }
}
