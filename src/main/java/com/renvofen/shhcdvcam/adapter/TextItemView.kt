/*
 * Shows one preference row with a title, a value and an icon, laid out as a padded horizontal row
 * that inflates its child views into itself. A settings list calls bind with a Preference, which
 * stores it and fills the children from its title, summary and key.
 */
package com.renvofen.shhcdvcam.adapter

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.drameria.common.ex.dpToPx
import com.renvofen.shhcdvcam.R
import app.preference.PrefViewDelegate
import app.preference.Preference

class TextItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    LinearLayout(context, attrs, defStyleAttr), PrefViewDelegate {
    /**
     * Set only by bind, and updateContent reads it, so calling updateContent before bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preference: Preference
    init {
        // attachToRoot is true, so the layout's views become children of this row and the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_preference_text_item,this,true)
        setBackgroundResource(R.mipmap.item_no_touch_color)
        val layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = context.dpToPx(0f)
        }
        setLayoutParams(layoutParams)
        // 16dp left and right and 12dp top and bottom, converted to pixels for the screen density.
        setPadding(context.dpToPx(16f), context.dpToPx(12f), context.dpToPx(16f), context.dpToPx(12f))
        gravity = Gravity.CENTER_VERTICAL
    }
    override fun bind(preference: Preference) {
        this.preference = preference
        updateContent()
    }
    fun updateContent() {
        findViewById<TextView>(R.id.viewTextTitle).text = preference.title
        var verSummary = preference.summary
        // Versions containing ".651." or ".602." are shown with a "KCDZ-" prefix
        if (preference.summary.contains(".651.") || preference.summary.contains(".602.")){
            verSummary = "KCDZ-" + preference.summary
        }
        findViewById<TextView>(R.id.viewTextValue).text = verSummary
        // Both version keys get the same icon, and every other key falls back to the selector
        // drawable.
        when(preference.key){
            "fw_version" -> findViewById<ImageView>(R.id.viewItemIcon).setImageResource(R.mipmap.device_version_icon_0)

            "app_version" -> findViewById<ImageView>(R.id.viewItemIcon).setImageResource(R.mipmap.device_version_icon_0)

            else -> findViewById<ImageView>(R.id.viewItemIcon).setImageResource(R.drawable.selector_set)
        }
    }

    override fun refresh() {
    }

    override val view: View
        get() = this
}
