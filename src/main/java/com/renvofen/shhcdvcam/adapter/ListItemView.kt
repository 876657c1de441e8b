/*
 * Draws one settings row from a bound preference and, for a ListPreference, lets the user pick a
 * new entry in a single-choice dialog. bind fills the title, the summary and the enabled state. A
 * click hands the row to the preference through accept. refresh shows the dialog, writes the
 * picked entry's value, updates the summary text and calls notifyChange. bind must run before any
 * click.
 */
package com.renvofen.shhcdvcam.adapter

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.preference.ListPreference
import app.preference.PrefViewDelegate
import app.preference.Preference
import com.drameria.common.ex.dpToPx
import com.renvofen.shhcdvcam.R

/**
 * A settings row for a choice among entries (ListPreference): shows the title and the chosen
 * entry; a click opens the entries, and a new choice is handed on through notifyChange.
 */
class ListItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), PrefViewDelegate {

    /**
     * Set only by bind; a click before bind throws UninitializedPropertyAccessException.
     */
    private lateinit var preference: Preference

    init {
        LayoutInflater.from(context).inflate(R.layout.view_preference_list_item, this, true)
        setBackgroundResource(R.drawable.selector_item_background)
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setPadding(context.dpToPx(16f), context.dpToPx(12f), context.dpToPx(16f), context.dpToPx(12f))
        gravity = Gravity.CENTER_VERTICAL
        // The click goes to the bound preference's accept rather than acting here; the dialog
        // itself is built in refresh.
        setOnClickListener { preference.accept(this) }
    }

    override val view: View
        get() = this

    override fun bind(preference: Preference) {
        this.preference = preference
        findViewById<TextView>(R.id.viewTextTitle).text = preference.title
        findViewById<TextView>(R.id.viewTextValue).text = preference.summary
        isEnabled = preference.enabled
    }

    override fun refresh() {
        // For any other preference type, refresh does nothing.
        val pref = preference as? ListPreference ?: return
        // show and the dismiss listener's hide bracket the dialog; hide runs on every dismissal,
        // whether by a pick or by cancelling.
        pref.show()
        AlertDialog.Builder(context)
            .setTitle(pref.title)
            .setSingleChoiceItems(pref.entries.map { it.name }.toTypedArray(), pref.getCurrentIndex()) { dialog, which ->
                dialog.dismiss()
                // Re-picking the current entry only closes the dialog. If the index is 2 and entry
                // 2 is tapped, no value is written and no change is notified.
                if (which != pref.getCurrentIndex()) {
                    pref.value = pref.entries[which].value
                    // The summary is read again after the value changes, so the row shows the new
                    // entry without another bind.
                    findViewById<TextView>(R.id.viewTextValue).text = pref.summary
                    pref.notifyChange()
                }
            }
            .setOnDismissListener { pref.hide() }
            .show()
    }
}
