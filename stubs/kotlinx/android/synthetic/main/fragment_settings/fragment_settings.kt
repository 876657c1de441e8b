// Stand-in for the Kotlin Android Extensions' synthetic view properties of layout fragment_settings
// (the compiler plugin was removed from Kotlin): each property finds its view by id in the fragment's view
// (null once that view is gone).
package kotlinx.android.synthetic.main.fragment_settings

import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.shhcdvcam.R
import kotlinx.android.synthetic.main.viewById

val Fragment.settingsLoading: ProgressBar get() = viewById(R.id.settingsLoading)
val Fragment.viewBack: ImageView get() = viewById(R.id.viewBack)
val Fragment.viewRecyclerView: RecyclerView get() = viewById(R.id.viewRecyclerView)
