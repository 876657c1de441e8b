/*
 * Runs an Android VPN whose packet handling lives in a native library and whose tunnel starts
 * whenever a cellular network with internet becomes available. onCreate creates the native context
 * and requests a cellular network, and the callback's onAvailable drives start(). The first start
 * establishes the tun interface and starts a thread running the native loop on its descriptor;
 * later starts keep the interface and restart only the native side. Callers start and stop the
 * service through the static helpers, which go through startService. A stop intent or onDestroy
 * triggers a single teardown that unregisters the callback, releases the native context and closes
 * the interface.
 */
package com.quasalor.vpnkit;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LocalVpnService extends VpnService {

    private static final String TAG = "LocalVpnService";
    private static final String STOP_VPN_SERVICE ="stop_vpn_service";
    /**
     * Static, so it is shared process-wide: true after a failed native check or a teardown, which
     * makes stopVpnService send nothing, and onCreate resets it.
     */
    private static boolean isVPNClosed=false;
    /**
     * Native handle from jni_init, passed to every instance native call; it stays 0 until onCreate
     * runs.
     */
    private long jni_context = 0;
    /**
     * The established tun interface; null before the first start and after stop, which is how
     * start tells a first launch from a network change.
     */
    private ParcelFileDescriptor vpn = null;
    /**
     * Thread running jni_run; null when no tunnel runs, which startNative checks so it never
     * starts a second one.
     */
    private Thread tunnelThread = null;
    private Network cellularNetwork;
    private ConnectivityManager.NetworkCallback cellularNetworkMonitorCallback;
    /**
     * 0 while the requested cellular network is available and -1 otherwise; start returns early on
     * -1, and the value is handed to jni_run.
     */
    private int cellularNetId = -1;

    /**
     * Thrown by start when establish yields no interface; the private constructor means only this
     * service can create it.
     */
    public class StartFailedException extends IllegalStateException {
        private StartFailedException(String msg) {
            super(msg);
        }
    }

    /*
     * 加载native 函数
     * */
    static {
        try {
            System.loadLibrary("net");
        } catch (UnsatisfiedLinkError e) {
            // If the native library cannot load, the whole process exits with status 1 instead of
            // running with unlinked native methods.
            System.exit(1);
        }
    }

    /*
     * 获取网络信息
     * */
    @Override
    public void onCreate() {
        LogUtils.d(TAG, "onCreate");
        isVPNClosed=false;
        // The context must exist before anything can reach start, since start and the tunnel
        // thread pass it to native code.
        jni_context = jni_init(Build.VERSION.SDK_INT);
        super.onCreate();
        // The callback must exist before requestNetwork registers it; until onAvailable fires,
        // cellularNetId stays -1 and no tunnel starts.
        addCellularNetworkMonitorCallback();//默认走蜂窝网络
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each time the system supplies a cellular network with internet capability, onAvailable
        // starts or restarts the tunnel on it.
        connectivityManager.requestNetwork(new NetworkRequest
                        .Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)//定义Network能力列表。
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)//传输类型列表定义网络使用的传输类型 TRANSPORT_CELLULAR蜂窝数据
                .build(),cellularNetworkMonitorCallback);
    }

    @Override
    public void onRevoke() {
        // The default VpnService implementation stops the service, so a revocation ends in
        // onDestroy and its teardown.
        super.onRevoke();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.d(TAG, "onStartCommand" + jni_context);
        // Stop requests arrive from stopVpnService as an intent with this action; any other
        // intent, including a null one, only gets the default handling.
        if (intent != null && STOP_VPN_SERVICE.equals(intent.getAction())){
            LogUtils.d(TAG, "ready to stop vpn ");
            stopAndExitVPN();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtils.d(TAG, "vpn onDestroy");
        // Runs the same teardown as an explicit stop; the guard in stopAndExitVPN turns a second
        // call into a no-op.
        stopAndExitVPN();
        super.onDestroy();
    }

    /*
     * start vpn
     * */
    public static int startVpnService(Context context,Intent intent){
         // Only a result of 1 launches the service; any other value marks the VPN closed so a
         // later stopVpnService does nothing, and the raw value goes back to the caller.
         int ret = jni_checkPcg();
         if (ret==1){
             context.startService(intent);
         }else {
             isVPNClosed=true;
         }
         return ret;
    }

    public static void stopVpnService(Context context,Intent intent){
       if (isVPNClosed){
           return;
       }
       // This overwrites the caller's intent action; the intent must target this service so that
       // onStartCommand sees the stop action.
       intent.setAction(STOP_VPN_SERVICE);
        context.startService(intent);
    }
    /*
     * 添加蜂窝网络请求回调
     * */
    private void addCellularNetworkMonitorCallback(){
        cellularNetworkMonitorCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Set before start so that its -1 guard lets this network through.
                cellularNetId=0;
                LogUtils.d(TAG, network.toString() + "= network");
                cellularNetwork = network;
                // On the first call this establishes the interface; on later calls it only
                // restarts the native loop.
                start();
            }
            @Override
            public void onLost(Network network) {
                LogUtils.d(TAG, "onLost");
                // Losing the network only blocks future starts; a tunnel that is already running
                // is left as it is.
                cellularNetId=-1;
            }
            @Override
            public void onUnavailable() {
                LogUtils.d(TAG, "onUnavailable");
                cellularNetId=-1;
            }
        };
    }

    private static native int jni_checkPcg();
    private native long jni_init(int sdk);
    private native int jni_get_mtu();
    private native void jni_done(long context);
    private native void jni_start(long context, int loglevel);
    private native void jni_run(long context, int fd, boolean tun, int loglevel, int cellularNetId);
    private native void jni_stop(long context);
    private native void jni_clear(long context);

    /*
     * 将 native 层的 socket 绑定到蜂窝网络
     * */
    @TargetApi(23)
    private int bindSocketToNetwork(int fd) {
        LogUtils.d("vpn--", "start bindSocketToNetwork");
        // Needs API 23 and a network delivered by onAvailable; otherwise it returns -1 without
        // touching the descriptor.
        if (cellularNetwork != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FileDescriptor fileDescriptor = new FileDescriptor();
            try {

                // Network.bindSocket takes a FileDescriptor, so the raw int is written into its
                // private descriptor field by reflection; any failure there or in binding is
                // caught and reported as -1.
                Field field = FileDescriptor.class.getDeclaredField("descriptor");
                field.setAccessible(true);
                field.setInt(fileDescriptor, fd);
                cellularNetwork.bindSocket(fileDescriptor);

                LogUtils.d("", "bindSocketToNetwork success: network" + cellularNetwork + "+socket-fd" + fd);
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            return -1;
        }
    }

    /*
     * start vpn
     * */
    private VpnService.Builder getBuilder() {
        Builder builder = new Builder();
        builder.setSession(getString(R.string.app_name));

        // VPN address
        String vpn4 = "10.1.10.1";
        // A /32 prefix gives the interface a single host address.
        builder.addAddress(vpn4, 32);
        // DNS address
        builder.addDnsServer("8.8.8.8");
        builder.addDnsServer("8.8.4.4");
        builder.addDnsServer("208.67.222.222");
        builder.addDnsServer("114.114.114.114");

        addRoute(builder);
        // The MTU comes from native code rather than being fixed here.
        int mtu = jni_get_mtu();
        LogUtils.i(TAG, "MTU=" + mtu);
        builder.setMtu(mtu);
        return builder;
    }

    private void addRoute(VpnService.Builder builder) {
        // ranges kept out of the VPN routes, in ascending order: the routes fill the gaps between them
        List<IPUtil.CIDR> listExclude = new ArrayList<>();
        listExclude.add(new IPUtil.CIDR("192.72.1.1", 32));
        listExclude.add(new IPUtil.CIDR("192.168.1.1", 32));
        listExclude.add(new IPUtil.CIDR("192.168.1.254", 32));
        listExclude.add(new IPUtil.CIDR("224.0.0.0", 3));

        try {
            InetAddress start = InetAddress.getByName("0.0.0.0");
            for (IPUtil.CIDR exclude : listExclude) {
                // Each exclusion adds routes for the gap from start up to one address below the
                // exclusion's start, then moves start one past its end; e.g. a first /32 exclusion
                // at X yields routes covering the lowest address up to X-1, and the next gap
                // begins at X+1.
                for (IPUtil.CIDR include : IPUtil.toCIDR(start, IPUtil.minus1(exclude.getStart())))
                    try {
                        // A route the builder rejects is logged and skipped, so the remaining
                        // routes are still added.
                        builder.addRoute(include.address, include.prefix);
                    } catch (Throwable e) {
                        LogUtils.d(TAG, e.toString() + "\n" + Log.getStackTraceString(e));
                    }
                start = IPUtil.plus1(exclude.getEnd());
            }
            for (IPUtil.CIDR include : IPUtil.toCIDR("224.0.0.0", "255.255.255.255"))
                try {
                    builder.addRoute(include.address, include.prefix);
                } catch (Throwable ex) {
                    LogUtils.d(TAG, ex.toString() + "\n" + Log.getStackTraceString(ex));
                }
        } catch (UnknownHostException e) {
            LogUtils.d(TAG, e.toString() + "\n" + Log.getStackTraceString(e));
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ParcelFileDescriptor startVPN(VpnService.Builder builder) throws SecurityException {

        try {
            // A SecurityException reaches the caller; any other failure is logged and turned into
            // null, which start reports as StartFailedException.
            return builder.establish();
        } catch (SecurityException ex) {
            throw ex;
        } catch (Throwable ex) {
            LogUtils.d(TAG, ex.toString() + "\n" + Log.getStackTraceString(ex));
            return null;
        }
    }

    private void stopVPN(ParcelFileDescriptor pfd) {
        LogUtils.i(TAG, "Stopping");
        try {
            // Closing the descriptor tears down the interface; a failed close is only logged.
            pfd.close();
        } catch (IOException ex) {
            LogUtils.d(TAG, ex.toString() + "\n" + Log.getStackTraceString(ex));
        }
    }

    private void start() {
        // Without an available cellular network nothing starts, not even the interface.
        if (cellularNetId==-1){
            return;
        }
        if (vpn == null) { //first
            LogUtils.d(TAG, "start vpn == null");
            vpn = startVPN(getBuilder());
            if (vpn == null) {
                throw new StartFailedException(getString(R.string.msg_start_failed));
            }
            startNative(vpn);
        } else{//已经启动和切换了网络
            LogUtils.d(TAG, "start");
            // On a repeat call the same interface is kept, and only the native loop is stopped and
            // restarted with the current cellularNetId.
            stopNative();
            startNative(vpn);
        }
    }

    private void stop() {
        if (vpn != null) {
            stopNative();
            stopVPN(vpn);
            // Cleared so that a later start would establish a new interface.
            vpn = null;
        }
        LogUtils.d(TAG, "vpn stopSelf");
        // stopSelf leads to onDestroy, which calls stopAndExitVPN again; by then vpn and the
        // callback are both null, so the guard returns.
        stopSelf();
    }

    private void stopAndExitVPN() {
        // Does nothing once the teardown has already run.
        if (vpn == null && cellularNetworkMonitorCallback == null) {
            return;
        }
        // Set first, so stopVpnService ignores calls during and after the teardown.
        isVPNClosed=true;
        LogUtils.d(TAG, "vpn stopAndExitVPN");
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cellularNetworkMonitorCallback!=null){
            // Unregistered early so that onAvailable can no longer call start on a service that is
            // stopping.
            connectivityManager.unregisterNetworkCallback(cellularNetworkMonitorCallback);
        }
        cellularNetworkMonitorCallback=null;
        jni_done(jni_context);
        stop();
    }

    /*
     * 调用native函数
     * */
    private void startNative(ParcelFileDescriptor vpn) {
        // If a tunnel thread is still set, the call does nothing.
        if (tunnelThread == null) {
            LogUtils.d(TAG, "Starting tunnel thread");
            // jni_start runs on the calling thread before jni_run starts on the new one.
            jni_start(jni_context, Log.WARN);
            final ParcelFileDescriptor finalVpn = vpn;
            tunnelThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.d(TAG, "Running tunnel");
                    // jni_run blocks for the life of the tunnel and gets the interface descriptor
                    // and cellularNetId as read when the thread runs.
                    jni_run(jni_context, finalVpn.getFd(), true, Log.DEBUG,cellularNetId);
                    LogUtils.d(TAG, "Tunnel exited");
                    // stopNative may have cleared the field and a newer thread may already be
                    // stored there, so an exiting thread clears it only if it is still the current
                    // one.
                    if (tunnelThread == Thread.currentThread()) {
                        tunnelThread = null;
                    }
                }
            });
            tunnelThread.start();
            LogUtils.d(TAG, "Started tunnel thread");
        }
    }

    private void stopNative() {
        if (tunnelThread != null) {
            jni_stop(jni_context);
            // The field is cleared without joining the thread, so the old thread may still be
            // finishing when startNative creates the next one.
            tunnelThread = null;
            jni_clear(jni_context);
            LogUtils.d(TAG, "Stopped tunnel thread");
        }
    }

    /*
     * 由 native 层回调
     * */
    private Allowed isAddressAllowed(Packet packet) {
        // Returns a fresh Allowed with raddr null and rport 0 for every packet; the packet itself
        // is not read.
        Allowed allowed = new Allowed();
         LogUtils.d(TAG, "allowed------>" + allowed.raddr + "/" + allowed.rport);
        return allowed;
    }

    /*
     * 由 native 层回调
     * */
    private void dnsResolved(ResourceRecord rr) {
    }

    private boolean isDomainBlocked(String name) {
        // No name is ever reported as blocked.
        return false;
    }

    private void accountUsage(Usage usage) {
    }
}
