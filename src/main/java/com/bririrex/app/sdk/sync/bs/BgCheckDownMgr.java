/*
 * Receives the repeating alarm broadcast from BgProcessService and, when conditions allow, runs
 * one sync cycle on a pool thread. onReceive finds the running service and checks UI state, the
 * previous SyncTask, battery, connection, bound devices and Wi-Fi. It then replaces the static
 * syncTask and walks each bound device whose SSID appears among the current access points. For
 * each such device it connects through NetManager, logs in if needed, and polls the shared
 * DownloadQueue until downloads stop, the task times out or it is cancelled. The static syncTask
 * lets stopCheck cancel a cycle from anywhere in the process.
 */
package com.bririrex.app.sdk.sync.bs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bririrex.app.sdk.bz.connect.ConnectListener;
import com.bririrex.app.sdk.bz.connect.net.NetManager;
import com.bririrex.app.sdk.bz.wifi.model.ConnectStatus;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.sync.BgProcessService;
import com.bririrex.app.sdk.sync.state.SyncTask;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import java.util.ArrayList;
import java.util.List;

public class BgCheckDownMgr extends BroadcastReceiver {
	/** 后台处理接口 */
	private BgProcessService processService;
    /**
     * Taken from the service's NetManager in initProcessService; beginCycle and endCycle bracket
     * each run.
     */
    private NetManager camera;
	/** 当前要同步的任务 */
	private static SyncTask syncTask = new SyncTask(true, true);
	/** 要绑定绑定设备列表,主要是要处理的设备 */
	private List<CameraDevice> devList = new ArrayList<>();

	/**
	 * 停止检测
	 */
	public static void stopCheck() {
		// Only marks the current task object cancelled; a running cycle notices at its next
		// isCancelled test.
		syncTask.cancel();
	}

	//-----------------------------Camera operator-------------------------//
	//--------------------------------------------------------------------//
	/**
	 * 检测连接所有设备
	 */
	private void checkDevices(SyncTask task) {
		if (task.isCancelled()) {
			return;
		}
		//遍历设备列表
		for (CameraDevice dev : devList) {
			//从wifi接口获取正在连接的设备
		    List<ConnectStatus.ApInfo> apInfos = ConnectStatus.instance.getApList();
			//检查电池，检查任务时间
		    boolean batteryUnnormal = processService.isBatteryLow();
		    boolean timeout = task.isTimeout();
			// Any stop condition ends the loop for all remaining devices, not just this one; the
			// AP list and battery are read again for each device.
			if ( batteryUnnormal || apInfos.isEmpty() || timeout || task.isCancelled()) {
				return;
			}

			for (ConnectStatus.ApInfo apInfo : apInfos) {
				// A device is connected only when its SSID is in the AP list, and the break limits
				// it to one connect per device.
				if (apInfo.ssid.equals(dev.ssid)) {
                    checkDevice(task, dev);
					break;
				}
			}
		}
	}

	/**
	 * 检测连接单个设备
	 */
	private void checkDevice(final SyncTask task, final CameraDevice dev) {
		if (task.isCancelled()) {
			return;
		}
        // downloadFiles is reached either from onPreConn when isOpen is already true or from
        // onConnectResult after connecting, unless the task was cancelled meanwhile.
        camera.connect(dev, new ConnectListener() {

            @Override
            public boolean onPreConn(boolean isOpen, boolean connBySelf) {
                if (isOpen){
                    downloadFiles(task, dev);
                }
                return isOpen;
            }

            @Override
            public void onException(int expCode) {

            }

            @Override
            public boolean onConnecting() {
                return task.isCancelled();
            }

            @Override
            public void onConnectResult(boolean isOpen, boolean connBySelf) {
                if (task.isCancelled()) {
                    return;
                }
                if (isOpen){
                    downloadFiles(task, dev);
                }
            }
        });
	}

	/**
	 * 检测并下载文件
	 */
	private void downloadFiles(final SyncTask task, final CameraDevice dev) {
		//连接设备并且有权限
		if ((!dev.loggedIn) 
				&& (processService.loginDevice(dev, 1) != 0)) {
			// A device not yet logged in gets one login attempt with timeout 1; a nonzero fault
			// ends the check for that device.
			return;
		}

		if (task.isCancelled() || task.isTimeout()) {
			VLog.v("BgCheckDownMgr", dev.name + " check timeout or task is cancel.");
			return;
		}

		//获取下载照片
		processService.downloadQueue.check(dev);
		//判断是否已经查询完了
		if(processService.downloadQueue.isDownloading() && processService.downloadQueue.isAllowed()){
			//判断是否检查结束
			while (!task.isCancelled() && !task.isTimeout()) {
				// Polls every 4000 ms; the loop ends when the queue stops downloading or is no
				// longer allowed, or the task is cancelled or times out.
				TimeUtils.sleep(1000 * 4);
				if(!processService.downloadQueue.isDownloading() || !processService.downloadQueue.isAllowed()){
					VLog.v("BgCheckDownMgr", "download is finish or stop no need download.");
					break;
				}
			}
			// The queue is marked not downloading and its cancel flag is set and then cleared,
			// then the same device is checked again. This repeats until a check starts no download
			// or the cancel-or-timeout test at the top returns.
			processService.downloadQueue.setDownloading(false);
			processService.downloadQueue.setCancel(true);
			processService.downloadQueue.setCancel(false);
			VLog.v("BgCheckDownMgr", dev.name + " check end, try check again.");
			downloadFiles(task, dev);
			return;
		}

		//取消所有检查
		processService.downloadQueue.setDownloading(false);
		processService.downloadQueue.setCancel(true);
		processService.downloadQueue.setCancel(false);
	}

	//检查进程服务是否启动
	private boolean initProcessService(){
		// False when the service has not been created, or its manager or NetManager is missing;
		// onReceive then tries to restart the service.
		processService = BgProcessService.getInstance();
		if(processService == null 
				|| processService.deviceManager == null)
			return false;
		camera = processService.deviceManager.netManager;
		return camera != null;
	}

	/**
	 * 检测照片下载条件，主要是获取设备列表，不为空可以下载
	 */
	private boolean shouldCheckDownload(){
		//前台界面正在连接设备传送数据
		if(processService.uiState.isConnectDev()){
			VLog.v("BgCheckDownMgr", "ui process is connect device. no need check download on bg.");
			return false;
		}

		// A cycle still running, or a busy NetManager, skips this alarm and leaves the work to the
		// next one.
		if(!syncTask.isEnd() || !processService.deviceManager.netManager.isIdle()){
			VLog.v("BgCheckDownMgr", "!task.isEnd() " + (!syncTask.isEnd()));
			return false;
		}

		if(processService.isBatteryLow() || !processService.isDeviceConnected()){
			VLog.v("BgCheckDownMgr", "isPatteryLow()  " + processService.isBatteryLow());
			return false;
		}

		//绑定的设备连接上并且wifi可用
		devList = processService.deviceManager.boundDevices;
		// devList now refers to the manager's boundDevices list itself.
		if(devList.isEmpty() || !processService.deviceManager.wifiHandler.isWifiEnabled()){
			VLog.v("BgCheckDownMgr", "bindDevList.isEmpty() " + (devList.isEmpty()));
			return false;
		}

		return true;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		//初始化
		if(!initProcessService()){
			VLog.i("BgCheckDownMgr", "onReceive() init() fail");
			//重新启动后台服务
			BgProcessService.restartIfNeeded(context);
			return;
		}

		//检查是否需要下载文件
		if(!shouldCheckDownload())
			return;

		// A new task replaces the ended one, so stopCheck cancels this cycle from now on.
		syncTask = new SyncTask();
		//开启一个线程检测设备并且下载文件
		VThreadPool.start(new VRunnable("bg_auto_download_camera_file_thread"){
			@Override
			public void vrun() {
				VLog.v("BgCheckDownMgr", "start cycle dev and check down.");
                camera.beginCycle();
				try {
					checkDevices(syncTask);
				} catch (Exception e) {
					VLog.e("BgCheckDownMgr", e);
				}
				// Reached even when checkDevices throws, because the exception is caught above;
				// shouldCheckDownload starts no new cycle until the task reports isEnd.
				syncTask.finish();
                camera.endCycle(true);
				VLog.v("BgCheckDownMgr", "end cycle dev and check down.");
			}
		});
	}
}
