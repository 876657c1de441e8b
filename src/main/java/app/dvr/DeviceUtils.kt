package app.dvr

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.WindowManager
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Device, environment, measurement and parsing helpers.
 */
/**
 * Determines whether the device has an on-screen navigation bar (soft buttons).
 *
 * The presence of the navigation bar is determined by:
 * 1. The system resource `config_showNavigationBar`.
 * 2. The qemu-specific `qemu.hw.mainkeys` system property, which overrides the resource
 *    behavior on the Android Emulator. A value of `"1"` means hardware keys exist
 *    (no software bar); `"0"` means software keys are shown as a navigation bar.
 *
 * Note: This method uses reflection to access [android.os.SystemProperties], which is
 * not part of the public SDK and may break across Android versions.
 *
 * @param context any valid [android.content.Context] to access resources and system properties
 * @return `true` if the device has an on-screen navigation bar; `false` otherwise
 *
 */
fun hasNavigationBar(context: Context): Boolean {
    val res = context.resources
    // getIdentifier returns 0 when the resource is absent, which leaves the result false.
    val resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android")
    var hasNavBarResource = false
    if (resourceId > 0) {
        hasNavBarResource = res.getBoolean(resourceId)
    }
    try {
        val systemPropertiesClass = Class.forName("android.os.SystemProperties")
        val method: Method = systemPropertiesClass.getMethod("get", String::class.java)
        // The qemu property wins over the framework resource when it is exactly "1" or "0". Any
        // other value falls through to the resource result.
        val navBarOverride = method.invoke(systemPropertiesClass, "qemu.hw.mainkeys") as String
        if ("1" == navBarOverride) return false
        if ("0" == navBarOverride) return true
    } catch (e: Exception) {
        // If reflection fails, only the resource value decides.
        e.printStackTrace()
    }
    return hasNavBarResource
}

/**
 * Formats a [Long] timestamp (a millisecond value) to a date string using the given [sample] format.
 *
 * @param sample: the date format pattern (for example, "HH:mm:ss").
 * @return the formatted date string, or an empty string if the format/parsing fails.
 */
fun Long.formatDate(sample: String): String {
    return try {
        // The pattern is applied with the default locale and time zone. An invalid pattern throws
        // IllegalArgumentException, which becomes an empty string.
        SimpleDateFormat(sample).format(this)
    } catch (e: Exception) {
        ""
    }
}

/**
 * Formats seconds as `HH:mm:ss` with zero-padding.
 *
 * ## Example
 * `3661` is became `01:01:01`.
 *
 * @param se the number of seconds to format.
 * @return a formatted `HH:mm:ss` string.
 */
fun formatDurationHms(se: Int): String {
    // Hours are not wrapped at 24, so 90000 gives 25:00:00. 3661 gives 1 h, 1 min, 1 s.
    val hours = se / 3600
    val minutes = (se % 3600) / 60
    val secs = se % 60
    return "%02d:%02d:%02d".format(hours, minutes, secs)
}

/**
 * Formats seconds as a short playback duration.
 *
 * If the value has hours, it is formatted as `HH:mm:ss`; otherwise as `mm:ss`.
 *
 * ## Example
 * - `3661` is became `01:01:01`
 * - `61` is became `01:01`.
 *
 * @param se the number of seconds to format.
 * @return a formatted `mm:ss` or `HH:mm:ss` string.
 */
@SuppressLint("DefaultLocale")
fun formatDurationShort(se: Int): String {
    val hours = se / 3600
    val minutes = (se % 3600) / 60
    val secs = se % 60
    // Below one hour the hours field is dropped: 59 gives 00:59 and 3600 gives 01:00:00.
    return if (hours == 0) {
        "%02d:%02d".format(minutes, secs)
    } else {
        "%02d:%02d:%02d".format(hours, minutes, secs)
    }
}

/**
 * Format millisecond offsets as `HH:mm:ss` or `mm:ss`.
 *
 * @param millisecond absolute time value in milliseconds.
 * @return formatted offset label.
 */
fun formatMillis(millisecond: Int): String {
    // Non-positive values are shown as 00:00.
    if (millisecond <= 0) return "00:00"

    // Integer division drops sub-second parts, so 1999 ms shows as 00:01. 3723000 ms gives
    // 01:02:03.
    val seconds = millisecond / 1000
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    val remainingSeconds = seconds % 60
    return if (hours == 0) {
        "%02d:%02d".format(minutes, remainingSeconds)
    } else {
        "%02d:%02d:%02d".format(hours, minutes, remainingSeconds)
    }
}

/**
 * Get the height of the status bar for the given activity.
 *
 * @param activity Activity used to resolve the status bar dimension resource.
 * @return status bar height in pixels.
 */
fun getStatusBarHeight(activity: Activity): Int {
    // 0 is returned when the framework dimension cannot be found.
    val resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) activity.resources.getDimensionPixelSize(resourceId)
    else 0
}

/**
 * Get the height of the status bar using platform internal resources.
 *
 * @param context Context used to resolve framework resources.
 * @return status bar height in pixels.
 */
fun getInternalStatusBarHeight(context: Context): Int {
    var statusBarHeight = 0
    try {
        // Read the internal status bar height directly from framework resources.
        val dimenClass = Class.forName("com.android.internal.R\$dimen")
        // The instance is only needed as a receiver. The field value is a resource id, not a size
        // in pixels.
        val instance = dimenClass.newInstance()
        val field = dimenClass.getField("status_bar_height")
        val resourceId = field[instance] as Int
        statusBarHeight = context.resources.getDimensionPixelSize(resourceId)
    } catch (e: Exception) {
        // Any reflection or lookup failure leaves the height at 0.
        e.printStackTrace()
    }
    return statusBarHeight
}

/**
 * Reads the application's version code.
 *
 * @param context Context used to access the package manager.
 * @return version code, or `0` when the package cannot be found.
 */
fun getVersionCode(context: Context): Long {

    // Initialize manager to inspect installed packages.
    val packageManager = context.packageManager
    var packageInfo: PackageInfo
    var versionCode: Long = 0
    try {
        packageInfo = packageManager.getPackageInfo(context.packageName, 0)
        // On API 28+ longVersionCode includes versionCodeMajor in its upper 32 bits. Older APIs
        // only have the int versionCode.
        versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }
    } catch (e: PackageManager.NameNotFoundException) {
        // Looking up the app's own package normally succeeds. On failure the result stays 0.
        e.printStackTrace()
    }

    // Return the current application version code.
    return versionCode
}

/**
 * Reads the application's version name.
 *
 * @param context Context used to access the package manager.
 * @return human-readable version name.
 */
fun getVersionName(context: Context): String {

    // Initialize manager to inspect installed packages.
    val packageManager = context.packageManager
    var packageInfo: PackageInfo
    var versionName = ""
    try {
        packageInfo = packageManager.getPackageInfo(context.packageName, 0)
        versionName = packageInfo.versionName
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }

    // Return the current application version name.
    return versionName
}

/**
 * Get the height of the navigation bar.
 *
 * @param context Context used to access the window manager.
 * @return navigation bar height in pixels, or `0` if it is not present.
 */
fun getNavigationBarHeight(context: Context): Int {

    // Resolve the window manager for this context.
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val method: Method
    val display: Display = windowManager.defaultDisplay
    var naviHeight = 0
    val displayMetrics = DisplayMetrics()
    try {
        val phoneInfoClazz = Class.forName("android.view.Display")
        // getRealMetrics fills the full panel size including system decorations. Display.getHeight
        // excludes them, so the difference is the bar.
        method = phoneInfoClazz.getMethod("getRealMetrics", DisplayMetrics::class.java)
        method.invoke(display, displayMetrics)
        // Real display height minus the usable display height.
        naviHeight = displayMetrics.heightPixels - windowManager.defaultDisplay.height
    } catch (e: Exception) {
        e.printStackTrace()
    }

    // Return navigation bar height information.
    return naviHeight
}

/**
 * DEVICE-TYPE DETECTION (PHONE VS. TABLET).
 * Idea 1:
 *
 * A system property is queried for the build characteristics.
 *
 * **Strategy:**
 * - If `ro.build.characteristics` is `"tablet"` (ignoring case) → tablet
 * - Otherwise (missing values default to `"default"`) → not a tablet
 *
 *
 * @return `true` if the device is a tablet according to the system property; `false` otherwise.
 *
 */
fun isPadBySystemProperty(): Boolean {
    // The value is compared with "tablet" ignoring case.
    val characteristics = SystemPropertyReader.get("ro.build.characteristics", "default")
    // A null result compares unequal to "tablet", so it counts as not a tablet.
    val isPad = characteristics?.lowercase() == "tablet"

    Log.d("123->", "isPad:$isPad")
    return isPad
}

/**
 * DEVICE-TYPE DETECTION (PHONE VS. TABLET).
 * Idea 2:
 * Determine whether the device is a tablet by measuring the physical screen size.
 *
 * The calculation uses the device DPI to convert pixel dimensions into inches
 * and then computes the diagonal screen size.
 *
 * Formula used:
 *
 * ```
 * width_in = (screen width px) / (horizontal dpi)
 * height_in = (screen height px) / (vertical dpi)
 *
 * screenInches = sqrt( width_in² + height_in² )
 * ```
 *
 * Devices with a screen size ≥ 7 inches are considered tablets.
 *
 * @param context Context used to access the window manager.
 * @return `true` if the device is a tablet based on physical screen size; `false` otherwise.
 *
 */
fun isPadByScreenSize(context: Context): Boolean {
    // Read the current display metrics.
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val metrics = DisplayMetrics()
    // getMetrics reports the usable area, which can exclude system bars, so the diagonal can come
    // out slightly below the panel's physical size.
    wm.defaultDisplay.getMetrics(metrics)
    
    // calculate physical size.
    val widthInInches = metrics.widthPixels / metrics.xdpi
    val heightInInches = metrics.heightPixels / metrics.ydpi
    val diagonalInches = sqrt(
        widthInInches.toDouble().pow(2.0) +
            heightInInches.toDouble().pow(2.0)
    ) // diagonal

    // A device is considered a tablet if its physical diagonal size is ≥ 7 inches.
    val is7InchOrLarger = diagonalInches >= 7.0

    Log.d("123->", "screenInches:$diagonalInches")
    Log.d("123->", "isPad:$is7InchOrLarger")

    return is7InchOrLarger
}

/**
 * DEVICE TYPE DETECTION (PHONE VS TABLET).
 *
 * Detection strategy:
 * 1. Try system property first
 * 2. If the property does not indicate a tablet → Check Screen size ≥ 7 inches
 *
 * @param context Context used to access system services.
 * @return `true` if device is considered a tablet; `false` otherwise.
 */
fun isPad(context: Context): Boolean {
    // Stage 1: Check system property
    val propertyResult = isPadBySystemProperty()

    // Stage 2: Check screen size only if property check failed.
    val finalResult = propertyResult || isPadByScreenSize(context)

    // Because || short-circuits, screen size is only measured when the property does not report a
    // tablet.
    return finalResult
}

/**
 * Checks if the given string is a time string.
 *
 * Supported formats:
 *  - HH:mm:ss - Example: 04:35:16
 *  - HH:mm - Example: 04:35
 *
 * ```
 * val isValid = isValidTimeString("04:35:57")
 * ```
 *
 * @param text the string to check.
 * @return true if the string matches the HH:mm:ss or the HH:mm format, false otherwise.
 */
fun isValidTimeString(text: String): Boolean {
    // This checks only the shape, exactly two digits per field, so "99:99" is accepted. The Regex
    // is compiled on every call.
    return Regex("^\\d{2}:\\d{2}(:\\d{2})?$").matches(text)
}

/**
 * Alias of [kotlin.lazy] using [kotlin.LazyThreadSafetyMode.NONE].
 *
 * The semantic is explicit: this delegate assumes access from the main/UI thread and is not
 * intended for cross-thread initialization.
 *
 * @param block initializer executed at most once.
 */
inline fun <T> lazyNone(noinline block: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, block)

/**
 * Convenience overload of [androidx.lifecycle.LiveData.observe] taking a plain callback.
 *
 * Using this helper removes repeated [androidx.lifecycle.Observer] boilerplate in
 * Activity/Fragment code.
 *
 * @param owner lifecycle owner responsible for observation lifecycle.
 * @param block callback receiving emitted values.
 */
inline fun <T> LiveData<T>.observeLiveData(
    owner: LifecycleOwner,
    crossinline block: (T) -> Unit
) {
    // The callback runs only while owner is at least STARTED, and the observer is removed when
    // owner is destroyed.
    observe(owner, Observer { value ->
        block(value)
    })
}

/**
 * Parses optional duration text into seconds.
 *
 * Missing or unparsable values fall back to the default value.
 *
 * Supports common compact formats such as `2sec`, `2min` or raw seconds.
 *
 * @param text optional duration string from input fields or stored defaults.
 * @param defaultSeconds fallback value when [text] is missing or invalid.
 * @return duration in seconds.
 */
fun parseDurationSeconds(text: String?, defaultSeconds: Int): Int {
    val value = text ?: return defaultSeconds
    return try {
        when {
            // Only the suffix "min" is checked before "sec", and the number before either suffix
            // is trimmed, so "2 min" gives 120. The multiplication is not overflow-checked: more
            // than 35791394 minutes wraps past Int.MAX_VALUE.
            value.endsWith("min", ignoreCase = true) -> value.dropLast(3).trim().toInt() * 60
            value.endsWith("sec", ignoreCase = true) -> value.dropLast(3).trim().toInt()
            else -> value.toInt()
        }
    } catch (_: Exception) {
        // Any parse failure, including empty or blank text, yields defaultSeconds rather than an
        // error.
        defaultSeconds
    }
}

/**
 * Return a tinted drawable.
 *
 * @param context Context used to resolve resources.
 * @param resId Drawable resource to tint.
 * @param colorId Color value used for the tint.
 * @return tinted drawable instance.
 */
@SuppressLint("UseCompatLoadingForDrawables")
fun getTintedDrawable(context: Context, resId: Int, colorId: Int): Drawable {
    // Wrap and tint the drawable before display.
    val original = context.resources.getDrawable(resId)
    val wrapped: Drawable = DrawableCompat.wrap(original).mutate()
    // setTint expects a resolved ARGB color int, not an R.color resource id.
    DrawableCompat.setTint(wrapped, colorId)
    return wrapped
}

/**
 * Join a list into a readable debugging string.
 *
 * @param list source list.
 * @return comma-separated string representation.
 */
fun joinListToString(list: List<*>): String = list.joinToString()

/**
 * Convert a list into a mutable list preserving element order.
 */
fun <T> List<T>.toArrayList(): ArrayList<T> = ArrayList(this)

/**
 * Parses a timestamp using the provided [pattern] format and returns epoch milliseconds.
 *
 * @param pattern timestamp pattern (for example, "yyyy-MM-dd").
 * @return parsed timestamp in milliseconds or `0` when parsing fails.
 */
fun String?.parseTimestamp(pattern: String): Long {
    // Whitespace-only text passes this check, trims to nothing and fails in parse, which also
    // returns 0.
    if (this == null || this.isEmpty()) return 0

    return try {
        // DateFormat.parse(String) stops at the first unparsable character, so trailing text is
        // ignored. Parsing is lenient and uses the default time zone, so the same text can give
        // different millis on differently configured devices.
        SimpleDateFormat(pattern).parse(this.trim())!!.time
    } catch (e: Exception) {
        e.printStackTrace()
        0
    }
}

/** The functions above in the object form that callers use (DeviceUtils.isPad(ctx), ...). */
object DeviceUtils {
    fun isPad(context: Context): Boolean = app.dvr.isPad(context)

    fun getVersionName(context: Context): String = app.dvr.getVersionName(context)

    fun formatDurationShort(se: Int): String = app.dvr.formatDurationShort(se)
}
