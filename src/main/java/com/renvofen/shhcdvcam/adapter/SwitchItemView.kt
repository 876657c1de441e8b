/*
 * Shows a switch preference as a row with an icon, a title and a switch. bind casts the preference
 * to SwitchPreference, then updateView copies its title and checked state and picks an icon from
 * its key. Tapping the switch passes this view to the preference's accept, so bind must come
 * before any tap.
 */
package com.renvofen.shhcdvcam.adapter

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.drameria.common.ex.dpToPx
import com.renvofen.shhcdvcam.R
import kotlinx.android.synthetic.main.view_preference_switch_item.view.*
import app.preference.PrefViewDelegate
import app.preference.Preference
import app.preference.SwitchPreference

class SwitchItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr), PrefViewDelegate {

    lateinit var preference: SwitchPreference

    override fun bind(preference: Preference) {
        // The cast throws ClassCastException if a preference that is not a SwitchPreference is
        // bound.
        this.preference = preference as SwitchPreference
        updateView()
    }

    fun updateView() {
        viewTextTitle.text = preference.title
        // The switch is written only when its state differs from the preference's checked value.
        if (viewSwitch.isChecked != preference.checked) {
            viewSwitch.isChecked = preference.checked
        }

        // Several keys share one icon: SoundRecord, VIDEO_MIC and 2007 all get the sound-record
        // selector, and any unmatched key gets the generic settings selector.
        when (preference.key) {
            "SoundRecord", "VIDEO_MIC", "2007" -> viewItemIcon.setImageResource(
                R.drawable.selector_sound_record
            )

            "SoundIndicator", "3048", "WRN_VOICE" -> viewItemIcon.setImageResource(R.drawable.selector_remind_the_sound)
            else -> viewItemIcon.setImageResource(R.drawable.selector_set)
        }
    }


    override fun refresh() {
    }

    override val view: View
        get() = this

    init {
        LayoutInflater.from(context).inflate(R.layout.view_preference_switch_item, this, true)
        setBackgroundResource(R.mipmap.item_no_touch_color)
        this.layoutParams = MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT).apply {
            topMargin = context.dpToPx(0F)
        }
        this.setPadding(context.dpToPx(16F), context.dpToPx(12F), context.dpToPx(16F), context.dpToPx(12F))
        this.gravity = Gravity.CENTER_VERTICAL
        viewSwitch.setOnClickListener { preference.accept(this@SwitchItemView) }
    }
}
