/*
 * Shows the SD card's total and used space and lets the user format the card, driven by callbacks
 * from SDCardInfoViewModel through its Event interface. initData registers the fragment with the
 * view model. Its loading, not-found, unavailable and size callbacks then update the texts and
 * progress bar and turn the format action on or off. A format tap goes to checkEncryption rather
 * than formatting at once. The setFilePwd and diaFormat callbacks show a password dialog and a
 * format confirmation that hand their results back to the view model.
 */
package player2

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.drameria.common.base.BaseSupportFragment
import com.drameria.widget.PressTextView
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.app.AppContext
import com.renvofen.shhcdvcam.viewmodel.SDCardInfoViewModel
import dialogui.DialogFactory
import kotlinx.android.synthetic.main.fragment_sdcard_info.*

class SdCardInfoFragment : BaseSupportFragment<SDCardInfoViewModel>(), SDCardInfoViewModel.Event {
    companion object {
        /**
         * Builds the fragment with an empty argument bundle, since the screen reads no arguments.
         */
        fun newInstance(): SdCardInfoFragment {
            val bundle = Bundle()
            val fragment = SdCardInfoFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutId() = R.layout.fragment_sdcard_info

    override fun onPreInit() {
        viewBack.setOnClickListener(::onBackClick)
        viewActionFormat.setOnClickListener(::onFormatClick)
    }

    override fun initData(savedInstanceState: Bundle?) {
        viewModel.init(this)
    }

    override fun onToastMsg(strId: Int) {
        toast(strId)
    }

    override fun toast(strId: Int) {
        Toast.makeText(requireContext(), getText(strId), Toast.LENGTH_SHORT).show()
    }

    override fun onTotalSizeChange(formatSize: String, unit: String, size: Long) {
        // Divides the size by 1024 twice so it fits an Int, for example 34359738368 becomes 32768.
        // onUsedSizeChange scales the same way, so progress and max stay in one unit.
        viewSpaceProgress?.max = (size / 1024 / 1024).toInt()
        println("  ==========max=" + (size / 1024 / 1024).toInt())
        viewTextTotalSize?.text = formatSize
        viewTextTotalSizeUnit?.text = unit
        // Clears any loading or error text once a total size arrives.
        viewTextState?.text = ""
        // The return inside apply is a non-local return that ends the whole method. An action that
        // is already enabled is left untouched, otherwise it is enabled and shown at full opacity.
        viewActionFormat?.apply {
            if (isEnabled) {
                return
            }
            isEnabled = true
            alpha = 1f
        }
    }

    override fun onCardInfoLoading() {
        viewTextState?.setText(R.string.text_loading)
        // Disables the format action and dims it to half opacity. The early return skips this when
        // it is already disabled, and the two other state callbacks below use the same pattern.
        viewActionFormat?.apply {
            if (!isEnabled) {
                return
            }
            isEnabled = false
            alpha = 0.5f
        }
    }

    override fun onCardNotFound() {
        viewTextState?.setText(R.string.text_no_sd_card)
        viewActionFormat?.apply {
            if (!isEnabled) {
                return
            }
            isEnabled = false
            alpha = 0.5f
        }
    }

    override fun onCardInfoUnavailable() {
        viewTextState?.setText(R.string.text_sd_card_info_unavailable)
        viewActionFormat?.apply {
            if (!isEnabled) {
                return
            }
            isEnabled = false
            alpha = 0.5f
        }
    }

    override fun onUsedSizeChange(formatSize: String, unit: String, size: Long) {
        viewTextUsedSize?.text = formatSize
        viewTextUsedSizeUnit?.text = unit
        viewSpaceProgress?.progress = (size / 1024 / 1024).toInt()
        println("  =========progress=" + (size / 1024 / 1024).toInt())
    }

    // isFirst picks between setting a new password and checking an existing one. The "forget
    // password" link is shown only in the second case.
    override fun setFilePwd(isFirst: Boolean) {
        val dialogLayout =
            LayoutInflater.from(requireContext()).inflate(R.layout.dialog_first_set_file_pwd, null)
        val viewDialogTitle = dialogLayout.findViewById<TextView>(R.id.viewDialogTitle)
        val forgetPassword = dialogLayout.findViewById<TextView>(R.id.forgetPassword)
        val textTip = dialogLayout.findViewById<TextView>(R.id.textTip)
        val editPassword = dialogLayout.findViewById<EditText>(R.id.editPassword)
        val viewActionCancel = dialogLayout.findViewById<PressTextView>(R.id.viewActionCancel)
        val viewActionConfirm =
            dialogLayout.findViewById<PressTextView>(R.id.viewActionConfirm)
        if (isFirst) {
            forgetPassword.visibility = View.INVISIBLE
            viewDialogTitle.setText(R.string.file_lock_set_pwd)
            textTip.setText(R.string.file_lock_first_set_ped)
        } else {
            forgetPassword.visibility = View.VISIBLE
            viewDialogTitle.setText(R.string.file_lock_edit_pwd)
            textTip.setText(R.string.file_lock_second_set_pwd)
        }
        val dialog = AlertDialog.Builder(requireContext()).setView(dialogLayout).create()
        var colorDrawable = ColorDrawable(
            requireContext().applicationContext.resources.getColor(R.color.colorTransparent)
        )
        // Replaces the window background with a transparent drawable, so the dialog's default
        // background does not show behind the inflated layout.
        dialog.window?.setBackgroundDrawable(colorDrawable)

        // Hides the input and the link and shows the forgot-password tip. Confirm still reads
        // editPassword, so an empty field shows the toast and keeps the dialog open.
        forgetPassword.setOnClickListener {
            editPassword.visibility = View.GONE
            forgetPassword.visibility = View.GONE
            textTip.setText(R.string.file_lock_forget_pwd)
        }
        viewActionCancel.setOnClickListener {
            dialog.dismiss()
        }
        viewActionConfirm.setOnClickListener {
            // An empty entry only shows a toast and leaves the dialog open. Otherwise the text
            // goes to changeFilePwd on first setup or checkFilePwd otherwise, always with
            // AppContext.currentSetting, and the dialog closes.
            if (editPassword.text.isNullOrEmpty()) {
                toast(R.string.file_lock_pls_edit_pwd)
            } else {
                if (isFirst) {
                    viewModel.changeFilePwd(
                        editPassword.text.toString(),
                        AppContext.currentSetting
                    )
                } else {
                    viewModel.checkFilePwd(
                        editPassword.text.toString(),
                        AppContext.currentSetting
                    )
                }
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    private fun onBackClick(v: View) {
        pop()
    }

    private fun onFormatClick(v: View) {
        // Formatting is not started here; the view model's encryption check comes first.
        viewModel.checkEncryption()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun diaFormat() {
        // Confirmation dialog; only its positive action calls viewModel.format().
        DialogFactory.createTitleMessageResDialog(
            requireContext(),
            getString(R.string.pref_format),
            R.string.pref_tips_format
        ) {
            viewModel.format()
        }.show()
    }
}
