/*
 * Defines the events pages post to each other. Each subclass carries its own payload, while the
 * base holds two flags: isRemote, default true, and isHome, default false. The flags can be read
 * and set under several names, and some setters have their JVM names changed so the generated Java
 * methods do not clash.
 */
package app.core

import com.drameria.acase.bean.MediaItem

/**
 * The renamed setters leave setRemote and setHome free. Without them, isRemote's setter would
 * compile to setRemote(boolean) and clash with the setRemote function below, and isHome's with
 * home's setter.
 */
abstract class PageEvent(@set:JvmName("updateRemote") var isRemote: Boolean = true, @set:JvmName("updateHome") var isHome: Boolean = false, time: Long = System.currentTimeMillis()){

    /** The flags under the other names the screens use. */
    var remote: Boolean
        get() = isRemote
        /**
         * Renamed because this setter would otherwise also compile to setRemote and clash with the
         * function below.
         */
        @JvmName("remoteSet") set(value) { isRemote = value }
    /**
     * This setter takes the JVM name setHome, which is why isHome's setter is named updateHome.
     */
    var home: Boolean
        get() = isHome
        set(value) { isHome = value }

    fun setRemote(remote: Boolean) {
        isRemote = remote
    }

    /**
     * Every subclass calls PageEvent() with defaults, so each starts with isRemote true and isHome
     * false.
     */
    class PageLoaded(var pageId:Int) : PageEvent()
    class PageOpened(var pageId:Int) : PageEvent()
    class PageSelected(var pageId:Int) : PageEvent()
    class PageResult(var success:Boolean) : PageEvent()
    class PageRoute(var pageId:Int,var path:String = "") : PageEvent()
    class EmptyEvent() : PageEvent()

    class PageName(var name:String) : PageEvent()
    class PageCount(var pageId:Int,var count:Int) : PageEvent()
   	class PageTarget(var pageId:Int,var path:String = "") : PageEvent()
    class PagePath(var pageId:Int,var path:String = "") : PageEvent()
    class PageLink(var pageId:Int,var path:String = "") : PageEvent()
    class PageUrl(var pageId:Int,var path:String = "") : PageEvent()
    class PageMediaList(var pageId:Int,var list:ArrayList<MediaItem>) : PageEvent()

    class PageCancel(var pageId:Int,var path:String = "",val  isCancel:Boolean=false) : PageEvent()

    class PageFlag(var pageId: Int, var on: Boolean) : PageEvent()
    class PageToggle(var pageId: Int, var on: Boolean) : PageEvent()
    /**
     * pageId defaults to -1 when only the facing is given.
     */
    class PageFacing(var isRear:Boolean,var pageId: Int=-1) : PageEvent()
    class PageDefault() : PageEvent()
    class PageInfo(var info:String) : PageEvent()
    class TrimFinished(var success: Boolean) : PageEvent()
}
