// Stand-in for the Kotlin Android Extensions' synthetic view properties of layout fragment_local_video_player2
// (the compiler plugin was removed from Kotlin): each property finds its view by id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_local_video_player2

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
import com.renvofen.shhcdvcam.R
import m.rxt.player.NicePlayerView

val Fragment.fullScreenView: ImageView get() = requireView().findViewById(R.id.fullScreenView)
val Fragment.mapContainer: FrameLayout get() = requireView().findViewById(R.id.mapContainer)
val Fragment.playerParentView: ConstraintLayout get() = requireView().findViewById(R.id.playerParentView)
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
val Fragment.viewPlayer: NicePlayerView get() = requireView().findViewById(R.id.viewPlayer)
val Fragment.viewTimeRuler: TimeRuleView get() = requireView().findViewById(R.id.viewTimeRuler)
val Fragment.viewTitle: TextView get() = requireView().findViewById(R.id.viewTitle)
val Fragment.algView: com.pribelio.alglib.AlgView get() = requireView().findViewById(R.id.algView)
val Fragment.playViewBg: android.view.View get() = requireView().findViewById(R.id.playViewBg)
