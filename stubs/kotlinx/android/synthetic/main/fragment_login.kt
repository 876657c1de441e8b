// Stand-in for the Kotlin Android Extensions' synthetic view properties of layout fragment_login
// (the compiler plugin was removed from Kotlin): each property finds its view by id in the fragment's view
// (null once that view is gone).
package kotlinx.android.synthetic.main.fragment_login

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.renvofen.shhcdvcam.R
import com.renvofen.shhcdvcam.widget.TipsTextView
import kotlinx.android.synthetic.main.viewById

/**
 * Every read runs a fresh findViewById on the fragment's view; the Kotlin Android Extensions
 * plugin keeps found views in a per-fragment cache that it clears when the view is destroyed.
 */
val Fragment.viewBack: View get() = viewById(R.id.viewBack)
val Fragment.viewTabLayout: TabLayout get() = viewById(R.id.viewTabLayout)
val Fragment.viewIconName: ImageView get() = viewById(R.id.viewIconName)
val Fragment.viewEditTextName: EditText get() = viewById(R.id.viewEditTextName)
val Fragment.viewIconEmail: ImageView get() = viewById(R.id.viewIconEmail)
val Fragment.viewEditTextEmail: EditText get() = viewById(R.id.viewEditTextEmail)
val Fragment.viewIconPassword: ImageView get() = viewById(R.id.viewIconPassword)
val Fragment.viewEditTextPassword: EditText get() = viewById(R.id.viewEditTextPassword)
val Fragment.viewEditTextCode: EditText get() = viewById(R.id.viewEditTextCode)
val Fragment.viewTextSendCode: TextView get() = viewById(R.id.viewTextSendCode)
val Fragment.viewRememberPSW: CheckBox get() = viewById(R.id.viewRememberPSW)
val Fragment.viewTextForgot: TextView get() = viewById(R.id.viewTextForgot)
val Fragment.viewTextTips: TipsTextView get() = viewById(R.id.viewTextTips)
val Fragment.viewButtonAction: TextView get() = viewById(R.id.viewButtonAction)
val Fragment.viewPrivacy: View get() = viewById(R.id.viewPrivacy)
val Fragment.checkView: CheckBox get() = viewById(R.id.checkView)
val Fragment.checkTextView: TextView get() = viewById(R.id.checkTextView)
val Fragment.viewPrivacyTrips: View get() = viewById(R.id.viewPrivacyTrips)
val Fragment.viewWeiXin: View get() = viewById(R.id.viewWeiXin)
val Fragment.viewLocalNumberLogin: View get() = viewById(R.id.viewLocalNumberLogin)
