/*
 * A single shared loading dialog shows a GIF and a message, blocks user dismissal, and closes
 * itself after a timeout while running a caller's callback. Both show methods need a
 * LifecycleOwner context. Each registers an ON_DESTROY observer, cancels any pending timeout on
 * one main-thread Handler, and then reuses the current dialog for the same context or builds a new
 * one. startTime marks the dialog as active: a show sets it, the dismiss listener resets it to 0,
 * and each timeout callback checks it before dismissing, toasting and invoking block. showDialog
 * also applies immersive landscape flags and keeps the window unfocusable until it is shown.
 */
package com.drameria.common

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import imageloader.GlideHelper
import app.dvr.DvrLog

/**
 * 简单的加载进度显示
 */
@SuppressLint("StaticFieldLeak")
object SimpleProgressDialog {
    /**
     * GIF target from the inflated layout; set to null when the owning lifecycle is destroyed.
     */
    private var viewLoading: ImageView? = null
    /**
     * One dialog serves both show methods; a call from a different context dismisses it and
     * replaces it.
     */
    private var dialog: Dialog? = null
    private var dialogMessage: TextView? = null
    /**
     * Created on the first show and reused afterwards; removeCallbacksAndMessages(null) drops
     * every pending timeout at once.
     */
    private var handler: Handler? = null
    /**
     * Only ever compared with 0: nonzero means shown and not yet reset by a dismiss listener.
     */
    private var startTime: Long = 0
    /**
     * The context the current dialog was built for; the reuse branches run only when a new call
     * passes an equal context.
     */
    private var context: Context? = null

    /**
     * Dismissing a showing dialog fires the listener set when it was built, which resets startTime
     * and cancels the pending timeout.
     */
    fun dismissDialog() {
        println("=============loadingChange.dismissDialog =======")
        dialog?.dismiss()
    }
    /**
     * Returns false when no dialog has been built or it was cleared on destroy.
     */
    fun isShowing(): Boolean {
        return dialog?.isShowing == true
    }
    /**
     * Defaults to the loading text and a 30000 ms timeout; for example, shown at t=0 and not
     * dismissed by t=30000, it closes, shows the opt_failed toast and runs block.
     */
    @SuppressLint("InflateParams")
    fun showDialog(
        context: Context,
        message: String = context.getString(R.string.text_loading),
        timeoutMillis: Long = 30000L,
        landscape: Boolean = false,
        block: () -> Unit,
    ) {
        // Without a lifecycle the call returns early: nothing is shown and block is never
        // scheduled.
        if (context !is LifecycleOwner) {
            Log.e("123->", "Context must be LifecycleOwner")
            return
        }
        println("=============loadingChange.showDialog  =======")
        // Each call adds another observer, and each one acts only if its owner is still the
        // current context.
        context.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when(event) {
                Lifecycle.Event.ON_DESTROY -> if (this.context == context) {
                    // Dismiss only while marked active; nulling the views afterwards makes the
                    // next show build a fresh dialog, because the reuse branch needs dialog !=
                    // null.
                    if (startTime != 0L) {
                        dismissDialog()
                    }
                    dialog = null
                    dialogMessage = null
                    viewLoading = null
                }

                else -> {
                }
            }
        })
        // Clearing first means only the latest call's timeout and block can fire.
        if (null != handler) {
            handler?.removeCallbacksAndMessages(null)
        } else {
            handler = Handler(Looper.getMainLooper())
        }
        if (dialog != null) {
            // 同一个页面再次显示时复用已有对话框
            if (context == this.context) {
                dialogMessage?.text = message
                viewLoading?.let { GlideHelper.with(context).asGif().load(R.mipmap.londing).into(it) }
                dialog?.window?.setBackgroundDrawable(
                    ColorDrawable(
                        context.applicationContext.resources.getColor(
                            android.R.color.transparent
                        )
                    )
                )
                val attributes = dialog?.window?.attributes
                // Alpha 0.7 makes the whole dialog window partly transparent, and FLAG_DIM_BEHIND
                // darkens the screen under it.
                attributes?.alpha = 0.7f
                dialog?.window?.attributes = attributes
                dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

                // Set before show so the timeout posted below finds the dialog marked active.
                startTime = System.currentTimeMillis()
                // 显示前指定对话框窗口不可获取焦点
                dialog?.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                // Only an Activity's requested orientation counts; for example, SENSOR_LANDSCAPE
                // makes this true even when landscape is false.
                val isLandScreen = if (context is Activity) {
                    context.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || context.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                } else {
                    false
                }
                // Recorded once from the first dialog's decor view and then shared by later
                // dialogs; the !! throws if the window is null.
                if (systemUiVisibility == -1) {
                    systemUiVisibility = dialog?.window?.decorView?.systemUiVisibility!!
                }
                // The portrait path restores the recorded flags, undoing immersive flags left from
                // an earlier landscape show of this dialog.
                if (!landscape && !isLandScreen){
                    dialog?.window?.decorView?.systemUiVisibility = systemUiVisibility
                } else {
                    DvrLog.log("progressDialog  isLandScreen")
                    dialog?.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                            or  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            )
                }
                dialog?.show()
                // The window was added while unfocusable with its system UI flags already set;
                // clearing the flag lets it take focus from now on.
                dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                handler?.postDelayed({
                    onDelayedOptFailed(context, block)
                }, timeoutMillis)
                return
            }
        }
        // Detaching the listener before dismissing keeps the old dialog's dismiss callback, which
        // can arrive later, from resetting startTime or clearing the handler for the new dialog.
        dialog?.setOnDismissListener(null)
        dialog?.dismiss()
        this.context = context
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_simple_progress, null)
        dialogMessage = view.findViewById(R.id.dialogMessage)
        viewLoading = view.findViewById(R.id.viewLoading)
        dialogMessage?.text = message
        viewLoading?.let { GlideHelper.with(context).asGif().load(R.mipmap.londing).into(it) }
        // This path uses the MaterialComponents dialog theme; showDialogWithResId uses the default
        // Dialog theme.
        dialog = Dialog(
            context, R.style.Theme_MaterialComponents_Dialog
        ).apply {
            setContentView(view)
        }
        // Back and outside touches cannot close it, so only dismissDialog, a timeout or a destroy
        // event ends it.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
        dialog?.window?.setBackgroundDrawable(
            ColorDrawable(
                context.applicationContext.resources.getColor(
                    android.R.color.transparent
                )
            )
        )
        val attributes = dialog?.window?.attributes
        attributes?.alpha = 0.7f
        dialog?.window?.attributes = attributes
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        // The listener is attached only to newly built dialogs; reused ones keep theirs.
        dialog?.setOnDismissListener {
            onDismissResetAlt(it)
        }
        startTime = System.currentTimeMillis()
        // 显示前指定对话框窗口不可获取焦点
        dialog?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        if (systemUiVisibility == -1) {
            // 首次创建时记录对话框原始的 systemUiVisibility
            systemUiVisibility = dialog?.window?.decorView?.systemUiVisibility!!
        }
        val isLandScreen = if (context is Activity) {
            context.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || context.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            false
        }
        if (!landscape && !isLandScreen){
            dialog?.window?.decorView?.systemUiVisibility = systemUiVisibility
        } else {
            DvrLog.log("progressDialog  isLandScreen")
            dialog?.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                    or  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    )
        }
        dialog?.show()
        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        handler?.postDelayed({
            onDelayedOptFailedAlt(context, block)
        }, timeoutMillis)
    }
    /**
     * The message resource defaults to the loading text, and -1 shows an empty message; a timeout
     * shows the time-out toast and runs block.
     */
    @SuppressLint("InflateParams")
    fun showDialogWithResId(
        context: Context,
        block: ()->Unit,
        @StringRes messageResId: Int = R.string.text_loading,
        timeoutMillis: Long = 30000L
    ) {
        if (context !is LifecycleOwner) {
            Log.e("123->", "Context must be LifecycleOwner")
            return
        }
        context.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when(event) {
                Lifecycle.Event.ON_DESTROY -> if (this.context == context) {
                    if (startTime != 0L) {
                        dismissDialog()
                    }
                    dialog = null
                    dialogMessage = null
                    viewLoading = null
                }

                else -> {
                }
            }
        })
        if (null != handler) {
            handler?.removeCallbacksAndMessages(null)
        } else {
            handler = Handler(Looper.getMainLooper())
        }
        if (dialog != null) {
            if (context == this.context) {
                // -1 is checked before lookup, so it never reaches getString.
                dialogMessage?.text = if(messageResId == -1) "" else context.resources.getString(messageResId)
                viewLoading?.let { GlideHelper.with(context).asGif().load(R.mipmap.londing).into(it) }
                dialog?.window?.setBackgroundDrawable(
                    ColorDrawable(
                        context.applicationContext.resources.getColor(
                            android.R.color.transparent
                        )
                    )
                )
                val attributes = dialog?.window?.attributes
                attributes?.alpha = 0.7f
                dialog?.window?.attributes = attributes
                dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

                startTime = System.currentTimeMillis()
                // Unlike showDialog, this reuse path shows without the unfocusable step or any
                // system UI flags.
                dialog?.show()
                handler?.postDelayed({
                    onTimeoutToast(context, block)
                }, timeoutMillis)
                return
            }
        }
        this.context = context
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_simple_progress, null)
        dialogMessage = view.findViewById(R.id.dialogMessage)
        viewLoading = view.findViewById(R.id.viewLoading)
        dialogMessage?.text = if(messageResId == -1) "" else context.resources.getString(messageResId)
        viewLoading?.let { GlideHelper.with(context).asGif().load(R.mipmap.londing).into(it) }
        // The old dialog is detached and dismissed only after the new views are inflated, for the
        // same reason as in showDialog.
        dialog?.setOnDismissListener(null)
        dialog?.dismiss()
        dialog = Dialog(context).apply {
            setContentView(view)
        }
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
        dialog?.window?.setBackgroundDrawable(
            ColorDrawable(
                context.applicationContext.resources.getColor(
                    android.R.color.transparent
                )
            )
        )
        val attributes = dialog?.window?.attributes
        attributes?.alpha = 0.7f
        dialog?.window?.attributes = attributes
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        dialog?.setOnDismissListener {
            onDismissReset(it)
        }
        startTime = System.currentTimeMillis()
        dialog?.show()
        handler?.postDelayed({
            // A new dialog gets onDelayedTimeout, while a reused one gets onTimeoutToast; both
            // show the same toast.
            onDelayedTimeout(context, block)
        }, timeoutMillis)
    }


    // 对话框装饰视图原始的 systemUiVisibility，-1 表示尚未记录
    private var systemUiVisibility: Int  = -1

    /**
     * If the dialog was dismissed before the delay ran out, the listener already reset startTime
     * to 0 and this does nothing; otherwise it dismisses first, then toasts, then runs block.
     */
    private fun onDelayedTimeout(context: Context, block: () -> Unit) {
        if (startTime != 0L) {
            dismissDialog()
            Toast.makeText(context, R.string.text_time_out, Toast.LENGTH_SHORT).show()
            block.invoke()
        }
    }
    /**
     * Timeout for showDialog's reuse path: it uses the opt_failed toast instead of the time-out
     * text and otherwise matches onDelayedTimeout.
     */
    private fun onDelayedOptFailed(context: Context, block: () -> Unit) {
        if (startTime != 0L) {
            dismissDialog()
            Toast.makeText(context, R.string.opt_failed, Toast.LENGTH_SHORT).show()
            block.invoke()
        }
    }
    /**
     * Timeout for showDialogWithResId's reuse path, with the same steps and the same toast as
     * onDelayedTimeout.
     */
    private fun onTimeoutToast(context: Context, block: () -> Unit) {
        if (startTime != 0L) {
            dismissDialog()
            Toast.makeText(context, R.string.text_time_out, Toast.LENGTH_SHORT).show()
            block.invoke()
        }
    }

    /**
     * This runs on every dismiss, whether from a timeout, a destroy or an explicit call. Unless the
     * dialog has been shown again meanwhile, it marks the dialog inactive and cancels any pending timeout.
     */
    private fun onDismissReset(di: DialogInterface){
        if ((di as? Dialog)?.isShowing == true) return
        startTime = 0L
        handler?.removeCallbacksAndMessages(null)
        // Removes the dim so the next show starts plain; both show paths add FLAG_DIM_BEHIND again
        // before showing.
        dialog?.window?.clearFlags(
            WindowManager.LayoutParams.FLAG_DIM_BEHIND
                    or WindowManager.LayoutParams.FLAG_BLUR_BEHIND
        )
    }

    /**
     * Dismiss listener for dialogs built by showDialog; it takes the same steps as onDismissReset.
     */
    private fun onDismissResetAlt(di: DialogInterface){
        if ((di as? Dialog)?.isShowing == true) return
        startTime = 0L
        handler?.removeCallbacksAndMessages(null)
        dialog?.window?.clearFlags(
            WindowManager.LayoutParams.FLAG_DIM_BEHIND
                    or WindowManager.LayoutParams.FLAG_BLUR_BEHIND
        )
    }
    /**
     * Timeout for dialogs newly built by showDialog: it checks startTime, dismisses, shows the
     * opt_failed toast and then runs block.
     */
    private fun onDelayedOptFailedAlt(context: Context, block: () -> Unit) {
        if (startTime != 0L) {
            dismissDialog()
            Toast.makeText(context, R.string.opt_failed, Toast.LENGTH_SHORT).show()
            block.invoke()
        }
    }

}
