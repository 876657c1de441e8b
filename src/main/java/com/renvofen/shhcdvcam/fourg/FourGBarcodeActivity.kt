/*
 * Provides the zxing scanner screen that FourGAddDeviceActivity launches. It installs
 * FourGImeiBarcodeView as the content, restyles the library's status text, and lays a round back
 * button over the camera preview that returns RESULT_CANCELED. The window is drawn edge to edge,
 * and the content frame is padded by the system bar insets.
 */
package com.renvofen.shhcdvcam.fourg

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.renvofen.shhcdvcam.R

class FourGBarcodeActivity : CaptureActivity() {

    /**
     * CaptureActivity calls this during its own onCreate. That is why the status view already
     * exists when it is looked up after super.onCreate.
     */
    override fun initializeContent(): DecoratedBarcodeView =
        FourGImeiBarcodeView(this).also(::setContentView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // A nullable lookup, so the restyling is skipped if the barcode view has no status view.
        findViewById<TextView?>(R.id.zxing_status_view)?.let { status ->
            status.gravity = Gravity.CENTER
            status.setPadding(dp(20), dp(12), dp(20), dp(12))
            (status.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                params.bottomMargin = dp(48)
                // Assigning the layout params again makes the margin change take effect.
                status.layoutParams = params
            }
        }

        // The button is added to the content frame after the barcode view, so it is drawn on top
        // of the preview.
        val content = findViewById<FrameLayout>(android.R.id.content)
        val backButton = ImageButton(this).apply {
            setImageResource(R.drawable.ic_four_g_back)
            imageTintList = ColorStateList.valueOf(Color.WHITE)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // A translucent black circle keeps the white icon visible over any camera image.
                setColor(0x66000000)
            }
            setPadding(dp(12), dp(12), dp(12), dp(12))
            contentDescription = "返回添加设备"
            setOnClickListener(this@FourGBarcodeActivity::onBackClicked)
        }
        content.addView(backButton, FrameLayout.LayoutParams(
            dp(48),
            dp(48),
            Gravity.TOP or Gravity.START
        ).apply {
            leftMargin = dp(12)
            topMargin = dp(12)
        })
        // Padding by the system bars keeps the button below the status bar. The keyboard is not
        // considered because this screen has no text input.
        ViewCompat.setOnApplyWindowInsetsListener(content, this::applyWindowInsets)
        ViewCompat.requestApplyInsets(content)
    }

    private fun onBackClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // With RESULT_CANCELED, the caller's parsed result has null contents, so
        // FourGAddDeviceActivity returns quietly.
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun applyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        return insets
    }
}
