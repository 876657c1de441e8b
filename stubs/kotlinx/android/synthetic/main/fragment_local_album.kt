// Stand-in for the Kotlin Android Extensions' synthetic view properties of layout fragment_local_album
// (the compiler plugin was removed from Kotlin): each property finds its view by id in the fragment's view
// (null once that view is gone).
package kotlinx.android.synthetic.main.fragment_local_album

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.renvofen.shhcdvcam.R
import kotlinx.android.synthetic.main.viewById

val Fragment.viewPagerView: ViewPager2 get() = viewById(R.id.viewPagerView)
val Fragment.viewFileType: RadioGroup get() = viewById(R.id.viewFileType)
val Fragment.rbNormal: RadioButton get() = viewById(R.id.rbNormal)
val Fragment.rbPhoto: RadioButton get() = viewById(R.id.rbPhoto)
val Fragment.viewBack: View get() = viewById(R.id.viewBack)
val Fragment.textBack: TextView get() = viewById(R.id.textBack)
val Fragment.viewEdit: View get() = viewById(R.id.viewEdit)
val Fragment.textEdit: TextView get() = viewById(R.id.textEdit)
val Fragment.viewSelectAll: View get() = viewById(R.id.viewSelectAll)
val Fragment.textSelectAll: TextView get() = viewById(R.id.textSelectAll)
val Fragment.viewThumb: View get() = viewById(R.id.viewThumb)
val Fragment.textThumb: TextView get() = viewById(R.id.textThumb)
val Fragment.bottomBarGroup: View get() = viewById(R.id.bottomBarGroup)
val Fragment.viewDelete: View get() = viewById(R.id.viewDelete)
val Fragment.viewShare: View get() = viewById(R.id.viewShare)
