/*
 * Shows a preference as a clickable header row. bind stores the preference and copies its title
 * into the inflated text view, and a click passes this view back to the preference through accept.
 * bind must run before updateTitle or any click, because both read the lateinit preference.
 */
package com.renvofen.shhcdvcam.adapter

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.drameria.common.ex.dpToPx
import com.renvofen.shhcdvcam.R
import kotlinx.android.synthetic.main.view_preference_header_item.view.*
import app.preference.PrefViewDelegate
import app.preference.Preference

class HeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr), PrefViewDelegate {

    lateinit var preference: Preference

    override fun bind(preference: Preference) {
        this.preference = preference
        updateTitle()
    }

    fun updateTitle() {
        viewTextTitle.text = preference.title
    }

    override fun refresh() {
    }

    override val view: View
        get() = this

    init {
        // Inflating with attachToRoot set to true adds the layout's views straight into this
        // FrameLayout as its children.
        LayoutInflater.from(context).inflate(R.layout.view_preference_header_item, this, true)
        // The header fills the width and its height fits the text.
        this.layoutParams = MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT).apply {
            topMargin = context.dpToPx(0F)
        }
        val padding = context.dpToPx(16F)
        val paddingV = context.dpToPx(12F)
        setPadding(padding,paddingV,padding,paddingV)
        setOnClickListener { preference.accept(this@HeaderView) }
    }
}
