/*
 * Lets the user change a sign-in password by entering an email, a new password and an emailed
 * verification code. Text watchers on the three fields keep the action button enabled only while
 * none of them is empty. While focused and non-empty, the email and password fields also swap
 * their leading icon for a clear button. Clicks are passed to ChangeSignInPwsViewModel, which
 * reports back through the Event methods implemented here: a send-code countdown, tip messages and
 * the result of the change.
 */
package com.renvofen.shhcdvcam.ui.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.wifi.isNetworkConnected
import com.drameria.common.ex.showActivityToast
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.viewmodel.ChangeSignInPwsViewModel
import com.renvofen.shhcdvcam.widget.TipsTextView
import java.util.Locale

class ChangeSignInPwsActivity : AppCompatActivity(), ChangeSignInPwsViewModel.Event {

    /**
     * Built directly rather than through a provider, so each new instance of this activity gets a
     * fresh view model.
     */
    private var viewModel: ChangeSignInPwsViewModel = ChangeSignInPwsViewModel()
    /**
     * Filled lazily on the first send-code click and reused as the prefix of every countdown
     * label.
     */
    private var sendCodeLabel:String = ""

    /**
     * The icon's tag acts as a flag: null means the field icon is shown, and an empty string means
     * the clear icon is shown. A click only clears the text while the tag is set.
     */
    private fun bindClearableField(editText: EditText, iconView: ImageView, iconRes: Int) {
        editText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                iconView.setImageResource(iconRes)
                iconView.tag = null
                return@setOnFocusChangeListener
            }
            if (hasFocus && editText.length() > 0) {
                iconView.setImageResource(R.drawable.ic_input_clear)
                iconView.tag = ""
            }
        }
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Edits made while the field is unfocused are ignored, because losing focus has
            // already restored the field icon. Clearing through the icon lands here and flips it
            // back.
            override fun afterTextChanged(s: Editable?) {
                if (!editText.hasFocus()) {
                    return
                }
                if ((s.isNullOrEmpty()) && iconView.tag != null) {
                    iconView.setImageResource(iconRes)
                    iconView.tag = null
                    return
                }
                if (!s.isNullOrEmpty() && iconView.tag == null) {
                    iconView.setImageResource(R.drawable.ic_input_clear)
                    iconView.tag = ""
                }
            }

        })
        iconView.setOnClickListener {
            if (iconView.tag != null) {
                editText.setText("")
            }
        }
    }
    /**
     * Compares with the current state first, so the button's enabled state and alpha are only
     * written when they actually change.
     */
    private fun updateButtonState() {
        val buttonView = findViewById<TextView>(R.id.viewButtonAction)
        val enable =
                findViewById<EditText>(R.id.viewEditTextEmail).text.isNotEmpty()
                && findViewById<EditText>(R.id.viewEditTextPassword).text.isNotEmpty()
                && findViewById<EditText>(R.id.viewEditTextCode).text.isNotEmpty()
        if (buttonView.isEnabled == enable) {
            return
        }
        buttonView.isEnabled = enable
        buttonView.alpha = if(enable) 1f else 0.5f
    }
    /**
     * Shared by all three fields, so an edit to any of them re-evaluates the button.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            updateButtonState()
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    /**
     * Answers the view model's network check with the device's current connectivity.
     */
    override fun isNetworkEnable(): Boolean {
        return isNetworkConnected(this)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * The button is re-enabled on both success and failure, since changePws disabled it. Only on
     * success is the toast shown and the screen closed.
     */
    override fun onChangeSignInPwsCallback(isSucceed: Boolean) {
        val buttonView = findViewById<TextView>(R.id.viewButtonAction)
        if (!buttonView.isEnabled) {
            buttonView.isEnabled = true
            buttonView.alpha = 1f
        }
        if (isSucceed) {
            showActivityToast(R.string.tips_pws_has_been_changed)
            onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_sign_in_pws)
        findViewById<EditText>(R.id.viewEditTextEmail)
            .addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.viewEditTextPassword)
            .addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.viewEditTextCode)
            .addTextChangedListener(textWatcher)
        bindClearableField(
            findViewById(R.id.viewEditTextEmail),
            findViewById(R.id.viewIconEmail),
            R.drawable.ic_input_email
        )
        bindClearableField(
            findViewById(R.id.viewEditTextPassword),
            findViewById(R.id.viewIconPassword),
            R.drawable.ic_input_password
        )
        // Any editor action from the password field, whatever its ID, acts as a tap on the action
        // button. Returning false leaves the action unconsumed.
        findViewById<EditText>(R.id.viewEditTextPassword).setOnEditorActionListener { _, actionId, event ->
            println("============viewEditTextPassword actionId=$actionId ,event=$event")
            findViewById<TextView>(R.id.viewButtonAction).performClick()
            false
        }
        findViewById<TextView>(R.id.viewTextSendCode).setOnClickListener {
            if (sendCodeLabel.isEmpty()) {
                sendCodeLabel = resources.getString(R.string.text_send_code)
            }
            viewModel.getEmailVCode(findViewById<EditText>(R.id.viewEditTextEmail).text.toString())
        }
        findViewById<ImageView>(R.id.viewBack).setOnClickListener {
            onBackPressed()
        }
        // The button starts disabled because all fields are empty at creation.
        findViewById<TextView>(R.id.viewButtonAction).also {
            if (it.isEnabled) {
                it.isEnabled = false
                it.alpha = 0.5f
            }
        }.setOnClickListener {
            // The button is disabled only when changePws returns true. It stays disabled until
            // onChangeSignInPwsCallback re-enables it.
            if (
                viewModel.changePws(
                findViewById<EditText>(R.id.viewEditTextEmail).text.toString(),
                findViewById<EditText>(R.id.viewEditTextPassword).text.toString(),
                findViewById<EditText>(R.id.viewEditTextCode).text.toString())
            ) {
                if (it.isEnabled) {
                    it.isEnabled = false
                    it.alpha = 0.5f
                }
            }
        }
        // Runs last, after every view listener exists, handing this activity over as the Event
        // receiver.
        viewModel.initialize(this)
    }
    override fun onResume() {
        super.onResume()
        Locale.getDefault().language == "zh"
    }

    /**
     * -1 disables the send-code button, and 0 re-enables it and restores its text. Any other value
     * is shown as a countdown; for example, 59 displays the cached label followed by "(59)".
     */
    override fun onSendEmailVCodeDownCount(sec: Int) {
        when (sec) {
            (-1) -> {
                findViewById<TextView>(R.id.viewTextSendCode).also {
                    if (it.isEnabled) {
                        it.isEnabled = false
                        it.alpha = 0.5f
                    }
                }
            }
            (0) -> {
                findViewById<TextView>(R.id.viewTextSendCode).also {
                    if (!it.isEnabled) {
                        it.isEnabled = true
                        it.alpha = 1f
                    }
                }.setText(R.string.text_send_code)
            }
            else -> {
                findViewById<TextView>(R.id.viewTextSendCode).text = sendCodeLabel + "($sec)"
            }
        }
    }

    override fun onShowLoading(isLoading: Boolean) {
    }

    /**
     * Shows the message resource in the tips view, passing 3000 as the duration argument.
     */
    override fun onShowMessage(msgId: Int) {
        findViewById<TipsTextView>(R.id.viewTextTips).showTextResource(
            msgId,
            3000
        )
    }
}
