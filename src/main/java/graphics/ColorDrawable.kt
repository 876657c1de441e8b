package graphics

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.annotation.ColorInt
import androidx.annotation.RequiresApi

/** Return a [ColorDrawable] containing this color. */
fun @receiver:ColorInt Int.toColorDrawable() = ColorDrawable(this)

/** Return a [ColorDrawable] containing this color. */
@RequiresApi(26)
fun Color.toColorDrawableFromColor() = ColorDrawable(toArgb())
