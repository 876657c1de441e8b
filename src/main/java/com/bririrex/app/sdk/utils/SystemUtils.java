/*
 * Static Android helpers covering several jobs: running AsyncTasks, converting between dp and px,
 * looking up a MIME type from a file extension, packing IPv4 addresses into ints and back, reading
 * Wi-Fi SSIDs, checking screen, lock and tablet state, opening a file in a viewer activity,
 * bringing an activity's task to the front, and formatting byte sizes. Both AsyncTask helpers read
 * the static executor, which the static initializer sets only on API 11 and later. getContentType
 * fills the shared contentType map on its first call and then reads it, and openFile goes through
 * getContentType to type its intent. connect2Wifi and getMatchWifiConf are instance methods, so
 * they need an object; everything else is static.
 */
package com.bririrex.app.sdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

public class SystemUtils {
	private static final String TAG = "SystemUtils";
	/**
	 * Public and not final, so any caller can replace the pool that both asyncTaskExec helpers
	 * hand their tasks to.
	 */
	public static Executor executor;
	/**
	 * Keys carry the leading dot, to match the "." + extension key that getContentType builds.
	 */
	private static HashMap<String, String> contentType = new HashMap<String, String>();
	
	static {
		//API 11 起可通过 executeOnExecutor 使用线程池执行AsyncTask
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From API 11 tasks go to VasyncTaskUtil's pool, modelled on the shared AsyncTask pool. Below
			// that this field stays null, so every caller must repeat the same SDK check.
			// When its queue is full, the oldest queued task is silently dropped rather than a
			// RejectedExecutionException being thrown; this applies only to tasks started there or here.
			executor = VasyncTaskUtil.executor;
		}
	}
	
	/**
	 * Below API 11, execute() uses the platform's default scheduling; from API 11 on, the task
	 * goes to the shared executor instead.
	 */
	public static void asyncTaskExec(AsyncTask task) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			task.execute();
		else
			task.executeOnExecutor(executor);
	}
	
	/**
	 * Same choice as asyncTaskExec, with the varargs passed straight through as the task's
	 * doInBackground parameters.
	 */
	public static void asyncTaskExecParam(AsyncTask task, Object ... params) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			task.execute(params);
		else
			task.executeOnExecutor(executor,params);
	}

	public void connect2Wifi(WifiConfiguration config) {
	};


	/**
	 * Multiplies by the screen density and adds 0.5 before the int cast truncates, so non-negative
	 * results round to nearest: 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * 根据文件后缀名获得对应的MIME类型。
	 * 
	 * @param file
	 */
	public static String getContentType(String file) {
		// HashMap lookup is case-sensitive and every key is lowercase, so a name like a.JPG only
		// matches if the extension helper returns it lowercased.
		String end = "." + FileUtils.getFileExtension(file);
		// The map is filled only on the first call, when it is still empty; once filled it never
		// empties, so later calls skip straight to the lookup.
		if (contentType.isEmpty()) {
			contentType.put(".3gp", "video/3gpp");
			contentType.put(".apk", "application/vnd.android.package-archive");
			contentType.put(".asf", "video/x-ms-asf");
			contentType.put(".avi", "video/x-msvideo");
			contentType.put(".bin", "application/octet-stream");
			contentType.put(".bmp", "image/bmp");
			contentType.put(".c", "text/plain");
			contentType.put(".class", "application/octet-stream");
			contentType.put(".conf", "text/plain");
			contentType.put(".cpp", "text/plain");
			contentType.put(".doc", "application/msword");
			contentType.put(".docx",
					"application/vnd.openxmlformats-officedocument.wordprocessingml.document");
			contentType.put(".xls", "application/vnd.ms-excel");
			contentType.put(".xlsx",
					"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			contentType.put(".exe", "application/octet-stream");
			contentType.put(".gif", "image/gif");
			contentType.put(".gtar", "application/x-gtar");
			contentType.put(".gz", "application/x-gzip");
			contentType.put(".h", "text/plain");
			contentType.put(".htm", "text/html");
			contentType.put(".html", "text/html");
			contentType.put(".jar", "application/java-archive");
			contentType.put(".java", "text/plain");
			contentType.put(".jpeg", "image/jpeg");
			contentType.put(".jpg", "image/jpeg");
			contentType.put(".js", "application/x-javascript");
			contentType.put(".log", "text/plain");
			contentType.put(".m3u", "audio/x-mpegurl");
			contentType.put(".m4a", "audio/mp4a-latm");
			contentType.put(".m4b", "audio/mp4a-latm");
			contentType.put(".m4p", "audio/mp4a-latm");
			contentType.put(".m4u", "video/vnd.mpegurl");
			contentType.put(".m4v", "video/x-m4v");
			contentType.put(".mov", "video/quicktime");
			contentType.put(".mp2", "audio/x-mpeg");
			contentType.put(".mp3", "audio/x-mpeg");
			contentType.put(".mp4", "video/mp4");
			contentType.put(".mpc", "application/vnd.mpohun.certificate");
			contentType.put(".mpe", "video/mpeg");
			contentType.put(".mpeg", "video/mpeg");
			contentType.put(".mpg", "video/mpeg");
			contentType.put(".mpg4", "video/mp4");
			contentType.put(".mpga", "audio/mpeg");
			contentType.put(".msg", "application/vnd.ms-outlook");
			contentType.put(".ogg", "audio/ogg");
			contentType.put(".pdf", "application/pdf");
			contentType.put(".png", "image/png");
			contentType.put(".pps", "application/vnd.ms-powerpoint");
			contentType.put(".ppt", "application/vnd.ms-powerpoint");
			contentType
					.put(".pptx",
							"application/vnd.openxmlformats-officedocument.presentationml.presentation");
			contentType.put(".prop", "text/plain");
			contentType.put(".rc", "text/plain");
			contentType.put(".rmvb", "audio/x-pn-realaudio");
			contentType.put(".rtf", "application/rtf");
			contentType.put(".sh", "text/plain");
			contentType.put(".tar", "application/x-tar");
			contentType.put(".tgz", "application/x-compressed");
			contentType.put(".txt", "text/plain");
			contentType.put(".wav", "audio/x-wav");
			contentType.put(".wma", "audio/x-ms-wma");
			contentType.put(".wmv", "audio/x-ms-wmv");
			contentType.put(".wps", "application/vnd.ms-works");
			contentType.put(".xml", "text/plain");
			contentType.put(".z", "application/x-compress");
			contentType.put(".zip", "application/x-zip-compressed");
			contentType.put("", "*/*");
		}
		if (!contentType.containsKey(end)) {
			return "*/*";
		} else {
			return contentType.get(end);
		}
	}

	public static InetAddress getCurBroadcastMask(int mask) {
		InetAddress reInetAddress = null;
		try {
			reInetAddress = InetAddress.getByName("238.238.238.238");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			try {
				reInetAddress = InetAddress.getByName("255.255.255.255");
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			}
		}
		return reInetAddress;
	}
	
	/**
	 * Reads the SSID of the current connection and strips the surrounding double quotes with
	 * StringUtils.removeDoubleQue. Returns "" when the WifiManager gives no connection info.
	 */
	public static String getCurWifi(Context context)
	{
		WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = mWifiManager.getConnectionInfo();
		if (null != info)
			return StringUtils.removeDoubleQue(info.getSSID());
		else
			return "";		
	}
	
	/**
	 * Keeps the saved Wi-Fi configurations whose SSID starts with prefix. Unlike getCurWifi, the
	 * SSID is compared exactly as stored, with no quotes stripped.
	 */
	public List<WifiConfiguration> getMatchWifiConf(Context context, String prefix) {
		List<WifiConfiguration> ssidsConfig = new ArrayList<WifiConfiguration>();
		WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		connectivityManager.getAllNetworkInfo();

		List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
		// When the configured-network list is unavailable, the empty list is returned rather than
		// null.
		if (configuredNetworks == null)
			return ssidsConfig;
		for (int i = 0; i < configuredNetworks.size(); i++) {
			VLog.v(TAG, "SSID Name = " + configuredNetworks.get(i).SSID);
			WifiConfiguration config = configuredNetworks.get(i);
			
			if (config.SSID.startsWith(prefix)) {
				ssidsConfig.add(config);
			}
		}
		return ssidsConfig;
	}
	
	public static int inetAddressToInt(InetAddress inetAddress) {
		byte[] addr = inetAddress.getAddress();
		
		if (addr.length != 4) throw new IllegalArgumentException("Not an IPv4 address");
		
		// The & 0xff masks stop sign extension. Octet 192 is stored as the byte -64, and without
		// the mask it would fill the upper bits with ones.
		return ((addr[3] & 0xff) << 24) | ((addr[2] & 0xff) << 16) | ((addr[1] & 0xff) << 8) | (addr[0] & 0xff);
	}

	/**
	 * Inverse of inetAddressToInt: the lowest byte becomes the first octet, so 0x0201A8C0 gives
	 * back 192.168.1.2.
	 */
	public static InetAddress intToInetAddress(int hostAddress) {
		byte[] addressBytes = { (byte)(0xff & hostAddress),
		(byte)(0xff & (hostAddress >> 8)),
		(byte)(0xff & (hostAddress >> 16)),
		(byte)(0xff & (hostAddress >> 24)) };

		try {
			return InetAddress.getByAddress(addressBytes);
		} catch (UnknownHostException e) {
			// getByAddress throws only for an array of illegal length, and this array always has
			// four bytes.
			throw new AssertionError();
		}
	}
	
	/**
	 * Checks the permission against this app's own package name, not the calling component.
	 */
	public static boolean isHasPermission(Context context, String permission){
		PackageManager pm = context.getPackageManager();
		return (PackageManager.PERMISSION_GRANTED == pm.checkPermission(permission, context.getPackageName()));
	}
	
	/**
	 * A thread with no Looper gets null from myLooper(), so it counts as not the main thread.
	 */
	public static boolean isInMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * 判断设备是否已锁屏或屏幕关闭
	 * 
	 * @param context
	 */
	public static boolean isScreenOffOrLock(Context context) {
		KeyguardManager kgm = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		// Either condition alone makes the result true, but both services are queried and logged
		// even when the keyguard check has already decided.
		boolean isLocked = kgm.inKeyguardRestrictedInputMode();
		VLog.v(TAG, "is screen lock?" + isLocked);

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOff = !pm.isScreenOn();
		VLog.v(TAG, "is screen off?" + isScreenOff);

		return isLocked || isScreenOff;
	}

	/**
	 * 判断设备屏幕是否关闭
	 * 
	 * @param context
	 */
	public static boolean isScreenOff(Context context) {
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOff = !pm.isScreenOn();
		VLog.v(TAG, "is screen off?" + isScreenOff);

		return isScreenOff;
	}

	@SuppressWarnings("deprecation")
	public static boolean isTablet(Context context) {
		// The size constants rise from small through normal and large to xlarge, so the >= test
		// counts both large and xlarge screens as tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * 调用第三方程序打开文件
	 * 
	 * @param context
	 * @param path
	 *            文件路径
	 */
	public static void openFile(Activity context, String path) {
		Intent intent = new Intent();
		// FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 设置intent的Action属性
		intent.setAction(Intent.ACTION_VIEW);
		// 获取文件file的MIME类型
		String type = getContentType(path);
		// 设置intent的data和Type属性。
		intent.setDataAndType(/* uri */Uri.parse(path), type);
		// 跳转
		context.startActivity(intent);

	}

	/**
	 * Divides by density and rounds the same way as dip2px: 15px at density 1.5 gives 10 + 0.5, so
	 * 10.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Depth-first: each nested ViewGroup is emptied before its parent. The child count is re-read
	 * on every pass, but nothing is removed until after the loop, so every child is visited. A
	 * null or non-group view is left as it is.
	 */
	public static void removeAllChilds(View v) {
		if (v == null)
			return;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				removeAllChilds(((ViewGroup) v).getChildAt(i));
			((ViewGroup) v).removeAllViews();
		}
	}

	/**
	 * 显示指定的activity
	 */
	public static boolean showSpecifyActivity(Activity activity) {
		ActivityManager am = (ActivityManager) activity.getSystemService(android.content.Context.ACTIVITY_SERVICE);
		// Looks at up to 50 running tasks, most recent first. From API 21, getRunningTasks returns
		// only the caller's own tasks.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(50);
		if (taskInfo != null && !taskInfo.isEmpty()) {
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			// When the activity is already the top of the first task, the method returns false
			// without moving anything. It returns true only after a task whose top is this
			// activity has been moved to the front together with home.
			if (!activity.getComponentName().equals(componentInfo)) {
				//搜索所有任务包含当前activity的
				for (int i = 0; i < taskInfo.size(); i++){
					ActivityManager.RunningTaskInfo currTaskInfo = taskInfo.get(i);
					if (currTaskInfo.topActivity.equals(activity.getComponentName())) {
						am.moveTaskToFront(currTaskInfo.id, android.app.ActivityManager.MOVE_TASK_WITH_HOME);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 大小转KB
	 */
	public static String storageSize2Kb(long size) {
		// Integer division truncates to whole KB, and only one comma is inserted, before the last
		// three digits. 1,234,567,890 bytes gives 1205632, which becomes "1205,632KB".
		String tempKb = String.valueOf(size/1024);
		if (tempKb.length() > 3)
			tempKb = tempKb.substring(0, tempKb.length() -3) + "," + tempKb.substring(tempKb.length() -3, tempKb.length());
		return tempKb+"KB";
	}

	/**
	 * 大小转MB
	 */
	public static String storageSize2Mb(long size) {
		// m is the float MB value as text. tempSb holds its whole part, and len is the number of
		// digits in that whole part.
		String m = String.valueOf(size/1024.0f/1024.0f);
		StringBuilder tempSb = new StringBuilder(String.valueOf((long)(size/1024.0f/1024.0f)));
		int len = tempSb.length();
		// Dropping len characters leaves the decimal point and the fraction, and the padding makes
		// sure two fraction digits exist. For 1.5 MB, "1.5000" becomes ".5000", then ".50", giving
		// "1.50Mb".
		m = (m + "000").substring(len);
		m = m.substring(0, 3);
		// Inserts a comma every three digits counting from the right. For 1234.5 MB the comma goes
		// at index 1, giving "1,234.50Mb".
		for (int i = 0; i < len/3;i++)
			tempSb.insert(len-3*(i+1), ",");
		// When the digit count is a multiple of three, the last insert lands at index 0, so that
		// leading comma is removed: ",123" becomes "123".
		if (len%3 == 0)
			tempSb.delete(0, 1);
		return tempSb + m +"Mb";
	}
	
	public static boolean supportsOpenGLES2(final Context context) {
	    ActivityManager am = (ActivityManager)
	         context.getSystemService(Context.ACTIVITY_SERVICE);
	    ConfigurationInfo info = am.getDeviceConfigurationInfo();
	    // reqGlEsVersion holds the major version in its high 16 bits and the minor version in its
	    // low 16 bits, so 0x20000 stands for OpenGL ES 2.0.
	    return (info.reqGlEsVersion >= 0x20000);
	} 
}
