package graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.annotation.Px

/**
 * Returns a [Bitmap] representation of this Drawable.
 *
 * If this instance is a [BitmapDrawable] and [Bitmap.Config] matches this instance's
 * config, [BitmapDrawable.getBitmap] is returned, scaled if the requested size differs.
 * Otherwise, a new Bitmap is created and its Canvas is used to draw this instance.
 *
 * If this instance has an intrinsic size, by default, the returned Bitmap
 * will have a matching size.
 *
 * @param width Optional width in pixels.  If not specified, [Drawable.getIntrinsicWidth]
 *              will be used.
 * @param height Optional height in pixels.  If not specified, [Drawable.getIntrinsicHeight]
 *               will be used.
 * @param config Optional [Bitmap.Config].  If not specified, will use [Bitmap.Config.ARGB_8888].
 */
fun Drawable.toBitmap(@Px width: Int = intrinsicWidth,
                      @Px height: Int = intrinsicHeight,
                      config: Bitmap.Config? = null): Bitmap {

    // Reuses the drawable's own bitmap when no config is requested or it already matches, so the
    // result may share pixels with this drawable.
    if (this is BitmapDrawable && (config == null || bitmap.config == config)) {
        when {
            width == bitmap.width && height == bitmap.height -> return bitmap
            else -> return Bitmap.createScaledBitmap(bitmap, width, height, true)
        }
    }

    // Bounds are saved because drawing into the new bitmap resizes them to fill it.
    val oldLeft = bounds.left
    val oldTop = bounds.top
    val oldRight = bounds.right
    val oldBottom = bounds.bottom

    // Width and height must be positive; a drawable without intrinsic size reports -1, which makes
    // createBitmap throw unless sizes are passed.
    val bitmap = Bitmap.createBitmap(width, height, config ?: Bitmap.Config.ARGB_8888)
    setBounds(0, 0, width, height)
    draw(Canvas(bitmap))

    // Restore the caller's bounds so the conversion leaves no visible side effect.
    setBounds(oldLeft, oldTop, oldRight, oldBottom)

    return bitmap
}

/** Set the drawable's bounds with optional dimensions. */
fun Drawable.setBounds(@Px left: Int = bounds.left,
                       @Px top: Int = bounds.top,
                       @Px right: Int = bounds.right,
                       @Px bottom: Int = bounds.bottom) {
    // Resolves to the member setBounds, because members take precedence over extensions with the
    // same signature.
    setBounds(left, top, right, bottom)
}
