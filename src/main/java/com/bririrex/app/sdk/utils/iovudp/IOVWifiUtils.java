/*
 * Finds a camera's IP by broadcasting a UDP payload to the subnet's .255 address and reading the
 * address out of a reply. getThirdPartyWifi resets the static flags, calls sendUDPBroadcast, then
 * polls isSendUdpBroadcast until one of two timers ends the search. The timers are a 1 s sender
 * and a 100 ms receiver started from a worker thread, and the search ends after a reply or after
 * 30 sends. The transport, timers, counter and address fields are static and shared, so a second
 * search started early would replace the first one's transport and timers. The other helpers probe
 * the camera over HTTP and decide when a device's third-party network settings replace its primary
 * ones.
 */
package com.bririrex.app.sdk.utils.iovudp;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.config.Hosts;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.device.service.DebugConfig;
import com.bririrex.app.sdk.bz.wifi.model.ConnectStatus;
import com.bririrex.app.sdk.settings.SettingsManager;
import com.bririrex.app.sdk.transport.Transport;
import com.bririrex.app.sdk.transport.constant.RequestMethod;
import com.bririrex.app.sdk.transport.model.CmdRequest;
import com.bririrex.app.sdk.transport.model.CmdResponse;
import com.bririrex.app.sdk.transport.model.CmdResult;
import com.bririrex.app.sdk.transport.model.ConnInfo;
import com.bririrex.app.sdk.transport.model.HttpConnInfo;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VThreadUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class IOVWifiUtils {
    private final static String TAG = "IOVWifiUtils";

    /**
     * 全角转换为半角的方法
     * 
     * @param input  待转换的字符串
     * @return string
     */
    public static String ToDBC(String input) {
        // Maps the ideographic space (12288) to an ASCII space and shifts each char from 65281 to
        // 65374 down by 65248, so 'Ａ' (65313) becomes 65, 'A'. Other chars are kept, and a null
        // input throws.
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            if (c[i] > 65280 && c[i] < 65375) {
                c[i] = (char) (c[i] - 65248);
            }
        }
        return new String(c);
    }

    /**
     * Each sendUDPBroadcast recreates the timers and the transport. sendUDPCount counts the sends
     * of the current search and stops them at 30.
     */
    private static Timer udpReceiveTimer;
    private static Timer udpSendTimer;
    public static int sendUDPCount = 0;
    private static IOVUdpTransport udpTransport;
    // UDP广播返回的ip地址
    public static volatile String ipAddress;
    // 是否发送广播消息 —发送以后再去获取ip地址
    public static volatile boolean isSendUdpBroadcast = false;
    // 是否获取到ip
    public static volatile boolean isReceiveIp = false;
    // 获取他牌wifi
    public static void getThirdPartyWifi(final CameraDevice device, boolean isConnect) {
        // Can block the calling thread for about 30 s. The early returns below leave device.ipAddr
        // untouched.
        if (DebugConfig.debugMode) {
            return;
        }
        // Cleared first, so the STA-mode, IOV-SSID and reachable-camera returns leave it false.
        // Only reaching the broadcast sets it true.
        AppConfig.isThirdPartyWifi = false;
        if(AppConfig.isStaMode()) {
            return;
        }
        if (device.isSsidIov() && !isConnect) {
            return;
        }
        // When connecting outside AP mode, a camera that answers at the fixed host makes the
        // search unnecessary. That probe can take three tries with 300 ms waits.
        if (isConnect && !AppConfig.isApMode() && isConnectCamera(Hosts.camera("193.168.0.1"))) {
            return;
        }
        AppConfig.isThirdPartyWifi = true;
        // Reset before the broadcast because the timer threads only set these to true or to a
        // found address.
        isReceiveIp = false;
        isSendUdpBroadcast = false;
        ipAddress = null;
        sendUDPBroadcast(device);
        // Sleeps in 300 ms steps until a timer ends the search, which takes about 30 s when no
        // reply comes.
        while (!isSendUdpBroadcast) {
            TimeUtils.sleep(300);
        }
        //如果ip为空，则生成默认ip地址
        device.ipAddr = TextUtils.isEmpty(ipAddress)&&AppConfig.deviceType == AppConfig.DeviceType.Custom_ami_app?"192.168.1.20":ipAddress;

    }

    // 发送udp广播
    public static void sendUDPBroadcast(final CameraDevice device) {
        VLog.v(TAG, "sendUDPBroadcast-start");
        // Resetting the counter gives the new sender timer a full 30 sends.
        sendUDPCount = 0;
        // Runs on the calling thread, so udpTransport exists before either timer uses it.
        startUDPTransport();
        final CameraDevice dev = new CameraDevice();
        final IOVSendMsg msg = new IOVSendMsg(dev);
        msg.payloadStr = RequestMethod.udpPayload;
        
        //启动一个子线程
         new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Resolves the subnet broadcast address off the calling thread. A failure is
                    // only logged.
                    msg.dstAddr = InetAddress.getByName(Hosts.camera(getBroadcastIpAddress()));
                } catch (UnknownHostException e) {
                    VLog.e(TAG, e);
                }
                msg.dstPort = RequestMethod.broadcastPort;
                // Scheduled with delay 0 and a 1000 ms period, so the first send goes out at once.
                udpSendTimer = new Timer();
                //每1秒执行一次
                udpSendTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        VLog.v(TAG, "udpReceiveTimer-sendUDPCount:" + sendUDPCount);
                        // Debug mode forces the count to 30, so this tick takes the stop branch.
                        if (DebugConfig.debugMode) {
                            sendUDPCount = 30;
                        }
                        // 发送udp广播30次
                        if (sendUDPCount++ < 30) {
                            // Runs while the value read before the increment is 0 to 29, so 30
                            // sends go out. The tick that reads 30 takes the else branch.
                            udpTransport.send(msg, false);
                        } else {
                            // Ends the search with no address unless the receiver already set one.
                            // udpReceiveTimer is checked for null because this tick can run before
                            // that timer is created.
                            stopUDPTransport();
                            this.cancel();
                            udpSendTimer.cancel();
                            if (udpReceiveTimer != null) {
                                udpReceiveTimer.cancel();
                            }
                            isSendUdpBroadcast = true;
                        }
                    }
                }, 0, 1000);
                // Polls the transport's collected replies every 100 ms, ten times per send.
                udpReceiveTimer = new Timer();
                //用于启动可重复固定延迟执行的任务
                //每100毫秒 0.1秒执行一次
                udpReceiveTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (DebugConfig.debugMode) {
                            sendUDPCount = 30;
                            stopUDPTransport();
                            this.cancel();
                            udpSendTimer.cancel();
                            udpReceiveTimer.cancel();
                            isSendUdpBroadcast = true;
                            return;
                        }
                        if (null != udpTransport.getasynReceiveRspMsgs() && udpTransport.getasynReceiveRspMsgs().size() > 0) {
                            //循环取出
                            for (IOVAsynRspMsg iovAsynRspMsg : udpTransport.getasynReceiveRspMsgs()) {
                                //判断是否收到ip
                                if (iovAsynRspMsg.toString().contains(RequestMethod.udpPayload + ":")) {
                                    String recRst = iovAsynRspMsg.toString();
                                    VLog.v(TAG, "收到IP地址" + recRst);
                                    //取最后一个冒号之后的ip
                                    // Set before the send timer can end the wait (sendUDPCount = 30
                                    // makes it set isSendUdpBroadcast while this stops the transport),
                                    // so the loop in getThirdPartyWifi reads the address.
                                    ipAddress = recRst.substring(recRst.lastIndexOf(":") + 1, recRst.length());
                                    sendUDPCount = 30;
                                    stopUDPTransport();
                                    this.cancel();
                                    udpSendTimer.cancel();
                                    udpReceiveTimer.cancel();
                                    isSendUdpBroadcast = true;
                                    // Only this path sets isReceiveIp, which tells a found address
                                    // apart from a search that ran out.
                                    isReceiveIp = true;
                                    break;
                                }
                            }
                        }
                    }
                }, 0, 100);

            }
        }).start();
    }

    // int to ip str
    public static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    // get broadcast ip by ip
    public static String getBroadcastIpAddress() {
        String ip = intToIp(getWifiInfo().getIpAddress());
        ip = ip.substring(0, ip.lastIndexOf(".") + 1) + "255";
        return ip;
    }


    // get wificonnect info
    public static WifiInfo getWifiInfo() {
        // Needs SdkManager's context to be set, since it is dereferenced here.
        final WifiManager wifiManager = (WifiManager) SdkManager.getInstance().context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    // 启动UDP广播服务
    public static void startUDPTransport() {
        VLog.v(TAG, "startUDPTransport-start");
        // Each call builds a new shared udpTransport bound to the broadcast address and port. Any
        // exception is logged and swallowed, so callers go on even if start failed.
        try {
            udpTransport = new IOVUdpTransport();
            ConnInfo connInfo = new ConnInfo();
            connInfo.ip = getBroadcastIpAddress();
            VLog.v(TAG, "getBroadcastIpAddress:" + connInfo.ip);
            connInfo.port = RequestMethod.broadcastPort;
            udpTransport.init(connInfo);
            udpTransport.start();
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    public static void stopUDPTransport() {
        // Does nothing when no transport exists or it isn't running, so both timers can call it.
        if (udpTransport != null && udpTransport.isRunning) {
            udpTransport.stop();
        }
    }

    // 是否连接到摄像机
    public static boolean isConnectCamera(String ipAddress) {
        boolean isGet = false;
        Transport transport = new HotHttpTransport();
        // Makes up to three base-info HTTP requests, reusing one transport that is re-initialised
        // each time. A try succeeds when the response JSON has a non-empty nickname, and success
        // breaks out before the sleep. Each failed try, including one that throws, is followed by
        // a 300 ms sleep.
        for (int i = 0; i < 3; i++) {
            HttpConnInfo connInfo = new HttpConnInfo();
            connInfo.configValue = SettingsManager.getInstance().getConfig(0);
            connInfo.host = ipAddress;
            connInfo.port = RequestMethod.httpPort;
            try {
                transport.init(connInfo);
                CmdRequest request = new CmdRequest(new CameraDevice());
                request.cmdType = CommandType.HOSTSPOT_GET_BASE_INFO;
                request.cmdCode = CommandType.HOSTSPOT_GET_BASE_INFO.code;
                request.name = CommandType.HOSTSPOT_GET_BASE_INFO.cmdName;
                request.body = "";
                request.requestMethod = RequestMethod.defaultMethod;
                CmdResult result = transport.sendSynCmd(request);

                if (result != null && result instanceof CmdResponse) {
                    CmdResponse response = (CmdResponse) (result);
                    if (!TextUtils.isEmpty(response.json.optString("nickname"))) {
                        isGet = true;
                        break;
                    }
                }

            } catch (Exception e) {
                VLog.v(TAG, "isConnectCamera fail:");
            }
            TimeUtils.sleep(300);
        }
        VLog.v(TAG, "isConnectCamera:" + isGet);
        return isGet;
    }

    public static boolean isSsidStartsWithIOV(CameraDevice device) {
        // True when the SSID is not an IOV one or third-party mode is on. It is false only for an
        // IOV SSID with isThirdPartyWifi off.
        boolean isIov = false;
        if (!device.isSsidIov() || AppConfig.isThirdPartyWifi) {
            isIov = true;
        }
        return isIov;
    }

    public static void swap(CameraDevice device) {
        // Exchanges the primary and third-party SSID, password and BSSID, and the old primary IP
        // always moves to thirdDeviceIp. The new IP falls back to the fixed camera host only when
        // thirdDeviceIp is empty and third-party mode is off. Example: with ip A and an empty
        // third IP, a first swap gives ip=host and third=A. A second swap restores ip=A but leaves
        // the host in thirdDeviceIp.
        String tempSsid = device.ssid;
        String tempPwd = device.pwd;
        String tempBssid = device.bssid;
        String tempIp = device.ipAddr;
        device.ssid = device.thirdDeviceSsid;
        device.pwd = device.thirdDevicePwd;
        device.bssid = device.thirdDeviceBssid;
        device.ipAddr = StringUtils.isEmpty(device.thirdDeviceIp) && !AppConfig.isThirdPartyWifi ? Hosts.camera("193.168.0.1") : device.thirdDeviceIp;
        device.thirdDeviceSsid = tempSsid;
        device.thirdDevicePwd = tempPwd;
        device.thirdDeviceBssid = tempBssid;
        device.thirdDeviceIp = tempIp;
        VLog.v(TAG, "swap  thirdDeviceSsid:" + device.thirdDeviceSsid + "  ssid:" + device.ssid + " ipAddrStr:" + device.ipAddr);
    }

    /**
     * 当开启ap模式的时候，同时出现两个ssid名字，优先连接iov开头的设备，当开启sta模式的时候，优先连接无iov开头的设备——目前sta模式以ami为标准
     *
     * @param device
     */
    public static void wifiIsNearby(CameraDevice device) {
        boolean ssidIsNearby = false;
        boolean deviceSsid = false;
        // Without a third-party SSID there is nothing to swap. A missing primary SSID swaps
        // without checking modes.
        if (null == device.thirdDeviceSsid){
            return;
        }
        if (null == device.ssid) {
            VLog.v(TAG, "null == device.ssid swap");
            swap(device);
            return;
        }
        // AP mode swaps out a primary IOV SSID and STA mode swaps out a non-IOV one. Neither mode
        // scans.
        if (AppConfig.isApMode()) {
            if (device.isSsidIov()) {
                swap(device);
                return;
            }
        } else if (AppConfig.isStaMode()) {
            if (!device.isSsidIov()) {
                swap(device);
                return;
            }
        } else {
            // In other modes the decision uses a scan: it is stopped, 2 s pass, and it is
            // restarted before the AP list is read.
            SdkManager.getInstance().business.device.deviceManager.stopScan();
            VThreadUtil.sleep(2000);
            if (!device.isSsidIov()) {
                if (device.isSsidIov()) {
                    return;
                }
                SdkManager.getInstance().business.device.deviceManager.startScan();
                List<ConnectStatus.ApInfo> apInfoList = SdkManager.getInstance().business.device.deviceManager.getApInfoList();
                // For a non-IOV primary, the swap happens only if some AP matches both the
                // third-party SSID and its BSSID.
                for (ConnectStatus.ApInfo apInfo : apInfoList) {
                    if (apInfo.ssid.equals(device.thirdDeviceSsid)) {
                        if (apInfo.bssid.equals(device.thirdDeviceBssid)) {
                            ssidIsNearby = true;
                            break;
                        }
                    }
                }
                VLog.v(TAG, "wifiIsNearby third:" + ssidIsNearby);
                if (!ssidIsNearby) {
                    return;
                }
            } else {
                SdkManager.getInstance().business.device.deviceManager.startScan();
                List<ConnectStatus.ApInfo> apInfoList = SdkManager.getInstance().business.device.deviceManager.getApInfoList();
                // For an IOV primary, the swap happens only when the primary SSID+BSSID pair is
                // absent and the third-party pair is present. Finding the primary pair stops the
                // loop. For example, a list holding only the third-party pair leads to a swap.
                for (ConnectStatus.ApInfo apInfo : apInfoList) {
                    if (apInfo.ssid.equals(device.ssid)) {
                        if (apInfo.bssid.equals(device.bssid)) {
                            deviceSsid = true;
                            break;
                        }
                    }
                    if (apInfo.ssid.equals(device.thirdDeviceSsid)) {
                        if (apInfo.bssid.equals(device.thirdDeviceBssid)) {
                            ssidIsNearby = true;
                        }
                    }
                }
                VLog.v(TAG, "wifiIsNearby camera:" + deviceSsid + " " + ssidIsNearby);
                if (deviceSsid || !ssidIsNearby) {
                    return;
                }

            }
            swap(device);
        }
    }
}
