/*
 * Drives an SD card screen through a host-supplied Event callback. init stores the callback and
 * starts polling card space, format wipes the card and then polls again, and the password methods
 * decide whether formatting may go ahead on devices with file encryption. Network steps run in
 * viewModelScope coroutines and report back only through Event, so init must come before any other
 * call because event is lateinit. cardInfoJob and formatInProgress are the shared state that keep
 * one space poll and one format running at a time.
 */
package com.renvofen.shhcdvcam.viewmodel

import android.util.Log
import androidx.annotation.StringRes
import androidx.lifecycle.viewModelScope
import app.core.AppSettings
import app.galsarix.GalsaRix
import app.utils.getService
import com.drameria.common.viewmodel.BaseViewModel
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.app.AppContext
import player2.SettingsFragment
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SDCardInfoViewModel : BaseViewModel() {

    /**
     * Set only by init; reading it earlier throws because the property is lateinit.
     */
    private lateinit var event: Event
    /**
     * The running space poll; it is cancelled before a new poll or a format starts, so two loops
     * never report at once.
     */
    private var cardInfoJob: Job? = null
    /**
     * Blocks a second format while one runs; the finally block in format clears it on success,
     * failure or cancellation.
     */
    private var formatInProgress = false

    fun init(event: Event) {
        this.event = event
        this.getSdcardInfo()
    }

    /**
     * Each call replaces any earlier poll and ends with exactly one outcome: sizes reported, card
     * not found, or unavailable once the deadline passes.
     */
    private fun getSdcardInfo() {
        cardInfoJob?.cancel()
        cardInfoJob = viewModelScope.launch {
            event.onCardInfoLoading()
            // The 110-second limit matches the progress dialog duration that format() uses for
            // GalsaRix.
            val deadline = System.currentTimeMillis() + 110_000L
            // Poll the card space every 2 seconds until it is known or the deadline passes
            while (System.currentTimeMillis() < deadline) {
                val result = getService().getSdCardSpace()
                val info = result.dataValue
                Log.d("123->", "getSdcardInfo success=${result.isSuccess} info=$info")
                // A successful reply with zero total space means no card, unless a GalsaRix is
                // remounting; then polling goes on.
                if (result.isSuccess && info.totalSpace == 0L) {
                    val isRemounting = getService() is GalsaRix && (getService() as GalsaRix).isRemounting()
                    if (!isRemounting) {
                        event.onCardNotFound()
                        return@launch
                    }
                }
                if (result.isSuccess && info.totalSpace != 0L) {
                    // Bytes are divided by 1024 three times and rounded up to two decimals; for
                    // example, 32,000,000,000 bytes is about 29.802 and shows as "29.81".
                    val totalSpace = BigDecimal(info.totalSpace.toDouble() / 1024 / 1024 / 1024)
                        .setScale(2, RoundingMode.UP).toString()
                    val usedSpace = BigDecimal(info.usedSpace.toDouble() / 1024 / 1024 / 1024)
                        .setScale(2, RoundingMode.UP).toString()

                    // The raw byte counts go along with the rounded strings so the receiver can
                    // use exact values.
                    event.onTotalSizeChange(totalSpace, "GB", info.totalSpace)
                    event.onUsedSizeChange(usedSpace, "GB", info.usedSpace)
                    return@launch
                }
                // Reached after a failed reply, or while a GalsaRix remounts with zero total
                // space.
                delay(2000)
            }
            // Reached only when no usable reply arrives before the deadline.
            event.onCardInfoUnavailable()
        }

    }

    fun format() {
        if (formatInProgress) return
        // This readiness check runs on the caller's thread before any coroutine starts.
        val hasSdcard = getService().isSdReady().dataValue
        if (!hasSdcard) {
            event.onCardNotFound()
            event.onToastMsg(R.string.text_no_sd_card)
            return
        }
        formatInProgress = true
        cardInfoJob?.cancel()
        event.onCardInfoLoading()
        // A GalsaRix service gets a 110-second dialog timeout, and other services get 15 seconds.
        showDialog(
            timeOut = if (getService() is GalsaRix) 110_000L else 15_000L
        )
        viewModelScope.launch {
            try {
                val result =
                    AppContext.currentSetting.let { getService().formatSdCard(it) }
                // When isFlagN is true, success comes from polling waitForSDCardFormat and not
                // from the format reply.
                val ok = if (getService().isFlagN()) waitForSDCardFormat() else result.isSuccess
                if (!ok) {
                    val errorMsg = result.errorMsg
                    event.onToastMsg(
                        if (errorMsg == "FORMAT_UNCONFIRMED") R.string.tips_format_unconfirmed
                        else R.string.tips_format_failed
                    )
                    // Card polling restarts after a failure.
                    getSdcardInfo()
                    return@launch
                }
                SettingsFragment.setSdCardFormatted(true)
                // After success the app waits 1.5 s before polling space again and 0.6 s more
                // before the success toast.
                delay(1_500)
                getSdcardInfo()
                delay(600)
                event.onToastMsg(R.string.tips_format_success)
            } finally {
                // This also runs on cancellation, so the dialog is closed and formatting can be
                // started again.
                dismissDialog()
                formatInProgress = false
            }
        }
    }

    /**
     * Polls getSdFormatState once a second and returns true on the first true value. It returns
     * false once more than 300,000 ms have passed, and the elapsed time is checked before each
     * poll.
     */
    suspend fun waitForSDCardFormat(): Boolean {
        val timeout = 300_000L
        val start = System.currentTimeMillis()
        while (true) {
            if (System.currentTimeMillis() - start > timeout) return false
            val isFormatting = getService().getSdFormatState().dataValue
            if (isFormatting) {
                return true
            }
            delay(1000L)
        }
    }

    /**
     * Ends in diaFormat when encryption is unsupported or the stored password verifies. It calls
     * setFilePwd(true) when no password is set, and setFilePwd(false) when access is unauthorized,
     * nothing is stored locally, or the stored password fails.
     */
    fun checkEncryption()  {
        viewModelScope.launch {
            showDialog()
            // 加密功能：1 支持，0 不支持
            val cameraCredentials =
                getService().wifiCredentials()
            if (cameraCredentials.first != "1") {
                dismissDialog()
                // On a device without encryption, the current setting is cleared before diaFormat.
                AppContext.currentSetting = ""
                event.diaFormat()
                return@launch
            }// 设备支持加密
            println("HYHcheckEncryption  设备支持加密功能")
            // 0 设备没设置密码，1 设备已经设置密码
            if (cameraCredentials.second == "0") {
                println("HYHcheckEncryption  设备没设置密码")
                event.setFilePwd(true)
                dismissDialog()
                return@launch
            }
            println("HYHcheckEncryption  设备已经设置密码，验证手机有没有权限访问")
            // The current setting serves as the identifier for the authorization check and the
            // password check.
            val checkAuth = getService().isAuthorized(AppContext.currentSetting).dataValue
            if (!checkAuth) {
                println("HYHcheckEncryption  手机没有权限访问，去输入密码")
                event.setFilePwd(false)
                dismissDialog()
                return@launch
            }
            println("HYHcheckEncryption  手机有访问权限，去验证本地保存的密码")
            val localPwd = AppSettings.getInstance().getFilePassword()
            if (localPwd.isEmpty()) {
                println("HYHcheckEncryption  有权限但本地没保存密码，可能是App被清除数据了，重新输入或者设置密码")
                event.setFilePwd(false)
                dismissDialog()
                return@launch
            }
            val result = getService().checkPassword(localPwd, AppContext.currentSetting)
            if (result) {
                println("HYHcheckEncryption  验证成功")
                event.diaFormat()
            } else {
                println("HYHcheckEncryption  验证失败，设备可能被别的手机修改过密码了，重新输入或者修改密码")
                event.setFilePwd(false)
                dismissDialog()
            }
        }
    }

    // 验证密码
    fun checkFilePwd(pwd: String, uuid: String) {
        viewModelScope.launch {
            showDialog()
            println("HYHcheckEncryption  验证密码")
            val result = getService().checkPassword(pwd, uuid)
            if (result) {
                println("HYHcheckEncryption  验证密码成功")
                event.diaFormat()
                AppSettings.getInstance().savePassword(pwd)
            } else {
                println("HYHcheckEncryption  验证密码失败")
                event.toast(R.string.file_lock_check_pwd_fail)
                dismissDialog()
            }
        }
    }




    // 更改密码
    fun changeFilePwd(pwd: String, uuid: String) {
        viewModelScope.launch {
            showDialog()
            println("HYHcheckEncryption  修改密码并验证")
            val resultChange = getService().changePassword("12345678", pwd)
            if (resultChange) {
                println("HYHcheckEncryption  修改密码成功")
                val result = getService().checkPassword(pwd, uuid)
                if (result) {
                    println("HYHcheckEncryption  验证密码成功")
                    event.diaFormat()
                    AppSettings.getInstance().savePassword(pwd)
                } else {
                    println("HYHcheckEncryption  验证密码失败")
                    event.toast(R.string.file_lock_check_pwd_fail)
                    dismissDialog()
                }
            } else {
                println("HYHcheckEncryption  修改密码失败")
                event.toast(R.string.file_lock_change_pwd_fail)
                dismissDialog()
            }
        }
    }

    /**
     * Callbacks the screen implements; the space poll, the format flow and the password flows call
     * them from viewModelScope coroutines.
     */
    interface Event {
        fun onTotalSizeChange(space: String, unit: String, rawSpace: Long)

        fun onUsedSizeChange(space: String, unit: String, rawSpace: Long)

        fun onCardNotFound()

        fun onCardInfoLoading()

        fun onCardInfoUnavailable()

        fun onToastMsg(@StringRes msgRes: Int)

        fun diaFormat()

        fun setFilePwd(set: Boolean)

        fun toast(@StringRes msgRes: Int)

    }

}
