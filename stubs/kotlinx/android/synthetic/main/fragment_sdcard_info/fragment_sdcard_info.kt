// Stand-in for the Kotlin Android Extensions' synthetic view properties of layout fragment_sdcard_info
// (the compiler plugin was removed from Kotlin): each property finds its view by id in the fragment's view
// (null once that view is gone).
package kotlinx.android.synthetic.main.fragment_sdcard_info

import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.renvofen.shhcdvcam.R
import kotlinx.android.synthetic.main.viewById

val Fragment.viewActionFormat: TextView get() = viewById(R.id.viewActionFormat)
val Fragment.viewBack: ImageView get() = viewById(R.id.viewBack)
val Fragment.viewSpaceProgress: ProgressBar get() = viewById(R.id.viewSpaceProgress)
val Fragment.viewTextState: TextView get() = viewById(R.id.viewTextState)
val Fragment.viewTextTotalSize: TextView get() = viewById(R.id.viewTextTotalSize)
val Fragment.viewTextTotalSizeUnit: TextView get() = viewById(R.id.viewTextTotalSizeUnit)
val Fragment.viewTextUsedSize: TextView get() = viewById(R.id.viewTextUsedSize)
val Fragment.viewTextUsedSizeUnit: TextView get() = viewById(R.id.viewTextUsedSizeUnit)
