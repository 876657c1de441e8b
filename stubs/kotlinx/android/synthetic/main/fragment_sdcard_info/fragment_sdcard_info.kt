// Stand-in for the Kotlin Android Extensions' synthetic view properties of layout fragment_sdcard_info
// (the compiler plugin was removed from Kotlin): each property finds its view by id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_sdcard_info

import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.renvofen.shhcdvcam.R

val Fragment.viewActionFormat: TextView get() = requireView().findViewById(R.id.viewActionFormat)
val Fragment.viewBack: ImageView get() = requireView().findViewById(R.id.viewBack)
val Fragment.viewSpaceProgress: ProgressBar get() = requireView().findViewById(R.id.viewSpaceProgress)
val Fragment.viewTextState: TextView get() = requireView().findViewById(R.id.viewTextState)
val Fragment.viewTextTotalSize: TextView get() = requireView().findViewById(R.id.viewTextTotalSize)
val Fragment.viewTextTotalSizeUnit: TextView get() = requireView().findViewById(R.id.viewTextTotalSizeUnit)
val Fragment.viewTextUsedSize: TextView get() = requireView().findViewById(R.id.viewTextUsedSize)
val Fragment.viewTextUsedSizeUnit: TextView get() = requireView().findViewById(R.id.viewTextUsedSizeUnit)
