/*
 * Holds one camera's state as a plain mutable object whose many alias fields and getters collapse
 * onto a few sources: the address getter picks the first non-empty of ipAddr, ip, ipAddress and
 * host, the name getters work the same way, and equality and hashing go by getDeviceKey. Lenses
 * form a pair through addSlave, which links the slave back to its master, and most pair queries
 * test whether master is set or slaveDevices is empty. URLs for files and the live stream are
 * built from the address through the Hosts camera-host setting. Connection state is cleared in two
 * separate steps: resetConnection for the login, resetStatus for the link.
 */
package com.bririrex.app.sdk.bz.device.model;

import com.bririrex.app.sdk.bz.vod.model.SimCardParamInfo;
import com.bririrex.app.sdk.bz.vod.model.VodDevShareInfo;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.config.Hosts;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A camera the module knows: its Wi-Fi credentials, address, identity and state. A dual-lens
 * camera has its rear lens as a slave device (slaveDevices; the slave's master points back).
 * Callers name the same facts under several names (ip/ipAddr/ipAddress/host,
 * name/deviceName/devName/alias, wifiPwd/pwd/password, ...): the getters answer from the one
 * field that setters and the code fill, and setAddress/setName keep the field aliases together.
 */
public class CameraDevice {
    /**
     * Starting value of all four address fields; because firstNonEmpty reads ipAddr first,
     * getIpAddr keeps returning this until ipAddr itself changes, which setAddress does.
     */
    public static final String DEFAULT_IP = "193.168.0.1";
    /** devType of a camera without an associated lens. */
    public static final int TYPE_SINGLE = 0;
    public static final int TYPE_DUAL = 1;

    // identity
    public String uuid;
    public String devUuid;
    public String deviceId;
    public String deviceKey;
    public String model;
    public String version;
    public String firmwareVersion;
    public String edogVersion;
    public String macAddr;
    public String name;
    public String deviceName;
    public String devName;
    public String alias;
    public String namePrefix = "";
    public String authorization;
    public int apiType;
    public int protocolType;
    public int phraserType;

    // Wi-Fi and address
    public String ssid;
    public String wifiName;
    public String remoteSsid;
    public String iovName;
    public String iovWifiName;
    public String bssid;
    public String apBssid;
    public String wifiBssid;
    public String iovBssid;
    public String wifiPwd;
    public String pwd;
    public String password;
    public String iovWifiPwd;
    /**
     * Setting only ip, ipAddress or host leaves getIpAddr unchanged while ipAddr still holds
     * DEFAULT_IP; those fields are consulted only when ipAddr is null or empty.
     */
    public String ipAddr = DEFAULT_IP;
    public String ip = DEFAULT_IP;
    public String ipAddress = DEFAULT_IP;
    public String host = DEFAULT_IP;
    /**
     * getRemotePath leaves the port out of URLs when it is 80 and appends it otherwise, e.g. 8080
     * gives host:8080.
     */
    public int port = 80;
    public String thirdDeviceSsid;
    public String thirdDevicePwd;
    public String thirdDeviceBssid;
    public String thirdDeviceIp;

    // connection
    public String sessionId = "";
    public int connType;
    public int connectType;
    public int connectMode;
    public int connectState;
    public int connectResult;
    public int lastResult;
    /**
     * isConnected() answers true if either flag is set, so clearing one alone does not disconnect;
     * resetStatus clears both.
     */
    public boolean connected;
    public boolean isConnected;
    public boolean online;
    public boolean isOnline;
    public boolean loggedIn;
    public boolean disconnectByUser;
    public int timeout = 10000;
    public int pairWaitTime;
    public int remoteCtrlPairType;
    public int refreshOnResume;
    public boolean supportsParamQuery = true;

    public int devType = TYPE_SINGLE;
    public boolean isOnLine;
    public boolean isSuspended;
    /** 0: the camera keeps a mailbox of events to fetch. */
    public int mailboxMode;
    /** The login the camera was last connected with. */
    public Object authInfo;

    public long lastConnTime;
    public long halfDeactivatedTime;
    public boolean restartDownload;
    public boolean autoRestart;
    public boolean isSuperDownload;
    public boolean isSynced;
    public final AudioParams audioParams = new AudioParams();

    public static class AudioParams {
        public boolean micOn = true;
        public int volume = 5;
    }

    // behaviour and state
    public boolean autoDown = true;
    public boolean autoDownload = true;
    public boolean selected;
    public int remoteFileNum;
    public int upgradeProgress;
    public int mqttStatus;
    public int playTime;
    /**
     * params starts as the same object as param, so edits through either show in both; assigning a
     * new DeviceParam to one field breaks the link.
     */
    public DeviceParam param = new DeviceParam();
    public DeviceParam params = param;
    /**
     * config and device start out as this same CameraState; as with param, replacing state does
     * not update them.
     */
    public CameraState state = new CameraState();
    /** The camera's settings and type, as read (the state under the names some callers use). */
    public CameraState config = state;
    public CameraState device = state;
    public StorageStat storageStat = new StorageStat();
    public SystemInfo systemInfo = new SystemInfo();
    public LogonInfo logonInfo = new LogonInfo();
    public ShareState shareState = new ShareState();
    public NetInfo networkInfo = new NetInfo();
    public SimCardParamInfo simInfo = new SimCardParamInfo();
    public VodDevice vodDevice;
    public VodDevice mqttDevice;

    // lenses
    public transient CameraDevice master;
    /**
     * childDevices, channels and associatedDevices are this same list, so adding through any of
     * them adds here, but only addSlave also sets the slave's master.
     */
    public List<CameraDevice> slaveDevices = new ArrayList<CameraDevice>();
    public List<CameraDevice> childDevices = slaveDevices;
    public List<CameraDevice> channels = slaveDevices;
    public List<CameraDevice> associatedDevices = slaveDevices;
    /**
     * Null means the camera itself is the active lens; getActiveLens maps null to this, and
     * restoreRealDev sets it back to null.
     */
    private CameraDevice activeLens;

    public CameraDevice() {
    }

    /** The settings a camera's state carries. */
    public static class DeviceParam {
        public int videoCodec;
        public int video_codec;
        public int displayMode;
        public int h265Setting;
        public boolean isIovBound;
        public int playTime;
    }

    public static class SystemInfo {
        /** Seconds since the camera started. */
        public long runningTime;
    }

    public static class NetInfo {
        /** 0 none, 1 Wi-Fi, 2 2G, 3 3G, 4 4G. */
        public int networkType;
    }

    public static class ShareState {
        public VodDevShareInfo shareInfo = new VodDevShareInfo();
        public boolean sharing;

        public boolean isSharing() { return sharing; }
    }

    /** Sets the address under all its names. */
    public void setAddress(String addr) {
        // The chained assignment gives all four fields the same value, including null, which makes
        // getIpAddr return null.
        ipAddr = ip = ipAddress = host = addr;
    }

    /** Sets the name under all its names. */
    public void setName(String n) {
        name = deviceName = devName = alias = n;
    }

    /**
     * Null when all four fields are null or empty.
     */
    public String getIpAddr() { return firstNonEmpty(ipAddr, ip, ipAddress, host); }

    /** The address packets go to, through the camera-host setting. */
    public InetAddress getAddress() {
        // Any failure in the host mapping or the lookup yields null instead of an exception.
        try {
            return InetAddress.getByName(Hosts.camera(getIpAddr()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * alias wins over name, deviceName and devName, and ssid is the last fallback, so a camera
     * never named shows its Wi-Fi name.
     */
    public String getName() { return firstNonEmpty(alias, name, deviceName, devName, ssid); }
    public String getDeviceName() { return getName(); }
    /**
     * With no name at all, string concatenation appends the text null after namePrefix.
     */
    public String getDisplayName() { return namePrefix + getName(); }
    public String getShowName() { return getDisplayName(); }
    /**
     * The identity used by equals, hashCode and DeviceDao's keyOf: deviceKey, else uuid, else
     * bssid, else null.
     */
    public String getDeviceKey() { return firstNonEmpty(deviceKey, uuid, bssid); }
    public String getSsid() { return firstNonEmpty(ssid, wifiName, remoteSsid); }
    public String getWifiPwd() { return firstNonEmpty(wifiPwd, pwd, password); }

    /**
     * Skips null and empty strings alike; returns null when every value is skipped or none is
     * given.
     */
    private static String firstNonEmpty(String... values) {
        for (String v : values) if (v != null && v.length() > 0) return v;
        return null;
    }

    // the lens pair
    public CameraDevice getSlaveDevice() { return slaveDevices.isEmpty() ? null : slaveDevices.get(0); }
    public CameraDevice getSubDevice() { return getSlaveDevice(); }
    public CameraDevice getSubCamera() { return getSlaveDevice(); }
    /**
     * On a slave this is its master; on a master or single-lens camera it is the object itself.
     */
    public CameraDevice getMainDevice() { return master != null ? master : this; }
    public CameraDevice getBaseDevice() { return getMainDevice(); }
    public CameraDevice getCurrentDevice() { return this; }
    public CameraDevice getDevice() { return this; }
    public CameraDevice getDeviceInfo() { return this; }
    public CameraDevice getRealDev() { return getMainDevice(); }
    public CameraDevice getRealDevice() { return getMainDevice(); }
    public CameraDevice getRemoteDevice() { return getMainDevice(); }
    /** The other lens of the pair, or null for a single-lens camera. */
    public CameraDevice getOtherLens() { return master != null ? master : getSlaveDevice(); }
    public CameraDevice getOtherChannel() { return getOtherLens(); }
    public CameraDevice getAssocDev() { return getOtherLens(); }
    public CameraDevice getAssociatedDevice() { return getOtherLens(); }
    public CameraDevice getLinkedDevice() { return getOtherLens(); }
    public CameraDevice getPairedDevice() { return getOtherLens(); }
    public CameraDevice getSuperDownloadDevice() { return getOtherLens(); }
    /**
     * Meant to be read on the main device, as isCurrentChannel does; on a slave it answers that
     * slave's own field.
     */
    public CameraDevice getActiveLens() { return activeLens != null ? activeLens : this; }
    public void setActiveLens(CameraDevice lens) { activeLens = lens; }
    public void restoreRealDev() { activeLens = null; }

    /**
     * The back link is set before the slave joins the list; calling this twice with the same slave
     * lists it twice.
     */
    public void addSlave(CameraDevice slave) {
        slave.master = this;
        slaveDevices.add(slave);
    }

    public boolean hasSlave() { return !slaveDevices.isEmpty(); }
    public boolean hasSlaveList() { return hasSlave(); }
    public boolean hasChildDevice() { return hasSlave(); }
    public boolean hasChannels() { return hasSlave(); }
    /**
     * True on either side of a pair, unlike hasSlave, which is true only on the master.
     */
    public boolean hasAssocDev() { return getOtherLens() != null; }
    public boolean hasLinkedDevice() { return hasAssocDev(); }
    public boolean isAssociated() { return hasAssocDev(); }
    public boolean isAssociateDevice() { return master != null; }
    public boolean isSlaveDevice() { return master != null; }
    public boolean isSubDevice() { return master != null; }
    public boolean isRearCamera() { return master != null; }
    /**
     * Also true for a single-lens camera, since only a slave has master set.
     */
    public boolean isMaster() { return master == null; }
    /**
     * True for a master with at least one slave or for a slave; false for a single-lens camera.
     */
    public boolean isDualLensDevice() { return hasSlave() || master != null; }
    public boolean isDualChannel() { return isDualLensDevice(); }
    public boolean isDualMode() { return isDualLensDevice(); }
    public boolean isMultiChannel() { return isDualLensDevice(); }
    public boolean isDoubleMain() { return false; }
    public boolean isChannelBound() { return isDualLensDevice(); }
    public boolean isLensSwitchable() { return isDualLensDevice(); }
    public boolean isSupportSwitch() { return isDualLensDevice(); }
    public boolean hasMediaSwitch() { return isDualLensDevice(); }
    public boolean canSwitchMedia() { return isDualLensDevice(); }
    /**
     * The && stops before isConnected is called on the null that getSlaveDevice returns when there
     * is no slave.
     */
    public boolean isSlaveEnabled() { return hasSlave() && getSlaveDevice().isConnected(); }
    public boolean isMultiDownload() { return hasSlave(); }

    // connection
    public boolean isConnected() { return connected || isConnected; }
    /**
     * Needs both the link flag and a completed login; resetConnection makes it false without
     * touching the link.
     */
    public boolean isNetworkReady() { return isConnected() && loggedIn; }
    public boolean isDirect() { return connectType == 0; }
    /**
     * isApMode is its negation, so every connectMode other than 1, including the default 0, counts
     * as access-point mode.
     */
    public boolean isLanMode() { return connectMode == 1; }
    /** Reached on its own access point (not through a router). */
    public boolean isApMode() { return !isLanMode(); }
    public boolean isMainChannel() { return master == null; }
    /** The lens being shown. */
    public boolean isCurrentChannel() { return getMainDevice().getActiveLens() == this || (getMainDevice().getActiveLens() == getMainDevice() && master == null); }
    public boolean isSupportMp4() { return apiType != 0; }
    public boolean supportsMp4() { return isSupportMp4(); }
    public boolean isPostCamDev() { return master != null; }
    public boolean isUseTcp() { return protocolType == 1; }
    /** The stream the camera named when its live view started (start_live), else rtsp://<camera>:554/live (through the camera-host setting). */
    public String rtspUrl;
    /**
     * A stored rtspUrl is passed through Hosts.cameraUrl; otherwise the URL is built from
     * getIpAddr on port 554, whatever the port field holds.
     */
    public String getRtspUrl() { return rtspUrl != null ? Hosts.cameraUrl(rtspUrl) : "rtsp://" + Hosts.camera(getIpAddr()) + ":554/live"; }
    public boolean isSsidIov() { return ssid != null && ssid.toLowerCase(Locale.US).startsWith("iov"); }
    public boolean isHidden() { return false; }
    public boolean isDownloadEnabled() { return autoDownload; }
    public boolean isTypeA() { return apiType == 0; }
    public boolean isX2pDevice() { return apiType == 2; }
    /**
     * Null, empty or main all count as the main user, while hasMainUser is true for any non-empty
     * value, so main makes both true and an empty value only this one.
     */
    public boolean isMainUser() { return authorization == null || authorization.length() == 0 || "main".equals(authorization); }
    public boolean hasMainUser() { return authorization != null && authorization.length() > 0; }
    public boolean canShare() { return isMainUser(); }
    public boolean isOnekeyReportEnabled() { return true; }

    // stream and resolution
    public boolean isCropStreamSupported() { return true; }
    public boolean isCropSelectEnabled() { return true; }
    public boolean isSmallStreamSupported() { return true; }
    public boolean supportRecordOnDownload() { return true; }
    /**
     * CameraState.has is true only when the array's second element, the name, is non-empty; the
     * default pair of empty strings counts as unsupported.
     */
    public boolean is1296P() { return CameraState.has(state.resolution1296); }
    public boolean is2K() { return CameraState.has(state.resolution1440); }
    public boolean is2KPlus() { return CameraState.has(state.resolution1600); }

    public DeviceParam getDeviceParam() { return param; }

    /** A summary of the connection state for the status messages. */
    public String getStatusInfo() {
        // A null device key is printed as null; the login is reported only as an addition after
        // the connected or disconnected word.
        return getDeviceKey() + (isConnected() ? " connected" : " disconnected") + (loggedIn ? ", logged in" : "");
    }

    /** Forgets the session; the next command logs in again. */
    public void resetConnection() {
        // Leaves connected and the online flags alone; resetStatus clears those, and neither
        // method calls the other.
        loggedIn = false;
        sessionId = "";
    }

    public void resetStatus() {
        connected = isConnected = false;
        online = isOnline = isOnLine = false;
        connectState = 0;
    }

    // files
    public String getRemotePath(String fileName) {
        if (fileName == null) return null;
        return fileName.startsWith("http") ? fileName : "http://" + Hosts.camera(getIpAddr()) + (port == 80 ? "" : ":" + port) + "/" + fileName;
    }

    public String buildDownloadUrl(String fileName) { return getRemotePath(fileName); }
    public String getPlaybackUrl(String fileName) { return getRemotePath(fileName); }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CameraDevice)) return false;
        String k = getDeviceKey();
        // Two distinct objects without a key are never equal, while hashCode gives both 0, which
        // stays consistent with this.
        return k != null && k.equals(((CameraDevice) o).getDeviceKey());
    }

    @Override
    public int hashCode() {
        String k = getDeviceKey();
        return k == null ? 0 : k.hashCode();
    }
}
