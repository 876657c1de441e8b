/*
 * Builds a screen, entirely in code, for adding a 4G device by IMEI, which the user either types
 * or scans from a barcode. A typed IMEI goes through onSubmitClicked, which checks for 14 to 17
 * digits and asks for confirmation. A scanned IMEI comes back through onActivityResult and is
 * bound straight away, with no confirmation. Both paths end in bindDevice, which uses the busy
 * flag to allow only one bind at a time and shows a progress dialog that cannot be cancelled. It
 * runs FourGService.bind in a main-thread coroutine scope that onDestroy cancels, and on success
 * it returns RESULT_OK and finishes.
 */
package com.renvofen.shhcdvcam.fourg

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import app.fourg.ErrorMessages
import app.fourg.FourGService

import com.google.zxing.integration.android.IntentIntegrator
import com.renvofen.shhcdvcam.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import java.util.concurrent.CancellationException

class FourGAddDeviceActivity : AppCompatActivity() {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope. Dispatchers.Main lets
     * coroutine bodies touch views and show toasts directly. onDestroy cancels the scope.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var imeiField: EditText
    private lateinit var addButton: Button
    /**
     * bindDevice sets busy to true and its finally block clears it. Scan, submit and bind all
     * check it, so a tap made while a bind is running is ignored.
     */
    private var busy = false
    /**
     * Kept as a field so both the coroutine's finally block and onDestroy can dismiss the dialog.
     */
    private var progressDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window draws behind the system bars, so applyWindowInsets has to pad the scroll
        // view. requestApplyInsets makes the listener run on the first layout.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_four_g)
        val root = findViewById<ScrollView>(R.id.fourGScroll)
        ViewCompat.setOnApplyWindowInsetsListener(root, this::applyWindowInsets)
        ViewCompat.requestApplyInsets(root)
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        val content = findViewById<LinearLayout>(R.id.fourGContent)
        // The padding is in pixels from dp(), so dp(28) at density 2.0 gives 56 px below the
        // content.
        content.setPadding(0, dp(8), 0, dp(28))
        buildTitleBar(content)

        val cameraSection = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(24), dp(18), 0)
        }
        content.addView(cameraSection, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        cameraSection.addView(TextView(this).apply {
            text = "输入设备IMEI"
            textSize = 16f
            setTextColor(Color.BLACK)
        })

        imeiField = EditText(this).apply {
            hint = "请输入设备IMEI"
            textSize = 16f
            setTextColor(Color.BLACK)
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_NUMBER
            // The length limit of 17 matches the upper bound of the check in onSubmitClicked. The
            // numeric input type only picks the keyboard, so the regex still checks the text.
            filters = arrayOf(InputFilter.LengthFilter(17))
            // Restores the text saved under "imei" in onSaveInstanceState. On a first launch the
            // bundle is null, so the field starts empty.
            setText(savedInstanceState?.getString("imei").orEmpty())
        }
        cameraSection.addView(imeiField, LayoutParams(LayoutParams.MATCH_PARENT, dp(56)).apply {
            topMargin = dp(8)
        })

        addButton = Button(this).apply {
            text = "添加设备"
            setTextColor(Color.BLACK)
            backgroundTintList = ColorStateList.valueOf(0xffe8e8e8.toInt())
            setOnClickListener(this@FourGAddDeviceActivity::onAddClicked)
        }
        cameraSection.addView(addButton, LayoutParams(LayoutParams.MATCH_PARENT, dp(52)).apply {
            topMargin = dp(16)
        })

        cameraSection.addView(Button(this).apply {
            text = "扫码添加"
            setTextColor(Color.BLACK)
            backgroundTintList = ColorStateList.valueOf(0xffe8e8e8.toInt())
            setOnClickListener(this@FourGAddDeviceActivity::onScanClicked)
        }, LayoutParams(LayoutParams.MATCH_PARENT, dp(52)).apply {
            topMargin = dp(16)
        })

        cameraSection.addView(
            TextView(this).apply {
                text = "扫描识别成功后将自动添加设备。"
                textSize = 13f
                setTextColor(0xff777777.toInt())
                setPadding(0, dp(16), 0, 0)
            }
        )
    }

    override fun onDestroy() {
        scope.cancel()
        progressDialog?.dismiss()
        progressDialog = null
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The key must match the one read back in onCreate.
        outState.putString("imei", imeiField.text.toString())
        super.onSaveInstanceState(outState)
    }

    @Deprecated("Legacy activity result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null for request codes that did not come from
        // IntentIntegrator, so those results are passed to super instead.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        // contents is null when the scan was cancelled, for example through the back button in
        // FourGBarcodeActivity. In that case the method returns without a message.
        val raw = result.contents ?: return
        val imei = FourGImeiBarcodeView.parseImei(raw)
        if (imei == null) {
            showToast("未识别到有效的设备IMEI，请扫描IMEI条形码或手动输入")
            return
        }
        // Shows the scanned value in the field with the cursor at its end, then binds at once
        // without the confirmation used for typed input.
        imeiField.setText(imei)
        imeiField.setSelection(imei.length)
        bindDevice(imei)
    }

    private fun buildTitleBar(content: LinearLayout) {
        // The FrameLayout stacks a two-part background, a back button pinned to the start, and a
        // centred title, all 56 dp high.
        val title = FrameLayout(this)
        val background = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(8), 0, dp(8), 0)
        }
        // A width of 0 with a weight of 1f gives each background half of the row.
        background.addView(View(this).apply {
            setBackgroundResource(R.mipmap.left_side_bg)
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        background.addView(View(this).apply {
            setBackgroundResource(R.mipmap.right_side_bg)
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        title.addView(background, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        val backButton = ImageButton(this).apply {
            setImageResource(R.drawable.ic_four_g_back)
            this.background = null
            contentDescription = "返回"
            setOnClickListener(this@FourGAddDeviceActivity::onBackClicked)
        }
        title.addView(backButton, FrameLayout.LayoutParams(
            dp(48),
            dp(56),
            Gravity.START or Gravity.CENTER_VERTICAL
        ).apply {
            leftMargin = dp(12)
        })
        title.addView(TextView(this).apply {
            text = "添加设备"
            textSize = 18f
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
        }, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            dp(56),
            Gravity.CENTER
        ))
        content.addView(title, LayoutParams(LayoutParams.MATCH_PARENT, dp(56)))
    }

    private fun onBackClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        finish()
    }

    private fun onAddClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        onSubmitClicked()
    }

    private fun onScanClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // A scan started during a bind would only deliver its result into the busy check, so the
        // scan is refused here.
        if (busy) return
        // Opens FourGBarcodeActivity for 1D codes only, with rotation allowed, no beep, and a
        // custom message for when camera permission is missing.
        IntentIntegrator(this)
            .setCaptureActivity(FourGBarcodeActivity::class.java)
            .setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES)
            .setPrompt("请对准上方IMEI条形码，ICCID会自动忽略")
            .setOrientationLocked(false)
            .setBeepEnabled(false)
            .addExtra(
                "MISSING_CAMERA_PERMISSION_DIALOG_MESSAGE",
                "请在系统设置中允许相机权限，或返回手动输入IMEI"
            )
            .initiateScan()
    }

    private fun onSubmitClicked() {
        if (busy) return

        // The text is trimmed, then matches requires the whole string to be 14 to 17 digits. For
        // example, " 123456789012345 " passes as 15 digits, while 13 digits sets an error on the
        // field and stops.
        val imei = imeiField.text.toString().trim()
        if (!imei.matches(Regex("[0-9]{14,17}"))) {
            imeiField.error = "请输入正确的设备IMEI（14至17位数字）"
            return
        }
        // bindDevice runs only from the positive button; "cancel" just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("添加设备")
            .setMessage("将设备 $imei 添加到当前账号？")
            .setNegativeButton("取消", null)
            .setPositiveButton("添加") { _, _ -> bindDevice(imei) }
            .show()
    }

    private fun bindDevice(imei: String) {
        // Checked again because a confirmation or a scan result can arrive while a bind is already
        // running.
        if (busy) return
        busy = true
        addButton.isEnabled = false
        val progress = ProgressBar(this).apply {
            setPadding(dp(24), dp(18), dp(24), dp(18))
        }
        // Back cannot close this dialog, so it stays until the finally block or onDestroy
        // dismisses it.
        val dialog = AlertDialog.Builder(this)
            .setTitle("正在添加设备")
            .setView(progress)
            .setCancelable(false)
            .create()
        dialog.show()
        progressDialog = dialog

        // The lines after bind run only if it returns without throwing.
        scope.launch {
            try {
                FourGService.getInstance(this@FourGAddDeviceActivity).bind(imei)
                showToast("设备添加成功")
                // The caller gets RESULT_OK only on this path.
                setResult(RESULT_OK)
                finish()
            } catch (e: CancellationException) {
                // cancelled together with the activity; nothing to report
            } catch (e: Exception) {
                // Any other failure becomes a toast built by ErrorMessages with a fallback text.
                // The activity stays open so the user can retry.
                showToast(ErrorMessages.networkErrorMessage(e, "添加设备失败"))
            } finally {
                // Runs after success, failure or cancellation, so busy and the button are always
                // reset and another attempt is possible.
                progressDialog?.dismiss()
                progressDialog = null
                busy = false
                addButton.isEnabled = true
            }
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Multiplies by the screen density and truncates. For example, dp(8) at density 2.75 gives
     * 22.0, which becomes 22 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun applyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // The bottom padding is the larger of the navigation bar and the keyboard. With a 48 px
        // bar and a 900 px keyboard it is 900, so the field stays above the keyboard. With the
        // keyboard hidden, ime.bottom is 0 and the padding falls back to 48. The insets are
        // returned without being consumed.
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
        view.setPadding(
            bars.left,
            bars.top,
            bars.right,
            maxOf(bars.bottom, ime.bottom)
        )
        return insets
    }
}
