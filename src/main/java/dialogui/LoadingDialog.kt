package dialogui

import android.content.Context
import androidx.appcompat.view.ContextThemeWrapper
import com.renvofen.shhcdvcam.R
import dialogui.LoadingDialog

fun createLoadingDialog(context: Context): LoadingDialog {
    // Wrapping applies LoadingDialogStyle to this dialog only, leaving the caller's context theme
    // unchanged.
    val wrapper = ContextThemeWrapper(context, R.style.LoadingDialogStyle)
    return LoadingDialog(wrapper)
}
