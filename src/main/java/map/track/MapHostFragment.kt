/*
 * Hosts the map and runs a registered callback each time its view is created. Child views looked
 * up by id are cached until that view is destroyed.
 */
package map.track

import android.os.Bundle
import android.view.View
import com.amap.api.maps2d.MapFragment

class MapHostFragment:MapFragment() {
    private var callback:(()->Unit)? = null
    private val views = mutableMapOf<Int,View>()

    fun setCallback(callback:()->Unit){this.callback = callback}

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        callback?.invoke()
    }

    fun clearViews(){
        views.clear()
    }
    fun getCachedView(id:Int):View?{
        var cached = views[id]
        if (cached == null) {
            // Misses are not cached, and the result is null when the fragment has no view or the
            // id is absent.
            cached = getView()?.findViewById<View>(id) ?: return null
            views[id] = cached
        }
        return cached
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }
}
