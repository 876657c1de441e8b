/*
 * RecyclerView adapter that shows a list of Preference rows, using each row's uiType as the view
 * type handed to the view factory. replacePreferences swaps the whole list and attaches one shared
 * change listener to each row. That listener redraws everything on a restore and otherwise
 * forwards the change to the listener given to the constructor.
 */
package app.preference

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class PreferenceAdapter(
    private val viewBuilder: PrefViewFactory, private val listener: Preference.PreferenceChangeListener? = null
) : RecyclerView.Adapter<PreferenceAdapter.PreferenceViewHolder>() {
    val preferences = arrayListOf<Preference>()

    class PreferenceViewHolder(private val delegate: PrefViewDelegate) :
        RecyclerView.ViewHolder(delegate as View) {
        fun bind(preference: Preference) {
            delegate.bind(preference)
        }
    }

    fun findPreference(key:String): Preference? {
        // Returns the first row with that key, or null when none has it.
        return this.preferences.firstOrNull { it.key == key }
    }

    private val changeListener= object: Preference.PreferenceChangeListener {
        override  fun onPreferenceChange(
            preference: Preference,
            restore: Boolean,
            prefListener: PrefListener?
        ) {

            println("====onPreferenceChange:restore=$restore")
            if(restore) {
                this@PreferenceAdapter.notifyDataSetChanged()
            }else {
                listener?.onPreferenceChange(preference, restore, prefListener)
            }
        }
    }


    fun isPreferenceChecked():Boolean {
        var checked=false
        // The last matching switch wins; the result is false when no such switch exists.
        for (g in preferences) {
            if(g is SwitchPreference && g.key.equals("2006")) {
               checked= g.checked
            }
        }
        return checked
    }
    override fun onBindViewHolder(holder: PreferenceViewHolder, position: Int) {
        holder.bind(preferences[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreferenceViewHolder {
        val context = parent.context
        val view = viewBuilder.createView(context, viewType)
        return PreferenceViewHolder(view)
    }

    override fun getItemCount(): Int = this.preferences.count()

    /**
     * Rows sharing a uiType share recycled views.
     */
    override fun getItemViewType(position: Int): Int = preferences[position].uiType

    fun replacePreferences(list: List<Preference>) {
        this.preferences.clear()
        this.preferences.addAll(list)
        for (p in this.preferences) {
            p.listener = this.changeListener
        }
        this.notifyDataSetChanged()
    }
}
