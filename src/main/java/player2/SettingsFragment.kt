/*
 * Hosts the settings list built from SettingsViewModel and reacts to the view model's events.
 * initData reads an entry delay and a was-recording flag from the arguments and passes them to
 * initEvent. The view model then delivers preferences through onPreferenceLoad and
 * onPreferenceReLoad, which fill a lazily bound adapter whose rows come from ItemViewFactory. Row
 * changes go back to the view model. The other callbacks show snackbars or dialogs, open the SD
 * card, web or firmware-update fragments, or finish the activity. Both the system back key and the
 * on-screen back button go through viewModel.onBack.
 */
package player2

import android.content.Context
import android.os.Bundle
import android.view.View
import app.preference.PrefListener
import app.preference.PrefViewDelegate
import app.preference.PrefViewFactory
import app.preference.Preference
import app.preference.PreferenceAdapter
import app.preference.UiTypes
import app.ui.ActivityStack
import com.drameria.acase.preferences.bindPreferenceAdapter
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.ex.showFragmentSnackbar
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.adapter.ActionItemView
import com.renvofen.shhcdvcam.adapter.HeaderView
import com.renvofen.shhcdvcam.adapter.ListItemView
import com.renvofen.shhcdvcam.adapter.SwitchItemView
import com.renvofen.shhcdvcam.adapter.TextItemView
import com.renvofen.shhcdvcam.ui.activity.MainActivity
import com.renvofen.shhcdvcam.viewmodel.SettingsViewModel
import dialogui.DialogFactory
import kotlinx.android.synthetic.main.fragment_settings.*

class SettingsFragment : BaseSupportFragment<SettingsViewModel>(), SettingsViewModel.Event,
    Preference.PreferenceChangeListener {
    companion object {
        /**
         * Argument keys written by newInstance and read back in initData.
         */
        const val EXT_ENTRY_DELAY_MS = "yiZhiSettingsEntryDelayMs"
        const val EXT_WAS_RECORDING = "yiZhiSettingsWasRecording"
        /**
         * Kept in the companion object, so the value is shared by all instances and outlives any
         * single fragment; it is read and written through isRecording and setRecording.
         */
        private var lastRecordingState = false

        fun isRecording(): Boolean = lastRecordingState

        /** Set when the SD card page formatted the card, for the settings page it returns to. */
        private var sdCardFormatted = false
        fun setSdCardFormatted(value: Boolean) { sdCardFormatted = value }
        fun setRecording(value: Boolean) { lastRecordingState = value }

        /**
         * -1 is the default delay both here and in initData when the argument is missing, so the
         * view model receives the same value either way.
         */
        fun newInstance(entryDelayMs: Long = -1L, wasRecording: Boolean = false): SettingsFragment {
            val bundle = Bundle().apply {
                putLong(EXT_ENTRY_DELAY_MS, entryDelayMs)
                putBoolean(EXT_WAS_RECORDING, wasRecording)
            }
            return SettingsFragment().apply { arguments = bundle }
        }
    }

    private val itemViewFactory = ItemViewFactory()
    private var preferenceAdapter: PreferenceAdapter? = null

    override fun getLayoutId() = R.layout.fragment_settings

    override fun initData(savedInstanceState: Bundle?) {
        val delay = arguments?.getLong(EXT_ENTRY_DELAY_MS, -1L) ?: -1L
        val wasRec = arguments?.getBoolean(EXT_WAS_RECORDING, false) ?: false
        viewModel.initEvent(this, requireContext(), delay, wasRec)
    }

    override fun onPreInit() {
        viewBack.setOnClickListener(::onBackClick)
    }

    override fun onPreferenceChange(preference: Preference, newValue: Boolean, listener: PrefListener?) {
        viewModel.onPreferenceChange(preference)
    }

    override fun onPreferenceLoad(preferences: List<Preference>) {
        // The adapter is bound only once. If binding throws, runCatching leaves it null, so this
        // load is skipped and the next load tries binding again.
        if (preferenceAdapter == null) {
            preferenceAdapter = runCatching {
                bindPreferenceAdapter(
                    viewRecyclerView,
                    itemViewFactory,
                    this
                )
            }.getOrNull()
        }
        preferenceAdapter?.replacePreferences(preferences)
    }

    override fun onResolutionChange(resolutionIndex: String) {
    }

    override fun onPreferenceReLoad(preferences: List<Preference>) {
        // A reload does not create the adapter, so it has no effect until a first load has bound
        // one.
        preferenceAdapter?.replacePreferences(preferences)
    }

    override fun onOperationTips(strId: Int) {
        showFragmentSnackbar(strId)
    }

    override fun onSDCardInfo() {
        start(SdCardInfoFragment.newInstance())
    }

    override fun onOperationFailed() {
        showFragmentSnackbar(R.string.text_operation_failed)
    }

    override fun onWifiConnectDisconnect(isConnected: Boolean) {
        // Shows the snackbar and then finishes the activity, whatever isConnected holds.
        showFragmentSnackbar(R.string.check_wifi)
        requireActivity().finish()
    }

    override fun onEnterTo(strId: Int) {
        // The string resource holds the address that WebFragment opens.
        val url = getString(strId)
        start(WebFragment.newInstance(url))
    }

    override fun onBackToHome() {
        ActivityStack.finishOthers(MainActivity::class.java)
    }

    override fun onExitSettings() {
        requireActivity().finish()
    }

    override fun onCheckFw(title: String) {
        // The confirm button starts the firmware version check; the cancel lambda does nothing.
        DialogFactory.createTitleMessageTwoButtonDialog(requireContext(),
            title, getString(R.string.text_sure_open_mobile_data), {
                viewModel.checkFwVersion()
            }, {}
        ).show()
    }

    override fun onSettingsLoading(isLoading: Boolean) {
        // The list is made INVISIBLE rather than GONE, so it keeps its space while the loading
        // view shows.
        settingsLoading.setVisibility(if (isLoading) View.VISIBLE else View.GONE)
        viewRecyclerView.setVisibility(if (isLoading) View.INVISIBLE else View.VISIBLE)
    }

    override fun onHasNewFwVersion(downloadUrl: String, newVersion: String, md5: String) {
        DialogFactory.createTitleMessageDialogWithPositive(requireContext(),
            getString(R.string.text_find_new_version),
            getString(R.string.text_latest_version) + ":" + newVersion,
            getString(R.string.text_update_now),
            {
                // Passes the download URL, version and md5 from the callback on to the update
                // screen.
                start(UpdateFwFragment.createForDownload(downloadUrl, newVersion, md5))
            }, {}).show()
    }

    override fun onUpgradeLocalFirmware(title: String, localPath: String) {
        DialogFactory.createTitleMessageDialogWithPositive(requireContext(),
            title, getString(R.string.text_start_upgrade),
            getString(R.string.text_update_now),
            {
                start(UpdateFwFragment.createForLocalFile(localPath))
            }, {}).show()
    }

    override fun onToastMsg(strId: Int) {
        showFragmentSnackbar(strId)
    }

    override fun onBackPressedSupport(): Boolean {
        viewModel.onBack()
        // Always returns true, so the back press is consumed here. Leaving the screen is left to
        // the view model through callbacks such as onExitSettings and onBackToHome.
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Maps a preference's uiType to a row view by checking each UiTypes value in turn. Many
    // action-like types share ActionItemView, and any unmatched type falls back to ListItemView.
    private class ItemViewFactory : PrefViewFactory {
        override fun createView(ctx: Context, uiType: Int): PrefViewDelegate {
            return if (uiType == UiTypes.getList().value) {
                ListItemView(ctx)
            } else if (uiType == UiTypes.getAction().value) {
                ActionItemView(ctx)
            } else if (uiType == UiTypes.getHeader().value) {
                HeaderView(ctx)
            } else if (uiType == UiTypes.getSwitch().value) {
                SwitchItemView(ctx)
            } else if (uiType == UiTypes.getSdFormat().value) {
                ActionItemView(ctx)
            } else if (uiType == UiTypes.getReset().value) {
                ActionItemView(ctx)
            } else if (uiType == UiTypes.getWifiSetup().value) {
                ActionItemView(ctx)
            } else if (uiType == UiTypes.getWifiName().value) {
                ActionItemView(ctx)
            } else if (uiType == UiTypes.getWifiPsw().value) {
                ActionItemView(ctx)
            } else if (uiType == UiTypes.getWifiSet().value) {
                ActionItemView(ctx)
            } else if (uiType == UiTypes.getText().value) {
                TextItemView(ctx)
            } else if (uiType == UiTypes.getFilePwdSet().value) {
                ActionItemView(ctx)
            } else {
                ListItemView(ctx)
            }
        }
    }

    private fun onBackClick(v: View) {
        // The on-screen back button follows the same path as the system back key.
        onBackPressedSupport()
    }
}
