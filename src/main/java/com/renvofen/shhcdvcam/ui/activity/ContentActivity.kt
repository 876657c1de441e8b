/*
 * Shows one of many full-screen pages, chosen by an integer start type from the launching intent,
 * by swapping the matching fragment into the content container during initData. Two watchers run
 * beside the page: a device-event observer, attached only for JL-chip cases, that can clear
 * settings and unwind to MainActivity, and a Wi-Fi listener that closes most pages when the
 * network drops. The album-access and result-finish types first pass through a folder-access flow:
 * a non-cancelable dialog leads to a document-tree picker, whose result is checked and saved
 * before the album is shown or RESULT_OK is returned. onDestroy detaches the device observer.
 */
package com.renvofen.shhcdvcam.ui.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.core.AppSettings
import app.dvr.DvrLog
import app.media2.LocalAlbumSaf
import app.shutter.CaseEventListener
import app.shutter.ShutterEvent
import app.ui.ActivityStack
import app.camera.core.BaseCamera
import app.camera.core.ChipType
import casemanager.DeviceHolder
import com.drameria.common.MediaStorage
import com.drameria.common.base.FullscreenChangeActivity
import com.drameria.common.ex.showActivityToastDefault
import com.drameria.common.ex.showContextToast
import com.drameria.common.net.wifi.WifiStatusObserver
import com.drameria.common.viewmodel.BaseViewModel
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.app.AppContext
import com.renvofen.shhcdvcam.ui.fragment.upgrade.DeviceUpgradeEntryFragment
import player2.CameraAlbumFragment
import player2.ControlFragment
import player2.FeedBackFragment
import player2.GoDownloadFragment
import com.drameria.acase.bean.MediaItem
import player2.ImagePreviewFragment
import player2.LocalAlbumFragment
import player2.LocalVideoPlayerFragment
import player2.LoginFragment
import player2.PdfFragment
import player2.PlaybackTimeRulerFragment
import player2.SettingsFragment
import player2.VideoPlayerFragment
import player2.WebFragment

class ContentActivity : FullscreenChangeActivity<BaseViewModel>() {

    /**
     * Kept so showSafDialog can refuse to open a second dialog while one is still showing.
     */
    private var safAlertDialog: AlertDialog? = null

    /**
     * Result launchers must be registered while the activity is being created; every picker
     * outcome, including cancel, goes to onTreePickerResult.
     */
    private val treePickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onTreePickerResult(result)
    }

    /**
     * Set once from the intent in initData; -1 matches no branch, so an unknown or missing type
     * leaves the container empty. It is read again by the network-loss listener,
     * showDefaultFragment and the picker result.
     */
    private var startType = -1
    /**
     * Stops repeated device events from queuing several resets; it is never cleared, so the
     * redirect runs at most once per activity instance.
     */
    private var pendingRedirect = false
    /**
     * Holds the case only when an observer was added, so onDestroy removes exactly what initData
     * registered.
     */
    private var deviceSession: BaseCamera? = null

    private val caseEventListener = object : CaseEventListener {
        // Events may arrive off the main thread, so the reset and the activity unwinding are
        // posted with runOnUiThread.
        override fun onCaseEventChange(caseEvent: ShutterEvent) {
            // Device event 9104 resets the session and returns to the main screen
            if (caseEvent !is ShutterEvent.DataEvent || caseEvent.event != 9104 || pendingRedirect) return
            pendingRedirect = true
            runOnUiThread {
                // Skips the reset if the activity is already closing, for example after a
                // network-loss finish; pendingRedirect stays true either way.
                if (!isFinishing) {
                    AppSettings.getInstance().clear()
                    DeviceHolder.reset()
                    ActivityStack.finishOthers(MainActivity::class.java)
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_content
    }

    override fun initData(bundle: Bundle?) {
        startType = intent.getIntExtra(EXTRA_START_TYPE, -1)
        // Only JL-chip cases get the observer; other chips never reach the reset path.
        if (DeviceHolder.caseInstance.chipType == ChipType.JL) {
            val caseInstance = DeviceHolder.caseInstance
            caseInstance.addObserver(caseEventListener)
            deviceSession = caseInstance
        }
        // Each start type maps to one fragment, except TYPE_ALBUM_ACCESS and TYPE_RESULT_FINISH,
        // which may open the folder-access dialog instead.
        when (startType) {
            TYPE_CONTROL -> replaceFragment(R.id.contentContain, ControlFragment.newInstance())
            TYPE_CAMERA_ALBUM -> showDefaultFragment()
            // Missing extras fall back to a delay of -1 and not recording.
            TYPE_SETTINGS -> replaceFragment(
                R.id.contentContain,
                SettingsFragment.newInstance(
                    intent.getLongExtra("yiZhiSettingsEntryDelayMs", -1L),
                    intent.getBooleanExtra("yiZhiSettingsWasRecording", false),
                ),
            )
            TYPE_PLAYBACK -> {
                val selectedIndex = intent.getIntExtra(EXTRA_SELECTED_INDEX, 0)
                val pageId = intent.getIntExtra(EXTRA_PAGE_ID, -1)
                val isRemote = intent.getBooleanExtra(EXTRA_IS_REMOTE, false)
                val isHome = intent.getBooleanExtra(EXTRA_IS_HOME, false)
                System.out.println("sugfhsduifgsdyuifgsdyuf $isRemote")
                // Remote playback receives the item list through the intent, while local playback
                // receives only a session id; a missing id becomes an empty string.
                if (isRemote) {
                    val mediaList = intent.getParcelableArrayListExtra<MediaItem>(EXTRA_MEDIA_LIST) ?: arrayListOf()
                    replaceFragment(R.id.contentContain, VideoPlayerFragment.newInstance(mediaList, selectedIndex, pageId, isRemote, isHome))
                } else {
                    replaceFragment(
                        R.id.contentContain,
                            LocalVideoPlayerFragment.newInstanceFromSession(
                                intent.getStringExtra(EXTRA_PLAYBACK_SESSION_ID).orEmpty(),
                                selectedIndex,
                            pageId,
                            isRemote,
                            isHome,
                        ),
                    )
                }
            }

            TYPE_ALBUM_ACCESS -> checkAlbumAccess()
            TYPE_MEDIA_VIEWER -> {
                val mediaList = intent.getParcelableArrayListExtra<MediaItem>(EXTRA_MEDIA_LIST) ?: arrayListOf()
                val selectedIndex = intent.getIntExtra(EXTRA_SELECTED_INDEX, 0)
                val pageId = intent.getIntExtra(EXTRA_PAGE_ID, -1)
                val isRemote = intent.getBooleanExtra(EXTRA_IS_REMOTE, false)
                val isHome = intent.getBooleanExtra(EXTRA_IS_HOME, false)
                replaceFragment(R.id.contentContain, ImagePreviewFragment.newInstance(mediaList, selectedIndex, pageId, isRemote, isHome))
            }

            TYPE_STORAGE_SETTINGS -> replaceFragment(R.id.contentContain, LoginFragment.newInstance())
            TYPE_TITLED_PAGE -> replaceFragment(R.id.contentContain, WebFragment.newInstance(intent.getStringExtra("title") ?: ""))
            TYPE_PDF_PAGE -> replaceFragment(R.id.contentContain, PdfFragment.newInstance(intent.getStringExtra("pdfName") ?: "", intent.getStringExtra("title") ?: ""))
            TYPE_GO_DOWNLOAD -> replaceFragment(R.id.contentContain, GoDownloadFragment.create())
            TYPE_FEEDBACK -> replaceFragment(R.id.contentContain, FeedBackFragment.newInstance())
            TYPE_DEVICE_UPGRADE -> replaceFragment(R.id.contentContain, DeviceUpgradeEntryFragment.newInstance())
            // A missing camera id list becomes an empty list rather than null.
            TYPE_CAMERA_LIST -> replaceFragment(R.id.contentContain, PlaybackTimeRulerFragment.newInstance(intent.getStringArrayListExtra(EXTRA_CAMERA_ID_LIST) ?: emptyList()))
            TYPE_RESULT_FINISH -> finishIfAccessGranted()
        }
        // The listener is tied to this activity's lifecycle.
        WifiStatusObserver.getInstance().addLifecycleListener(this, object : WifiStatusObserver.VisibilityListener {
            override fun onNetworkAvailable(isVisible: Boolean) {
            }

            override fun onNetworkLost(isVisible: Boolean) {
                // Media viewer, playback and download pages stay open when the network is lost and
                // every other type closes; the toast is shown in both cases.
                if (startType != TYPE_MEDIA_VIEWER && startType != TYPE_PLAYBACK && startType != TYPE_GO_DOWNLOAD) {
                    finish()
                }
                showActivityToastDefault(this@ContentActivity, R.string.text_device_lost)
            }
        })
    }

    /**
     * Opens the system details screen for this package; NEW_TASK puts it in its own task.
     */
    private fun openAppSettings() {
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    /**
     * Only two types have a default page, so a call for any other type does nothing. It runs once
     * folder access is confirmed, by checkAlbumAccess or the picker result.
     */
    private fun showDefaultFragment() {
        when (startType) {
            TYPE_CAMERA_ALBUM -> replaceFragment(R.id.contentContain, CameraAlbumFragment.newInstance())
            TYPE_ALBUM_ACCESS -> replaceFragment(R.id.contentContain, LocalAlbumFragment.newInstance(false))
        }
    }

    private fun checkAlbumAccess() {
        // Folder access is required only when isGoogleBuild is true; otherwise the local album
        // opens at once.
        if (LocalAlbumSaf.isGoogleBuild() && !LocalAlbumSaf.hasAccess(this)) {
            showSafDialog(cachedUriInvalid = false)
            return
        }
        showDefaultFragment()
    }

    /**
     * Lets a caller use this activity as an access gate: if access is already held, RESULT_OK is
     * returned and the activity closes without showing anything.
     */
    private fun finishIfAccessGranted() {
        if (LocalAlbumSaf.hasAccess(this)) {
            setResult(RESULT_OK)
            finish()
            return
        }
        showSafDialog(cachedUriInvalid = false)
    }

    /**
     * Prepares the DCIM folder and opens the picker there when a document uri exists for it. The
     * read, write and persistable grant flags let saveTreeUri keep the access.
     */
    private fun launchTreePicker() {
        val dcimReady = LocalAlbumSaf.ensureDcimFolder(this)
        val initialUri = LocalAlbumSaf.getDcimDocumentUri()
        DvrLog.logMessage(
            "SAF picker launch directoryReady=$dcimReady expected=${LocalAlbumSaf.getDcimRelativePath()} initialUri=$initialUri",
        )
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
            )
            if (initialUri != null) {
                putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri)
            }
        }
        treePickerLauncher.launch(intent)
    }

    /**
     * A cancel or empty result finishes without setting a result, so the caller sees the default
     * RESULT_CANCELED. Choosing the wrong folder reopens the dialog with the invalid-folder
     * message, and this repeats until the right folder is chosen or the user cancels.
     */
    private fun onTreePickerResult(result: ActivityResult) {
        val uri = result.data?.data
        if (result.resultCode != RESULT_OK || uri == null) {
            finish()
            return
        }
        if (!LocalAlbumSaf.isAppTreeUri(this, uri)) {
            DvrLog.logMessage("SAF rejected tree uri=$uri expected=${LocalAlbumSaf.getDcimRelativePath()}")
            showSafDialog(cachedUriInvalid = true)
            return
        }
        // The return inside onFailure leaves onTreePickerResult because onFailure is inline, so a
        // failed save never reaches the steps below.
        runCatching {
            // The flags of the returned intent carry the grants to persist, or 0 if there is no
            // intent.
            LocalAlbumSaf.saveTreeUri(this, uri, result.data?.flags ?: 0)
        }.onFailure {
            showContextToast("无法保存文件夹访问权限")
            finish()
            return
        }
        // Result-finish callers get OK and the activity closes; album-access callers go on to the
        // album.
        if (startType == TYPE_RESULT_FINISH) {
            setResult(RESULT_OK)
            finish()
            return
        }
        showDefaultFragment()
    }

    private fun showSafDialog(cachedUriInvalid: Boolean) {
        // The dialog cannot be dismissed by tapping outside or pressing back, so the user must
        // pick a button: OK launches the picker and Cancel finishes.
        if (isFinishing || safAlertDialog?.isShowing == true) {
            return
        }
        val messageRes = if (cachedUriInvalid) {
            R.string.text_saf_album_folder_access_invalid
        } else {
            R.string.text_saf_album_folder_access
        }
        // The message is formatted with the app name as its argument.
        safAlertDialog = AlertDialog.Builder(this)
            .setMessage(getString(messageRes, "SHHCDVCam"))
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> launchTreePicker() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
            .show()
        // The dialog buttons exist only after show(), so they are coloured afterwards.
        val colorBlack = ContextCompat.getColor(this, R.color.colorBlack)
        safAlertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(colorBlack)
        safAlertDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(colorBlack)
    }

    /**
     * This older result path handles request code 0x10f only, by rebinding the last Wi-Fi network.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        DvrLog.logMessage("onActivityResult  requestCode=$requestCode  resultCode=$resultCode")
        if (requestCode == 0x10f) {
            DvrLog.logMessage("onActivityResult  SHARE_CODE")
            WifiStatusObserver.getInstance().rebindLastNetwork()
        }
    }

    /**
     * The observer is removed before super so the shared case keeps no reference to a destroyed
     * activity.
     */
    override fun onDestroy() {
        deviceSession?.removeObserver(caseEventListener)
        deviceSession = null
        super.onDestroy()
    }

    /**
     * Grants are checked in order. Each granted entry calls setAppContext, and the first denial
     * opens app settings and stops the loop. An empty array does nothing. Example: [GRANTED,
     * DENIED] sets the context once, then opens settings.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        grantResults.forEach {
            if (it != PackageManager.PERMISSION_GRANTED) {
                openAppSettings()
                return
            } else {
                MediaStorage.setAppContext(AppContext.instance)
            }
        }
    }

    /**
     * Start type codes and intent keys used by callers that build intents for this activity.
     */
    companion object {
        const val TYPE_CONTROL = 1
        const val TYPE_CAMERA_ALBUM = 2
        const val TYPE_SETTINGS = 3
        const val TYPE_PLAYBACK = 4
        const val TYPE_ALBUM_ACCESS = 5
        const val TYPE_MEDIA_VIEWER = 6
        const val TYPE_STORAGE_SETTINGS = 7
        const val TYPE_TITLED_PAGE = 8
        const val TYPE_PDF_PAGE = 9
        const val TYPE_GO_DOWNLOAD = 10
        const val TYPE_FEEDBACK = 11
        const val TYPE_DEVICE_UPGRADE = 12
        const val TYPE_CAMERA_LIST = 13
        const val TYPE_RESULT_FINISH = 14
        const val EXTRA_START_TYPE = "startType"
        const val EXTRA_PARAMS_KEY = "paramsKey"
        const val EXTRA_MEDIA_LIST = "mediaList"
        const val EXTRA_PLAYBACK_SESSION_ID = "playbackSessionId"
        const val EXTRA_SELECTED_INDEX = "selectedIndex"
        const val EXTRA_PAGE_ID = "pageId"
        const val EXTRA_IS_REMOTE = "isRemote"
        const val EXTRA_IS_HOME = "isHome"
        const val EXTRA_CAMERA_ID_LIST = "extra_camera_id_list"
    }

}
