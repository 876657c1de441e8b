// Stand-in for the Kotlin Android Extensions' synthetic view properties of layout fragment_video_list_player
// (the compiler plugin was removed from Kotlin): each property finds its view by id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_video_list_player

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.drameria.widget.PressImageView
import com.drameria.widget.SelectorImageView
import com.drameria.widget.rule.TimeRuleView
import com.pribelio.alglib.AlgView
import com.renvofen.shhcdvcam.R

val Fragment.algView: AlgView get() = requireView().findViewById(R.id.algView)
val Fragment.btnTimeRuler: Button get() = requireView().findViewById(R.id.btnTimeRuler)
val Fragment.mapContainer: FrameLayout get() = requireView().findViewById(R.id.mapContainer)
val Fragment.playerParentView: ConstraintLayout get() = requireView().findViewById(R.id.playerParentView)
val Fragment.topLeft: View get() = requireView().findViewById(R.id.topLeft)
val Fragment.topRight: View get() = requireView().findViewById(R.id.topRight)
val Fragment.viewBack: ImageView get() = requireView().findViewById(R.id.viewBack)
val Fragment.viewCut: PressImageView get() = requireView().findViewById(R.id.viewCut)
val Fragment.viewCut2: PressImageView get() = requireView().findViewById(R.id.viewCut2)
val Fragment.viewDay1: TextView get() = requireView().findViewById(R.id.viewDay1)
val Fragment.viewDay2: TextView get() = requireView().findViewById(R.id.viewDay2)
val Fragment.viewDay3: TextView get() = requireView().findViewById(R.id.viewDay3)
val Fragment.viewDay4: TextView get() = requireView().findViewById(R.id.viewDay4)
val Fragment.viewDay5: TextView get() = requireView().findViewById(R.id.viewDay5)
val Fragment.viewDayScroll: LinearLayout get() = requireView().findViewById(R.id.viewDayScroll)
val Fragment.viewDelete: PressImageView get() = requireView().findViewById(R.id.viewDelete)
val Fragment.viewDownload: PressImageView get() = requireView().findViewById(R.id.viewDownload)
val Fragment.viewModeSwitch: SelectorImageView get() = requireView().findViewById(R.id.viewModeSwitch)
val Fragment.viewPlayListRecyclerView: RecyclerView get() = requireView().findViewById(R.id.viewPlayListRecyclerView)
val Fragment.viewPlayer: FrameLayout get() = requireView().findViewById(R.id.viewPlayer)
val Fragment.viewTimeRuler: TimeRuleView get() = requireView().findViewById(R.id.viewTimeRuler)
val Fragment.viewTitle: TextView get() = requireView().findViewById(R.id.viewTitle)
