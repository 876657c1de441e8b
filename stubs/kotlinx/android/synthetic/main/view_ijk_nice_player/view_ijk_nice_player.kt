// Stand-in for the Kotlin Android Extensions' synthetic view properties of layout view_ijk_nice_player
// (the compiler plugin was removed from Kotlin): each property finds its view by id in the view it is read on.
package kotlinx.android.synthetic.main.view_ijk_nice_player

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import com.renvofen.shhcdvcam.R

val View.durationTextView: TextView get() = findViewById(R.id.durationTextView)
val View.fullScreenView: ImageView get() = findViewById(R.id.fullScreenView)
val View.loadingBackgroundView: View get() = findViewById(R.id.loadingBackgroundView)
val View.loadingView: ProgressBar get() = findViewById(R.id.loadingView)
val View.pauseButton: ImageView get() = findViewById(R.id.pauseButton)
val View.playButton: ImageView get() = findViewById(R.id.playButton)
val View.positionTextView: TextView get() = findViewById(R.id.positionTextView)
val View.seekBar: SeekBar get() = findViewById(R.id.seekBar)
val View.surfaceViewParent: FrameLayout get() = findViewById(R.id.surfaceViewParent)
val View.viewError: FrameLayout get() = findViewById(R.id.viewError)
