/*
 * Draws one settings row for a bound Preference and, when the row is tapped, opens an editor that
 * matches the preference's subtype or key. The edited values are written back into the preference,
 * followed by a call to notifyChange. bind stores the preference in the shared lateinit field and
 * calls refreshViews, which sets the title, red dot and icon. The click listener passes this view
 * to preference.accept, and refresh chooses one of these flows: a confirm dialog, a single-field
 * text dialog, a WiFi name-and-password dialog, a file-password dialog, or an immediate notify.
 * bind must run before a click or refresh, or reading the lateinit field throws.
 */
package com.renvofen.shhcdvcam.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.device.GkCase
import app.galsarix.GalsaRix
import app.preference.EditTextPreference
import app.preference.PasswordPreference
import app.preference.Preference
import app.preference.PrefViewDelegate
import app.preference.ResetPreference
import app.preference.SdFormatPreference
import app.preference.WifiNamePreference
import app.preference.WifiPasswordPreference
import app.preference.WifiSetPreference
import camera.JLCase
import casemanager.DeviceHolder
import com.drameria.common.ex.dpToPx
import com.drameria.widget.PressLinearLayout
import com.drameria.widget.PressTextView
import com.renvofen.shhcdvcam.R

/**
 * A row view that also acts as the PrefViewDelegate for the preference bound to it, so the
 * preference can reach this view through accept and refresh.
 */
class ActionItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : PressLinearLayout(context, attrs, defStyle), PrefViewDelegate {
    /**
     * Set only by bind. The dialog handlers in refresh read this field when they fire, not when
     * they are built, so re-binding while a dialog is open makes its buttons act on the new
     * preference.
     */
    private lateinit var preference: Preference

    init {
        // Inflating with attachToRoot true makes the layout's children children of this view,
        // which is why refreshViews can find them with findViewById on this.
        LayoutInflater.from(context).inflate(R.layout.view_preference_action_item, this, true)
        setBackgroundResource(R.drawable.selector_item_background)

        layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = context.dpToPx(0.0f)
        }
        // Adds 16dp of padding at left and right and 12dp at top and bottom, each converted to
        // pixels through dpToPx.
        setPadding(context.dpToPx(16.0f), context.dpToPx(12.0f), context.dpToPx(16.0f), context.dpToPx(12.0f))
        gravity = Gravity.CENTER_VERTICAL
        // A tap does nothing by itself: it passes this delegate to preference.accept, so bind must
        // have run before the row can be clicked.
        setOnClickListener {
            System.out.println("aigsuiadghyuifkghfyui " )
            preference.accept(this)
        }
    }

    /**
     * The red dot shows only when the key is "fw_update" and the hint is "newFw"; either one alone
     * hides it. The icon is chosen by exact key match, and several keys share each selector.
     * "SyncTime" and every key not in the list both end on selector_set.
     */
    fun refreshViews() {
        findViewById<TextView>(R.id.viewTextTitle).text = preference.title
        findViewById<ImageView>(R.id.viewRedCircle).visibility =
            if (preference.key == "fw_update" && preference.hint == "newFw") VISIBLE else GONE
        when (preference.key) {
            "reset_device" -> findViewById<ImageView>(R.id.viewItemIcon).setImageResource(R.drawable.selector_reset)
             "3124:3105" -> findViewById<ImageView>(R.id.viewItemIcon).setImageResource(R.drawable.selector_wifi_setting)
            "SD0" -> findViewById<ImageView>(R.id.viewItemIcon).setImageResource(R.drawable.selector_format_sd_card)
            "3003:3004" -> findViewById<ImageView>(R.id.viewItemIcon).setImageResource(R.drawable.selector_wifi_setting)
            "3010" -> findViewById<ImageView>(R.id.viewItemIcon).setImageResource(R.drawable.selector_format_sd_card)
            "3011" -> findViewById<ImageView>(R.id.viewItemIcon).setImageResource(R.drawable.selector_reset)
            "Net.WIFI_AP.SSID:Net.WIFI_AP.CryptoKey" -> findViewById<ImageView>(R.id.viewItemIcon).setImageResource(R.drawable.selector_wifi_setting)
            "SyncTime" -> findViewById<ImageView>(R.id.viewItemIcon).setImageResource(R.drawable.selector_set)
            "gk_wifi_password" -> findViewById<ImageView>(R.id.viewItemIcon).setImageResource(R.drawable.selector_wifi_setting)
            "reset" -> findViewById<ImageView>(R.id.viewItemIcon).setImageResource(R.drawable.selector_reset)
            "yizhi_wifi" -> findViewById<ImageView>(R.id.viewItemIcon).setImageResource(R.drawable.selector_wifi_setting)
            "SDFormat" -> findViewById<ImageView>(R.id.viewItemIcon).setImageResource(R.drawable.selector_format_sd_card)
            "wifi_info" -> findViewById<ImageView>(R.id.viewItemIcon).setImageResource(R.drawable.selector_wifi_setting)
            "format_sd" -> findViewById<ImageView>(R.id.viewItemIcon).setImageResource(R.drawable.selector_format_sd_card)
            "FactoryReset" -> findViewById<ImageView>(R.id.viewItemIcon).setImageResource(R.drawable.selector_reset)
            else ->             findViewById<ImageView>(R.id.viewItemIcon).setImageResource(R.drawable.selector_set)
        }
    }

    // 8 to 22 ASCII letters or digits
    fun isValidPassword(value: String): Boolean {
        // For example, "abc12345" passes, "abc-1234" fails on the hyphen, and a 23-character
        // string fails on length. Letters outside the ASCII ranges, such as accented ones, always
        // fail.
        return value.length in 8..22 && value.all { it in '0'..'9' || it in 'a'..'z' || it in 'A'..'Z' }
    }

    /**
     * Only -1 counts as "no cap"; any other max, including 0, is printed after a slash.
     */
    private fun counterText(length: Int, max: Int): String = if (max == -1) "$length" else "$length/$max"

    /**
     * Setting inputType also swaps in the key listener that Android derives from the new type,
     * which would drop a custom DigitsKeyListener. With keepListener set, the old listener is put
     * back, and setRawInputType applies the type again without touching the listener, so the
     * keyboard still sees the new variation.
     */
    private fun setPswInputType(edit: EditText, type: Int, keepListener: Boolean) {
        val listener = edit.keyListener
        edit.inputType = type
        if (keepListener) {
            edit.keyListener = listener
            edit.setRawInputType(type)
        }
    }

    /**
     * Branches are tested in order and the first match wins. The subtype checks come before the
     * key checks, so a PasswordPreference keyed "fw_update" still gets the password dialog. Any
     * preference that no branch matches gets the generic confirm dialog at the end.
     */
    @SuppressLint("SetTextI18n")
    override fun refresh() {
        // Reset always asks for confirmation. SD format skips the dialog and notifies at once when
        // errorCode is 1 or the current case is a GalsaRix, GkCase or JLCase.
        if (preference is SdFormatPreference || preference is ResetPreference) {
            Log.d("TAG", "onPreferenceChange==: ==" + preference + "  ==" + DeviceHolder.caseInstance.errorCode)
            if(preference is SdFormatPreference&& (DeviceHolder.caseInstance
                    .errorCode == 1|| DeviceHolder.caseInstance is GalsaRix|| DeviceHolder.caseInstance is GkCase|| DeviceHolder.caseInstance is JLCase)){
                // Returns right after notifying, so no dialog is built for these SD-format cases.
                preference.notifyChange()
                return
            }
            // The layout gets a null parent because the dialog owns it. The title comes from
            // preference.title and the body from preference.summary.
            val dialogView =
                LayoutInflater.from(context).inflate(R.layout.dialog_setting_view, null)
            val tvConfirm = dialogView.findViewById<TextView>(R.id.viewActionConfirm)
            val tvCancel = dialogView.findViewById<TextView>(R.id.viewActionCancel)
            val tvTitle = dialogView.findViewById<TextView>(R.id.viewDialogTitle)
            val viewDialogMsg = dialogView.findViewById<TextView>(R.id.viewDialogMsg)
            tvTitle.text = preference.title
            viewDialogMsg.text = preference.summary
            val dialog = AlertDialog.Builder(context, R.style.CustomDialogTheme)
                .setView(dialogView)
                .show()

            // The window background is set after show() returns the dialog, so the window's frame
            // is replaced by a transparent drawable.
            val transparentDrawable =
                ColorDrawable(context.applicationContext.resources.getColor(android.R.color.transparent))
            dialog.window?.setBackgroundDrawable(transparentDrawable)
            // Confirm dismisses the dialog and then notifies. Cancel only dismisses, so the
            // preference is left untouched.
            tvConfirm.setOnClickListener {
                dialog.dismiss()
                preference.notifyChange()
            }
            tvCancel.setOnClickListener {
                dialog.dismiss()
            }
        }else  if (preference is WifiNamePreference || preference is WifiPasswordPreference) {
            // This key gets its own two-field dialog even though its subtype would otherwise use
            // the generic text dialog. The cast requires the preference to be an
            // EditTextPreference.
            if(preference.key == "gk_wifi_password") {
                showGkWifiPasswordDialog(preference as EditTextPreference)
                return
            }

            val editText = EditText(context)
            // The loader keeps the menu's maxLength in selectedIndex (-1: no cap) and its digits in
            // defaultText ("": any character).
            val limits = preference as EditTextPreference
            // For example, a selectedIndex of 32 installs LengthFilter(32), which cuts off typed
            // or pasted text beyond 32 characters.
            if (limits.selectedIndex != -1) {
                editText.filters = arrayOf(InputFilter.LengthFilter(limits.selectedIndex))
            }
            if (limits.defaultText.isNotEmpty()) {
                // The DigitsKeyListener subclass rejects any key not in defaultText. Reporting
                // TYPE_CLASS_TEXT keeps a full text keyboard instead of a numeric one.
                editText.keyListener = object : DigitsKeyListener() {
                    override fun getAcceptedChars(): CharArray = limits.defaultText.toCharArray()

                    override fun getInputType(): Int = InputType.TYPE_CLASS_TEXT
                }
            }
            // setText passes through the filters installed above, so a stored summary longer than
            // the cap shows up cut to the cap.
            editText.setText(preference.summary)

            // This branch uses the platform dialog frame, not the custom theme. Confirm copies the
            // field into value and then notifies, while Cancel changes nothing.
            val builder = AlertDialog.Builder(context)
            builder.setTitle(preference.title)
                .setView(editText)
                .setPositiveButton(R.string.text_confirm) { _, _ ->
                    (preference as EditTextPreference).value = editText.text.toString()
                    preference.notifyChange() }
                .setNegativeButton(R.string.text_cancel) { _, _ ->
                    // Do nothing.
                }
                .show()
        } else if (preference is WifiSetPreference) {
            // Builds one dialog for both the WiFi name and the password. A max of -1 means no
            // length cap, and an empty allowedChars means any character is accepted.
            val dialogView =
                LayoutInflater.from(context).inflate(R.layout.dialog_wifi_setting, null)
            val viewPwd = dialogView.findViewById<CheckBox>(R.id.viewPwd)
            val viewConfirm = dialogView.findViewById<TextView>(R.id.viewActionConfirm)
            val viewAction = dialogView.findViewById<TextView>(R.id.viewActionCancel)
            val viewTitle = dialogView.findViewById<TextView>(R.id.viewTitle)
            val viewName = dialogView.findViewById<EditText>(R.id.viewName)
            val viewPsw = dialogView.findViewById<EditText>(R.id.viewPsw)
            val viewNameNum = dialogView.findViewById<TextView>(R.id.viewNameNum)
            val viewPswNum = dialogView.findViewById<TextView>(R.id.viewPswNum)
            val wifiSetPreference = preference as WifiSetPreference
            viewTitle.text = wifiSetPreference.title
            if (wifiSetPreference.maxNameLength != -1) {
                viewName.filters = arrayOf(
                    InputFilter.LengthFilter(wifiSetPreference.maxNameLength)
                )
            }
            if (wifiSetPreference.allowedChars.length > 0) {
                // The name and password fields share one allowedChars set, each through its own
                // DigitsKeyListener.
                viewName.keyListener = object : DigitsKeyListener() {
                    override fun getAcceptedChars(): CharArray =
                        (preference as WifiSetPreference).allowedChars.toCharArray()

                    override fun getInputType(): Int = InputType.TYPE_CLASS_TEXT
                }
            }
            // The stored name is set after its filter is installed, so a stored name longer than
            // maxNameLength shows up cut.
            viewName.setText(wifiSetPreference.name)
            viewName.hint = context.resources.getString(R.string.hint_wifi_name)
            if (wifiSetPreference.maxPasswordLength != -1) {
                viewPsw.filters = arrayOf(
                    InputFilter.LengthFilter(wifiSetPreference.maxPasswordLength)
                )
            }
            if (wifiSetPreference.allowedChars.length > 0) {
                // The password listener reports the password variation, so the keyboard treats the
                // field as hidden text.
                viewPsw.keyListener = object : DigitsKeyListener() {
                    override fun getAcceptedChars(): CharArray =
                        (preference as WifiSetPreference).allowedChars.toCharArray()

                    override fun getInputType(): Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
            }
            viewPsw.setText(wifiSetPreference.password)
            viewPsw.hint = context.resources.getString(R.string.hint_wifi_password)
            // The counters start as "current/max", for example "5/32" for a 5-character name with
            // a max of 32, or just "current" when there is no cap.
            viewNameNum.text = counterText(viewName.text.toString().length, wifiSetPreference.maxNameLength)
            viewPswNum.text = counterText(viewPsw.text.toString().length, wifiSetPreference.maxPasswordLength)
            // Confirm starts enabled only if both stored values reach their minimums. For example,
            // with minPasswordLength 8 and a stored 5-character password, it stays disabled until
            // three more characters are typed.
            viewConfirm.isEnabled = viewName.text.toString().length >= wifiSetPreference.minNameLength
                    && viewPsw.text.toString().length >= wifiSetPreference.minPasswordLength
            val dialog = AlertDialog.Builder(context, R.style.CustomDialogTheme)
                .setView(dialogView)
                .show()

            val transparentDrawable =
                ColorDrawable(context.applicationContext.resources.getColor(android.R.color.transparent))
            dialog.window?.setBackgroundDrawable(transparentDrawable)
            // Each watcher updates its own counter and then re-checks both minimums, so an edit in
            // either field can enable or disable Confirm.
            viewName.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    viewNameNum.text =
                        counterText(viewName.text.toString().length, (preference as WifiSetPreference).maxNameLength)
                    viewConfirm.isEnabled = viewName.text.toString().length >= (preference as WifiSetPreference).minNameLength
                            && viewPsw.text.toString().length >= (preference as WifiSetPreference).minPasswordLength
                }
            })
            viewPsw.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    viewPswNum.text =
                        counterText(viewPsw.text.toString().length, (preference as WifiSetPreference).maxPasswordLength)
                    viewConfirm.isEnabled = viewPsw.text.toString().length >= (preference as WifiSetPreference).minPasswordLength
                            && viewName.text.toString().length >= (preference as WifiSetPreference).minNameLength
                }
            })
            // Both values are written into the preference before the empty check. If the toast
            // shows, the preference keeps the typed values, the dialog stays open, and
            // notifyChange is not called.
            viewConfirm.setOnClickListener {
                (preference as WifiSetPreference).name = viewName.text.toString()
                (preference as WifiSetPreference).password = viewPsw.text.toString()
                if ((preference as WifiSetPreference).name.isNullOrEmpty() || (preference as WifiSetPreference).password.isNullOrEmpty()
                    || (preference as WifiSetPreference).name == "" || (preference as WifiSetPreference).password == ""
                ) {
                    Toast.makeText(context, R.string.text_input_not_null, Toast.LENGTH_SHORT)
                        .show()
                } else {
                    dialog.dismiss()
                    preference.notifyChange()
                }
            }
            // When allowedChars is non-empty, the custom listener is kept across the type change
            // so the character restriction survives showing or hiding the password.
            viewPwd.setOnCheckedChangeListener { button, isChecked ->
                println("isdohfsudifgsyuf " + isChecked)
                if (isChecked) {
                    //显示密码
                    setPswInputType(viewPsw,
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, wifiSetPreference.allowedChars.length > 0)
                } else {
                    //隐藏密码
                    setPswInputType(viewPsw,
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, wifiSetPreference.allowedChars.length > 0)
                }
                // Moves the cursor back to the end of the password after the type change.
                viewPsw.setSelection(viewPsw.text.length)
            }
            // Starts the password field hidden, and applies the same rule for keeping the listener
            // as the checkbox does.
            setPswInputType(viewPsw,
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, wifiSetPreference.allowedChars.length > 0)
            viewPsw.setSelection(viewPsw.text.length)
            //取消按钮的点击事件
            viewAction.setOnClickListener {
                dialog.dismiss()
            }
        } else if (preference is PasswordPreference) {
            System.out.println("jksghudfbnajukfhauif  "+preference.summary )
            // A summary of exactly "1" opens the change-password dialog; any other summary,
            // including null, opens the first-set dialog.
            if(preference.summary == "1"){
                val dialogView =
                    LayoutInflater.from(context).inflate(R.layout.dialog_change_file_pwd, null)
                val viewConfirm = dialogView.findViewById<TextView>(R.id.viewActionConfirm)
                val viewAction = dialogView.findViewById<TextView>(R.id.viewActionCancel)
                val oldPassword = dialogView.findViewById<EditText>(R.id.oldPassword)
                val newPassword = dialogView.findViewById<EditText>(R.id.newPassword)
                val forgetPassword = dialogView.findViewById<TextView>(R.id.forgetPassword)
                val tipForget = dialogView.findViewById<TextView>(R.id.tipForget)

                val dialog = AlertDialog.Builder(context, R.style.CustomDialogTheme)
                    .setView(dialogView)
                    .show()

                val transparentDrawable =
                    ColorDrawable(context.applicationContext.resources.getColor(android.R.color.transparent))
                dialog.window?.setBackgroundDrawable(transparentDrawable)
                // "Forgot" hides both inputs and shows the tip. After that, Confirm only closes
                // the dialog, because the check below finds the new-password field hidden.
                forgetPassword.setOnClickListener {
                    oldPassword.visibility = View.GONE
                    newPassword.visibility = View.GONE
                    tipForget.visibility = View.VISIBLE
                    forgetPassword.visibility = View.GONE
                }
                viewConfirm.setOnClickListener {
                    // Values are copied and notifyChange is called only while the new-password
                    // field is visible. The fields are not checked for content, so empty strings
                    // can be sent.
                    if(newPassword.visibility == View.VISIBLE){
                        (preference as PasswordPreference).oldPassword = oldPassword.text.toString()
                        ( preference as PasswordPreference).newPassword = newPassword.text.toString()
                        preference.notifyChange()
                    }
                    dialog.dismiss()

                }
                //取消按钮的点击事件

                viewAction.setOnClickListener {
                    dialog.dismiss()
                }
            }else{
                val dialogView =
                    LayoutInflater.from(context).inflate(R.layout.dialog_first_set_file_pwd, null)
                val viewConfirm = dialogView.findViewById<TextView>(R.id.viewActionConfirm)
                val viewAction = dialogView.findViewById<TextView>(R.id.viewActionCancel)
                val editPassword = dialogView.findViewById<EditText>(R.id.editPassword)

                val dialog = AlertDialog.Builder(context, R.style.CustomDialogTheme)
                    .setView(dialogView)
                    .show()

                val transparentDrawable =
                    ColorDrawable(context.applicationContext.resources.getColor(android.R.color.transparent))
                dialog.window?.setBackgroundDrawable(transparentDrawable)

                // The first-set flow writes a fixed literal as oldPassword and the typed text as
                // newPassword. The typed text is not checked, so it may be empty.
                viewConfirm.setOnClickListener {
                    (preference as PasswordPreference).oldPassword = "12345678"
                    (preference as PasswordPreference).newPassword = editPassword.text.toString()
                    dialog.dismiss()
                    preference.notifyChange()
                }
                //取消按钮的点击事件

                viewAction.setOnClickListener {
                    dialog.dismiss()
                }
            }
        } else if (preference.key == "user_agreement" || preference.key == "privacy"
            || preference.key == "fw_update"){
            // These keys act as plain links: they notify straight away with no dialog.
            preference.notifyChange()
        }else {

            // The fallback confirm dialog uses the same layout as the reset dialog but looks up
            // its buttons as PressTextView.
            val dialogView =
                LayoutInflater.from(context).inflate(R.layout.dialog_setting_view, null)
            val tvConfirm = dialogView.findViewById<PressTextView>(R.id.viewActionConfirm)
            val tvCancel = dialogView.findViewById<PressTextView>(R.id.viewActionCancel)
            val tvTitle = dialogView.findViewById<TextView>(R.id.viewDialogTitle)
            val viewDialogMsg = dialogView.findViewById<TextView>(R.id.viewDialogMsg)
            tvTitle.text = preference.title
            viewDialogMsg.text = preference.summary
            val dialog = AlertDialog.Builder(context, R.style.CustomDialogTheme)
                .setView(dialogView)
                .show()

            val transparentDrawable =
                ColorDrawable(context.applicationContext.resources.getColor(android.R.color.transparent))
            dialog.window?.setBackgroundDrawable(transparentDrawable)
            tvConfirm.setOnClickListener {
                dialog.dismiss()
                preference.notifyChange()
            }
            tvCancel.setOnClickListener {
                dialog.dismiss()
            }
        }
    }

    /**
     * Stores the preference and then redraws, so a row re-bound to a different preference shows
     * that preference's title and icon at once.
     */
    override fun bind(preference: Preference) {
        this.preference = preference
        refreshViews()
    }

    override val view: View
        get() = this

    /**
     * The parameter shadows the field, so every handler in this dialog keeps acting on the
     * preference passed in, even if the row is re-bound. Both fields are capped at 22 characters
     * and limited to ASCII letters and digits, and Submit needs both fields valid and equal.
     */
    fun showGkWifiPasswordDialog(preference: EditTextPreference) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_gk_wifi_password, null)
        val titleView = dialogView.findViewById<TextView>(R.id.gkWifiPasswordTitle)
        val newPasswordInput = dialogView.findViewById<EditText>(R.id.gkWifiPasswordNew)
        val confirmPasswordInput = dialogView.findViewById<EditText>(R.id.gkWifiPasswordConfirm)
        val newPasswordEye = dialogView.findViewById<View>(R.id.gkWifiPasswordNewEye)
        val confirmPasswordEye = dialogView.findViewById<View>(R.id.gkWifiPasswordConfirmEye)
        val errorText = dialogView.findViewById<TextView>(R.id.gkWifiPasswordError)
        val cancelView = dialogView.findViewById<TextView>(R.id.gkWifiPasswordCancel)
        val submitView = dialogView.findViewById<TextView>(R.id.gkWifiPasswordSubmit)

        titleView.text = preference.title
        // Returning null tells Android to keep the input as it is. When any character was removed,
        // only the kept characters are inserted; for example, pasting "ab-c" inserts "abc".
        val allowedCharsFilter = InputFilter { source, start, end, _, _, _ ->
            val filtered = source.subSequence(start, end)
                .filter { it in '0'..'9' || it in 'a'..'z' || it in 'A'..'Z' }
                .toString()
            if (filtered.length == end - start) null else filtered
        }
        // Android runs the filters in array order, so the length cap trims the raw input before
        // the character filter. For example, with 20 characters already typed, pasting "a-b-c" is
        // cut to "a-" and then filtered to "a".
        val filters = arrayOf(InputFilter.LengthFilter(22), allowedCharsFilter)
        newPasswordInput.filters = filters
        confirmPasswordInput.filters = filters

        val dialog = AlertDialog.Builder(context, R.style.CustomDialogTheme)
            .setView(dialogView)
            .show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The invalid-format message comes before the mismatch message, and empty fields raise
        // neither. For example, new "abc12345" with confirm "abc1234" reports invalid, because the
        // 7-character confirm fails first.
        fun revalidate() {
            val newPassword = newPasswordInput.text.toString()
            val confirmPassword = confirmPasswordInput.text.toString()
            val newPasswordValid = isValidPassword(newPassword)
            val confirmPasswordValid = isValidPassword(confirmPassword)
            val message = when {
                newPassword.isNotEmpty() && !newPasswordValid ||
                    confirmPassword.isNotEmpty() && !confirmPasswordValid ->
                    context.getString(R.string.gk_wifi_password_invalid)
                confirmPassword.isNotEmpty() && newPassword != confirmPassword ->
                    context.getString(R.string.gk_wifi_password_mismatch)
                else -> ""
            }
            errorText.text = message
            // Submit's state is worked out apart from the message, so it stays disabled while both
            // fields are empty even though no error text shows.
            submitView.isEnabled = newPasswordValid && confirmPasswordValid && newPassword == confirmPassword
        }

        // One watcher instance serves both fields, so an edit in either one runs the full check
        // again.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                revalidate()
            }
        }
        newPasswordInput.addTextChangedListener(watcher)
        confirmPasswordInput.addTextChangedListener(watcher)

        // The eye's selected flag records whether the text is visible, and each tap flips it.
        // Changing inputType does not remove the InputFilters, so the cap and the character filter
        // still apply.
        fun toggleVisibility(input: EditText, eye: View) {
            val visible = eye.isSelected.not()
            input.inputType = InputType.TYPE_CLASS_TEXT or if (visible) {
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            eye.isSelected = visible
            // Moves the cursor back to the end after the input type changes.
            input.setSelection(input.text.length)
        }

        newPasswordEye.setOnClickListener { toggleVisibility(newPasswordInput, newPasswordEye) }
        confirmPasswordEye.setOnClickListener { toggleVisibility(confirmPasswordInput, confirmPasswordEye) }
        cancelView.setOnClickListener { dialog.dismiss() }
        submitView.setOnClickListener {
            // Submit checks its enabled state again before writing, then stores the new password
            // as value, dismisses the dialog and notifies.
            if (!submitView.isEnabled) return@setOnClickListener
            preference.value = newPasswordInput.text.toString()
            dialog.dismiss()
            preference.notifyChange()
        }
        // Runs once before any typing so the empty dialog starts with no error text and Submit
        // disabled.
        revalidate()
    }
}
