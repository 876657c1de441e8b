/*
 * Builds AlertDialogs from two custom layouts. createCustomDialog fills dialog_custom with a plain
 * message. createSpannableDialog fills dialog_custom2 with a styled, link-capable message and
 * cannot be cancelled. Every other method is a thin wrapper that chooses the title, label, tint
 * and callbacks to pass to one of these two. Both builders wire the layout's own confirm and
 * cancel views, so each tap dismisses the dialog and then runs the optional callback. Callers get
 * the dialog unshown and must call show themselves.
 */
package dialogui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.renvofen.shhcdvcam.R

object DialogFactory {
    /**
     * Takes a custom confirm label. With no onNegative passed, the cancel view only dismisses.
     */
    fun createTitleResDialog(
        context: Context,
        title: String,
        messageId: Int,
        positiveText: String,
        onPositive: (() -> Unit)? = null
    ): AlertDialog {
        return createCustomDialog(
                context = context,
                message = context.getString(messageId),
                title = title,
                positiveText = positiveText,
                onPositive = onPositive
        )
    }

    /**
     * Like createTitleResDialog, but takes the message as text and also accepts a cancel callback.
     */
    fun createTitleMessageDialogWithPositive(
        context: Context,
        title: String,
        message: String,
        positiveText: String,
        onPositive: (() -> Unit)? = null,
        onNegative: (() -> Unit)? = null
    ): AlertDialog {
        return createCustomDialog(
                context = context,
                message = message,
                title = title,
                positiveText = positiveText,
                onPositive = onPositive,
                onNegative = onNegative
        )
    }

    /**
     * Both title and message come from resources, and the confirm view keeps the label from the
     * layout.
     */
    fun createTitleResMessageResDialog(
        context: Context,
        titleId: Int,
        messageId: Int,
        onPositive: (() -> Unit)? = null,
    ): AlertDialog {
        return createCustomDialog(
                context = context,
                message = context.getString(messageId),
                title = context.getString(titleId),
                onPositive = onPositive,
        )
    }

    /**
     * No title is passed, so the title view is hidden but still takes up its space.
     */
    fun createMessageResDialog(
        context: Context,
        messageId: Int,
        onPositive: (() -> Unit)? = null,
    ): AlertDialog {
        return createCustomDialog(
                context = context,
                message = context.getString(messageId),
                onPositive = onPositive,
        )
    }

    fun createMessageResTwoButtonDialog(
        context: Context,
        messageId: Int,
        onPositive: (() -> Unit)? = null,
        onNegative: (() -> Unit)? = null
    ): AlertDialog {
        return createCustomDialog(
                context = context,
                message = context.getString(messageId),
                onPositive = onPositive,
                onNegative = onNegative
        )
    }

    /**
     * A null title hides the title view. A null positiveText keeps the layout's own label, and a
     * tintColorRes of -1 keeps its background tint.
     */
    fun createCustomDialog(
        context: Context,
        message: String,
        title: String? = null,
        tintColorRes: Int = -1,
        positiveText: String? = null,
        onPositive: (() -> Unit)? = null,
        onNegative: (() -> Unit)? = null
    ): AlertDialog {
        val dialogView =
                LayoutInflater.from(context).inflate(R.layout.dialog_custom, null)
        val positiveButton = dialogView.findViewById<TextView>(R.id.viewActionConfirm)
        val negativeButton = dialogView.findViewById<TextView>(R.id.viewActionCancel)
        val titleText = dialogView.findViewById<TextView>(R.id.viewDialogTitle)
        val messageText = dialogView.findViewById<TextView>(R.id.viewDialogMsg)

        title?.let {
            titleText.text = it
        } ?: kotlin.run {
            // INVISIBLE rather than GONE, so the title keeps its space and the rest of the layout
            // does not shift.
            titleText.visibility = View.INVISIBLE
        }

        positiveText?.let {
            positiveButton.text = it
        }

        messageText.text = message
        // -1 means no tint, because the parameter is a color resource id, not a color. For
        // example, R.color.colorBlack is resolved to an ARGB int and applied as a single-color
        // tint list.
        if (tintColorRes != -1) {
            positiveButton.backgroundTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(context, tintColorRes))
        }
        // The cancelable state is left at the builder default. A back press can therefore also
        // close this dialog, and that path runs neither callback.
        val dialog = AlertDialog.Builder(context, R.style.CustomDialogTheme).setView(dialogView)
                .create()
        // A transparent window background leaves only the inflated view's own drawing visible, so
        // the layout's background defines the dialog's visible shape.
        val transparent =
            ColorDrawable(context.applicationContext.resources.getColor(R.color.colorTransparent))
        dialog.window?.setBackgroundDrawable(transparent)

        // The listeners are set after create so that they can capture the dialog they dismiss.
        positiveButton.setOnClickListener {
            onConfirmClick(dialog, onPositive, it)
        }
        // The cancel view is always wired. With a null onNegative it only dismisses.
        negativeButton.setOnClickListener {
            onCancelClick(dialog, onNegative, it)
        }
        return dialog
    }

    /**
     * Variant for styled messages built on dialog_custom2. It differs from createCustomDialog only
     * in link handling and in being non-cancelable.
     */
    fun createSpannableDialog(
        context: Context,
        message: SpannableString,
        title: String? = null,
        tintColorRes: Int = -1,
        positiveText: String? = null,
        onPositive: (() -> Unit)? = null,
        onNegative: (() -> Unit)? = null
    ): AlertDialog {
        val dialogView =
                LayoutInflater.from(context).inflate(R.layout.dialog_custom2, null)
        val positiveButton = dialogView.findViewById<TextView>(R.id.viewActionConfirm)
        val negativeButton = dialogView.findViewById<TextView>(R.id.viewActionCancel)
        val titleText = dialogView.findViewById<TextView>(R.id.viewDialogTitle)
        val messageText = dialogView.findViewById<TextView>(R.id.viewDialogMsg)

        title?.let {
            titleText.text = it
        } ?: kotlin.run {
            titleText.visibility = View.INVISIBLE
        }

        positiveText?.let {
            positiveButton.text = it
        }

        messageText.apply {
            // LinkMovementMethod makes ClickableSpan regions in the message respond to taps. The
            // transparent highlight hides the color otherwise flashed on a tapped span.
            highlightColor = ContextCompat.getColor(context, android.R.color.transparent)
            movementMethod = LinkMovementMethod.getInstance()
        }
        messageText.text = message
        if (tintColorRes != -1) {
            positiveButton.backgroundTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(context, tintColorRes))
        }
        val dialog = AlertDialog.Builder(context, R.style.CustomDialogTheme)
                .setView(dialogView)
                .setCancelable(false)
                .create()
        val transparent =
            ColorDrawable(context.applicationContext.resources.getColor(R.color.colorTransparent))
        dialog.window?.setBackgroundDrawable(transparent)

        positiveButton.setOnClickListener {
            onConfirmSpannableClick(dialog, onPositive, it)
        }
        negativeButton.setOnClickListener {
            onCancelSpannableClick(dialog, onNegative, it)
        }
        return dialog
    }

    /**
     * No title is passed, so the title view of the spannable layout is hidden.
     */
    fun createSpannableTwoButtonDialog(
        context: Context,
        message: SpannableString,
        positiveText: String,
        onPositive: (() -> Unit)? = null,
        onNegative: (() -> Unit)? = null
    ): AlertDialog {
        return createSpannableDialog(
                context = context,
                message = message,
                positiveText = positiveText,
                onPositive = onPositive,
                onNegative = onNegative
        )
    }

    /**
     * Same as createMessageResDialog, except that the confirm view's background is tinted with
     * colorBlack.
     */
    fun createColoredMessageDialog(
        context: Context,
        messageId: Int,
        onPositive: (() -> Unit)? = null
    ): AlertDialog {
        return createCustomDialog(
                context = context,
                message = context.getString(messageId),
                onPositive = onPositive,
                tintColorRes = R.color.colorBlack
        )
    }

    fun createTitleMessageResDialog(
        context: Context,
        title: String,
        messageId: Int,
        onPositive: (() -> Unit)? = null,
    ): AlertDialog {
        return createCustomDialog(
                context = context,
                message = context.getString(messageId),
                onPositive = onPositive,
                title = title
        )
    }

    /**
     * Text title and message with both callbacks, and the layout's default confirm label.
     */
    fun createTitleMessageTwoButtonDialog(
        context: Context,
        title: String,
        message: String,
        onPositive: (() -> Unit)? = null,
        onNegative: (() -> Unit)? = null
    ): AlertDialog {
        return createCustomDialog(
                context = context,
                message = message,
                onPositive = onPositive,
                onNegative = onNegative,
                title = title
        )
    }

    /**
     * Dismisses before invoking, so the dialog closes even when the callback is null or throws.
     */
    private fun onConfirmClick(dialog: AlertDialog, onConfirm: (() -> Unit)?, view: View) {
        dialog.dismiss()
        onConfirm?.invoke()
    }

    private fun onCancelClick(dialog: AlertDialog, onCancel: (() -> Unit)?, view: View) {
        dialog.dismiss()
        onCancel?.invoke()
    }

    /**
     * Same steps as onConfirmClick, used for the spannable dialog's confirm view.
     */
    private fun onConfirmSpannableClick(dialog: AlertDialog, onConfirm: (() -> Unit)?, view: View) {
        dialog.dismiss()
        onConfirm?.invoke()
    }

    private fun onCancelSpannableClick(dialog: AlertDialog, onCancel: (() -> Unit)?, view: View) {
        dialog.dismiss()
        onCancel?.invoke()
    }
}
