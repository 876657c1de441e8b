// Stand-in for the Kotlin Android Extensions' synthetic view properties of layout fragment_login
// (the compiler plugin was removed from Kotlin): each property finds its view by id in the fragment's view.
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

val Fragment.viewBack: View get() = requireView().findViewById(R.id.viewBack)
val Fragment.viewTabLayout: TabLayout get() = requireView().findViewById(R.id.viewTabLayout)
val Fragment.viewIconName: ImageView get() = requireView().findViewById(R.id.viewIconName)
val Fragment.viewEditTextName: EditText get() = requireView().findViewById(R.id.viewEditTextName)
val Fragment.viewIconEmail: ImageView get() = requireView().findViewById(R.id.viewIconEmail)
val Fragment.viewEditTextEmail: EditText get() = requireView().findViewById(R.id.viewEditTextEmail)
val Fragment.viewIconPassword: ImageView get() = requireView().findViewById(R.id.viewIconPassword)
val Fragment.viewEditTextPassword: EditText get() = requireView().findViewById(R.id.viewEditTextPassword)
val Fragment.viewEditTextCode: EditText get() = requireView().findViewById(R.id.viewEditTextCode)
val Fragment.viewTextSendCode: TextView get() = requireView().findViewById(R.id.viewTextSendCode)
val Fragment.viewRememberPSW: CheckBox get() = requireView().findViewById(R.id.viewRememberPSW)
val Fragment.viewTextForgot: TextView get() = requireView().findViewById(R.id.viewTextForgot)
val Fragment.viewTextTips: TipsTextView get() = requireView().findViewById(R.id.viewTextTips)
val Fragment.viewButtonAction: TextView get() = requireView().findViewById(R.id.viewButtonAction)
val Fragment.viewPrivacy: View get() = requireView().findViewById(R.id.viewPrivacy)
val Fragment.checkView: CheckBox get() = requireView().findViewById(R.id.checkView)
val Fragment.checkTextView: TextView get() = requireView().findViewById(R.id.checkTextView)
val Fragment.viewPrivacyTrips: View get() = requireView().findViewById(R.id.viewPrivacyTrips)
val Fragment.viewWeiXin: View get() = requireView().findViewById(R.id.viewWeiXin)
val Fragment.viewLocalNumberLogin: View get() = requireView().findViewById(R.id.viewLocalNumberLogin)
