// Stand-in for the Kotlin Android Extensions' synthetic view properties of layout fragment_local_album
// (the compiler plugin was removed from Kotlin): each property finds its view by id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_local_album

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.renvofen.shhcdvcam.R

val Fragment.viewPagerView: ViewPager2 get() = requireView().findViewById(R.id.viewPagerView)
val Fragment.viewFileType: RadioGroup get() = requireView().findViewById(R.id.viewFileType)
val Fragment.rbNormal: RadioButton get() = requireView().findViewById(R.id.rbNormal)
val Fragment.rbPhoto: RadioButton get() = requireView().findViewById(R.id.rbPhoto)
val Fragment.viewBack: View get() = requireView().findViewById(R.id.viewBack)
val Fragment.textBack: TextView get() = requireView().findViewById(R.id.textBack)
val Fragment.viewEdit: View get() = requireView().findViewById(R.id.viewEdit)
val Fragment.textEdit: TextView get() = requireView().findViewById(R.id.textEdit)
val Fragment.viewSelectAll: View get() = requireView().findViewById(R.id.viewSelectAll)
val Fragment.textSelectAll: TextView get() = requireView().findViewById(R.id.textSelectAll)
val Fragment.viewThumb: View get() = requireView().findViewById(R.id.viewThumb)
val Fragment.textThumb: TextView get() = requireView().findViewById(R.id.textThumb)
val Fragment.bottomBarGroup: View get() = requireView().findViewById(R.id.bottomBarGroup)
val Fragment.viewDelete: View get() = requireView().findViewById(R.id.viewDelete)
val Fragment.viewShare: View get() = requireView().findViewById(R.id.viewShare)
