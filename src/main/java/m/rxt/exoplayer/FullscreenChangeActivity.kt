/*
 * Treats a sensor-landscape orientation request as the fullscreen state. The fullscreen button and
 * the back key flip the requested orientation, and the resulting configuration change hides or
 * restores the system bars. The system UI flags seen on the first applyFullscreenUi call are kept
 * and restored when the orientation is no longer landscape.
 */
package m.rxt.exoplayer

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

open class FullscreenChangeActivity : AppCompatActivity() {

    private var savedUiVisibility = -1
    private var fullscreen = false
    var fullscreenButton: ImageView? = null
    override fun onBackPressed() {
        if (isFullscreen()) {
            exitFullscreen()
        } else {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyFullscreenUi(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // The button is wired only through this overload, and only when the layout contains a view
        // with the exo_fullscreen id.
        fullscreenButton = findViewById(R.id.exo_fullscreen)
        fullscreenButton?.setOnClickListener {
            setFullscreen(!isFullscreen())
        }
    }

    fun isFullscreen(): Boolean {
        return requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    open fun exitFullscreen() {
        setFullscreen(false)
    }

    open fun applyFullscreenUi(isFullscreen: Boolean) {
        // -1 marks nothing saved yet. Capturing only once keeps later calls from saving the
        // immersive flags as the normal state.
        if (savedUiVisibility == -1) {
            savedUiVisibility = window.decorView.systemUiVisibility
        }
        window.decorView.systemUiVisibility = if (isFullscreen) {
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else {
            savedUiVisibility
        }
    }

    fun setFullscreen(value: Boolean) {
        fullscreen = value
        requestedOrientation = if (!value) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

}
