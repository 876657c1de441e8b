// Stand-in for the Kotlin Android Extensions' synthetic view properties of layout activity_video_trim
// (the compiler plugin was removed from Kotlin): each property finds its view by id in the activity.
package kotlinx.android.synthetic.main.activity_video_trim

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.renvofen.shhcdvcam.R
import m.mifan.mp4.clip.widget.VideoTrimView

val Activity.viewPlayer: StyledPlayerView get() = findViewById(R.id.viewPlayer)
val Activity.viewTextDuration: TextView get() = findViewById(R.id.viewTextDuration)
val Activity.viewVideoTrim: VideoTrimView get() = findViewById(R.id.viewVideoTrim)
val Activity.viewLoading: View get() = findViewById(R.id.viewLoading)
val Activity.viewActionDone: View get() = findViewById(R.id.viewActionDone)
val Activity.viewActionClose: View get() = findViewById(R.id.viewActionClose)
