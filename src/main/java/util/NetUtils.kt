package util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings

object NetUtils {
    /** True when the phone has an active network to test. */
    @JvmStatic
    fun isReady(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetwork != null
    }

    /**
     * True when the app may change system settings (needed to route over cellular). Otherwise, when
     * [request] is set and [context] is an activity, opens the system page to grant it; the answer
     * comes back to onActivityResult with request code 21.
     */
    @JvmStatic
    fun canWrite(context: Context, request: Boolean): Boolean {
        if (Settings.System.canWrite(context)) return true
        if (request && context is Activity) {
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.packageName))
            context.startActivityForResult(intent, 21)
        }
        return false
    }
}
