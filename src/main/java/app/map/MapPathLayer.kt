/*
 * Abstract base for a map layer that draws a GPS track. Subclasses supply the fragment, the map
 * setup, full-track drawing and per-point appends, while the base holds the line color, the line
 * width and a changeable zoom level.
 */
package app.map

import android.app.Fragment
import android.content.Context
import android.graphics.Color
import com.solnevo.camera.gpsparser.GpsInfo

abstract class MapPathLayer(
    @get:JvmName("pathColorValue") protected val pathColor: Int = Color.RED,
    @get:JvmName("pathWidthValue") protected val pathWidth: Float = 15.0f,
    @get:JvmName("mapZoomValue") @set:JvmName("mapZoomSet") protected var mapZoom: Float = 15.0f
) {

    fun getPathColor(): Int = pathColor

    fun getPathWidth(): Float = pathWidth

    fun getMapZoom(): Float = mapZoom

    fun setMapZoom(zoom: Float) {
        mapZoom = zoom
    }

    abstract fun createFragment(): Fragment

    abstract fun initMap(context: Context, bmpMark: Int)

    abstract fun drawTrack(gpsData: List<GpsInfo>)

    abstract fun addPoint(point: GpsInfo, gpsData: List<GpsInfo>)
}
