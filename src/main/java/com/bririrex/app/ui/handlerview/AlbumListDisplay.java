/*
 * Shows a device's or album's photos and videos in a three-column grid grouped under sticky date
 * headers, loading from the local media database, the cloud album service or the camera's playback
 * list according to the flags read in handleIntent. Calls must come in order: handleIntent, then
 * initWithFileType, which runs initData, resolves the device and calls initView; initView starts
 * loading and wires the bottom menu and the download listener, and destroy undoes those
 * registrations. Loading runs in two passes, a capped first query and a full one 200 ms later,
 * both sorted and grouped by sortAndGroupByDate before being swapped into dayList. Selection mode
 * drives a bottom menu for share, download, delete, filter and crop, while batch downloads show a
 * progress dialog fed by download callbacks that uiHandler brings onto its thread, with
 * tempUnDownList and cancellingDownload as the shared batch state.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.cam.cre_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.SdkManager;
import com.bririrex.app.sdk.bz.ddsport.util.DdsPortUtils;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.bz.device.service.DeviceService;
import com.bririrex.app.sdk.bz.device.DeviceListener;
import com.bririrex.app.sdk.bz.connect.net.NetManager;
import com.bririrex.app.sdk.bz.storage.util.PathUtils;
import com.bririrex.app.sdk.bz.devicemanager.event.DeviceEvent;
import com.bririrex.app.sdk.bz.download.DownloadCallback;
import com.bririrex.app.sdk.bz.download.downloadtask.CropFileInfo;
import com.bririrex.app.sdk.bz.download.downloadtask.DownloadTask;
import com.bririrex.app.sdk.bz.download.downloadtask.ImageFile;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaFile;
import com.bririrex.app.sdk.bz.download.downloadtask.MediaHelper;
import com.bririrex.app.sdk.bz.download.manager.DownloadManager;
import com.bririrex.app.sdk.bz.album.service.MediaManager;
import com.bririrex.app.sdk.bz.media.VideoFrameUtils;
import com.bririrex.app.sdk.bz.playback.cropfile.CropVideoHelper;
import com.bririrex.app.sdk.bz.playback.model.PlaybackFile;
import com.bririrex.app.sdk.callback.ResultCallback;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.app.sdk.cmd.CommandSender;
import com.bririrex.app.sdk.cmd.CommandType;
import com.bririrex.app.sdk.core.FeatureChecks;
import com.bririrex.app.sdk.message.MessageListener;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.prefs.PrefsStore;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.bean.VItemTask;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.ImagePagerActivity;
import com.bririrex.app.ui.activity.ImgFilterActivity;
import com.bririrex.app.ui.activity.LocalPlayerActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.PlaybackDownOneFileActivity;
import com.bririrex.app.ui.activity.ShareVideoCropActivity;
import com.bririrex.app.ui.handlerview.ddsport.DdsSportHelper;
import com.bririrex.app.ui.util.ConnectUtils;
import com.bririrex.app.ui.util.ScreenUtils;
import com.bririrex.app.ui.util.ShareHelper;
import com.bririrex.app.ui.util.ToastUtils;
import com.bririrex.app.ui.util.task.WeakRefTask;
import com.bririrex.app.ui.widget.dialog.BottomMenuDialog;
import com.bririrex.app.ui.widget.dialog.ConfirmDialog;
import com.bririrex.app.ui.widget.dialog.DialogFactory;
import com.bririrex.app.ui.widget.dialog.OperateDialog;
import com.bririrex.app.ui.widget.gridview.StickyGrid.StickyGridHeadersGridView;
import com.bririrex.app.ui.widget.gridview.StickyGrid.StickyGridHeadersSimpleAdapter;
import com.bririrex.app.ui.widget.progresswheel.SimpleDownProgress;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The view also listens for media messages with code 197892: onDownloadFinish sends that code
 * through mediaManager and msgArrival answers it by reloading the full list, so each finished
 * download leads to a fresh query.
 */
@SuppressWarnings({"deprecation", "unchecked", "rawtypes"})
public class AlbumListDisplay extends AbsHandlerView implements MessageListener {
	// Static, so every instance shares it; initWithFileType overwrites it with the device
	// service's current device each time it runs.
	private static CameraDevice currentCamera;
	// Static and shared across instances; set from the "extra_bssid" extra and used with
	// deviceUuid to look up the device when the album id gives none.
	private static String deviceBssid;
	// Media service, set in initData; it supplies the image and video DAOs used by the load tasks
	// and the local delete path.
	private MediaManager dataManager;
	protected NetManager deviceManager;
	// Download service taken from dataManager; registerDownloadListener adds downloadListener to
	// it and destroy removes it.
	private DownloadManager downloadManager;
	// Files whose download finished while this view was open, keyed by MediaFile.fileType;
	// onDownloadFinish appends without duplicates by name, getDownloadedList reads keys 0 and 1,
	// and a successful delete removes entries.
	protected SparseArray<List<MediaFile>> downloadedPhotoMap;
	// Same as downloadedPhotoMap but for videos; the finish handler picks the map by isVideo().
	protected SparseArray<List<MediaFile>> downloadedVideoMap;

	protected FileSelectListener fileSelectListener;
	protected SelectCountListener fileSelectTypeListener;

	// Set by destroy; showInitResult checks it so a load that completes after destruction does not
	// touch the views.
	private boolean destroyed = false;
	// One group name shared by every ItemHolder task, so destroy can stop them all with a single
	// VItemTask.destroyTaskGroup call.
	private String taskGroupNameValue = VItemTask.obtainGroupName();
	// Brings DownloadCallback events, which registerDownloadListener turns into codes 1 to 4, onto
	// the handler's thread; code 5 reloads all files. Messages are acted on only when the view was
	// opened with the "is_from_event" flag and are otherwise dropped. Any exception from a
	// handler, such as a failed cast of msg.obj, is logged instead of thrown.
	public WeakHandler<AlbumListDisplay> uiHandler = new WeakHandler<AlbumListDisplay>(this) {
		@Override
		public void handleMessage(Message msg) {
			if (!fromEvent) {
				return;
			}
			try {
				switch (msg.what) {
				case 1:
					onDownloadProgress((DownloadTask) msg.obj);
					break;
				case 2:
					onDownloadCancel((DownloadTask) msg.obj);
					break;
				case 3:
					onDownloadError((DownloadTask) msg.obj);
					break;
				case 4:
					onDownloadFinish((DownloadTask) msg.obj);
					break;
				case 5:
					refresh(false);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				VLog.e("AlbumListDisplay", e);
			}
		}
	};
	// Host context from the constructor; several paths cast it to Activity or
	// AbsActionbarActivity, so the view must be created with such a context.
	private Context hostContext;
	// Both are one third of the screen width in pixels, set in initData, giving square cells; on a
	// 1080 px wide screen each cell is 360 by 360.
	private int itemWidth, itemHeight;
	// Holds bottomMenuView; enterSelectMode shows it and exitSelectMode dismisses it.
	private BottomMenuDialog bottomMenuDialog;
	private View bottomMenuLayout, bottomMenuView;
	// True between enterSelectMode and exitSelectMode; while set, item taps toggle selection
	// instead of opening or downloading.
	private boolean selectMode = false;
	// Current selection; as a HashSet its membership depends on MediaFile's equals and hashCode.
	// selectedPhotoCount and selectedVideoCount are kept in step by hand on each add and remove,
	// and notifySelectChanged zeroes them once the set is empty.
	private HashSet<MediaFile> selectedSet;
	private ItemAdapter dayAdapter;
	private List<MediaFile> dayList;// 按天分
	/** 图片数*/
	private int selectedPhotoCount = 0;
	/** 视频数*/
	private int selectedVideoCount = 0;
	
	/** 表头格式化资源*/
	private String choiceNumsFormat;
	// 相册日期分隔
	private HashMap<String, Integer> dayKeyMap = new HashMap<>();
	// Cache of local video paths found to carry sport data; tagTask fills it, and showTag,
	// hasThumbTag and notifyThumbChanged guard it with synchronized blocks.
	private HashMap<String, Boolean> thumbMap = new HashMap<>();
	private StickyGridHeadersGridView gridView;
	// The single progress dialog used by both batch downloads and deletes; dismissOperateDialog
	// and the connection-lost listener set it to null after closing.
	private OperateDialog operateDialog;
	// Files of the running batch download; the finish and error handlers remove each file as it
	// ends, and the batch is over when the list is empty. onDownClick fills it and
	// resetDownloadState clears it.
	private List<MediaFile> tempUnDownList;
	private DownloadCallback downloadListener;
	private TextView emptyView, intoAlbumButton;
	private CameraDevice device;
	// One reusable task per load pass, created lazily by loadAllFiles and loadTopFiles.
	private LoadDataTask loadDataTask;
	private InitDataTask initTask;
	// From the "extra_uuid" extra; only used for the fallback device lookup in initWithFileType.
	private String deviceUuid;
	// 相册列表来自删除
	private boolean deleteMode = false;
	private boolean fromCamera = false;
	// Read from "is_special_config_cam"; when set the list comes from the camera's playback files,
	// cells have no progress or select tag, long press does nothing and tapping an unfinished file
	// opens playback.
	private boolean specialConfigCam = false;
	// 来自车辆事件
	private boolean fromEvent = false;
	// 抓拍事件
	private boolean snapshotEvent = false;
	// 紧急事件
	private boolean urgentEvent = false;
	// Read from "is_from_local_album"; only used to skip pausing auto download before a batch.
	private boolean fromLocalAlbum = false;
	// Read from "is_from_cloud_album"; switches loading to cloudAlbumService, lets item taps
	// download without a device connection, deletes through the cloud service by id and makes
	// refresh(false) do nothing.
	private boolean fromCloudAlbum = false;
	// Chooses what delete mode lists: 0 loads images, any other value loads videos.
	private int deleteModeType;
	private String albumDir;
	// Album id of the slave device; it keeps its starting value unless initWithFileType finds a
	// slave for a special-config or event list, and every query that uses it is guarded by
	// MediaHelper.isValidAlbumId.
	private int associateDevId = -1000;
	// Either an album id or a list selector the code handles specially: -10 queries images only,
	// -20 videos only and -30 both by state 0, matching the empty texts in showEmptyTip.
	private int fileListType = -1000;
	// Size of the batch when it started; the dialog's finished count is this minus the remaining
	// list size, so with 5 queued and 2 left the title gets 3 and 5.
	private int tempUnDownCount;
	// cancellingDownload is set by beginCancelDownload when a batch starts and cleared by
	// resetDownloadState or a cancel click; while set, finish and error events drive the batch
	// dialog. autoDownloadEnabled copies the device's autoDownload flag at init.
	private boolean cancellingDownload, autoDownloadEnabled;
	// Decides what the download button does: updateDownMenu sets 0 (download all) or 2 (download
	// selected), both of which start a batch in onDownClick, or 1 and 3, which cancel the
	// selection's downloads instead. It starts at 0, so a click before any update starts a batch.
	private int downMenuState;
	// Number of cancel callbacks expected after auto download is paused for a batch (set to the
	// dayList size) and how many have been seen; both return to 0 once the count is reached.
	private int cancelDownloadSize, currentCancelDownloadSize;

	private DeviceListener deviceListener;

	// Start of the current day from TimeUtils.weeHours, computed once in initData; formatItemDate
	// labels anything created after it as today.
	private long todayStartTime;
	private View remindTitleView;
	
	// Names of playback files whose camera-side name carried an "S_" prefix, stored without it;
	// openPlayback and coverTask put the prefix back when they need the camera-side name.
	private Map<String, Boolean> superDownloadMap = new HashMap<>();

	// Binds the layout's views, so it must run after initData has created the services and
	// collections and after the device is resolved; initWithFileType calls it last. The adapter is
	// attached before refresh(true) so the first load result has a grid to fill.
	private void initView() {
		emptyView = (TextView) findViewById(R.id.folder_layout_girdView_emptyview);
		remindTitleView = findViewById(R.id.ll_remind_title);
		intoAlbumButton = (TextView) findViewById(R.id.btn_into_album);
		bottomMenuLayout = findViewById(R.id.bottom_menu_layout);
		gridView = (StickyGridHeadersGridView) findViewById(R.id.gridview);
		dayAdapter = new ItemAdapter();
		gridView.setAdapter(dayAdapter);
		choiceNumsFormat = hostContext.getString(R.string.comm_title_choice_nums);
		intoAlbumButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		intoAlbumButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns to MainActivity with the album shown, clearing activities above it; when
				// both event flags are set the urgent index 2 replaces the snapshot index 1, since
				// the later putExtra on the same key wins.
				Intent it = new Intent(hostContext, MainActivity.class);
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it.putExtra("jac_is_show_album", 1);
				if (snapshotEvent) {
					it.putExtra("jac_show_album_index", 1);
				}
				if (urgentEvent) {
					it.putExtra("jac_show_album_index", 2);
				}
				AlbumListDisplay.this.hostContext.startActivity(it);
			}
		});

		// Shows the capped first pass and schedules the full one; the bottom menu and download
		// listener are set up after this, so download events from before registration are not
		// seen.
		refresh(true);
		initBottomMenu();
		registerDownloadListener();

		// 事件回放时监听设备状态，异常时关闭操作弹框
		if (fromEvent) {
			// Of the three callbacks only onConnectLost acts; destroy removes this listener from
			// deviceManager.
			deviceListener = new DeviceListener() {
				@Override
				public void onDeviceChanged(CameraDevice dev) {

				}

				@Override
				public void onDeviceEvent(DeviceEvent newEvent) {

				}

				@Override
				public void onConnectLost(boolean reasonRecycleClient) {
					// The dialog work is posted to the view's queue so it runs on the UI thread
					// whatever thread delivers onConnectLost; the toast appears only if a dialog
					// was actually open.
					post(new Runnable() {
						@Override
						public void run() {
							if (operateDialog != null && operateDialog.isShowing()) {
								operateDialog.dismiss();
								operateDialog = null;
								ToastUtils.showLong("网络异常，文件下载失败！");
							}
						}

					});
				}
			};
			deviceManager.addListener(deviceListener);
		}

	}

	// Called after each batch ends, finished or stopped. Except for the cloud album it always
	// turns super download off, then resumes auto download only when no batch is pending, none is
	// active and the device had auto download on. The restart runs one second later on the
	// application's UI handler and queues every listed file except those recorded as downloaded in
	// this session.
	private void startAutoDownload() {
		if (fromCloudAlbum) {
			return;
		}
		VThreadPool.start(new SuperDownloadTask("super_download", device, false));
		if (!tempUnDownList.isEmpty() || cancellingDownload || !autoDownloadEnabled) {
			return;
		}
		setAutoDownload(true);
		VApplication.getApplication().globalUiHanlder.postDelayed(new Runnable() {
			@Override
			public void run() {
				// dayList is read when the delayed runnable fires, so files loaded during the
				// one-second wait are included.
				List<MediaFile> downList = new ArrayList<>(dayList.size());
				downList.addAll(dayList);
				List<MediaFile> downLoadedList = getDownloadedList();
				// removeAll uses MediaFile.equals against the session maps, so only files finished
				// while this view was open are dropped here.
				downList.removeAll(downLoadedList);
				if (downList.isEmpty()) {
					return;
				}
				VLog.v("AlbumListDisplay", "restart auto download, downList = " + downList);
				downloadManager.startDownload(downList);
			}
		}, 1000);
	}

	// Sends the super download on or off request for one device's IP address on a pool thread; the
	// result is only logged, so a failed request leaves no other trace.
	private static final class SuperDownloadTask extends VRunnable {
		CameraDevice device;
		boolean openSuper;

		SuperDownloadTask(String name, CameraDevice dev, boolean openSuper) {
			super(name);
			this.device = dev;
			this.openSuper = openSuper;
		}

		@Override
		public void vrun() {
			boolean result = SdkManager.getInstance().deviceService.setSuperDownload(device.getIpAddr(), openSuper);
			VLog.v("AlbumListDisplay", "isOpenSuperDownload = " + openSuper + ", result = " + result);
		}
	}

	/** 停止缓存*/
	private void stopTempDownload() {
		// Used by the dialog's cancel callback and its back key: it cancels what remains of the
		// batch, clears the batch state and hands control back to auto download.
		downloadManager.cancelDownload(tempUnDownList);
		resetDownloadState();
		startAutoDownload();
	}

	// Ends a batch whose files have all finished or failed, closing the dialog after showing the
	// finish text.
	private void onDownloadFinished() {
		resetDownloadState();
		startAutoDownload();
		dismissOperateDialog(true, getString(R.string.dialog_download_finish_des));
	}

	// Marks a batch as active and stores the flag that keeps onDownloadCancel and onDownloadError
	// from showing a toast for each file.
	private void beginCancelDownload() {
		cancellingDownload = true;
		cancelDownloadSize = 0;
		currentCancelDownloadSize = 0;
		PrefsStore.put("non_toast_cancel_download_tagboolean", true);
	}

	// Returns all batch state to idle and turns per-file toasts back on; tempUnDownList is cleared
	// in place, so every holder of this same list object sees it empty.
	private void resetDownloadState() {
		tempUnDownCount = 0;
		cancelDownloadSize = 0;
		currentCancelDownloadSize = 0;
		cancellingDownload = false;
		tempUnDownList.clear();
		PrefsStore.put("non_toast_cancel_download_tagboolean", false);
	}

	/** 是否所有选择文件都在下载*/
	private boolean isAllSelectedDownloading() {
		// An empty selection counts as all downloading; updateDownMenu only asks after checking
		// the set is not empty.
		Iterator<MediaFile> it = selectedSet.iterator();
		while (it.hasNext()) {
			final MediaFile file = it.next();
			if (!file.isDownloading) {
				return false;
			}
		}
		return true;
	}

	/** 选择的文件中是否有没下载完成*/
	private boolean hasSelectedNotFinished() {
		// An empty selection gives false.
		Iterator<MediaFile> it = selectedSet.iterator();
		while (it.hasNext()) {
			final MediaFile file = it.next();
			if (!file.isDownFinish) {
				return true;
			}
		}
		return false;
	}

	// Sorts fileList in place by createTime ascending (null entries compare equal), rewrites paths
	// in that order and returns the index of the last entry whose localPath equals path, or 0 when
	// none does. With create times 30, 10, 20 and the path of the 20 entry, the order becomes 10,
	// 20, 30 and the result is 1.
	private int sortAndIndexOf(List<MediaFile> fileList, List<String> paths, String path) {
		Collections.sort(fileList, new Comparator<MediaFile>() {
			@Override
			public int compare(MediaFile lhs, MediaFile rhs) {
				if (lhs != null && rhs != null) {
					if (lhs.createTime < rhs.createTime) {
						return -1;
					} else if (lhs.createTime > rhs.createTime) {
						return 1;
					}
				}
				return 0;
			}
		});
		int index = 0;
		paths.clear();
		for (int i = 0; i < fileList.size(); i++) {
			if (fileList.get(i).localPath.equals(path)) {
				index = i;
			}
			paths.add(fileList.get(i).localPath);
		}
		return index;
	}

	private String formatTimeOfDay(long time) {
		return TimeUtils.format(time, "HH:mm:ss", true);
	}

	// Returns the formatted date only when createTime is positive and not after todayStartTime;
	// anything from today or later, or with a zero or negative time, gets the localized "today"
	// string. A null file gives an empty string.
	private String formatItemDate(MediaFile file, String format) {
		if (file == null) {
			return "";
		}
		if (file.createTime <= todayStartTime && file.createTime > 0) {
			return TimeUtils.format(file.createTime, format, true);
		}
		return hostContext.getString(R.string.date_today);
	}

	// Builds the local thumbnail path as directory + thumbName + "/" + thumbName + ".jpg" and
	// returns null until albumDir is known, which only loadDeviceFiles sets. Slave-camera files of
	// an associated device drop everything from the first "_A" of the thumb name and use a folder
	// named after the slave's trimmed bssid under THUMB_ROOT. With autoCreate the folder is
	// created first.
	private String getThumbPath(String fileName, boolean autoCreate) {
		if (albumDir == null) {
			return null;
		}
		String assoPath;
		String geneThumbName = DdsPortUtils.getThumbName(fileName);
		if (device.isAssociateDevice() && MediaFile.isSlaveFile(fileName) && device.getSlaveDevice() != null) {
			geneThumbName = geneThumbName.split("_A")[0];
			assoPath = PathUtils.THUMB_ROOT + FileUtils.forceTrimFileName(device.getSlaveDevice().bssid)
					+ "/";
		} else {
			assoPath = albumDir;
		}
		String fileCoverDir = assoPath + geneThumbName;
		if (autoCreate) {
			FileUtils.createIfNoExists(fileCoverDir);
		}
		return fileCoverDir + "/" + geneThumbName + ".jpg";
	}

	// Static and given the display explicitly so the load tasks can call it. For an empty list it
	// picks the message by list type, then the snapshot, urgent and special-config flags in that
	// order, keeping the previous text if none apply, hides the grid and returns true; a non-empty
	// list returns false and changes nothing, so callers must show the grid themselves.
	private static boolean showEmptyTip(List<MediaFile> list, AlbumListDisplay display) {
		if (list.isEmpty()) {
			if (display.fileListType == -10) {
				display.emptyView.setText("暂无照片");
			} else if (display.fileListType == -20) {
				display.emptyView.setText("暂无视频");
			} else if (display.fileListType == -30) {
				display.emptyView.setText("暂无碰撞事件");
			} else if(display.snapshotEvent) {
				display.emptyView.setText("暂无抓拍事件");
			} else if(display.urgentEvent){
				display.emptyView.setText("暂无碰撞事件");
			} else if(display.specialConfigCam){
				display.emptyView.setText("暂无回放视频");
			}
			display.emptyView.setVisibility(View.VISIBLE);
			display.gridView.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	// Reads the camera's playback list, plus the slave's for an associated device, from
	// playbackManager, sorts it by the entries' natural order and converts entries from the end
	// backwards. A positive limit keeps the last limit entries: with 100 entries and limit 40 it
	// walks indices 99 down to 60, while limit 0 walks all. It also sets albumDir from the crop
	// helper, even when the list is empty, which getThumbPath depends on.
	private Collection<? extends MediaFile> loadDeviceFiles(CameraDevice device, int limit) {
		List masterList = new ArrayList<>();
		masterList.addAll(SdkManager.getInstance().playbackManager.getPlaybackFiles(device));
		if (device.isAssociateDevice()) {
			List slaveList = SdkManager.getInstance().playbackManager.getPlaybackFiles(device.getSlaveDevice());
			VLog.v("AlbumListDisplay", "slaveDevList size" + slaveList.size());
			masterList.addAll(slaveList);
		}
		Collections.sort(masterList);
		List<MediaFile> fileList = new ArrayList<>();
		CropVideoHelper cropVideoHelper = SdkManager.getInstance().playbackManager.getCropHelper(device);
		if (null != cropVideoHelper) {
			albumDir = cropVideoHelper.coverDir;
		}
		if (masterList.isEmpty()) {
			return fileList;
		}
		int beginIndex = 0;
		if (limit > 0 && masterList.size() > limit) {
			beginIndex = masterList.size() - limit;
		}
		for (int i = masterList.size() - 1; i >= beginIndex; i--) {
			PlaybackFile pbFile = (PlaybackFile) masterList.get(i);
			// The time span is divided by the playback rate; entries whose result is zero or less
			// are skipped.
			long duration = (long) ((pbFile.endTime - pbFile.startTime) / pbFile.rate);
			if (duration <= 0) {
				continue;
			}
			CropFileInfo theFile = null;
			// Any name containing "S" is split on "S_"; only when that gives exactly two parts is
			// the second part kept as the file name and remembered in superDownloadMap. Other
			// names with an "S" leave theFile null and are skipped unless the slave check below
			// replaces it.
			if (pbFile.name.contains("S")) {
				String[] arr = pbFile.name.split("S_");
				if (arr.length > 0 && arr.length == 2) {
					String name = arr[1];
					theFile = new CropFileInfo(name, device);
					superDownloadMap.put(name, true);
				}
			} else {
				theFile = new CropFileInfo(pbFile.name, device);
			}

			// Slave-camera files are rebuilt against the slave device with the full original name,
			// overriding the split above.
			if (MediaFile.isSlaveFile(pbFile.name)) {
				theFile = new CropFileInfo(pbFile.name, device.getSlaveDevice());
			}
			if (theFile == null) {
				continue;
			}
			theFile.startTime = pbFile.startTime;
			theFile.endTime = pbFile.endTime;
			theFile.coverPath = getThumbPath(pbFile.name, false);
			String path = PathUtils.getDeviceFilePath(device, 1) + pbFile.name;
			if (MediaFile.isSlaveFile(pbFile.name)) {
				path = PathUtils.getDeviceFilePath(device.getSlaveDevice(), 1) + pbFile.name;

			}
			VLog.v("AlbumListDisplay", "videoFilePath:" + path);
			// Marks the entry finished when the file already exists in the device's local folder,
			// so a tap opens it instead of going to playback.
			if(new File(path).exists()){
				theFile.isDownFinish = true;
			}
			if (duration > 0) {
				// The stored duration is the computed value times 1000.
				theFile.duration = duration * 1000L;
			}
			if (device.isAssociateDevice()) {
				theFile.isAssociateFile = true;
			}
			fileList.add(theFile);
		}
		return fileList;
	}

	// Posts so callers on any thread can update the dialog; nothing happens once the dialog is
	// closed. The title is the batch format filled with the finished and total counts, for example
	// 3 and 5.
	private void updateBatchProgress(final int step, final int finishedCount, final int totalCount) {
		post(new Runnable() {
			@Override
			public void run() {
				if (operateDialog != null && operateDialog.isShowing()) {
					operateDialog.updateProgress(step, MessageFormat.format(getString(R.string.dialog_file_download_batch_title), finishedCount, totalCount));
				}
			}
		});
	}

	// Ignores cache tasks, then finds each holder currently bound to the task's file by local
	// path. Holders come from a snapshot because getView can add to holderSet meanwhile. While a
	// batch is active the dialog is updated too, using how many files have already left
	// tempUnDownList.
	private void onDownloadProgress(DownloadTask downTask) {
		if (downTask.isCacheTask()) {
			return;
		}
		Iterator<ItemHolder> it = dayAdapter.getItemsSnapshot().iterator();
		while (it.hasNext()) {
			final ItemHolder viewHolder = it.next();
			if (viewHolder.mediaFile == null || !downTask.filePath.equals(viewHolder.mediaFile.localPath)){
				continue;
			}
			if (cancellingDownload) {
				updateBatchProgress(downTask.getProgress(), (tempUnDownCount - tempUnDownList.size()), tempUnDownCount);
			}
			viewHolder.progressView.setProgress(downTask.getProgress());
		}
	}

	// Acts for non-cache tasks whose file is bound to a holder; a task whose file is bound to none
	// changes nothing here. In a batch it drops the file from tempUnDownList and either ends the
	// batch or advances the dialog. It then marks the file finished, records it once by name in
	// the map for its kind and file type, and sends code 197892, which makes msgArrival reload the
	// list.
	private void onDownloadFinish(DownloadTask downTask) {
		Iterator<ItemHolder> it = dayAdapter.getItemsSnapshot().iterator();
		while (it.hasNext()) {
			final ItemHolder viewHolder = it.next();
			if (viewHolder.mediaFile == null || !downTask.filePath.equals(viewHolder.mediaFile.localPath) || downTask.isCacheTask()) {
				continue;
			}
			if (cancellingDownload) {
				VLog.v("AlbumListDisplay", "tempUnDownFileList size = " + tempUnDownList.size());
				tempUnDownList.remove(viewHolder.mediaFile);
				VLog.v("AlbumListDisplay", "remove after tempUnDownFileList size = " + tempUnDownList.size());
				if (tempUnDownList.isEmpty()) {
					onDownloadFinished();
				} else {
					updateBatchProgress(0, tempUnDownCount - tempUnDownList.size(), tempUnDownCount);
				}
			}
			viewHolder.progressView.setProgress(100);
			viewHolder.mediaFile.isDownloading = false;
			viewHolder.mediaFile.isDownFinish = true;
			List<MediaFile> downList = null;
			if (viewHolder.mediaFile.isVideo()) {
				// The list is created on first use for a file type and stored only when the file
				// is new; a name already present leaves the map as it was.
				downList = downloadedVideoMap.get(viewHolder.mediaFile.fileType);
				if (downList == null) {
					downList = new ArrayList<>();
				}
				boolean has = false;
				for (MediaFile mediaFile : downList) {
					if (mediaFile.name.equals(viewHolder.mediaFile.name)) {
						has = true;
						break;
					}
				}
				if (!has) {
					downList.add(viewHolder.mediaFile);
					downloadedVideoMap.put(viewHolder.mediaFile.fileType, downList);
				}

			} else {
				downList = downloadedPhotoMap.get(viewHolder.mediaFile.fileType);
				if (downList == null) {
					downList = new ArrayList<>();
				}
				boolean has = false;
				for (MediaFile mediaFile : downList) {
					if (mediaFile.name.equals(viewHolder.mediaFile.name)) {
						has = true;
						break;
					}
				}
				if (!has) {
					downList.add(viewHolder.mediaFile);
					downloadedPhotoMap.put(viewHolder.mediaFile.fileType, downList);
				}
			}
			// Cloud lists redraw at once, since their reload from msgArrival does nothing; other
			// lists are redrawn by that reload.
			if (fromCloudAlbum) {
				dayAdapter.notifyDataSetChanged();
			}
			SdkManager.getInstance().mediaManager.sendMessage(197892, (Object) null);
		}
	}

	// Only finished files are offered. Videos are re-sorted by creation time before launching the
	// player, so the index passed comes from sortAndIndexOf; images keep dayList order and use
	// imgPosition. If the chosen kind has no finished files nothing is launched.
	private void openMediaFile(MediaFile file) {

		List<String> imgList = new ArrayList<>();
		List<String> videoList = new ArrayList<>();
		List<MediaFile> videoFileList = new ArrayList<>();
		int videoPosition = 0;
		int imgPosition = 0;
		Iterator<MediaFile> i = dayList.iterator();
		while (i.hasNext()) {
			MediaFile mediaFile = i.next();
			if (!mediaFile.isDownFinish) {
				// 只打开下载完毕的文件
				continue;
			}
			if (mediaFile.isVideo()) {
				videoList.add(mediaFile.localPath);
				if (mediaFile.equals(file)) {
					videoPosition = videoList.size() - 1;
				}
				videoFileList.add(mediaFile);
			} else {
				imgList.add(mediaFile.localPath);
				if (mediaFile.equals(file)) {
					imgPosition = imgList.size() - 1;
				}
			}
		}

		if (file.isVideo()) {
			int position = sortAndIndexOf(videoFileList, videoList, file.localPath);
			if (videoList.isEmpty()) {
				return;
			}
			String[] res = new String[videoList.size()];
			videoList.toArray(res);
			Intent it = new Intent(hostContext, LocalPlayerActivity.class);
			it.putExtra("extra", res);
			it.putExtra("position", position);
			hostContext.startActivity(it);
		} else {
			if (imgList.isEmpty()) {
				return;
			}
			String[] res = new String[imgList.size()];
			imgList.toArray(res);
			// Images open for a result with request code 0, which needs hostContext to be an
			// Activity.
			Intent it = new Intent(hostContext, ImagePagerActivity.class);
			it.putExtra("imgs_extr", res);
			it.putExtra("img_pos", imgPosition);
			it.putExtra("is_from_cloud_album", fromCloudAlbum);
			((Activity) hostContext).startActivityForResult(it, 0);
		}
	}

	// Opens camera playback for a file not yet downloaded. For an associated device a slave-camera
	// file uses the slave's uuid and bssid, otherwise the device's own. Names recorded in
	// superDownloadMap get their "S_" prefix back, and position 0, the first cell in the grid, is
	// flagged as the newest file.
	private void openPlayback(MediaFile file, int position) {
		Intent pfd = new Intent(hostContext, PlaybackDownOneFileActivity.class);
		CameraDevice theDev = device;
		if (device.isAssociateDevice()) {
			// 可能打开是从机
			if (MediaFile.isSlaveFile(file.name)) {
				pfd.putExtra("extra_uuid", device.getSlaveDevice().uuid);
				theDev = device.getSlaveDevice();
			} else {
				pfd.putExtra("extra_uuid", device.uuid);
			}
		} else {
			pfd.putExtra("extra_uuid", device.uuid);
		}
		pfd.putExtra("extra_bssid", theDev.bssid);
		pfd.putExtra("key_video_cover_url", file.coverPath);
		String fileName = file.name;
		if (superDownloadMap.get(file.name) != null) {
			fileName = "S_" + file.name;
		}
		pfd.putExtra("key_playback_name", fileName);
		pfd.putExtra("key_newest_playback_file", position == 0);
		hostContext.startActivity(pfd);
		VLog.v("AlbumListDisplay", "playback file name = " + file.name + ", position = " + position);
	}

	// Creates a fresh dialog for each batch or delete. Both its cancel callback and the back key
	// call stopTempDownload, and onKey returns false so the dialog's own key handling still runs.
	private void showOperateDialog(String msg) {
		operateDialog = new OperateDialog(hostContext);
		operateDialog.outsideCancelable = true;
		operateDialog.setMax(100);
		operateDialog.setContent(msg);
		operateDialog.setCancelCallback(new VCallBack() {
			@Override
			public Object callBack(Object arg) {
				stopTempDownload();
				return null;
			}
		});
		operateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// 停止缓存
					stopTempDownload();
				}
				return false;
			}
		});
		operateDialog.show();
	}

	// Orders by groupDate string, later strings first, so the result follows the text of the
	// configured date format; a null file or date compares equal to anything.
	private class DateDescComparator implements Comparator<MediaFile> {
		@Override
		public int compare(MediaFile file1, MediaFile file2) {
			if (file1 == null || file2 == null || file1.groupDate == null || file2.groupDate == null) {
				return 0;
			}
			return file2.groupDate.compareTo(file1.groupDate);
		}
	}

	/** 根据日期排序分组*/
	private synchronized void sortAndGroupByDate(List<MediaFile> list) {
		// Each file first gets a display date and a header id: ids are numbered from 1 in the
		// order each yyyy/MM/dd key first appears in the unsorted list, so dates A, B, A get 1, 2,
		// 1, and every file from today shares the "today" key. Synchronized because both load
		// tasks call it from background work; Collections.sort is stable, so files with equal
		// dates keep their query order.
		dayKeyMap.clear();
		int dayIndex = 1;
		for (MediaFile mediaFile : list) {
			mediaFile.groupDate = getGroupDate(mediaFile);

			String dayKey = getDateKey(mediaFile);
			if (!dayKeyMap.containsKey(dayKey)) {
				mediaFile.headerId = dayIndex;
				dayKeyMap.put(dayKey, dayIndex);
				dayIndex++;
			} else {
				mediaFile.headerId = dayKeyMap.get(dayKey);
			}

			// For event lists on a device in associate mode, files not yet flagged become
			// associate files and are written back through the matching DAO, with videos cast to
			// CropFileInfo and images to ImageFile.
			if (fromEvent && !mediaFile.isAssociateFile && device != null && DeviceUtils.isAssociateMode(device)) {
				mediaFile.isAssociateFile = true;
				if (mediaFile.isVideo()) {
					SdkManager.getInstance().mediaManager.videoDao.update((CropFileInfo) mediaFile);
				} else {
					SdkManager.getInstance().mediaManager.imageDao.update((ImageFile) mediaFile);
				}
			}
		}
		Collections.sort(list, new DateDescComparator());
	}

	// Posted so worker callbacks can call it. With delay the finish text is shown before a delayed
	// close; either way the field is cleared so later updates find no dialog.
	private void dismissOperateDialog(final boolean delay, final String msg) {
		post(new Runnable() {
			@Override
			public void run() {
				if (operateDialog != null && operateDialog.isShowing()) {
					if (delay) {
						operateDialog.setFinishText(msg);
						operateDialog.delayDismiss();
					} else {
						operateDialog.dismiss();
					}
					operateDialog = null;
				}
			}
		});
	}

	// Keeps only the part of the configured format before the first space, so "yyyy-MM-dd HH:mm"
	// groups by "yyyy-MM-dd"; an empty result falls back to "yyyy/MM/dd".
	private String getGroupDate(MediaFile file) {
		String dateFormat = FeatureChecks.dateConfig.getDateFormat();
		String[] arrays = dateFormat.split(" ");
		if (arrays.length > 0) {
			dateFormat = arrays[0];
		}
		if (StringUtils.isEmpty(dateFormat)) {
			dateFormat = "yyyy/MM/dd";
		}
		return formatItemDate(file, dateFormat);
	}

	// A fixed pattern keeps header grouping independent of the display format.
	private String getDateKey(MediaFile file) {
		return formatItemDate(file, "yyyy/MM/dd");
	}

	// Resets progress to -1 and clears isDownloading for the cancelled file's holder. While auto
	// download is being paused for a batch, the cancel counter advances once per holder visited,
	// before the path check, and both counters return to 0 when it reaches cancelDownloadSize. A
	// toast names the file unless a batch has turned per-file toasts off.
	private void onDownloadCancel(DownloadTask downTask) {
		Iterator<ItemHolder> it = dayAdapter.getItemsSnapshot().iterator();
		while (it.hasNext()) {
			final ItemHolder viewHolder = it.next();
			if (device != null && cancellingDownload && cancelDownloadSize != 0 && autoDownloadEnabled) {
				currentCancelDownloadSize += 1;
				if (currentCancelDownloadSize >= cancelDownloadSize) {
					currentCancelDownloadSize = 0;
					cancelDownloadSize = 0;
				}
				VLog.v("AlbumListDisplay", "currentCancelDownloadSize = " + currentCancelDownloadSize + ", cancelDownloadSize = " + cancelDownloadSize);
			}
			if (viewHolder.mediaFile == null || !downTask.filePath.equals(viewHolder.mediaFile.localPath)) {
				continue;
			}

			viewHolder.progressView.setProgress(-1);
			viewHolder.mediaFile.isDownloading = false;
			VLog.v("AlbumListDisplay", "download cancel");
		}
		boolean doCancelDownload = (Boolean) PrefsStore.get(
				"non_toast_cancel_download_tagboolean", false);
		if (!doCancelDownload) {
			ToastUtils.showShort(MessageFormat.format(hostContext.getString(R.string.download_msg_cancel_down_success), FileUtils.getFileName(downTask.filePath)));
		}
	}

	/** 设置自动缓存*/
	private void setAutoDownload(boolean enable) {
		// Sets autoDownload on every known device and on the first slave of each device that has
		// slaves; a missing or empty device list changes nothing.
		DeviceService deviceService = SdkManager.getInstance().deviceService;
		if (deviceService.getDevices() == null || deviceService.getDevices().size() <= 0) {
			return;
		}
		for (CameraDevice item : deviceService.getDevices()) {
			item.autoDownload = enable;
			if (item.hasSlaveList()) {
				item.slaveDevices.get(0).autoDownload = enable;
			}
		}
	}

	// Mirrors the batch part of onDownloadFinish: a failed file leaves tempUnDownList and the
	// batch ends when the list empties, so an error cannot stall the dialog. The file is not
	// marked finished and its progress shows -1.
	private void onDownloadError(DownloadTask downTask) {
		Iterator<ItemHolder> it = dayAdapter.getItemsSnapshot().iterator();
		while (it.hasNext()) {
			final ItemHolder viewHolder = it.next();
			if (viewHolder.mediaFile == null || !downTask.filePath.equals(viewHolder.mediaFile.localPath)) {
				continue;
			}
			if (cancellingDownload) {
				tempUnDownList.remove(viewHolder.mediaFile);
				if (tempUnDownList.isEmpty()) {
					onDownloadFinished();
				} else {
					updateBatchProgress(0, tempUnDownCount - tempUnDownList.size(), tempUnDownCount);
				}
			}
			viewHolder.progressView.setProgress(-1);
		}
		boolean doCancelDownload = (Boolean) PrefsStore.get(
				"non_toast_cancel_download_tagboolean", false);
		if (!doCancelDownload) {
			ToastUtils.showShort(MessageFormat.format(hostContext.getString(R.string.download_msg_fiel_down_error), FileUtils.getFileName(downTask.filePath)));
		}
	}

	/** 所有未下载的文件*/
	private List<MediaFile> getAllUnDownFinishList() {
		// Unfinished files across the whole list, in dayList order; updateDownMenu compares
		// selection counts against its size.
		List<MediaFile> downList = new ArrayList<>();
		Iterator<MediaFile> it = dayList.iterator();
		while (it.hasNext()) {
			final MediaFile file = it.next();
			if (!file.isDownFinish) {
				downList.add(file);
			}
		}
		return downList;
	}

	/** 获得所有下载中的文件数量*/
	private int getAllfileDownloadingSize() {
		// Counts listed files with isDownloading set; the flag is refreshed from downloadManager
		// each time a cell is bound.
		int size = 0;
		Iterator<MediaFile> it = dayList.iterator();
		while (it.hasNext()) {
			final MediaFile file = it.next();
			if (file.isDownloading) {
				size++;
			}
		}
		return size;
	}

	/** 所有已下载的文件*/
	private List<MediaFile> getDownloadedList() {
		// Gathers files recorded as finished in this session under file types 1 and 0 only;
		// entries under any other file type are not included.
		List<MediaFile> downloadFinishList = new ArrayList<>();
		List<MediaFile> photoA = downloadedPhotoMap.get(1);
		List<MediaFile> photoS = downloadedPhotoMap.get(0);
		List<MediaFile> videoA = downloadedVideoMap.get(1);
		List<MediaFile> videoS = downloadedVideoMap.get(0);
		if (photoA != null && !photoA.isEmpty()) {
			downloadFinishList.addAll(photoA);
		}
		if (photoS != null && !photoS.isEmpty()) {
			downloadFinishList.addAll(photoS);
		}
		if (videoA != null && !videoA.isEmpty()) {
			downloadFinishList.addAll(videoA);
		}
		if (videoS != null && !videoS.isEmpty()) {
			downloadFinishList.addAll(videoS);
		}
		VLog.v("AlbumListDisplay", "downloaded list size = " + downloadFinishList.size());
		return downloadFinishList;
	}

	/** 获得选中文件中下载中的数量*/
	private int getDownloadingSize() {
		// Counts selected files with isDownloading set.
		int size = 0;
		Iterator<MediaFile> it = selectedSet.iterator();
		while (it.hasNext()) {
			final MediaFile file = it.next();
			if (file.isDownloading) {
				size++;
			}
		}
		return size;
	}

	/** 获得设备远程文件的数量，如果有从机则是主机+从机的总和*/
	private int getRemoteFileNum() {
		// Sum of remoteFileNum for the device and its slave, or 0 without a device; onDownClick
		// treats 0 as nothing to download.
		if (device == null) {
			return 0;
		}
		CameraDevice associateDevice = device.getSlaveDevice();
		if (associateDevice == null) {
			return device.remoteFileNum;
		}
		return device.remoteFileNum + associateDevice.remoteFileNum;
	}

	/** 获得选择但未下载完成的文件*/
	private List<MediaFile> getSelectUnDownFinishList() {
		// Selected files not yet finished, in the set's iteration order.
		List<MediaFile> undownSelectList = new ArrayList<>();
		Iterator<MediaFile> it = selectedSet.iterator();
		while (it.hasNext()) {
			final MediaFile file = it.next();
			if (!file.isDownFinish) {
				undownSelectList.add(file);
			}
		}
		return undownSelectList;
	}

	// Creates fresh services and empty collections, so calling it again discards the list,
	// selection, batch and session maps. todayStartTime is taken once here and not refreshed while
	// the view lives.
	private void initData() {
		// 初始化
		dataManager = SdkManager.getInstance().mediaManager;
		deviceManager = SdkManager.getInstance().connectService.netManager;
		downloadManager = dataManager.downloadManager;
		dayList = new ArrayList<>();
		selectedSet = new HashSet<>();
		tempUnDownList = new ArrayList<>();
		downloadedPhotoMap = new SparseArray<>();
		downloadedVideoMap = new SparseArray<>();

		todayStartTime = TimeUtils.weeHours(new Date(), 0).getTime();
		itemWidth = getResources().getDisplayMetrics().widthPixels / 3;
		itemHeight = getResources().getDisplayMetrics().widthPixels / 3;
	}

	// First load pass: loadTop builds a list capped at 40 per query, or 100 for the cloud album,
	// and onPost hands it to showInitResult.
	static private class InitDataTask extends WeakRefTask<AlbumListDisplay> {
		InitDataTask(AlbumListDisplay owner) {
			super(owner);
		}

		@Override
		protected Object onBackground(Object data) {
			return loadTop(data);
		}

		@Override
		protected void onPost(Object result) {
			showInitResult((List<MediaFile>) result);
		}

		/**
		 * Branches are tried in order: delete mode, cloud album, event lists, special-config
		 * camera, the -10, -20 and -30 selectors, and otherwise the album id. An event list can be
		 * both snapshot and urgent, in which case both groups are appended. Each query runs for
		 * the device's album and, when valid, the slave album. For a special-config camera it asks
		 * for fresh playback lists but reads whatever playbackManager holds at that moment.
		 */
		protected List<MediaFile> loadTop(Object data) {
			AlbumListDisplay owner = ownerRef.get();
			List list = new ArrayList<>();
			if (owner.deleteMode) {
				if (owner.deleteModeType == 0) {
					list.addAll(owner.dataManager.imageDao.queryTopSize(40));
				} else {
					list.addAll(owner.dataManager.videoDao.queryTopSize(40));
				}
			} else if(owner.fromCloudAlbum){
				// Passes 7 for urgent lists and 22 for all others; the full pass repeats the call
				// with 3000 in place of 100.
				list.addAll(SdkManager.getInstance().cloudAlbumService.queryFiles(
						owner.device, 
						owner.urgentEvent ? 7 : 22,
						1, 
						100));
			} else if (owner.fromEvent) {
				if (owner.snapshotEvent) {
					int[] fileType = { 1, 7 };
					list.addAll(owner.dataManager.imageDao.queryTopSizeByAlbumIdAndType(
							owner.fileListType, 40, fileType));
					VLog.v("AlbumListDisplay", "111 queryTopSizeByAlbumIdAndType mlist.size = " + list.size());
					if (MediaHelper.isValidAlbumId(owner.associateDevId, true)) {
						list.addAll(owner.dataManager.imageDao.queryTopSizeByAlbumIdAndType(
								owner.associateDevId, 40, fileType));
					}
					list.addAll(owner.dataManager.videoDao.queryTopSizeByAlbumIdAndType(owner.fileListType, 40, fileType));
					VLog.v("AlbumListDisplay", "222 queryTopSizeByAlbumIdAndType mlist.size = " + list.size());
					if (MediaHelper.isValidAlbumId(owner.associateDevId, true)) {
						list.addAll(owner.dataManager.videoDao.queryTopSizeByAlbumIdAndType(owner.associateDevId, 40, fileType));
					}
				}
				if (owner.urgentEvent) {
					int[] fileType = { 0, 8 };
					list.addAll(owner.dataManager.imageDao.queryTopSizeByAlbumIdAndType(owner.fileListType, 40, fileType));
					VLog.v("AlbumListDisplay", "333 queryTopSizeByAlbumIdAndType mlist.size = " + list.size());
					if (MediaHelper.isValidAlbumId(owner.associateDevId, true)) {
						list.addAll(owner.dataManager.imageDao.queryTopSizeByAlbumIdAndType(owner.associateDevId, 40, fileType));
					}
					list.addAll(owner.dataManager.videoDao.queryTopSizeByAlbumIdAndType(owner.fileListType, 40, fileType));
					VLog.v("AlbumListDisplay", "444 queryTopSizeByAlbumIdAndType mlist.size = " + list.size());
					if (MediaHelper.isValidAlbumId(owner.associateDevId, true)) {
						list.addAll(owner.dataManager.videoDao.queryTopSizeByAlbumIdAndType(owner.associateDevId, 40, fileType));
					}
				}
			} else if (owner.specialConfigCam) {
				SdkManager.getInstance().playbackManager.queryPlaybackList(owner.device);	
				if(owner.device.isAssociateDevice()){
					CommandSender.sendCommand(owner.device.getSlaveDevice(), CommandType.PLAYBACK_FILE_LIST_QUERY_POST_CAM,
						null);
				}
				list.addAll(owner.loadDeviceFiles(owner.device, 40));
			} else if (owner.fileListType == -10) {
				int[] fileType = { 0 };
				list.addAll(owner.dataManager.imageDao.queryTopSizeByType(40, fileType));
			} else if (owner.fileListType == -20) {
				int[] fileType = { 0 };
				list.addAll(owner.dataManager.videoDao.queryTopSizeByType(40, fileType));
			} else if (owner.fileListType == -30) {
				list.addAll(owner.dataManager.imageDao.queryTopSizeByState(0, 40));
				list.addAll(owner.dataManager.videoDao.queryTopSizeByState(0, 40));
			} else {
				list.addAll(owner.dataManager.imageDao.queryTopSizeByAlbumId(owner.fileListType, 40));
				if (MediaHelper.isValidAlbumId(owner.associateDevId, true)) {
					VLog.v("AlbumListDisplay", "imageDao.queryTopSizeByAlbumId associateDev");
					list.addAll(owner.dataManager.imageDao.queryTopSizeByAlbumId(owner.associateDevId, 40));
				}
				list.addAll(owner.dataManager.videoDao.queryTopSizeByAlbumId(owner.fileListType, 40));
				if (MediaHelper.isValidAlbumId(owner.associateDevId, true)) {
					VLog.v("AlbumListDisplay", "videoDao.queryTopSizeByAlbumId associateDev");
					list.addAll(owner.dataManager.videoDao.queryTopSizeByAlbumId(owner.associateDevId, 40));
				}
			}
			owner.sortAndGroupByDate(list);
			return list;
		}

		/**
		 * Stops if the owner is gone or destroyed. An empty result shows the empty view without
		 * setting its text and leaves dayList unchanged. Otherwise the adapter is invalidated
		 * before dayList is swapped and notified after, and the adapter's notifyDataSetChanged
		 * reruns the empty check.
		 */
		protected void showInitResult(List<MediaFile> result) {
			VLog.v("AlbumListDisplay", "init mList size=" + result.size());
			AlbumListDisplay owner = ownerRef.get();
			if (owner == null || owner.destroyed) {
				return;
			}
			if (result.isEmpty()) {
				owner.emptyView.setVisibility(View.VISIBLE);
				owner.gridView.setVisibility(View.GONE);
				return;
			}
			owner.emptyView.setVisibility(View.GONE);
			owner.gridView.setVisibility(View.VISIBLE);
			owner.dayAdapter.notifyDataSetInvalidated();
			owner.dayList = result;
			owner.dayAdapter.notifyDataSetChanged();
		}
	}

	// Full load pass with the same branches as InitDataTask but without the caps.
	static private class LoadDataTask extends WeakRefTask<AlbumListDisplay> {
		LoadDataTask(AlbumListDisplay owner) {
			super(owner);
		}

		@Override
		protected Object onBackground(Object data) {
			return loadAll(data);
		}

		@Override
		protected void onPost(Object result) {
			showLoadResult((List<MediaFile>) result);
		}

		/**
		 * Event lists here query only type 1 (snapshot) or type 0 (urgent), unlike the first pass,
		 * and first add the session download maps for the same type so files finished while the
		 * view is open are included.
		 */
		protected List<MediaFile> loadAll(Object data) {
			AlbumListDisplay owner = ownerRef.get();
			List list = new ArrayList<>();
			if (owner.deleteMode) {
				if (owner.deleteModeType == 0) {
					list.addAll(owner.dataManager.imageDao.queryAll());
				} else {
					list.addAll(owner.dataManager.videoDao.queryAll());
				}
			}else if(owner.fromCloudAlbum){
				list.addAll(SdkManager.getInstance().cloudAlbumService.queryFiles(
						owner.device, 
						owner.urgentEvent ? 7 : 22,
						1, 
						3000));
			} else if (owner.fromEvent) {
				if (owner.snapshotEvent) {
					int[] fileType = { 1 };
					List<MediaFile> localFileList = owner.downloadedPhotoMap.get(1);
					if (localFileList != null && !localFileList.isEmpty()) {
						list.addAll(localFileList);
					}
					VLog.v("AlbumListDisplay", "000 queryImageByAlbumIdAndType mlist.size = " + list.size());
					list.addAll(owner.dataManager.imageDao.queryByAlbumIdAndType(owner.fileListType, fileType));
					if (MediaHelper.isValidAlbumId(owner.associateDevId, true)) {
						list.addAll(owner.dataManager.imageDao.queryByAlbumIdAndType(owner.associateDevId, fileType));
					}
					VLog.v("AlbumListDisplay", "111 queryImageByAlbumIdAndType mlist.size = " + list.size());
					localFileList = owner.downloadedVideoMap.get(1);
					if (localFileList != null && !localFileList.isEmpty()) {
						list.addAll(localFileList);
					}
					VLog.v("AlbumListDisplay", "222 queryImageByAlbumIdAndType mlist.size = " + list.size());
					list.addAll(owner.dataManager.videoDao.queryByAlbumIdAndType(owner.fileListType, fileType));
					if (MediaHelper.isValidAlbumId(owner.associateDevId, true)) {
						list.addAll(owner.dataManager.videoDao.queryByAlbumIdAndType(owner.associateDevId, fileType));
					}
				}
				if (owner.urgentEvent) {
					int[] fileType = { 0 };
					List<MediaFile> localFileList = owner.downloadedPhotoMap.get(0);
					if (localFileList != null && !localFileList.isEmpty()) {
						list.addAll(localFileList);
					}
					list.addAll(owner.dataManager.imageDao.queryByAlbumIdAndType(owner.fileListType, fileType));
					if (MediaHelper.isValidAlbumId(owner.associateDevId, true)) {
						list.addAll(owner.dataManager.imageDao.queryByAlbumIdAndType(owner.associateDevId, fileType));
					}
					localFileList = owner.downloadedVideoMap.get(0);
					if (localFileList != null && !localFileList.isEmpty()) {
						list.addAll(localFileList);
					}
					list.addAll(owner.dataManager.videoDao.queryByAlbumIdAndType(owner.fileListType, fileType));
					if (MediaHelper.isValidAlbumId(owner.associateDevId, true)) {
						list.addAll(owner.dataManager.videoDao.queryByAlbumIdAndType(owner.associateDevId, fileType));
					}
				}
			} else if (owner.specialConfigCam) {
				// Limit 0 converts every playback entry.
				list.addAll(owner.loadDeviceFiles(owner.device, 0));
			} else if (owner.fileListType == -10) {
				int[] fileType = { 0 };
				list.addAll(owner.dataManager.imageDao.queryByType(fileType));
			} else if (owner.fileListType == -20) {
				int[] fileType = { 0 };
				list.addAll(owner.dataManager.videoDao.queryByType(fileType));
			} else if (owner.fileListType == -30) {
				list.addAll(owner.dataManager.imageDao.queryByState(0));
				list.addAll(owner.dataManager.videoDao.queryByState(0));
			} else {
				list.addAll(owner.dataManager.imageDao.queryAllByAlbumId(owner.fileListType));
				if (MediaHelper.isValidAlbumId(owner.associateDevId, true)) {
					VLog.v("AlbumListDisplay", "imageDao.queryAllByAlbumId associateDev");
					list.addAll(owner.dataManager.imageDao.queryAllByAlbumId(owner.associateDevId));
				}
				list.addAll(owner.dataManager.videoDao.queryAllByAlbumId(owner.fileListType));
				if (MediaHelper.isValidAlbumId(owner.associateDevId, true)) {
					VLog.v("AlbumListDisplay", "videoDao.queryAllByAlbumId associateDev");
					list.addAll(owner.dataManager.videoDao.queryAllByAlbumId(owner.associateDevId));
				}
			}
			owner.sortAndGroupByDate(list);
			return list;
		}

		/**
		 * Uses showEmptyTip so an empty result gets its message; dayList is then left as it was
		 * while the grid is hidden. A non-empty result is swapped in between the invalidate and
		 * change notifications.
		 */
		protected void showLoadResult(List<MediaFile> result) {
			VLog.v("AlbumListDisplay", "LoadDataTask mList size=" + result.size());
			AlbumListDisplay owner = ownerRef.get();
			if (showEmptyTip(result, owner)) {
				return;
			}
			owner.emptyView.setVisibility(View.GONE);
			owner.gridView.setVisibility(View.VISIBLE);
			owner.dayAdapter.notifyDataSetInvalidated();
			owner.dayList = result;
			owner.dayAdapter.notifyDataSetChanged();
		}
	}

	// Each constructor inflates the shared layout into this view; nothing else is set up until
	// handleIntent or initWithFileType runs.
	public AlbumListDisplay(Context context) {
		super(context);
		this.hostContext = context;
		inflate(context, R.layout.album_day_list_view_content_layout, this);
	}

	public AlbumListDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.hostContext = context;
		inflate(context, R.layout.album_day_list_view_content_layout, this);
	}

	public AlbumListDisplay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.hostContext = context;
		inflate(context, R.layout.album_day_list_view_content_layout, this);
	}

	// Runs one batch download. onPreExecute shows the dialog and marks the batch active and,
	// unless the list is local, there is no device or auto download is off, turns auto download
	// off and cancels it. After a 500 ms wait off the UI thread, showDownloadResult starts the
	// batch.
	static private class DownloadAsyncTask extends AsyncTask<Object, Void, Void> {
		private AlbumListDisplay owner;

		DownloadAsyncTask(AlbumListDisplay owner) {
			this.owner = new WeakReference<>(owner).get();
		}

		@Override
		protected Void doInBackground(Object... params) {
			return startPendingDownload(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showDownloadResult(result);
		}

		protected Void startPendingDownload(Object... params) {
			VThreadUtil.sleep(500);
			return null;
		}

		/**
		 * Drops files recorded as finished in this session from the batch. If none remain the
		 * batch ends: onDownloadFinished posts a delayed close with the finish text, which runs
		 * first and clears the field, so the following immediate dismiss finds no dialog.
		 * Otherwise it records the batch size, shows 0 of N, turns super download on for camera
		 * lists, starts the downloads and sends message 327684 with false.
		 */
		protected void showDownloadResult(Void result) {
			super.onPostExecute(result);
			List<MediaFile> downloadedList = owner.getDownloadedList();
			owner.tempUnDownList.removeAll(downloadedList);
			if (owner.tempUnDownList == null || owner.tempUnDownList.isEmpty()) {
				VLog.v("AlbumListDisplay", "all file is downloaded, close operate dialog");
				owner.onDownloadFinished();
				owner.dismissOperateDialog(false, "");
			} else {
				owner.tempUnDownCount = owner.tempUnDownList.size();
				owner.updateBatchProgress(0, 0, owner.tempUnDownList.size());
				// 开启超级下载
				if (!owner.fromCloudAlbum) {
					VThreadPool.start(new SuperDownloadTask("super_download", owner.device, true));
				}
				VLog.v("AlbumListDisplay", "tempUnDownFileList:" + owner.tempUnDownList.size());
				owner.downloadManager.startDownload(owner.tempUnDownList);
				SdkManager.getInstance().msgService.notifyMessage(327684, false);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			owner.showOperateDialog(MessageFormat.format(
					owner.getString(R.string.dialog_operate_file_des),
					owner.getString(R.string.dialog_operate_file_download)));
			owner.beginCancelDownload();
			// Local albums, a missing device or disabled auto download leave auto download
			// untouched.
			if (owner.fromLocalAlbum || owner.device == null || !owner.autoDownloadEnabled) {
				return;
			}
			owner.setAutoDownload(false);
			// One cancel callback is expected per listed file; onDownloadCancel counts them.
			owner.cancelDownloadSize = owner.dayList.size();
			owner.downloadManager.cancelAutoDownload(owner.device);
		}
	}

	// Holds one cell's views and its bound file; mediaFile and position change whenever getView
	// rebinds the cell. Its three tasks belong to the view's task group, so destroy stops them
	// all.
	public class ItemHolder {
		public ImageView srCover;
		public ImageView videoTag;
		TextView durationText;
		ImageView coverImage;
		ImageView selectTag;
		ImageView typeIcon;
		TextView timeText;
		RelativeLayout itemLayout;
		View selectMask;
		SimpleDownProgress progressView;
		View downloadIcon;
		int position;
		MediaFile mediaFile;
		String taskGroupName;
		/**
		 * Reads the real duration from the downloaded video; a failure or a non-positive value
		 * keeps the stored duration, and the text comes from getDurationText either way.
		 */
		private VItemTask<CropFileInfo, String> durationTask = new VItemTask(taskGroupNameValue) {
			protected String loadDuration(CropFileInfo fileinfo) {
				long duration;
				try {
					duration = VideoFrameUtils.getVideoDuration(fileinfo.localPath);
				} catch (Exception e) {
					VLog.e("AlbumListDisplay", e);
					duration = -1;
				}
				if (duration > 0) {
					fileinfo.duration = duration;
				}
				return fileinfo.getDurationText();
			}

			protected void showDuration(String result) {
				durationText.setText(result);
			}

			@Override
			protected Object doBackground(Object arg) {
				return loadDuration((CropFileInfo) arg);
			}

			@Override
			protected void doPost(Object arg) {
				showDuration((String) arg);
			}
		};

		/**
		 * Finds a cover to show. Cloud files use an existing local cover or, for images, the
		 * remote URL. Special-config files use an existing cover or the thumbnail from
		 * getThumbPath under the camera-side name, storing it on success. Other files rebuild
		 * their cover path and use it only if it exists. A null result clears the image.
		 */
		private VItemTask<MediaFile, String> coverTask = new VItemTask(taskGroupNameValue) {
			protected String loadCoverPath(MediaFile file) {
				if (file == null || file.localPath == null) {
					return null;
				}
				if (fromCloudAlbum) {
					if (new File(file.coverPath).exists()) {
						return file.coverPath;
					}
					if (file instanceof ImageFile) {
						return ((ImageFile) file).remoteUrl;
					}
					return null;
				}
				if (specialConfigCam) {
					if (new File(file.coverPath).exists()) {
						return file.coverPath;
					}
					String fileCoverPath = getThumbPath(superDownloadMap.get(file.name) != null
							? "S_" + file.name : file.name, false);
					if (fileCoverPath != null && new File(fileCoverPath).exists()) {
						file.coverPath = fileCoverPath;
						return file.coverPath;
					}
					return null;
				}
				file.buildCoverPath();
				if (new File(file.coverPath).exists()) {
					return file.coverPath;
				}
				return null;
			}

			protected void showCover(String result) {
				if (result != null) {
					// Nothing is loaded while the host activity is finishing, and the current
					// image is left as it is.
					if (hostContext instanceof Activity) {
						if (((Activity) hostContext).isFinishing()) {
							return;
						}
					}
					// Glide picks the disk cache strategy for each load.
					RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
					Glide.with(hostContext).load(result).apply(options).into(coverImage);
				} else {
					try {
						VLog.v("AlbumListDisplay", "fileCoverImg is null");
						coverImage.setImageDrawable(null);
					} catch (Exception e) {
						VLog.e("AlbumListDisplay", e);
					}
				}
			}

			@Override
			protected Object doBackground(Object arg) {
				return loadCoverPath((MediaFile) arg);
			}

			@Override
			protected void doPost(Object arg) {
				showCover((String) arg);
			}
		};

		/**
		 * Shows whether a video carries sport data. doPre shows the cached answer from thumbMap at
		 * once; the background step checks the cache again and otherwise queries DdsSportHelper,
		 * treating a negative result as no data; doPost stores positive answers in thumbMap and
		 * sets the tag.
		 */
		private VItemTask<CropFileInfo, CropFileInfo> tagTask = new VItemTask(taskGroupNameValue) {

			protected void showCachedTag(CropFileInfo file) {
				if (file != null) {
					if (thumbMap.containsKey(file.localPath) && thumbMap.get(file.localPath)) {
						videoTag.setVisibility(View.VISIBLE);
						file.hasThumb = true;
					} else {
						videoTag.setVisibility(View.INVISIBLE);
					}
				}
			}

			protected CropFileInfo checkTag(CropFileInfo file) {
				if (file == null) {
					return null;
				}
				if (hasThumbTag(file.localPath)) {
					file.hasThumb = true;
					return file;
				}
				file.hasThumb = DdsSportHelper.querySportData(file) < 0 ? false : true;
				return file;
			}

			protected void showTag(CropFileInfo file) {
				if (file == null) {
					videoTag.setVisibility(View.INVISIBLE);
					return;
				}
				if (file.hasThumb) {
					synchronized (thumbMap) {
						thumbMap.put(file.localPath, true);
					}
				}
				videoTag.setVisibility(file.hasThumb ? View.VISIBLE : View.INVISIBLE);
			}

			@Override
			protected Object doBackground(Object arg) {
				return checkTag((CropFileInfo) arg);
			}

			@Override
			protected void doPost(Object arg) {
				showTag((CropFileInfo) arg);
			}

			@Override
			protected void doPre(Object arg) {
				showCachedTag((CropFileInfo) arg);
			}
		};

		/**
		 * Keeps the group name; the tasks themselves use the outer taskGroupNameValue.
		 */
		public ItemHolder(String group) {
			this.taskGroupName = group;
		}
	}

	private static class HeaderHolder {
		TextView dateText;
	}

	/** 文件网格适配器*/
	private class ItemAdapter extends BaseAdapter implements
			StickyGridHeadersSimpleAdapter {
		/**
		 * Grid adapter whose holderSet keeps every holder getView has created; download handlers
		 * scan it to find cells bound to a task's file.
		 */
		private HashSet<ItemHolder> holderSet = new HashSet<ItemHolder>();
		private int headerTopOffset, headerBottomOffset;
		private int headerHeight;

		/**
		 * Margins of 25 dp and 15 dp converted to pixels for the time label.
		 */
		private ItemAdapter() {
			headerTopOffset = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
			headerBottomOffset = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
		}

		/**
		 * Copies holderSet so handlers can iterate while getView adds holders.
		 */
		private List<ItemHolder> getItemsSnapshot() {
			List<ItemHolder> snapshot = new ArrayList<>();
			snapshot.addAll(holderSet);
			return snapshot;
		}

		/**
		 * Makes the cell and cover square at itemWidth by itemHeight. The first cell with a time
		 * label is measured unconstrained once, and the label's top margin is -(measured -
		 * itemHeight) + top offset: a measured 400 with a 360 cell and a 75 px offset gives 35.
		 */
		private void adjustItemLayout(View convertView, ItemHolder viewHolder) {
			ViewGroup.LayoutParams params = viewHolder.itemLayout.getLayoutParams();
			params.width = itemWidth;
			params.height = itemHeight;
			viewHolder.itemLayout.setLayoutParams(params);
			params = viewHolder.coverImage.getLayoutParams();
			params.width = itemWidth;
			params.height = itemHeight;
			viewHolder.coverImage.setLayoutParams(params);
			if (viewHolder.timeText != null) {
				if (headerHeight == 0) {
					convertView.measure(0, 0);
					headerHeight = convertView.getMeasuredHeight();
				}
				LinearLayout.LayoutParams timeParams = (LinearLayout.LayoutParams) viewHolder.timeText.getLayoutParams();
				timeParams.topMargin = -(headerHeight - itemHeight) + headerTopOffset;
				timeParams.bottomMargin = headerBottomOffset;
				viewHolder.timeText.setLayoutParams(timeParams);
			}
		}

		/**
		 * In select mode the tag shows selected or not, with the mask only outside event lists;
		 * outside select mode the tag is hidden and special-config cells show the download icon
		 * when finished. Event lists then show the icon exactly when the file is finished,
		 * overriding the rest.
		 */
		private void updateSelectState(ItemHolder viewHolder, final MediaFile file) {
			if (selectMode) {
				viewHolder.selectTag.setVisibility(View.VISIBLE);
				if (selectedSet.contains(file)) {
					viewHolder.selectTag.setBackgroundResource(R.drawable.ic_file_selected);
					if (!fromEvent) {
						viewHolder.selectMask.setVisibility(View.VISIBLE);
					}
				} else {
					viewHolder.selectTag.setBackgroundResource(R.drawable.ic_file_unselected);
					viewHolder.selectMask.setVisibility(View.GONE);
				}
			} else {
				if (specialConfigCam && viewHolder.mediaFile.isDownFinish) {
					viewHolder.downloadIcon.setVisibility(View.VISIBLE);
				} else if (specialConfigCam) {
					viewHolder.downloadIcon.setVisibility(View.GONE);
				}
				viewHolder.selectTag.setVisibility(View.GONE);
			}
			if (fromEvent) {
				viewHolder.downloadIcon.setVisibility(file.isDownFinish ? View.VISIBLE : View.GONE);
			}
		}

		/**
		 * Finished files show 100. Otherwise isDownloading is refreshed from downloadManager; a
		 * running download shows its task's progress, or 0 if no task object is found, and
		 * anything else shows -1, the value the handlers also use for not downloading.
		 */
		private void updateProgress(ItemHolder viewHolder, final MediaFile file) {
			if (file.isDownFinish) {
				viewHolder.progressView.setProgress(100);
			} else {
				file.isDownloading = downloadManager.isDownloading(file);
				if (file.isDownloading) {
					DownloadTask downTask = downloadManager.getTask(file);
					viewHolder.progressView.setProgress(downTask == null ? 0
							: downTask.getProgress());
				} else {
					viewHolder.progressView.setProgress(-1);
				}
			}
		}

		@Override
		public int getCount() {
			return dayList.size();
		}

		public MediaFile getFile(int position) {
			return dayList.get(position);
		}

		@Override
		public Object getItem(int position) {
			return getFile(position);
		}

		@Override
		public long getItemId(int position) {
			return getFile(position).id;
		}

		@Override
		public long getHeaderId(int position) {
			// Header ids come from sortAndGroupByDate, so cells of the same day share one sticky
			// header.
			return dayList.get(position).headerId;
		}

		/**
		 * Reuses the header view through its tag; the text is the display date of the file at
		 * position.
		 */
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			HeaderHolder holder = null;
			if (view == null) {
				holder = new HeaderHolder();
				view = inflate(hostContext, R.layout.album_day_list_view_head_layout, null);
				holder.dateText = (TextView) view.findViewById(R.id.date_tv);
				view.setTag(holder);
			} else {
				holder = (HeaderHolder) view.getTag();
			}
			MediaFile file = dayList.get(position);
			holder.dateText.setText(file.groupDate);
			return view;
		}

		/**
		 * Inflates a cell only when none is recycled, adding its holder to holderSet and wiring
		 * the shared click listeners; recycled cells are rebound to the file at position.
		 * Special-config cells hide progress and select tag, others refresh progress. Cover,
		 * duration and tag loading go through the holder's tasks.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ItemHolder holder = null;
			if (view == null) {
				holder = new ItemHolder(taskGroupNameValue);
				holderSet.add(holder);
				view = inflate(hostContext, R.layout.album_grid_list_item, null);
				holder.timeText = (TextView) view.findViewById(R.id.tv_time);
				holder.downloadIcon = view.findViewById(R.id.iv_file_item_download);
				holder.itemLayout = (RelativeLayout) view.findViewById(R.id.item_image_layout);
				holder.coverImage = (ImageView) view.findViewById(R.id.file_cover_img);
				holder.progressView = (SimpleDownProgress) view.findViewById(R.id.down_progress);
				holder.selectMask = view.findViewById(R.id.file_selected_mask);
				holder.selectTag = (ImageView) view.findViewById(R.id.select_tag_img_new);
				holder.durationText = (TextView) view.findViewById(R.id.video_durationg_txt);
				holder.srCover = (ImageView) view.findViewById(R.id.file_sr_cover);
				holder.videoTag = (ImageView) view.findViewById(R.id.video_tag_img);
				holder.typeIcon = (ImageView) view.findViewById(R.id.iv_type);
				adjustItemLayout(view, holder);
				view.setOnLongClickListener(longClickListener);
				view.setOnClickListener(itemClickListener);
				view.setTag(holder);
			} else {
				holder = (ItemHolder) view.getTag();
			}
			final MediaFile file = getFile(position);
			holder.position = position;
			holder.mediaFile = file;
			if (specialConfigCam) {
				holder.selectTag.setVisibility(View.GONE);
				holder.progressView.setVisibility(View.GONE);
			}else {
				updateProgress(holder, file);
			}

			// The time is parsed from the file name with DdsPortUtils, so it follows the camera's
			// naming, not createTime.
			String timeStr = DdsPortUtils.getTimeString(file.name);
			long time = DdsPortUtils.parseTime(timeStr);
			holder.timeText.setText(formatTimeOfDay(time));
			updateSelectState(holder, file);
			holder.coverTask.start(file);
			VLog.v("AlbumListDisplay", "isAssociateFile" + file.isAssociateFile + "file.name" + file.name);
			if (file.isAssociateFile) {
				// 前后路标识
				if (MediaFile.isSlaveFile(file.name)) {
					holder.typeIcon.setImageResource(R.drawable.ic_rear_img);
				} else {
					holder.typeIcon.setImageResource(R.drawable.ic_front_img);
				}
			}
			if (file.isVideo()) {
				ImageView tagView;
				int tagVisibility = View.GONE;
				// The condition is false only for a special-config list that is neither from the
				// camera fragment nor a snapshot or urgent list, where the plain video tag is
				// hidden. For camera-fragment lists an unfinished file hides the plain tag; every
				// other case checks sport data and shows the second cover only for names starting
				// "f_sport_".
				if (fromCamera||(!fromCamera && !specialConfigCam)||(specialConfigCam&&(snapshotEvent||urgentEvent))) {
					if (fromCamera) {
						if (!file.isDownFinish) {
							tagView = holder.videoTag;
						} else {
							holder.tagTask.start((CropFileInfo) file);
							tagView = holder.srCover;
							if (file.name.startsWith("f_sport_")) {
								tagVisibility = View.VISIBLE;
							}
						}
					} else {
						holder.tagTask.start((CropFileInfo) file);
						tagView = holder.srCover;
						if (file.name.startsWith("f_sport_")) {
							tagVisibility = View.VISIBLE;
						}
					}
				} else {
					tagView = holder.videoTag;
				}
				tagView.setVisibility(tagVisibility);
				holder.durationText.setVisibility(View.VISIBLE);
				// Videos are cast to CropFileInfo here, so each video item must be of that type.
				holder.durationTask.start((CropFileInfo) file);
			}else {
				holder.durationText.setVisibility(View.GONE);
				holder.videoTag.setVisibility(View.GONE);
				holder.srCover.setVisibility(View.GONE);
			}
			
			return view;
		}

		/**
		 * Every redraw also reruns showEmptyTip, which hides the grid when dayList is empty but
		 * does not reveal it otherwise.
		 */
		@Override
		public void notifyDataSetChanged() {
			VLog.v("AlbumListDisplay", "dayList notifyDataSetChanged size = " + dayList.size());
			super.notifyDataSetChanged();
			showEmptyTip(dayList, AlbumListDisplay.this);
		}

	}

	// Builds the selection menu with one listener for all buttons. With nothing selected only the
	// two download buttons work, because onDownClick then takes every listed file. Share and video
	// crop do nothing for a non-photo list with more than one video selected. Button visibility
	// follows the list kind: event lists show download and delete, delete mode shows delete only,
	// other lists show share (except for one custom build type), delete, and filter for photo
	// lists.
	private void initBottomMenu() {
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (selectedSet.isEmpty() && (view.getId() != R.id.file_down_btn_lay_txt && view.getId() != R.id.file_down_btn_lay)) {
					ToastUtils.showShort(R.string.album_msg_select_zero);
					return;
				}
				if (view.getId() == R.id.file_share_btn_lay) {
					// 分享只支持一段视频
					if(fileListType != -10 && selectedVideoCount > 1){
						return;
					}
					// When the account's sharing is limited, shows the user service's tip if there
					// is one, else a fixed message, and leaves select mode without sharing.
					if (SdkManager.getInstance().userService.isShareLimited()) {
						if (!StringUtils.isEmpty(SdkManager.getInstance().userService.getShareLimitTip())){
							ToastUtils.showLong(MessageFormat.format(getString(R.string.limt_error_tip), SdkManager.getInstance().userService.getShareLimitTip()));
						}else{
							ToastUtils.showLong(R.string.account_share_commit_limt_error);
						}
						exitSelectMode();
						return;
					}
					shareSelected();
				}
				if (view.getId() == R.id.file_down_btn_lay || view.getId() == R.id.file_down_btn_lay_txt) {
					onDownClick();
				}
				if (view.getId() == R.id.file_delete_btn_lay || view.getId() == R.id.file_delete_btn_lay_txt) {
					confirmDelete();
				}
				if (view.getId() == R.id.file_filter_btn_lay) {
					// 滤镜只支持一张图片
					filterSelected();
				}
				if (view.getId() == R.id.video_filter_btn_lay) {
					// 纯视频只支持一段视频
					if (fileListType != -10 && selectedVideoCount > 1) {
						return;
					}
					cropSelectedVideos();
				}
			}
		};
		bottomMenuView = inflate(hostContext, R.layout.album_file_bottom_layout_2new, null);
		bottomMenuView.findViewById(R.id.file_share_btn_lay).setOnClickListener(clickListener);
		bottomMenuView.findViewById(R.id.file_down_btn_lay).setOnClickListener(clickListener);
		bottomMenuView.findViewById(R.id.file_delete_btn_lay).setOnClickListener(clickListener);
		bottomMenuView.findViewById(R.id.file_filter_btn_lay).setOnClickListener(clickListener);
		bottomMenuView.findViewById(R.id.file_down_btn_lay_txt).setOnClickListener(clickListener);
		bottomMenuView.findViewById(R.id.file_delete_btn_lay_txt).setOnClickListener(clickListener);

		bottomMenuView.findViewById(R.id.video_filter_btn_lay).setOnClickListener(clickListener);
		if (fromEvent) {
			bottomMenuView.findViewById(R.id.download_btn_line).setVisibility(View.VISIBLE);
			bottomMenuView.findViewById(R.id.file_down_btn_lay).setVisibility(View.VISIBLE);
			bottomMenuView.findViewById(R.id.file_delete_btn_lay).setVisibility(View.VISIBLE);
		} else {
			if (!deleteMode) {
				if (AppConfig.customType == AppConfig.CustomType.Custom_suning_app) {
					bottomMenuView.findViewById(R.id.file_share_btn_lay).setVisibility(View.GONE);
					bottomMenuView.findViewById(R.id.file_share_line).setVisibility(View.GONE);
				}else {
					bottomMenuView.findViewById(R.id.file_share_btn_lay).setVisibility(View.VISIBLE);
					bottomMenuView.findViewById(R.id.file_share_line).setVisibility(View.VISIBLE);
				}
				bottomMenuView.findViewById(R.id.file_delete_btn_lay).setVisibility(View.VISIBLE);
				if (fileListType == -10) {
					bottomMenuView.findViewById(R.id.file_filter_btn_lay).setVisibility(View.VISIBLE);
					bottomMenuView.findViewById(R.id.file_filter_btn_line).setVisibility(View.VISIBLE);
				} else {
					bottomMenuView.findViewById(R.id.file_filter_btn_lay).setVisibility(View.GONE);
					bottomMenuView.findViewById(R.id.file_filter_btn_line).setVisibility(View.GONE);
				}
			} else {
				bottomMenuView.findViewById(R.id.file_filter_btn_lay).setVisibility(View.GONE);
				bottomMenuView.findViewById(R.id.file_filter_btn_line).setVisibility(View.GONE);
				bottomMenuView.findViewById(R.id.file_share_btn_lay).setVisibility(View.GONE);
				bottomMenuView.findViewById(R.id.file_share_line).setVisibility(View.GONE);
				bottomMenuView.findViewById(R.id.file_delete_btn_lay).setVisibility(View.VISIBLE);
			}
		}

		// Needs hostContext to be an Activity; the dialog is given the navigation bar height.
		bottomMenuDialog = new BottomMenuDialog(((Activity) hostContext),
				bottomMenuView);
		int height = ScreenUtils.getNavigationBarHeight(SdkManager.getInstance().appContext, false);
		bottomMenuDialog.setNavigationBarHeight(height);
	}

	// Special-config lists keep their icons. Event lists enable the download and delete icons once
	// anything is selected; other lists grey out share and video filter when more than one video
	// is selected, matching the click check.
	private void updateBottomMenuIcons() {
		if (bottomMenuView == null || specialConfigCam) {
			return;
		}
		if (fromEvent) {
			if (selectedVideoCount < 1 && selectedPhotoCount < 1) {
				bottomMenuView.findViewById(R.id.iv_file_down_icon).setBackgroundResource(R.drawable.file_down_unclick_img);
				bottomMenuView.findViewById(R.id.iv_file_delete_icon).setBackgroundResource(R.drawable.ic_file_delete_nor);

			} else {
				bottomMenuView.findViewById(R.id.iv_file_down_icon).setBackgroundResource(R.drawable.file_down_click_img);
				bottomMenuView.findViewById(R.id.iv_file_delete_icon).setBackgroundResource(R.drawable.ic_file_delete_sel);

			}
		} else {
			if (selectedVideoCount > 1) {
				((ImageView) bottomMenuView.findViewById(R.id.file_share_img)).setImageResource(R.drawable.mine_unshare_img);
				((TextView) bottomMenuView.findViewById(R.id.file_share_text)).setTextColor(getResources().getColor(R.color.gray_c4c4c4));
				((ImageView) bottomMenuView.findViewById(R.id.file_filter_img)).setImageResource(R.drawable.menu_video_filter_unable);
				((TextView) bottomMenuView.findViewById(R.id.file_filter_text)).setTextColor(getResources().getColor(R.color.gray_c4c4c4));
			} else {
				((ImageView) bottomMenuView.findViewById(R.id.file_share_img)).setImageResource(R.drawable.mine_share_img);
				((TextView) bottomMenuView.findViewById(R.id.file_share_text)).setTextColor(getResources().getColor(R.color.gray_80));
				((ImageView) bottomMenuView.findViewById(R.id.file_filter_img)).setImageResource(R.drawable.menu_video_filter_able);
				((TextView) bottomMenuView.findViewById(R.id.file_filter_text)).setTextColor(getResources().getColor(R.color.gray_80));
			}
		}
	}

	// Acts only in select mode for lists that are both special-config and from an event, with a
	// device and a built menu. With no remote files or nothing left to download the button is
	// disabled. Otherwise it sets downMenuState: for 10 files, 4 unfinished, and 2 selected that
	// are both downloading, it chooses 3, cancel those two. A selection of only finished files
	// leaves the state unchanged.
	private void updateDownMenu() {
		if (bottomMenuView == null || device == null) {
			return;
		}
		if (!isSelectMode() || !specialConfigCam||!fromEvent) {
			return;
		}
		if (getRemoteFileNum() == 0 || getAllUnDownFinishList().size() == 0) {
			((TextView) bottomMenuView.findViewById(R.id.file_down_btn_tex)).setText(R.string.album_fragment_select_file_un_down_all);
			((TextView) bottomMenuView.findViewById(R.id.file_down_btn_tex)).setTextColor(getResources().getColor(R.color.gray_c4c4c4));
			bottomMenuView.findViewById(R.id.file_down_btn_lay_txt).setClickable(false);
			return;
		}
		bottomMenuView.findViewById(R.id.file_down_btn_lay_txt).setVisibility(View.VISIBLE);
		((TextView) bottomMenuView.findViewById(R.id.file_down_btn_tex)).setTextColor(getResources().getColor(R.color.black_2f));
		bottomMenuView.findViewById(R.id.file_down_btn_lay_txt).setClickable(true);
		VLog.v("AlbumListDisplay", "updateDownMenu  isSelectDowning="
				+ isAllSelectedDownloading()
				+ " UnDownFinish="
				+ getAllUnDownFinishList().size()
				+ " Downloading="
				+ getDownloadingSize()
				+ " AllFileDownloading="
				+ getAllfileDownloadingSize()
				+ " isNeedDown="
				+ hasSelectedNotFinished());
		// With nothing selected the button acts on all files: cancel all (1) when every unfinished
		// or every listed file is already downloading, else download all (0).
		if (selectedSet.size() == 0) {
			if (getAllfileDownloadingSize() == getAllUnDownFinishList().size()
					|| getAllfileDownloadingSize() == dayList.size()) {
				((TextView) bottomMenuView.findViewById(R.id.file_down_btn_tex)).setText(R.string.album_fragment_select_file_un_down_all);
				downMenuState = 1;
				return;
			}
			((TextView) bottomMenuView.findViewById(R.id.file_down_btn_tex)).setText(R.string.album_fragment_select_file_down_all);
			downMenuState = 0;
			return;
		}
		if (!hasSelectedNotFinished()) {
			return;
		}
		if (isAllSelectedDownloading() && getDownloadingSize() < getAllUnDownFinishList().size()) {// 选中文件全部为下载状态且不是全部文件全部下载中
			((TextView) bottomMenuView.findViewById(R.id.file_down_btn_tex)).setText(R.string.album_fragment_select_file_down_cancel);
			downMenuState = 3;
			return;
		} else if (getDownloadingSize() == dayList.size() || getDownloadingSize() == getAllUnDownFinishList().size()) {// 当全部文件或远程未下载文件都处于下载中
			((TextView) bottomMenuView.findViewById(R.id.file_down_btn_tex)).setText(R.string.album_fragment_select_file_un_down_all);
			downMenuState = 1;
			return;
		} else if (isAllSelectedDownloading() || getSelectUnDownFinishList().size() >= getAllUnDownFinishList().size()) {
			((TextView) bottomMenuView.findViewById(R.id.file_down_btn_tex)).setText(R.string.album_fragment_select_file_down_all);
			// Selected unfinished files covering all unfinished files count as downloading
			// everything (0); otherwise only the selection is downloaded (2).
			downMenuState = 0;
			return;
		}
		((TextView) bottomMenuView.findViewById(R.id.file_down_btn_tex)).setText(R.string.album_fragment_select_file_down);
		downMenuState = 2;
	}

	// INVISIBLE keeps the space under the grid while the menu dialog is shown; GONE gives it back.
	private void updateBottomMenuVisibility() {
		if (isSelectMode()) {
			bottomMenuLayout.setVisibility(View.INVISIBLE);
		} else {
			bottomMenuLayout.setVisibility(View.GONE);
		}
	}

	/**下载操作*/
	private void onDownClick() {

		// Leaves select mode without acting when a camera list reports no remote files or neither
		// the device nor its slave is connected. An empty selection becomes every listed file.
		// Cloud lists queue only unfinished files and stop with a toast when none remain; camera
		// lists take the whole selection. States 0 and 2 start a batch through DownloadAsyncTask,
		// 1 and 3 cancel the selected downloads, and select mode ends either way.
		if (!fromCloudAlbum && getRemoteFileNum() == 0) {
			exitSelectMode();
			return;
		}
		CameraDevice associateDev = device.getSlaveDevice();
		if (!fromCloudAlbum && associateDev != null) {
			if (!associateDev.isConnected && !device.isConnected) {
				ToastUtils.showShort(R.string.comm_msg_device_connect);
				exitSelectMode();
				return;
			}
		} else {
			if (!fromCloudAlbum && !device.isConnected) {
				ToastUtils.showShort(R.string.comm_msg_device_connect);
				exitSelectMode();
				return;
			}
		}
		if (selectedSet.size() == 0) {
			Iterator<MediaFile> it = dayList.iterator();
			while (it.hasNext()) {
				final MediaFile file = it.next();
				selectedSet.add(file);
			}
		}
		if (fromCloudAlbum) {
			Iterator<MediaFile> iterator = selectedSet.iterator();
			while (iterator.hasNext()) {
				MediaFile file = iterator.next();
				if (!file.isDownFinish) {
					tempUnDownList.add(file);
				}
			}
			if (tempUnDownList.isEmpty()) {
				exitSelectMode();
				ToastUtils.showLong("已选择的图片已下载");
				return;
			}
		}else {
			// Replaces the batch list with a new object holding the selection; showDownloadResult
			// later drops only files recorded as finished in this session.
			tempUnDownList = new ArrayList<>(selectedSet.size());
			tempUnDownList.addAll(selectedSet);
		}
		if (downMenuState == 0 || downMenuState == 2) {
			SystemUtils.asyncTaskExec(new DownloadAsyncTask(this));
		} else {
			cancellingDownload = false;
			downloadManager.cancelDownload(tempUnDownList);
		}
		exitSelectMode();
	}

	// Enters select mode and clicks the pressed cell so it becomes the first selected file;
	// special-config lists ignore long presses.
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			if (specialConfigCam) {// 相机未进入选择模式
				return false;
			}
			enterSelectMode(view);
			return true;
		}
	};

	// In select mode a tap toggles the file and its type count. Otherwise a finished file opens; a
	// connected special-config camera list opens playback; an event list with a connected device,
	// or the cloud album, toggles the file's own download, reconnecting to the device when needed;
	// anything else shows the connect message.
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ItemHolder itemHolder = (ItemHolder) view.getTag();
			if (selectMode) {
				if (selectedSet.contains(itemHolder.mediaFile)) {
					selectedSet.remove(itemHolder.mediaFile);
					itemHolder.selectTag.setBackgroundResource(R.drawable.ic_file_unselected);
					itemHolder.selectMask.setVisibility(View.GONE);
					if (itemHolder.mediaFile.isVideo()) {
						selectedVideoCount--;
					}else {
						selectedPhotoCount--;
					}
				} else {
					selectedSet.add(itemHolder.mediaFile);
					itemHolder.selectTag.setBackgroundResource(R.drawable.ic_file_selected);
					if (!fromEvent) {
						itemHolder.selectMask.setVisibility(View.VISIBLE);
					}
					if (itemHolder.mediaFile.isVideo()) {
						selectedVideoCount++;
					}else {
						selectedPhotoCount++;
					}
				}
				notifySelectChanged();
				return;
			}
			if (itemHolder.mediaFile.isDownFinish) {
				openMediaFile(itemHolder.mediaFile);
				return;
			}
			if (device == null) {
				return;
			}
			if (!fromCloudAlbum&&specialConfigCam && device.isConnected) {
				openPlayback(itemHolder.mediaFile, itemHolder.position);
				return;
			}
			// && binds tighter than ||, so cloud lists take this branch whatever the connection
			// state.
			if (fromEvent &&device.isConnected || fromCloudAlbum) {
				itemHolder.mediaFile.isDownloading = !itemHolder.mediaFile.isDownloading;
				ArrayList<MediaFile> downFileList = new ArrayList<>();
				downFileList.add(itemHolder.mediaFile);
				if (itemHolder.mediaFile.isDownloading) {
					downloadManager.startDownload(downFileList);
					itemHolder.progressView.setProgress(0);
					if (!fromCloudAlbum) {
						if (!deviceManager.isConnected(device)) {
							ConnectUtils.connectDevice(getContext(), device, null, true);
						}
					}
				} else {
					downloadManager.cancelDownload(downFileList);
					itemHolder.progressView.setProgress(-1);
				}
			} else {
				ToastUtils.showShort(R.string.comm_msg_device_connect);
			}
		}
	};

	// Pushes the selection to the menus and listeners. The type counts are zeroed once the set is
	// empty, which is how clearSelection and exitSelectMode reset them. selectedAll is true only
	// when the list has items and all are selected.
	private void notifySelectChanged() {
		int selectedSize = selectedSet.size();
		selectedPhotoCount   = selectedSize != 0 ? selectedPhotoCount : 0;
		selectedVideoCount   = selectedSize != 0 ? selectedVideoCount :0;
		if (!deleteMode) {
			updateBottomMenuIcons();
		}
		updateDownMenu();
		updateBottomMenuVisibility();
		if (fileSelectListener != null) {
			fileSelectListener.onSelectChanged(selectedSize, selectMode, (dayList
					.size() != 0 && selectedSize == dayList.size()));
		}
		if (isSelectMode() && fileSelectTypeListener != null) {
			fileSelectTypeListener.onSelectTypeChanged(selectedSize, selectedPhotoCount, selectedVideoCount);
		}
	}

	/**分享操作*/
	private void shareSelected() {
		// Shares only finished files, in their natural sort order. Images take priority: if any
		// are shared, selected videos only produce a toast. A single video is shared with its
		// duration; several produce a toast and only the first is shared.
		ArrayList<Uri> fileList = new ArrayList<>();
		ArrayList<Uri> videoList = new ArrayList<>();
		ArrayList<Long> durations = new ArrayList<>();
		ArrayList<MediaFile> tempList = new ArrayList<>(selectedSet.size());
		tempList.addAll(selectedSet);
		Collections.sort(tempList);
		Iterator<MediaFile> i = tempList.iterator();
		while (i.hasNext()) {
			MediaFile mediaFile = i.next();
			//只有下载完成的文件才给予分享
			if (!mediaFile.isDownFinish) {
				continue;
			}
			if (mediaFile.isVideo()) {
				videoList.add(Uri.parse(CropFileInfo.toUriString(mediaFile.localPath)));
				durations.add(((CropFileInfo) mediaFile).duration);
			} else {
				fileList.add(Uri.parse(ImageFile.toUriString(mediaFile.localPath)));
			}
		}
		long[] durationArray = new long[durations.size()];
		for (int index = 0; index < durations.size(); index++) {
			durationArray[index] = durations.get(index);
		}
		boolean shared = false;
		if (!fileList.isEmpty()) {
			shared = true;
			if (fileList.size() == 1) {
				ShareHelper.getInstance().share(hostContext, false, "", fileList.get(0),
						ShareHelper.TYPE_IMAGE);
			} else {
				ShareHelper.getInstance().share(hostContext, false, "", fileList,
						ShareHelper.TYPE_IMAGE);
			}
		}
		if (!videoList.isEmpty()) {
			if (shared) {
				ToastUtils.showShort(R.string.album_msg_not_support_share_img_video);
			} else if (videoList.size() == 1) {
				ShareHelper.getInstance().share(hostContext, false, "", videoList.get(0),
						durationArray[0], ShareHelper.TYPE_VIDEO);
			} else {
				ToastUtils.showLong(R.string.share_video_only_one_video_support);
				ShareHelper.getInstance().share(hostContext, false, "", videoList.get(0),
						durationArray[0], ShareHelper.TYPE_VIDEO);
			}
		}
		exitSelectMode();
	}

	/**滤镜操作*/
	private void filterSelected() {
		// Opens the filter screen with the first finished image in sort order, adding a toast when
		// more were selected. With none it reports whether unfinished files were the reason and
		// stays in select mode.
		ArrayList<String> imgFiles = new ArrayList<>();
		ArrayList<MediaFile> tempList = new ArrayList<>(selectedSet.size());
		tempList.addAll(selectedSet);
		Collections.sort(tempList);
		Iterator<MediaFile> i = tempList.iterator();
		boolean incompleteExists = false;
		while (i.hasNext()) {
			MediaFile mediaFile = i.next();
			if (!mediaFile.isDownFinish) {
				incompleteExists = true;
				continue;
			}
			if (!mediaFile.isVideo()) {
				imgFiles.add(mediaFile.localPath);
			}
		}
		if (!imgFiles.isEmpty()) {
			if (imgFiles.size() > 1) {
				ToastUtils.showShort(R.string.album_msg_not_support_share_multi_file);
			}
			Intent it = new Intent(hostContext, ImgFilterActivity.class);
			it.putExtra("img_url", imgFiles.get(0));
			hostContext.startActivity(it);
		}
		if (imgFiles.isEmpty()) {
			ToastUtils.showShort(incompleteExists ? R.string.album_msg_not_support_filter_incomplete_file : R.string.album_msg_not_support_filter_no);
		} else {
			exitSelectMode();
		}
	}

	/**删除对话框*/
	private void confirmDelete() {
		// Deletes only after confirmation; touching outside closes the dialog without deleting.
		final ConfirmDialog confirmDialog = DialogFactory.createConfirmDialog(hostContext,
				hostContext.getString(R.string.album_con_confirm_delete_file));
		confirmDialog.outsideCancelable = true;
		confirmDialog.setOnConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
				deleteSelected();
			}
		});
		confirmDialog.show();
	}

	/**裁剪视频*/
	private void cropSelectedVideos() {
		ArrayList<Long> durations = new ArrayList<>();
		ArrayList<MediaFile> tempList = new ArrayList<>(selectedSet.size());
		ArrayList<String> vides = new ArrayList<>();
		tempList.addAll(selectedSet);
		Collections.sort(tempList);
		Iterator<MediaFile> i = tempList.iterator();
		while (i.hasNext()) {
			MediaFile mediaFile = i.next();
			if (!mediaFile.isDownFinish || !mediaFile.isVideo()) {
				continue;
			}
			String uri = CropFileInfo.toUriString(mediaFile.localPath).replace(
					"file://", "");
			vides.add(uri);
			durations.add(((CropFileInfo) mediaFile).duration);
		}
		long[] durationArray = new long[durations.size()];
		for (int index = 0; index < durations.size(); index++) {
			durationArray[index] = durations.get(index);
		}
		String[] resPaths = new String[vides.size()];
		vides.toArray(resPaths);
		Intent it = new Intent(hostContext, ShareVideoCropActivity.class);
		it.putExtra("all_res_list", resPaths);
		it.putExtra("all_duration_list", durationArray);
		hostContext.startActivity(it);
		exitSelectMode();
	}

	/**删除所有选中的文件*/
	private void deleteSelected() {
		// Deletes the selection through a VTask: doPre shows the dialog and copies the selection,
		// the background step deletes, and doPost cleans up and leaves select mode whatever the
		// outcome.
		new VTask() {
			private HashSet<MediaFile> tempList;

			// Cloud deletes send the selected ids and map any non-zero service result to -1. Local
			// deletes report each step as index / total × 100, so step 3 of 4 shows 75.
			protected Integer doDelete(Void arg) {
				if (fromCloudAlbum) {
					List<Integer> tempIds = new ArrayList<>();
					Iterator<MediaFile> iterator = selectedSet.iterator();
					while (iterator.hasNext()) {
						MediaFile file = iterator.next();
						tempIds.add(file.id);
					}
					if (SdkManager.getInstance().cloudAlbumService.deleteFiles(tempIds) != 0) {
						return -1;
					}
					return 0;
				}
				dataManager.deleteFiles(tempList,
						new ResultCallback() {
							@Override
							public Object onResult(Object arg) {
								int deleteIndex = (Integer) arg;
								int progress = (int) (deleteIndex * 1.0F / tempList.size() * 100.0F);
								updateBatchProgress(progress,
										deleteIndex, tempList.size());
								return 0;
							}
						});
				return 0;
			}

			// On failure the dialog closes with a message and the list is only invalidated. On
			// success each deleted file leaves both session maps under its file type and dayList,
			// and the dialog closes after showing the finish text.
			protected void onDeleted(Integer arg) {
				dayAdapter.notifyDataSetInvalidated();
				if (arg != 0) {
					if (operateDialog != null) {
						operateDialog.dismiss();
					}
					ToastUtils.showShort("删除文件失败,请检查网络是否已连接!");
				} else {
					Iterator<MediaFile> i = selectedSet.iterator();
					while (i.hasNext()) {
						final MediaFile file = i.next();
						List<MediaFile> mediaFiles = downloadedPhotoMap
								.get(file.fileType);
						if (mediaFiles != null && !mediaFiles.isEmpty()) {
							Iterator<MediaFile> it = mediaFiles.iterator();
							while (it.hasNext()) {
								MediaFile listedFile = it.next();
								if (listedFile.equals(file)) {
									it.remove();
								}
							}
							downloadedPhotoMap.put(file.fileType, mediaFiles);
						}
						mediaFiles = downloadedVideoMap.get(file.fileType);
						if (mediaFiles != null && !mediaFiles.isEmpty()) {
							Iterator<MediaFile> it = mediaFiles.iterator();
							while (it.hasNext()) {
								MediaFile listedFile = it.next();
								if (listedFile.equals(file)) {
									it.remove();
								}
							}
							downloadedVideoMap.put(file.fileType, mediaFiles);
						}
							
					}
					dayList.removeAll(selectedSet);
					dismissOperateDialog(true,
							getString(R.string.dialog_delete_finish_des));
				}
				exitSelectMode();
			}

			@Override
			protected Object doBackground(Object arg) {
				return doDelete((Void) arg);
			}

			@Override
			protected void doPost(Object arg) {
				onDeleted((Integer) arg);
			}

			@Override
			protected void doPre() {
				showOperateDialog(MessageFormat.format(
						getString(R.string.dialog_operate_file_des),
						getString(R.string.dialog_operate_file_delete)));
				tempList = new HashSet<>();
				tempList.addAll(selectedSet);
			}
		};
	}

	/**注册下载监听器*/
	private void registerDownloadListener() {
		// Turns each download callback into a uiHandler message with codes 1 to 4, so the handlers
		// run on its thread; onStart is ignored. It also registers this view for media code
		// 197892, and destroy removes both registrations.
		downloadListener = new DownloadCallback() {
			@Override
			public void onProgress(DownloadTask downloadTask) {// 进度
				uiHandler.sendMessage(uiHandler.obtainMessage(1,
						downloadTask));
			}

			@Override
			public void onCancel(DownloadTask downloadTask) {// 取消 
				uiHandler.sendMessage(uiHandler.obtainMessage(2,
						downloadTask));
			}

			@Override
			public void onError(DownloadTask downloadTask) {// 错误
				uiHandler.sendMessage(uiHandler.obtainMessage(3,
						downloadTask));
			}

			@Override
			public void onFinish(DownloadTask downloadTask) {// 完成
				uiHandler.sendMessage(uiHandler.obtainMessage(4,
						downloadTask));
			}

			@Override
			public void onStart(DownloadTask downloadTask) {

			}
		};
		downloadManager.addListener(downloadListener);
		SdkManager.getInstance().mediaManager.registerListener(197892, this);
	}

	// Hiding the list reloads the full list.
	@Override
	public void hideList() {
		refresh(false);
	}

	// Marks the view destroyed first so pending load results are ignored, then stops every item
	// task in the group, releases the handler and removes the download, media and device
	// listeners.
	@Override
	public void destroy() {
		destroyed = true;
		VItemTask.destroyTaskGroup(taskGroupNameValue);
		uiHandler.release();
		if (downloadManager != null) {
			downloadManager.removeListener(downloadListener);
		}
		SdkManager.getInstance().mediaManager.unregisterListener(this);
		if (deviceListener != null) {
			deviceManager.removeListener(deviceListener);
		}
	}

	// Reads every list flag from the extras and then initializes. A missing "file_list_key" gives
	// 0 from Bundle.getInt, and delete mode is on whenever its key exists, whatever its value.
	// With no extras the flags and fileListType keep the values they already had.
	public void handleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Bundle bundle = intent.getExtras();
		if (null != bundle) {
			fileListType = bundle.getInt("file_list_key");
			deleteMode = bundle.containsKey("key_delete_mode_id");
			deleteModeType = bundle.getInt("key_delete_mode_type", 0);
			specialConfigCam = bundle.getBoolean("is_special_config_cam",false);
			fromCamera= bundle.getBoolean("is_from_camerasfragment", false);
			fromEvent = bundle.getBoolean("is_from_event", false);
			snapshotEvent = bundle.getBoolean("is_snapshot_event", false);
			urgentEvent = bundle.getBoolean("is_urgent_event", false);
			fromLocalAlbum = bundle.getBoolean("is_from_local_album", false);
			fromCloudAlbum = bundle.getBoolean("is_from_cloud_album", false);
			deviceUuid = bundle.getString("extra_uuid");
			deviceBssid = bundle.getString("extra_bssid");
			VLog.v("AlbumListDisplay", "getintent:"+deleteMode+" "+specialConfigCam+" "+fromCamera+" "+fromEvent+" "+snapshotEvent+" "+fromLocalAlbum+" "+fromCloudAlbum+"bssid:"+deviceBssid);
		}

		initWithFileType(fileListType);
	}

	@Override
	public void onInit(Bundle savedState) {

	}

	// Does nothing if already selecting. Stops dataManager's connect thread, shows the menu, tells
	// the host activity with message 16908802 and true, and clicks the given view so it becomes
	// selected.
	public void enterSelectMode(View view) {
		if (selectMode) {
			return;
		}
		selectMode = true;
		if (dataManager != null && dataManager.connectThread != null) {
			dataManager.connectThread.stop();
		}
		bottomMenuDialog.showMenu();
		notifySelectChanged();
		((AbsActionbarActivity) hostContext).onMsg(16908802,
				true);
		if (view != null) {
			view.performClick();
		}
		dayAdapter.notifyDataSetChanged();
	}

	// true loads the capped pass now and the full pass 200 ms later through uiHandler; false loads
	// only the full pass and does nothing for the cloud album.
	public void refresh(boolean allFiles) {
		if (allFiles) {
			//先加载部分数据，再加载所有
			loadTopFiles();
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadAllFiles();
				}}, 200);
		}else {
			if(fromCloudAlbum){
				return;
			}
			loadAllFiles();
		}		
	}

	// Creates the task once and starts the same instance again on later calls.
	private void loadTopFiles() {
		if(initTask==null){
			initTask = new InitDataTask(AlbumListDisplay.this);
		}
		initTask.start();
	}

	private void loadAllFiles() {
		if(loadDataTask==null){
			loadDataTask =new LoadDataTask(AlbumListDisplay.this);
		}
		loadDataTask.start();
	}

	@Override
	public void refresh() {
	}

	// Resolves the device from the album id, falling back to the uuid and bssid from the intent;
	// initData must run first because it sets dataManager. The slave album id is taken only for
	// special-config or event lists whose device is associated and has slaves, and initView runs
	// last.
	public void initWithFileType(final int fileType) {
		currentCamera = SdkManager.getInstance().deviceService.getCurrentDevice();
		VLog.v("AlbumListDisplay", "AlbumListDisplay init fileType="+fileType);
		this.fileListType=fileType;
		initData();
		device = dataManager.getDeviceByAlbumId(fileListType);
		if(device == null){
			VLog.v("AlbumListDisplay", "getDeviceByAlbumId mDev = null");
			device=SdkManager.getInstance().deviceService.getDevice(deviceUuid,deviceBssid);
		}
		if(device!=null){
			autoDownloadEnabled =device.autoDownload;
		}
		VLog.v("AlbumListDisplay", "init mDev = " + device);
		if ((specialConfigCam || fromEvent) && device != null && device.isAssociateDevice() && device.hasSlaveList()) {
			CameraDevice slaveDevice = device.getSlaveDevice();
			if (slaveDevice != null) {
				associateDevId = MediaHelper.getAlbumId(slaveDevice);
			}
		}
		initView();
	}

	/** New thumbnails exist: the tags are looked up again as the grid redraws. */
	public void notifyThumbChanged() {
		// With the cache cleared, each rebound video cell queries DdsSportHelper again in
		// tagTask's background step.
		synchronized (thumbMap) {
			thumbMap.clear();
		}
		if (dayAdapter != null) dayAdapter.notifyDataSetChanged();
	}

	// A path with no entry counts as having no tag.
	private boolean hasThumbTag(String path) {
		synchronized (thumbMap) {
			return Boolean.TRUE.equals(thumbMap.get(path));
		}
	}

	// true enters select mode with no pressed view, so nothing is preselected; false leaves it.
	public void setToggleSelect(boolean enable) {
		if (enable) {
			enterSelectMode(null);
		} else {
			exitSelectMode();
		}
	}

	// Resets the media manager's state only when the host activity is finishing, not on every
	// pause.
	@Override
	public void onPause() {
		if(((Activity)hostContext).isFinishing()){
			SdkManager.getInstance().mediaManager.resetState();
		}
	}

	// Posts through the application's UI handler, so callers on any thread can request a redraw.
	public void notifyListChanged() {
		VApplication.getApplication().globalUiHanlder.post(new Runnable() {

			@Override
			public void run() {
				dayAdapter.notifyDataSetChanged();
			}
		});
	}

	public void notifyThumbUpdated() {
		VLog.v("AlbumListDisplay", "notifyUpdateThumb dayListAdapter = " + dayAdapter);
		if (dayAdapter != null) {
			dayAdapter.notifyDataSetChanged();
		}
	}

	// Returns early when the set is already as large as the list. Only files newly added raise the
	// photo or video count, so earlier selections are not counted twice. Event lists in select
	// mode recompute the download menu once more after the notification.
	public void selectAll() {
		if (selectedSet.size() == dayList.size()) {
			return;
		}
		Iterator<MediaFile> it = dayList.iterator();
		while (it.hasNext()) {
			final MediaFile file = it.next();
			if (!selectedSet.add(file)) {
				continue;
			}
			if (file.isVideo()) {
				selectedVideoCount++;
			}else {
				selectedPhotoCount++;
			}
		}
		notifySelectChanged();
		dayAdapter.notifyDataSetChanged();
		if (fromEvent && isSelectMode()) {
			updateDownMenu();
		}
	}

	// The type counts are reset inside notifySelectChanged because the set is now empty.
	public void clearSelection() {
		if (selectedSet.size() == 0) {
			return;
		}
		selectedSet.clear();
		notifySelectChanged();
		dayAdapter.notifyDataSetChanged();
	}

	// A no-op when not selecting; otherwise clears the selection, hides the menu, resets
	// dataManager and tells the host activity with message 16908802 and false.
	public void exitSelectMode() {
		if (!selectMode) {
			return;
		}
		selectMode = false;
		selectedSet.clear();
		bottomMenuDialog.dismiss();
		dataManager.resetState();
		notifySelectChanged();
		((AbsActionbarActivity) hostContext).onMsg(16908802,
				false);
		dayAdapter.notifyDataSetChanged();
	}

	public boolean isSelectMode() {
		return selectMode;
	}

	// Code 197892 triggers a full reload; the method always returns false.
	@Override
	public boolean msgArrival(int what, Object obj) {
		if (what == 197892) {
			refresh(false);
		}
		return false;
	}

	public void setOnFileSelectListener(
			FileSelectListener fileSelectListener) {
		this.fileSelectListener = fileSelectListener;
	}
	/**
	 * 设置文件选择数量监听器
	 */
	public void setOnFileSelectTypeListener(SelectCountListener fileSelectTypeListener) {
		this.fileSelectTypeListener = fileSelectTypeListener;
	}

	// Receives the selected count, whether select mode is on, and whether every listed file is
	// selected.
	public interface FileSelectListener {
		void onSelectChanged(int selectedCount, boolean selectmode,
				boolean selectedAll);
	}

	// Sets the reminder title's visibility and places the grid below it whatever visibility is
	// passed.
	public void setRemindTitleVisibility(int visibility) {
		remindTitleView.setVisibility(visibility);
		RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) gridView.getLayoutParams();
		if (params != null) {
			params.addRule(RelativeLayout.BELOW, R.id.ll_remind_title);
			gridView.setLayoutParams(params);
		}
	}
	/**
	 * 按类型统计的选中数量监听
	 */
	public interface SelectCountListener {
		/**
		 * Called only while in select mode, with the total selection and its photo and video
		 * counts.
		 */
		void onSelectTypeChanged(int selectedCount,
				   int photoCount,
				   int videoCount);
	}

}
