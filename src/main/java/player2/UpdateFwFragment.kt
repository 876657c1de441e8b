/*
 * Runs a firmware update screen through its stages: getting the file by download or from a local
 * path, sending it to the device, the device upgrading, and its restart, with a check icon ticked
 * as each stage completes. initData picks the starting stage from the fragment arguments. After
 * that the fragment only reacts to the view model's Event callbacks, except that a finished
 * download is handed back to the view model for upload. fileMd5 is set in initData and read by
 * md5Comparison. Leaving by either back route asks WifiStatusObserver to switch to the Wi-Fi
 * network type and clears the app-wide upgrading flag.
 */
package player2

import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.ex.showFragmentSnackbarDefault
import com.drameria.common.net.wifi.WifiStatusObserver
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.app.AppContext
import com.renvofen.shhcdvcam.ui.activity.MainActivity
import com.renvofen.shhcdvcam.viewmodel.UpdateFwViewModel
import app.ui.ActivityStack
import app.dvr.DvrLog

class UpdateFwFragment : BaseSupportFragment<UpdateFwViewModel>(), UpdateFwViewModel.Event {


    companion object {
        /**
         * Builds the download variant. md5 is kept as fileMd5 and compared with the value the view
         * model reports for the downloaded file, and an empty md5 turns that comparison off.
         */
        fun createForDownload(downloadUrl: String, newVersion: String, md5: String): UpdateFwFragment {
            val args = Bundle()
            args.putString("downloadUrl", downloadUrl)
            args.putString("newVersion", newVersion)
            args.putString("fileMd5", md5)
            val fragment = UpdateFwFragment()
            fragment.setArguments(args)
            return fragment
        }

        /**
         * Builds the local-file variant, which skips downloading. No MD5 is passed, so fileMd5
         * stays blank and md5Comparison always passes.
         */
        fun createForLocalFile(localPath: String): UpdateFwFragment {
            val args = Bundle()
            args.putString("localPath", localPath)
            val fragment = UpdateFwFragment()
            fragment.setArguments(args)
            return fragment
        }
    }

    private fun onBackClick(view: View) {
        onBackPressed()
    }

    /**
     * Both this method and onBackPressedSupport do the same cleanup, so the app leaves upgrade
     * mode whichever back route the base class uses.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        WifiStatusObserver.getInstance().switchNetwork(ConnectivityManager.TYPE_WIFI)
        AppContext.setFwUpgrading(false)

    }
    override fun onBackPressedSupport(): Boolean {
        WifiStatusObserver.getInstance().switchNetwork(ConnectivityManager.TYPE_WIFI)
        AppContext.setFwUpgrading(false)
        return super.onBackPressedSupport()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_update_fw
    }

    override fun onPreInit() {


        requireView().findViewById<ImageView>(R.id.viewBack).setOnClickListener {
            onBackClick(it)
        }


    }

    var fileMd5 = ""
    override fun initData(savedInstanceState: Bundle?) {

        getViewModel().initEvent(this)

        // The value shown in the restart text is 5 when isYiZhiUpgrade is true and 30 otherwise.
        // onDVRRestartProgress later overwrites it with the live count.
        val time = if (getViewModel().isYiZhiUpgrade()) {
            5
        } else {
            30
        }

        requireView().findViewById<TextView>(R.id.text6).text = String.format(getString(com.drameria.acase.R.string.text_dvr_restart), time)

        val url = arguments?.getString("downloadUrl")?:""
        val filePath = arguments?.getString("localPath")?:""
        val newVersion = arguments?.getString("newVersion")
        fileMd5 = (arguments?.getString("fileMd5") ?: "")


        // A local path takes priority over a URL when both are set, and the download bar is filled
        // to 100 at once because nothing is fetched. If neither argument is set, no transfer
        // starts.
        if (filePath.isNotEmpty()) {
            requireView().findViewById<ProgressBar>(R.id.viewDownloadProgress).max = 100
            requireView().findViewById<ProgressBar>(R.id.viewDownloadProgress).progress = 100
            getViewModel().uploadLocalFile(filePath)
        } else if (url.isNotEmpty()) {
            requireView().findViewById<ProgressBar>(R.id.viewDownloadProgress).max = 100
            requireView().findViewById<ProgressBar>(R.id.viewDownloadProgress).progress = 0
            // The URL is wrapped in a one-item list, and the view model reports back through
            // onDownloadProgress, then onDownloadComplete or onDownloadFailed.
            getViewModel().downloadFile(arrayListOf(url))
        }

    }

    override fun onDVRRestartProgress(progress: Int) {
        requireView().findViewById<TextView>(R.id.text6).text = String.format(getString(com.drameria.acase.R.string.text_dvr_restart), progress)
    }

    override fun onChangeConnectDVR() {
        requireView().findViewById<ImageView>(R.id.check3).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.check3).setImageResource(R.mipmap.ic_update_check1)
    }

    /**
     * A countdown above zero writes the remaining count into the restart text, so 3 formats the
     * text with 3. Zero or below shows the restart-complete text instead.
     */
    override fun onJlUpgradeCountdown(countdown: Int) {
        requireView().findViewById<TextView>(R.id.text5).text = getString(com.drameria.acase.R.string.text_dvr_is_update_not_off)
        if (countdown > 0) {
            onDVRRestartProgress(countdown)
        } else {
            requireView().findViewById<TextView>(R.id.text6).setText(com.drameria.acase.R.string.text_restart_complete)
        }
    }

    override fun onJlUpgradeExitToHome() {
        ActivityStack.finishOthers(MainActivity::class.java)
    }

    /**
     * Both Long values are narrowed to Int for the ProgressBar. check5 appears once current
     * reaches total, for example at 2048 of 2048.
     */
    override fun onUpgradeProgress(current: Long, total: Long, done: Boolean) {
        requireView().findViewById<ProgressBar>(R.id.viewUpgradeProgress).max = total.toInt()
        requireView().findViewById<ProgressBar>(R.id.viewUpgradeProgress).progress = current.toInt()

        if (current >= total) {
            requireView().findViewById<ImageView>(R.id.check5).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.check5).setImageResource(R.mipmap.ic_update_check1)
        }
    }


    /**
     * Only percent is used, and the bar's max stays at the 100 set in initData.
     */
    override fun onDownloadProgress(downloaded: Long, total: Long, percent: Int) {

        requireView().findViewById<ProgressBar>(R.id.viewDownloadProgress).progress = percent
    }

    override fun onDownloadComplete(localPath: List<Pair<String, String>>) {
        DvrLog.log("fwupdata path=" + localPath + "  ")
        // An empty list stops the flow here, leaving check2 unticked and starting no upload.
        if (localPath.isNotEmpty()) {

            requireView().findViewById<ImageView>(R.id.check2).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.check2).setImageResource(R.mipmap.ic_update_check1)

            getViewModel().uploadFile(localPath)
        }
    }

    override fun onUploadComplete(uploaded: Long, total: Long, errcode: Boolean) {
        // Only a true errcode ticks check4. A false one leaves the icon as it was, and the failure
        // itself is reported through onUploadResult.
        if (errcode) {
            requireView().findViewById<ImageView>(R.id.check4).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.check4).setImageResource(R.mipmap.ic_update_check1)
        }

    }

    override fun onUploadProgress(uploaded: Long, total: Long, done: Boolean) {


        // The max is reset on every call, so a total that changes between calls rescales the bar.
        requireView().findViewById<ProgressBar>(R.id.viewUploadProgress).max = total.toInt()
        requireView().findViewById<ProgressBar>(R.id.viewUploadProgress).progress = uploaded.toInt()

    }

    override fun onUploadResult(isSuccess: Boolean) {

        // Success hides the overall bar, shows the success text, ticks check6 and marks the
        // restart complete. Failure hides the bar and shows the failure text with no check icon.
        if (isSuccess) {
            requireView().findViewById<ProgressBar>(R.id.viewUpdateProgress).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.viewProgressText).setText(com.drameria.acase.R.string.text_upgrade_success)

            requireView().findViewById<ImageView>(R.id.check6).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.check6).setImageResource(R.mipmap.ic_update_check1)
            requireView().findViewById<TextView>(R.id.text6).setText(com.drameria.acase.R.string.text_restart_complete)


        } else {
            requireView().findViewById<ProgressBar>(R.id.viewUpdateProgress).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.viewProgressText).setText(com.drameria.acase.R.string.text_upload_failed)
        }
    }

    // A blank expected MD5 skips the check
    override fun md5Comparison(downFileMd5: String): Boolean {
        println("ioyhasjkdhnajksfhajkf  ${downFileMd5}  ${fileMd5}")
        // The match is exact and case-sensitive, so a hash written with different letter case
        // fails.
        return (fileMd5.isBlank()) || (downFileMd5 == fileMd5)
    }

    override fun onDownloadFailed() {
        requireView().findViewById<TextView>(R.id.viewProgressText).setText(com.drameria.acase.R.string.text_download_failed)
    }

    override fun onShowToast(msgId: Int) {
        showFragmentSnackbarDefault(this, msgId)
    }

}
