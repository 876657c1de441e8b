/*
 * Serializable model of one camera device: its ids, stream and cover URLs, bound user, GPS
 * position, config and sharing statistics. Equality and hashing use only deviceCId, so two
 * instances whose other fields differ are still equal and collide in sets and maps. rearState and
 * remoteOptCam track the front/rear camera: switching is allowed only when rearState is 1, and
 * switchRemoteOptCam computes the next camera without storing it. creatShareUrl builds a share
 * link from a random token, deviceCId and a user id.
 */
package com.bririrex.app.sdk.bz.vod.model;

import com.bririrex.app.sdk.bz.usermgr.UserApi;

import java.io.Serializable;
import java.security.SecureRandom;

public class VodDevice implements Serializable {
	public static final int DEVICE_STATUS_LIVING = 3;
	public static final int MQTT_STATUS_ONLINE = 1;
	public static final int MQTT_STATUS_OFFLINE = 0;
	private static final long serialVersionUID = 2190744928226526171L;

	public String devUuid;// 设备id
	public String deviceCId;// 设备id
	public int rearState;// 记录后视镜和双镜头状态
	public int remoteOptCam;// 记录当前操作状态 0:前 1:后
	public String bindtopvdnUserName;// 绑定用户昵称
	public String bindvyouUserName; // 用户昵称
	public long bindUserId;
	public String rtmpUrl;
	public String hlsUrl;
	public String coverUrl;
	public String bindUserCoverUrl;
	public String type = "camera";
	public String accessToken;
	public int status = 0; // vod服务的 status
	public int gpsType = 0;
	public double latitude;
	public double longitude;
	public float latDirection;
	public int speed;
	public String addrinfo;
	public VodCamConfInfo confInfo = new VodCamConfInfo();
	public String extraInfo;
	public boolean isShared = false;//分享标示
	public boolean isPublic = false;//是否分享公开
	public VodDevShareInfo shareInfo = new VodDevShareInfo();
	public int mqttStatus;
	public boolean isOnline;// 网络连接状态
	public int gpsState;


	public VodDevice() {

	}

	public VodDevice(String devUuid) {
		this.devUuid = devUuid;
	}

	public VodDevice(String deviceCId, String rtmpUrl) {
		this.deviceCId = deviceCId;
		this.rtmpUrl = rtmpUrl;
	}

	public String creatShareUrl(int userId,int shareType){
		StringBuilder sb = new StringBuilder();
		// SecureRandom.nextInt(Integer.MAX_VALUE) gives a non-negative value, so the token has no
		// minus sign.
		String uuid = String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE));// 随机数
		// Type 1 adds a "wx" prefix and type 2 adds "wb". Any other type leaves the bare number.
		// For example, type 1 with the value 12345 gives "wx12345".
		switch (shareType){
			case 1:
				sb.append("wx");
				break;
			case 2:
				sb.append("wb");
				break;
		}
		sb.append(uuid);
		// The arguments fill the format's placeholders in order: token, then deviceCId, then
		// userId.
		return String.format(UserApi.SHARE_URL_FORMAT,sb.toString(),deviceCId,userId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing with getClass instead of instanceof means a subclass instance never equals a
		// VodDevice.
		if (getClass() != obj.getClass())
			return false;
		VodDevice other = (VodDevice) obj;
		if (deviceCId == null) {
			if (other.deviceCId != null)
				return false;
		} else if (!deviceCId.equals(other.deviceCId))
			return false;
		return true;
	}

	public int getCurRemoteOptCam() {
		return remoteOptCam;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Matches equals by hashing only deviceCId. A null deviceCId gives 31.
		result = prime * result + ((deviceCId == null) ? 0 : deviceCId.hashCode());
		return result;
	}

	public boolean isMqttOnline() {
		return mqttStatus == MQTT_STATUS_ONLINE;
	}

	/**
	 * @说明 判断设备是否正在被分享
	 * @return true是被分享中
	 */
	public boolean isSharing() {
		return false;
	}

	public boolean isSupportRemoteSwitchCam() {
		return rearState == 1;
	}
	public void resetRearStateAndRemoteOptCam(){
		// Both go back to 0, which is the front camera and no remote switching support.
		rearState = 0;
		remoteOptCam = 0;
	}

	public int switchRemoteOptCam() {
		// The result is 1 only when switching is supported and the front camera is current.
		// Otherwise it is 0. For example, rearState 1 with remoteOptCam 0 gives 1, and with
		// remoteOptCam 1 it gives 0. The field itself is not changed.
		return isSupportRemoteSwitchCam() && remoteOptCam == 0 ? 1 : 0;
	}

	@Override
	public String toString() {
		return "VodDevice [deviceCId=" + deviceCId + ", rearState=" + rearState + ", remoteOptCam=" + remoteOptCam +
				", bindUserName=" + bindtopvdnUserName +
				", rtmpUrl=" + rtmpUrl + ", hlsUrl=" + hlsUrl + ", coverUrl=" + coverUrl + ", type=" + type + ", accessToken=" + accessToken +
				", status=" + status + ", gpsType=" + gpsType + ", latitude=" + latitude + ", longitude=" + longitude + ", addrinfo=" + addrinfo +
				", confInfo=" + confInfo + ", extraInfo=" + extraInfo + ", isShared=" + isShared + ", isPublic=" + isPublic + ", shareInfo=" + shareInfo + "]";
	}
}
