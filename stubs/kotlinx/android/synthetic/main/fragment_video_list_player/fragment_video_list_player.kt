// Stand-in for the Kotlin Android Extensions' synthetic view properties of layout fragment_video_list_player
// (the compiler plugin was removed from Kotlin): each property finds its view by id in the fragment's view
// (null once that view is gone).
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
import kotlinx.android.synthetic.main.viewById

/**
 * These properties look up their view by id anew on each read, while the Kotlin Android Extensions
 * plugin caches every found view for the fragment and clears that cache when its view is
 * destroyed.
 */
val Fragment.algView: AlgView get() = viewById(R.id.algView)
val Fragment.btnTimeRuler: Button get() = viewById(R.id.btnTimeRuler)
val Fragment.mapContainer: FrameLayout get() = viewById(R.id.mapContainer)
val Fragment.playerParentView: ConstraintLayout get() = viewById(R.id.playerParentView)
val Fragment.topLeft: View get() = viewById(R.id.topLeft)
val Fragment.topRight: View get() = viewById(R.id.topRight)
val Fragment.viewBack: ImageView get() = viewById(R.id.viewBack)
val Fragment.viewCut: PressImageView get() = viewById(R.id.viewCut)
val Fragment.viewCut2: PressImageView get() = viewById(R.id.viewCut2)
val Fragment.viewDay1: TextView get() = viewById(R.id.viewDay1)
val Fragment.viewDay2: TextView get() = viewById(R.id.viewDay2)
val Fragment.viewDay3: TextView get() = viewById(R.id.viewDay3)
val Fragment.viewDay4: TextView get() = viewById(R.id.viewDay4)
val Fragment.viewDay5: TextView get() = viewById(R.id.viewDay5)
val Fragment.viewDayScroll: LinearLayout get() = viewById(R.id.viewDayScroll)
val Fragment.viewDelete: PressImageView get() = viewById(R.id.viewDelete)
val Fragment.viewDownload: PressImageView get() = viewById(R.id.viewDownload)
val Fragment.viewModeSwitch: SelectorImageView get() = viewById(R.id.viewModeSwitch)
val Fragment.viewPlayListRecyclerView: RecyclerView get() = viewById(R.id.viewPlayListRecyclerView)
val Fragment.viewPlayer: FrameLayout get() = viewById(R.id.viewPlayer)
val Fragment.viewTimeRuler: TimeRuleView get() = viewById(R.id.viewTimeRuler)
val Fragment.viewTitle: TextView get() = viewById(R.id.viewTitle)
