/*
 * createLoadingDialog wraps the context in the loading style and builds a non-cancelable dialog
 * whose only content is a progress spinner. setShowing maps a boolean onto show or dismiss.
 */
package dialogui

import android.content.Context
import androidx.appcompat.view.ContextThemeWrapper
import com.renvofen.shhcdvcam.R
import android.app.Dialog
import android.widget.ProgressBar

fun createLoadingDialog(context: Context): LoadingDialog {
    val wrapper = ContextThemeWrapper(context, R.style.LoadingDialogStyle)
    return LoadingDialog(wrapper)
}

/** A modal spinner shown while a request runs. */
class LoadingDialog(context: Context) : Dialog(context) {
    init {
        setContentView(ProgressBar(context))
        setCancelable(false)
    }

    fun setShowing(show: Boolean) {
        if (show) show() else dismiss()
    }
}
