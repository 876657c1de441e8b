/*
 * Keeps the connection to the currently connected camera alive while the service runs. onCreate
 * takes the device from the SDK device manager and builds a QuickTransport for each eligible
 * device in a static map, which the static setEnable and applyEnable share. It starts a 3-second
 * mailbox timer when mailboxMode is 0, then registers for network, user and device messages. Each
 * tick sends a mail command; repeated failures or certain fault codes call interruptShakeHands,
 * which reports the break, cancels timers, stops every transport and stops the service. Message
 * callbacks re-enable transports or rebuild the map when devices change.
 */
package com.bririrex.app.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.api.ApiCmd;
import com.bririrex.app.sdk.api.DeviceDataHandler;
import com.bririrex.app.sdk.api.RemoteApi;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.bz.user.UserStateListener;
import com.bririrex.app.sdk.bz.user.model.LogonFailure;
import com.bririrex.app.sdk.observer.MsgObserver;
import com.bririrex.app.sdk.transport.consts.TransportConsts;
import com.bririrex.app.sdk.transport.impl.quick.QuickTransport;
import com.bririrex.app.sdk.transport.model.TransportParam;
import com.bririrex.app.sdk.transport.model.TransportRsp;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.ui.util.ToastUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 与摄像机握手、心跳维持服务
 */
public class ShakeHandsService extends Service implements UserStateListener, MsgObserver {
	
	private CameraDevice device;
	private Timer mailboxTimer;
	private Timer beatHeartTimer;
	/**
	 * Cleared in onDestroy; nothing in this class sets it to true.
	 */
	public static boolean running = false;
	/**
	 * Consecutive mail-command failures of the main device; reset on a success, on reaching 3, and
	 * when the mailbox check starts.
	 */
	private int errorCount = 0;
	/**
	 * Consecutive failure count for each associated device; it is reset to 0 on success and after
	 * the device is marked disconnected.
	 */
	private HashMap<CameraDevice, Integer> failCounts = new HashMap<CameraDevice, Integer>();
	/**邮箱运行状态 */
	public static volatile boolean mailboxActive = false;
	/**当前是否正在同步通道检测Map*/
	private boolean synching = false;
	/**
	 * Grows by 3000 per tick, matching the timer period in ms, so it reaches 300000 after 100
	 * ticks (about five minutes); that triggers a file and device sync and a reset to 0.
	 */
	private long mailboxJobTotal = 0;
	/**
	 * Static gate for the tick body, set through setEnable.
	 */
	private static boolean enabled;
	/**
	 * This map is static and shared by all instances, keyed by CameraDevice, so CameraDevice equality decides
	 * reuse.
	 */
	private static HashMap<CameraDevice, QuickTransport> payloadHandlerMap = new HashMap<CameraDevice, QuickTransport>();

	/**
	 * 设置enable状态
	 * 
	 * @param enable
	 */
	public static void setEnable(boolean enable) {
		// Stores the flag, then starts or stops the transports in the shared map at once.
		VLog.v("ShakeHandsService", "setEnable:" + enable);
		enabled = enable;
		applyEnable(enable);
	}

	private void syncHandlers(CameraDevice device) {
		// Holds the map lock that applyEnable also takes, so transports are not started or stopped
		// while entries change.
		synchronized (payloadHandlerMap) {
		synching = true;
		updateHandler(device);
		for (CameraDevice assdev : device.associatedDevices) {
			// 该类型设备不处理关联设备
			if (device.devType == CameraDevice.TYPE_SINGLE) break;
			updateHandler(assdev);
		}
		//移除不在列表的通道处理器
		List<CameraDevice> removeList = new LinkedList<CameraDevice>();
		// Stale keys are collected first and removed in a second loop, because removing through
		// the map while iterating keySet would throw ConcurrentModificationException.
		for (CameraDevice dev : payloadHandlerMap.keySet()) {
			if (!dev.equals(device) && !device.associatedDevices.contains(dev)) {
				removeList.add(dev);
			}
		}
		for (CameraDevice dev : removeList) {
			if(false == payloadHandlerMap.containsKey(dev)) {
				return;
			}
			if (payloadHandlerMap.get(dev).isRunning())
				payloadHandlerMap.get(dev).stop(true);

			payloadHandlerMap.remove(dev);
		}
		synching = false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		VLog.v("ShakeHandsService", "ShakeHandsService onCreate");
		// If the app is not initialised or no device is connected, the service keeps running with
		// no timer, transports or registrations.
		if (!VApplication.getApplication().isInited || SdkManager.getInstance().devMgr.getCurConnectDev() == null) {
			return;
		}
        device = SdkManager.getInstance().devMgr.getCurConnectDev();
        syncHandlers(device);
        if (device.mailboxMode == 0) {
        	startMailboxCheck();
        }
        // These message ids are the ones msgArrival handles.
        SdkManager.getInstance().netMgr.register(131586, this);
        SdkManager.getInstance().netMgr.register(131585, this);
		SdkManager.getInstance().netMgr.register(201729, this);
		SdkManager.getInstance().netMgr.userHelper.addListener(this);
		SdkManager.getInstance().devMgr.register(265220, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        stopTimers();
        SdkManager.getInstance().netMgr.unregister(this);
		SdkManager.getInstance().netMgr.userHelper.removeListener(this);
        SdkManager.getInstance().devMgr.unregister(this);
        running = false;
		VLog.i("ShakeHandsService", "onDestroy");
	}

	/**
	 * 启动邮箱定时检测
	 */
	private void startMailboxCheck() {
		// Enabling first makes sure the first tick, which runs at once, passes the enabled check.
		setEnable(true);
		mailboxTimer = new VTimer("timer_mailbox");
		errorCount = 0;
		mailboxJobTotal = 0;
		TimerTask shakehandsTask = new TimerTask() {
			
			@Override
			public void run() {
				
				mailboxActive = true;
				// Losing the main device's connection ends the whole service on the next tick.
				if(!device.isConnected){
					interruptShakeHands(false);
					return;
				}
				// 累加运行时间
				mailboxJobTotal += 3000;
				if (enabled) {
					checkMailbox();
					applyEnable(true);
					if (mailboxJobTotal >= 300000) {
						mailboxJobTotal = 0;
						SdkManager.getInstance().fileMgr.syncHelper.sync(device);
						SdkManager.getInstance().devMgr.periodicSync(device);
					}
				}
			}
		};
		// Delay 0 and period 3000 ms; the period must match the per-tick increment of
		// mailboxJobTotal.
		mailboxTimer.schedule(shakehandsTask, 0, 3000);
		VLog.i("ShakeHandsService", "start mail box check ");
	}

	/**
	 * A connected device that supports quick transport gets a handler only if it has none. The new
	 * handler is not auto-started; applyEnable starts it later. Any other device loses its
	 * handler, which is stopped first if running.
	 */
	private void updateHandler(CameraDevice dev) {
		if (dev.isConnected && DeviceUtils.supportQuickTransport(dev)) {
			if (payloadHandlerMap.containsKey(dev)) return;
			QuickTransport handler = new QuickTransport();
			handler.setDataHandler(new DeviceDataHandler(dev));
			handler.setAutoStart(false);
			payloadHandlerMap.put(dev, handler);
		} else {
			if(false == payloadHandlerMap.containsKey(dev)) {
				return;
			}
			if (payloadHandlerMap.get(dev).isRunning())
				payloadHandlerMap.get(dev).stop(true);

			payloadHandlerMap.remove(dev);
		}
	}

	private void stopTimers() {
		if (mailboxTimer != null) {
			mailboxTimer.cancel();
			mailboxTimer = null;
			VLog.v("ShakeHandsService", "stop mailBox Msg Timer .");
		}
		if (beatHeartTimer != null) {
			beatHeartTimer.cancel();
			beatHeartTimer = null;
			VLog.v("ShakeHandsService", "stop ipc beatheart Timer .");
		}
		applyEnable(false);
		// After clearing, enabling does nothing until syncHandlers fills the map again.
		payloadHandlerMap.clear();
		mailboxActive = false;
	}

	/**
	 * 中断握手信号
	 * @param reConnect
	 */
	private void interruptShakeHands(boolean reConnect) {
		VLog.v("ShakeHandsService",
				"-------------------------------------\n-- shakeHandsInterrupt \n-----------------------------");
		// The device manager is told of the interruption before the timers and transports are torn
		// down.
		SdkManager.getInstance().devMgr.handleShakeHandsInterrupt(device);
		stopTimers();
		stopSelf();
	}

	//处理程序启动后恢复之前的设备和数据连接
	private void recoverMailboxData() {
		if (SdkManager.getInstance().netMgr == null)
			return;
		// Replays the logon path only if the user is logged on and the device is known and not
		// suspended.
		if (SdkManager.getInstance().netMgr.userHelper.isLogon() && device!=null && !device.isSuspended) {
			VLog.v("ShakeHandsService", "recoverMailboxData:"+device);
			onLogon(device);
		}
	}

	private static void applyEnable(final boolean enable) {
		// Enabling requested on the main thread re-runs itself on a background VRunnable, so
		// transports are never started on the main thread. Disabling runs inline on any thread.
		if (enable && SystemUtils.isInMainThread()) {
			new VRunnable("setQuickTransportEnable") {
				
				@Override
				public void vrun() {
					applyEnable(enable);
				}
			}.start();
			return;
		}

		synchronized (payloadHandlerMap) {
		try {
			if (payloadHandlerMap == null || payloadHandlerMap.isEmpty()) return;

			for (CameraDevice dev : payloadHandlerMap.keySet()) {
				QuickTransport handler = payloadHandlerMap.get(dev);
				if (handler == null) continue;
				
				if (enable) {
					// Only connected, idle handlers are started, each set to the device IP and the
					// default port. Disabling stops only running handlers.
					if (!dev.isConnected || handler.isRunning())
						continue;
					TransportParam params = new TransportParam();
					params.host = dev.ipAddr;
					params.port = TransportConsts.DEFAULT_PORT;
					handler.init(params);
					handler.start();
				} else if (handler.isRunning()) {
					handler.stop(true);
				}
			}
		} catch (Exception e) {
			// An exception aborts the rest of the loop, so later devices may keep their previous
			// state.
			VLog.e("ShakeHandsService", e);
		}
		}
	}

	// ///////////////////////////////////////////
    // 邮箱查询
    

    protected void checkMailbox() {
        try {
            TransportRsp rsp = RemoteApi.sendCmd(device, ApiCmd.MAIL_CMD, null);
            // Any non-zero faultNo counts toward errorCount, even when a branch below has already
            // interrupted the service.
            if (0 != rsp.faultNo) {
                errorCount++;
                VLog.v("ShakeHandsService", "continuation connect fail errNum rsp.errorCode: " + errorCount + " " + rsp.faultNo);
                // Re-login uses mode 1 on the command channel and 0 otherwise. If re-login is not
                // allowed, or the login returns 1996488784 or 1996488789, the service ends; the
                // latter also shows a rejection toast.
                if(rsp.faultNo == 1996488765){
                	/** 重新登录方式 **/
                	boolean cmdChannel = SdkManager.getInstance().netMgr.netState.isCmdChannel();
                	int loginNo= cmdChannel?1:0;
                	if(!SdkManager.getInstance().netMgr.userHelper.canRelogin(device)){
                		interruptShakeHands(false);
                		return;
                	}
                	int loginResult = SdkManager.getInstance().devMgr.login(device,loginNo,false);
                	if(loginResult == 1996488784 || loginResult == 1996488789){
                		if(loginResult == 1996488789){
                			ToastUtils.showLongToast(R.string.device_msg_login_rejectee);
                		}
                		interruptShakeHands(false);
                		return;
                	}
                } else if (rsp.faultNo == 1996488770) {
                    interruptShakeHands(false);
                    if (VApplication.getApplication().globalUiHanlder != null) {
                        // The toast is posted to the global UI handler rather than shown from the
                        // timer thread.
                        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showToast(R.string.other_user_login_this_exit);
                            }
                        });
                    }
                }
                // For example, fault, fault, fault on three ticks in a row interrupts on the
                // third; a success in between resets the count to 0.
                if (errorCount >= 3) { // 连续3次失败则中断
                    errorCount = 0;
                    interruptShakeHands(true);
                }
            } else {
                errorCount = 0;
            	// Single-type devices have no associated devices to poll.
            	if (device.devType == CameraDevice.TYPE_SINGLE) {
            		return;
            	}
                // 检查所有关联设备的连接状态
                for (CameraDevice assdev : device.associatedDevices) {
                	VLog.v("ShakeHandsService", "assdev.isConnected = " + assdev.isConnected + ", assdev.isOnLine = " + assdev.isOnline);
                    if (assdev.isConnected) {
                        rsp = RemoteApi.sendCmd(assdev, ApiCmd.MAIL_CMD, null);
                        int i = 0;
                        if (0 != rsp.faultNo) {
                            if(rsp.faultNo == 1996488765){
                            	boolean cmdChannel = SdkManager.getInstance().netMgr.netState.isCmdChannel();
                        		int loginNo= cmdChannel?1:0;
                                SdkManager.getInstance().devMgr.login(assdev,loginNo,true);
                            }
                            // Per-device count: the fourth consecutive fault gives i = 4 > 3, so
                            // the device is marked disconnected, its status is broadcast and the
                            // count returns to 0.
                            i = failCounts.containsKey(assdev) ? failCounts.get(assdev) : 0;
                            failCounts.put(assdev, ++i);
                            VLog.v("ShakeHandsService", "i = " + i);
                            if (i > 3) {
                                assdev.isConnected = false;
                                assdev.resetStatus();
                                SdkManager.getInstance().devMgr.notifyMessage(265220, assdev.getStatusInfo());
                                // 主的断开链接
                                if (device.getMainDevice() == assdev) {
                                    assdev.resetConnection();
                                    SdkManager.getInstance().devMgr.notifyMessage(262145, assdev);
                                }
                                failCounts.put(assdev, 0);
                            }
                        } else {
                            failCounts.put(assdev, 0);
                        }
                    } else {
                        if (assdev.isOnline) {
                            // A disconnected device that is still online is reconnected with the
                            // main device's authInfo.
                            SdkManager.getInstance().devMgr.connect(assdev, device.authInfo, true);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Throwable is caught so a failing tick cannot end the java.util.Timer thread and stop
            // later ticks.
            VLog.e("ShakeHandsService", t);
        }
    }

	@Override
	public void onLogon(CameraDevice dev) {
		// Attaches remote handling for the device, then starts the transports.
		SdkManager.getInstance().remoteMgr.attach(dev);
		ShakeHandsService.setEnable(true);
	}

	@Override
	public void onLogonFailed(LogonFailure extra) {
		ShakeHandsService.setEnable(false);
	}
	
	@Override
    public void onLogout(boolean logoutByServer) {
        SdkManager.getInstance().remoteMgr.detach(null);
        // Logging out disables transports only in remote mode.
        if (SdkManager.getInstance().netMgr.netState.isRemoteMode()) ShakeHandsService.setEnable(false);
    }
    
	@Override
	public boolean msgArrival(int msg, Object obj) {
		// Every case returns false after acting; 265220 rebuilds the handler map for the current
		// device.
		switch (msg) {
		case 131585:
		case 131586:
			setEnable(true);
			break;
		case 265220:
			syncHandlers(device);
			break;
		case 201729:
			recoverMailboxData();
			break;
		}
		return false;
	}
}
