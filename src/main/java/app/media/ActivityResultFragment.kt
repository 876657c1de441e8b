/*
 * Relays one activity result to a callback set by the caller, and caches looked-up child views.
 * onActivityResult invokes the callback and then clears it, so each callback fires at most once.
 * onDestroyView empties the cache so that stale views are not returned.
 */
package app.media

import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment

class ActivityResultFragment : Fragment() {
    var callback: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)? = null
    private val views = mutableMapOf<Int, View>()

    // Returns the view with the given id, caching it only once it has been found.
    fun getCachedView(id: Int): View? {
        var cached = views[id]
        if (cached == null) {
            // Returns null without caching while the view is absent or lacks the id, so a later
            // call tries again.
            cached = view?.findViewById(id) ?: return null
            views[id] = cached
        }
        return cached
    }

    fun clearViews() {
        views.clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callback?.invoke(requestCode, resultCode, data)
        callback = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    companion object {
        const val REQUEST_CODE = 18745
        const val RESULT_OP_TAG = "ActivityResultFragment_op"
    }
}
