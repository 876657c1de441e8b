/*
 * Builds a 4G cloud account screen entirely in code. refreshContent restores the account, fetches
 * its devices and rebuilds the content layout with account buttons and one button set per device.
 * Each button either runs its work behind a non-cancelable progress dialog (runAction) or first
 * collects text fields in a form dialog (formTask). The work lives in coroutine classes that call
 * back through the companion's bridge functions. The busy flag, set before each action, makes
 * every button ignore clicks until setBusy(false). Results from the sign-in and add screens arrive
 * in onActivityResult, which reloads the list or closes the screen.
 */
package com.renvofen.shhcdvcam.fourg

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.fourg.ErrorMessages
import app.fourg.FourGService
import com.renvofen.shhcdvcam.R
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * The 4G cloud account and its devices: the bound devices with bind (add), unbind, device login
 * and remote view, device password change and reset, device details; on the account page also
 * sign-out and account deletion. Without a signed-in account it opens FourGAuthActivity first.
 */
open class FourGActivity : AppCompatActivity() {
    /**
     * Created on first access, which is in the first refreshContent.
     */
    val service: FourGService by lazy { FourGService.getInstance(this) }
    /**
     * Stays true while the sign-in screen is open, so a refresh meanwhile does not launch it a
     * second time.
     */
    var authPending = false
    private var busy = false
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_four_g)
        content = findViewById(R.id.fourGContent)
        refreshContent()
    }

    /** Reloads the account and its device list; with no account, asks for sign-in. */
    fun refreshContent() {
        lifecycleScope.launch {
            // A cached account is used as is; otherwise restoreAccount is tried, and any exception
            // it throws counts as no account.
            val account = service.account ?: runCatching { service.restoreAccount() }.getOrNull()
            if (account == null) {
                if (!authPending) launchAuthWithDefaults(FourGAuthActivity.MODE_LOGIN)
                return@launch
            }
            // A failed device fetch shows a toast and goes on with an empty list, so the account
            // header and account buttons still appear.
            val devices = try {
                service.refreshDevices()
            } catch (e: Exception) {
                showToast(ErrorMessages.networkErrorMessage(e, "设备列表加载失败"))
                emptyList()
            }
            // Each refresh rebuilds everything, dropping earlier buttons along with the device ids
            // their lambdas captured.
            content.removeAllViews()
            content.addView(TextView(this@FourGActivity).apply { text = account.displayName; textSize = 18f; setPadding(32, 24, 32, 24) })
            // The add screen answers RESULT_OK after a bind, and the list reloads for it.
            @Suppress("DEPRECATION")
            addButton("添加设备") { startActivityForResult(Intent(this@FourGActivity, FourGAddDeviceActivity::class.java), REQUEST_ADD) }
            // The password, sign-out and deletion buttons appear only when the launching intent
            // has account_page set to true.
            if (intent.getBooleanExtra("account_page", false)) {
                addButton("修改密码") { launchAuthWithDefaults(FourGAuthActivity.MODE_CHANGE_PASSWORD) }
                addButton("退出登录") { runAction("退出登录", false) { accountLogoutCoroutine() } }
                addButton("注销账号") { runAction("注销账号", false) { accountRefreshCoroutine() } }
            }
            devices.forEach { device ->
                content.addView(TextView(this@FourGActivity).apply { text = device.imei; textSize = 16f; setPadding(32, 32, 32, 8) })
                // The coroutine object for each device is created at click time and bound to that
                // device's imei.
                addButton("远程查看") { formTask("登录设备", listOf("设备密码"), AuthorizeAndOpenCoroutine(this@FourGActivity, device.imei)::invoke) }
                addButton("修改设备密码") { formTask("修改设备密码", listOf("原密码", "新密码"), ChangePasswordCoroutine(this@FourGActivity, device.imei)::invoke) }
                addButton("重置设备密码") { runAction("重置设备密码", false) { ResetPasswordCoroutine(this@FourGActivity, device.imei)() } }
                addButton("修改设备资料") {
                    formTask("修改设备资料", listOf("设备名称", "车牌号", "联系人", "联系电话", "SIM 卡号"),
                        DeviceDetailsCoroutine(this@FourGActivity, device.imei)::invoke)
                }
                addButton("解绑设备") { runAction("解绑设备", false) { DeviceRemovalCoroutine(this@FourGActivity, device.imei)() } }
            }
        }
    }

    /** Opens the 4G sign-in screen in [mode]; its result comes back to onActivityResult. */
    fun launchAuthWithDefaults(mode: String) {
        // Set before the launch, so a refreshContent that finds no account skips a second launch.
        authPending = true
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(this, FourGAuthActivity::class.java).putExtra(FourGAuthActivity.EXTRA_AUTH_MODE, mode), REQUEST_AUTH)
    }

    @Deprecated("result of FourGAuthActivity")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled add leaves the list as it is; only RESULT_OK reloads.
        if (requestCode == REQUEST_ADD && resultCode == RESULT_OK) refreshContent()
        if (requestCode != REQUEST_AUTH) return
        authPending = false
        // A cancelled sign-in closes the screen only while no account exists; a cancelled password
        // change with an account signed in keeps the screen open.
        if (resultCode == RESULT_OK) refreshContent() else if (service.account == null) finish()
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun setBusy(value: Boolean) {
        busy = value
    }

    private fun addButton(label: String, onClick: () -> Unit) {
        // Clicks while busy are dropped, not queued.
        content.addView(Button(this).apply { text = label; setOnClickListener { if (!busy) onClick() } })
    }

    private fun progressDialog(action: String): AlertDialog =
        AlertDialog.Builder(this).setMessage("$action…").setCancelable(false).show()

    private fun runAction(action: String, finish: Boolean, block: suspend () -> Unit) {
        setBusy(true)
        // The progress dialog exists before the coroutine starts and is passed to
        // RunActionCoroutine together with the failure label (action plus suffix) and the finish
        // flag.
        val dialog = progressDialog(action)
        lifecycleScope.launch { RunActionCoroutine(this@FourGActivity, action + "失败", finish, dialog, block)() }
    }

    /** Asks for [fields] in a form dialog, then runs [task] with the entered values. */
    private fun formTask(action: String, fields: List<String>, task: suspend (List<String>) -> Unit) {
        val inputs = fields.map { hint -> EditText(this).apply { this.hint = hint; inputType = InputType.TYPE_CLASS_TEXT } }
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; inputs.forEach { addView(it) } }
        // The dialog is held in a reference so the coroutine launched from the OK button gets this
        // same instance.
        val dialogRef = Ref.ObjectRef<AlertDialog?>()
        dialogRef.element = AlertDialog.Builder(this).setTitle(action).setView(form)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, null)
            .show()
        // The listener is replaced after show(), so OK no longer closes the form by itself.
        dialogRef.element?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            setBusy(true)
            val progress = progressDialog(action)
            // Field values are read at click time, in the same order as the hints in fields.
            lifecycleScope.launch { dialogTaskCoroutine(task, inputs.map { it.text.toString() }, dialogRef, action, this@FourGActivity, progress) }
        }
    }

    /** Shows the device's remote page (the cloud platform's web view of this session). */
    private fun openWeb(deviceId: String) {
        val web = WebView(this).apply {
            // The page comes from service.buildSessionUrl; deviceId is used only as the dialog
            // title.
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            loadUrl(service.buildSessionUrl())
        }
        AlertDialog.Builder(this).setTitle(deviceId).setView(web).setPositiveButton(android.R.string.ok, null).show()
    }

    /**
     * The bridges let the coroutine classes reach private members such as openWeb and formTask
     * through the companion.
     */
    companion object {
        /**
         * The two codes only need to differ from each other; onActivityResult tells the results
         * apart by them.
         */
        private const val REQUEST_AUTH = 0x4a
        private const val REQUEST_ADD = 0x4b

        fun openWebBridge(activity: FourGActivity, deviceId: String) = activity.openWeb(deviceId)
        fun showToastBridge(activity: FourGActivity, message: String) = activity.showToast(message)
        fun refreshContentBridge(activity: FourGActivity) = activity.refreshContent()
        fun setBusy(activity: FourGActivity, value: Boolean) = activity.setBusy(value)

        fun showMessageBridge(activity: FourGActivity, title: String, message: String) {
            AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
        }

        /** After a bind: asks for the device password, logs in and opens the remote view. */
        fun authorizeAndOpenBridge(activity: FourGActivity, deviceId: String) =
            activity.formTask("登录设备", listOf("设备密码"), AuthorizeAndOpenCoroutine(activity, deviceId)::invoke)
    }
}
