// Stand-in for the Kotlin Android Extensions' synthetic view properties of layout view_list_media_file_item
// (the compiler plugin was removed from Kotlin): each property finds its view by id in the view it is read on.
package kotlinx.android.synthetic.main.view_list_media_file_item.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.renvofen.shhcdvcam.R

val View.viewCheckbox: ImageView get() = findViewById(R.id.viewCheckbox)
val View.viewCover: ImageView get() = findViewById(R.id.viewCover)
val View.viewDate: TextView get() = findViewById(R.id.viewDate)
val View.viewDownloadedIcon: ImageView get() = findViewById(R.id.viewDownloadedIcon)
val View.viewIsVideo: ImageView get() = findViewById(R.id.viewIsVideo)
val View.viewSize: TextView get() = findViewById(R.id.viewSize)
