/*
 * Shows a GPS track on a 2D map. All map setup waits for the hosting fragment's view-created
 * callback, which assigns the map, styles the location dot, tracks zoom and prepares the marker
 * icon. drawTrack clears the old line and passes the last history entry to addPoint. addPoint
 * rebuilds the shared point list, moves the camera, replaces the marker and redraws the polyline.
 */
package map.track

import android.app.Fragment
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log
import app.map.MapPathLayer
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.CameraPosition
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.Marker
import com.amap.api.maps2d.model.MarkerOptions
import com.amap.api.maps2d.model.MyLocationStyle
import com.amap.api.maps2d.model.Polyline
import com.amap.api.maps2d.model.PolylineOptions
import com.solnevo.camera.gpsparser.GpsInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TrackMapView(pathColor:Int = Color.RED, pathWidth:Float = 15.0f, mapZoom:Float = 18f) : MapPathLayer(pathColor, pathWidth, mapZoom), AMapLocationListener {
    private val _mapFragment = MapHostFragment()
    private var locationMarker : Marker? = null;
    private var trackLine:Polyline? = null

    private val markerOptions = MarkerOptions()
    override fun createFragment(): Fragment = _mapFragment
    override fun initMap(context: Context, bmpMark: Int) {
        // Setup waits until the fragment's view is created, so initMap must run before then for
        // the map to be configured.
        _mapFragment.setCallback {
            mapConfig = _mapFragment.map
            // The location dot refreshes every 2000 ms, and the colors set to 0 make the accuracy
            // circle's fill and stroke fully transparent.
            mapConfig.setMyLocationStyle(MyLocationStyle().also {
                it.interval(2000)
                it.radiusFillColor(0)
                it.strokeColor(0)
            }) //设置定位蓝点的Style
            mapConfig.getUiSettings().setMyLocationButtonEnabled(true) //设置默认定位按钮是否显示，非必需设置。
            mapConfig.setMyLocationEnabled(true) // 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
            AMapLocationClient.updatePrivacyAgree(context.applicationContext, true)
            AMapLocationClient.updatePrivacyShow(context.applicationContext, true, true)
            points.clear()
            mapConfig.setMapLanguage(if (Locale.getDefault().language == "zh")"zh_cn" else "en");
            mapConfig.moveCamera(CameraUpdateFactory.zoomTo(getMapZoom()))
            mapConfig.getUiSettings().setZoomControlsEnabled(false)
            mapConfig.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
                override fun onCameraChange(cameraPosition: CameraPosition) {
                }

                // Storing the finished zoom lets later addPoint calls recenter at the user's zoom
                // instead of resetting it.
                override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
                    setMapZoom(cameraPosition.zoom)
                }
            })
            // The marker icon is decoded once here and reused by every marker that addPoint
            // creates.
            markerOptions.draggable(false)
            markerOptions.icon(
                BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.resources, bmpMark))
            )
        }
    }

    private var locationClient: AMapLocationClient? = null
    private var clientOption: AMapLocationClientOption? = null

    override fun onLocationChanged(location: AMapLocation?) {
        if (null != location) {
            // Error code 0 marks a successful fix, and any other code is only logged with its
            // error info.
            if (location.errorCode == 0) {
                // The fix details are read but not used.
                location.locationType
                location.latitude
                location.longitude
                location.accuracy
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(location.time))
            } else {
                Log.e(
                    "AmapError", """location Error, ErrCode:${location.errorCode}, errInfo:${location.errorInfo}"""
                )
            }
        }
    }

    private lateinit var mapConfig:AMap
    private val points = mutableListOf<LatLng>()
    /**
     * The old line is removed first. With empty history, addPoint gets a new GpsInfo and an empty
     * list, so the cleared points stay empty.
     */
    override fun drawTrack(history: List<GpsInfo>) {
        points.clear()
        trackLine?.remove()
        if (history.isNotEmpty())
        addPoint(history.last(), history)
        else
            addPoint(GpsInfo(""), emptyList())
    }

    override fun addPoint(info: GpsInfo, list: List<GpsInfo>) {
        // Points that arrive before the map is ready are dropped, not queued.
        if(!this::mapConfig.isInitialized) return
        // A non-empty list replaces all points and skips entries whose isEmpty is true. For
        // example, three entries with one empty give two points, and a non-empty info makes three.
        if (list.isNotEmpty()){
            points.clear()
            points.addAll(list.filter { !it.isEmpty() }.map { LatLng(it.latitude,it.longitude) })
        }
        val mPosition = LatLng(info.latitude,info.longitude)
        println("""==========updateLocation  latitude=${info.latitude}  longitude=${info.longitude}""")
        if (!info.isEmpty()) points.add(mPosition)
        // The camera follows info even when it is empty, using the stored zoom with no tilt or
        // bearing.
        mapConfig.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition(
                    mPosition, getMapZoom(), 0f, 0f
                )
            )
        )
        markerOptions.position(mPosition)
        // Only one marker is kept: the previous one is removed before a new one is added, rotated
        // by the negated angle.
        locationMarker?.remove()
        val marker = mapConfig.addMarker(markerOptions)
        marker.setRotateAngle(-info.angle)
        locationMarker = marker
        trackLine?.remove()
        // An empty info leaves the map without a line, but the points stay for the next call.
        if (info.isEmpty()) return
        trackLine = mapConfig.addPolyline(
            PolylineOptions().addAll(points)
                .geodesic(true)
                .width(getPathWidth())
                .color(getPathColor())) //画路径标注
    }
}
