/*
 * Wires a view model's loadingChange events to a progress dialog for four host kinds: plain and
 * fragmentation-based activities and fragments. Each registerDefUIChange observes showDialog and
 * dismissDialog with the host as owner and hands the ProgressData to a private show or dismiss
 * helper. The show helpers turn resource ids into strings and call a public showDialog overload,
 * which opens SimpleProgressDialog with the message and timeout; the dismiss helpers call the
 * host's own hide or dismiss method.
 */
package app.ui

import me.yokeyword.fragmentation.SupportFragment as StackFragment
import com.drameria.common.SimpleProgressDialog
import com.drameria.common.base.BaseActivity
import com.drameria.common.base.BaseFragment
import com.drameria.common.base.BaseSupportActivity
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.viewmodel.BaseViewModel
import com.drameria.common.viewmodel.ProgressData
import me.yokeyword.fragmentation.SupportActivity

/**
 * Reads viewModel at once, so it must be initialised before this is called; the activity is the
 * owner of both observers.
 */
fun <VM : BaseViewModel> BaseActivity<VM>.registerDefUIChange() {
    //显示弹窗
    viewModel.loadingChange.showDialog.observeSticky(this) {
        showActivityDialog(it)
    }

    //关闭弹窗
    viewModel.loadingChange.dismissDialog.observeSticky(this) {
        dismissActivityDialog(it)
    }
}

/**
 * The observers are tied to the fragment's own lifecycle. The dialog uses requireActivity(), which
 * throws if the fragment is not attached.
 */
fun <VM : BaseViewModel> BaseFragment<VM>.registerDefUIChange() {
    //显示弹窗
    viewModel.loadingChange.showDialog.observeSticky(this) {
        showFragmentDialog(it)
    }

    //关闭弹窗
    viewModel.loadingChange.dismissDialog.observeSticky(this) {
        dismissFragmentDialog(it)
    }
}

/**
 * Same wiring for fragmentation-based activities, whose dismissal goes through hideLoading instead
 * of dismissLoading.
 */
fun <VM : BaseViewModel> BaseSupportActivity<VM>.registerDefUIChange() {

    //显示弹窗
    viewModel.loadingChange.showDialog.observeSticky(this) {
        showSupportActivityDialog(it)
    }

    //关闭弹窗
    viewModel.loadingChange.dismissDialog.observeSticky(this) {
        dismissSupportActivityDialog(it)
    }
}

/**
 * The owner is the fragment here too, so the observers end with the fragment's own lifecycle.
 */
fun <VM : BaseViewModel> BaseSupportFragment<VM>.registerDefUIChange() {
    //显示弹窗
    viewModel.loadingChange.showDialog.observeSticky(this) {
        showSupportFragmentDialog(it)
    }

    //关闭弹窗
    viewModel.loadingChange.dismissDialog.observeSticky(this) {
        dismissSupportFragmentDialog(it)
    }
}





private fun <VM : BaseViewModel> BaseSupportFragment<VM>.showSupportFragmentDialog(
    it: ProgressData
) {
    // Logs the concrete host class to standard output each time a dialog is requested.
    println("=============loadingChange.showDialog ${javaClass.simpleName}")
    showDialog(
        if (it.msgId != -1) {
            getString(it.msgId)
        } else {
            ""
        },
        it.timeOut,
        if (it.timeOutMsg != -1) {
            getString(it.timeOutMsg)
        } else {
            ""
        },
        false
    )
}

private fun <VM : BaseViewModel> BaseSupportFragment<VM>.dismissSupportFragmentDialog(
    it: ProgressData
) {
    println("=============loadingChange.dismissDialog  ${javaClass.simpleName}")
    // The ProgressData is ignored; the loading UI is hidden through the fragment's hideLoading.
    hideLoading()
}



/**
 * Same conversion as the support fragment variant; getString here is the fragment's, which needs
 * the fragment to be attached.
 */
private fun <VM : BaseViewModel> BaseFragment<VM>.showFragmentDialog(it: ProgressData) {
    println("=============loadingChange.showDialog ${javaClass.simpleName}")
    showDialog(
        if (it.msgId != -1) {
            getString(it.msgId)
        } else {
            ""
        },
        it.timeOut,
        if (it.timeOutMsg != -1) {
            getString(it.timeOutMsg)
        } else {
            ""
        },
        false
    )
}

private fun <VM : BaseViewModel> BaseFragment<VM>.dismissFragmentDialog(it: ProgressData) {
    println("=============loadingChange.dismissDialog ${javaClass.simpleName}")
    // Dismissal for this host type goes through dismissLoading.
    dismissLoading()
}


/**
 * Activity variant: getString resolves against the activity itself.
 */
private fun <VM : BaseViewModel> BaseSupportActivity<VM>.showSupportActivityDialog(it: ProgressData) {
    println("=============loadingChange.showDialog ${javaClass.simpleName}")
    showDialog(
        if (it.msgId != -1) {
            getString(it.msgId)
        } else {
            ""
        },
        it.timeOut,
        if (it.timeOutMsg != -1) {
            getString(it.timeOutMsg)
        } else {
            ""
        },
        false
    )
}

private fun <VM : BaseViewModel> BaseSupportActivity<VM>.dismissSupportActivityDialog(
    it: ProgressData
) {
    println("=============loadingChange.dismissDialog ${javaClass.simpleName}")
    hideLoading()
}


private fun <VM : BaseViewModel> BaseActivity<VM>.showActivityDialog(it: ProgressData) {
    println("=============loadingChange.showDialog ${javaClass.simpleName}")
    showDialog(
        if (it.msgId != -1) {
            getString(it.msgId)
        } else {
            ""
        },
        it.timeOut,
        if (it.timeOutMsg != -1) {
            getString(it.timeOutMsg)
        } else {
            ""
        },
        false
    )
}

/**
 * The star projection lets this accept a host with any view model type, since the ProgressData is
 * not read.
 */
private fun BaseActivity<*>.dismissActivityDialog(it: ProgressData) {
    println("=============loadingChange.dismissDialog ${javaClass.simpleName}")
    dismissLoading()
}


/**
 * Opens a SimpleProgressDialog on this activity with the given message and timeout; the trailing
 * lambda passed to it does nothing.
 */
fun <VM : BaseViewModel> BaseActivity<VM>.showDialog(
    message: String = "",
    duration: Long,
    timeOutMsg: String = "",
    cancelable: Boolean = false
) {
    SimpleProgressDialog.showDialog(
        context = this,
        message = message,
        timeoutMillis = duration
    ) {
    }
}


/**
 * Hosts the dialog in the fragment's activity rather than in the fragment.
 */
fun <VM : BaseViewModel> BaseFragment<VM>.showDialog(
    message: String = "",
    duration: Long,
    timeOutMsg: String = "",
    cancelable: Boolean = false
) {
    SimpleProgressDialog.showDialog(
        context = requireActivity(),
        message = message,
        timeoutMillis = duration
    ) {
    }
}

/**
 * StackFragment overload; the dialog is created in the host activity.
 */
fun StackFragment.showDialog(
    message: String = "",
    duration: Long,
    timeOutMsg: String = "",
    cancelable: Boolean = false
) {
    SimpleProgressDialog.showDialog(
        context = requireActivity(),
        message = message,
        timeoutMillis = duration
    ) {
    }
}

/**
 * SupportActivity overload, with the activity as context.
 */
fun SupportActivity.showDialog(
    message: String = "",
    duration: Long,
    timeOutMsg: String = "",
    cancelable: Boolean = false
) {
    SimpleProgressDialog.showDialog(
        context = this,
        message = message,
        timeoutMillis = duration
    ) {
    }
}
