// Stand-in for the Kotlin Android Extensions' synthetic view properties of layout view_preference_switch_item
// (the compiler plugin was removed from Kotlin): each property finds its view by id in the view it is read on.
package kotlinx.android.synthetic.main.view_preference_switch_item.view

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.renvofen.shhcdvcam.R

val View.viewItemIcon: ImageView get() = findViewById(R.id.viewItemIcon)
val View.viewSwitch: CheckBox get() = findViewById(R.id.viewSwitch)
val View.viewTextTitle: TextView get() = findViewById(R.id.viewTextTitle)
