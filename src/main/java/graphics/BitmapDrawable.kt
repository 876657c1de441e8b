/*
 * Wraps this Bitmap in a BitmapDrawable tied to the given Resources.
 */
package graphics

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

fun Bitmap.toBitmapDrawable(resources: Resources) = BitmapDrawable(resources, this)
