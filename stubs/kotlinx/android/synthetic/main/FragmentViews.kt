// Stand-in for the Kotlin Android Extensions' lookup behind a fragment's synthetic view properties: the view with
// the id in the fragment's view, or null once that view is gone (the plugin's properties are platform types, so a
// caller's safe call finds null).
package kotlinx.android.synthetic.main

import android.view.View
import androidx.fragment.app.Fragment

@Suppress("UNCHECKED_CAST")
fun <T : View?> Fragment.viewById(id: Int): T = view?.findViewById<View>(id) as T
