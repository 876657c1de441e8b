/*
 * Collects a feedback question and a contact value, checks them, and passes them to
 * FeedBackViewModel. onPreInit wires the back button, the radio group that swaps the contact
 * field's icon, and the send button. initData registers the fragment as the view model's Event
 * receiver. When onShowToast is called, a snackbar appears and the screen closes one second later.
 * Checks run in a fixed order: question, then contact, then the format chosen by the radio group.
 */
package player2

import android.os.Bundle
import android.os.Handler
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import com.google.android.material.button.MaterialButton
import com.drameria.common.base.BaseSupportFragment
import com.drameria.common.ex.setLeftDrawable
import com.drameria.common.ex.showFragmentSnackbarDefault
import com.drameria.common.ex.throttleClickDefault
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.viewmodel.FeedBackViewModel
import java.util.regex.Pattern

class FeedBackFragment : BaseSupportFragment<FeedBackViewModel>(), FeedBackViewModel.Event {

    companion object {
        fun newInstance(): FeedBackFragment {
            val args = Bundle()
            val fragment = FeedBackFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The whole string must match: "a.b@c-d.com" passes, while "a@b" fails because a dot and
     * suffix are required after the domain.
     */
    private fun isEmailFormat(str: String): Boolean {
        val regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"
        val p = Pattern.compile(regex)
        val m = p.matcher(str)
        return m.matches()
    }

    /**
     * Accepts digits only, so "+123" or "123 456" is rejected and an empty string fails too.
     */
    private fun isPhoneFormat(str: String): Boolean {
        val regex = "[0-9]+"
        val p = Pattern.compile(regex)
        val m = p.matcher(str)
        return m.matches()
    }

    override fun getLayoutId(): Int = R.layout.fragment_feed_back

    /**
     * The Handler uses the current thread's looper; the isAdded check skips going back if the
     * fragment was detached during the one-second delay.
     */
    override fun onShowToast(resId: Int) {
        showFragmentSnackbarDefault(resId)
        Handler().postDelayed({
            if (this.isAdded) {
                onBackPressed()
            }
        }, 1000)
    }

    override fun onPreInit() {
        requireView().findViewById<ImageView>(R.id.viewBack).setOnClickListener { onBackPressed() }
        requireView().findViewById<RadioGroup>(R.id.viewTypeGroup)
            .setOnCheckedChangeListener { _, checkedId ->
                when (checkedId) {
                    R.id.rbEmail -> {
                        requireView().findViewById<EditText>(R.id.viewInputContact)
                            .setLeftDrawable(R.mipmap.ic_email)
                    }
                    R.id.rbPhone -> {
                        requireView().findViewById<EditText>(R.id.viewInputContact)
                            .setLeftDrawable(R.mipmap.ic_phone)
                    }
                }
            }
        // Each check shows its own message and returns at the first failure, so only one error
        // appears per tap.
        requireView().findViewById<MaterialButton>(R.id.viewSend).setOnClickListener { view ->
            view.throttleClickDefault {
                val question =
                    requireView().findViewById<EditText>(R.id.viewQuestionInput).text.toString()
                val contact =
                    requireView().findViewById<EditText>(R.id.viewInputContact).text.toString()
                if (question.isEmpty()) {
                    showFragmentSnackbarDefault(com.drameria.acase.R.string.text_question_info_can_not_empty)
                    return@throttleClickDefault
                }
                if (contact.isEmpty()) {
                    showFragmentSnackbarDefault(com.drameria.acase.R.string.text_contact_can_not_empty)
                    return@throttleClickDefault
                }

                // Any state other than the phone button being checked, including no selection,
                // falls through to the email check.
                val rbPhone = requireView().findViewById<RadioButton>(R.id.rbPhone)
                if (rbPhone.isChecked) {
                    if (!isPhoneFormat(contact)) {
                        showFragmentSnackbarDefault(com.drameria.acase.R.string.text_is_not_phone_number)
                        return@throttleClickDefault
                    }
                } else {
                    if (!isEmailFormat(contact)) {
                        showFragmentSnackbarDefault(com.drameria.acase.R.string.text_is_not_email)
                        return@throttleClickDefault
                    }
                }

                // The phone flag tells the view model which kind of contact was given.
                getViewModel().sendFeedBack(question, contact, rbPhone.isChecked)
            }
        }
    }

    /**
     * Without this registration the fragment gets no Event callbacks.
     */
    override fun initData(bundle: Bundle?) {
        getViewModel().initEvent(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
