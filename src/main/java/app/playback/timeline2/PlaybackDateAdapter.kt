/*
 * Shows recording days as clickable date labels, with one day highlighted. setDays replaces both
 * the list and the highlight. setSelectedIndex moves the highlight and rebinds only the old and
 * new rows. A click reports the row's index and its RecordingDay through the constructor callback.
 */
package app.playback.timeline2

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.playbacktimeruler.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class PlaybackDateAdapter(
    private val onDateClick: (Int, RecordingDay) -> Unit
) : RecyclerView.Adapter<PlaybackDateAdapter.DateViewHolder>() {
    /**
     * Month-day text in the device locale, used for every day except today.
     */
    private val dateFormat = SimpleDateFormat("MM-dd", Locale.getDefault())
    private var days: List<RecordingDay> = emptyList()
    /**
     * -1 means nothing is highlighted, and any index outside days has the same effect.
     */
    private var selectedIndex = -1

    fun setDays(days: List<RecordingDay>, selectedIndex: Int) {
        this.days = days
        this.selectedIndex = selectedIndex
        notifyDataSetChanged()
    }

    fun setSelectedIndex(index: Int) {
        // Repeats and out-of-range indices are ignored, so setSelectedIndex(-1) cannot clear the
        // highlight; only setDays can.
        if (index == selectedIndex || index !in days.indices) return
        val previous = selectedIndex
        selectedIndex = index
        // The old row is refreshed only if it was a real index; -1 left by setDays is skipped.
        if (previous in days.indices) notifyItemChanged(previous)
        notifyItemChanged(index)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DateViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_playback_date, parent, false)
        // This cast assumes the item layout's root view is a TextView.
        return DateViewHolder(view as TextView)
    }

    override fun onBindViewHolder(holder: DateViewHolder, position: Int) {
        holder.bind(days[position], position == selectedIndex)
    }

    override fun getItemCount(): Int = days.size

    inner class DateViewHolder(private val label: TextView) : RecyclerView.ViewHolder(label) {
        fun bind(day: RecordingDay, selected: Boolean) {
            val context = label.context
            label.text = if (isSameDay(day.dateStartTimeMs)) context.getString(R.string.timeline_today) else dateFormat.format(Date(day.dateStartTimeMs))
            label.setTextColor(ContextCompat.getColor(context, if (selected) R.color.white else R.color.ruler_text_primary))
            label.setBackgroundResource(if (selected) R.drawable.bg_date_selected else R.drawable.bg_date_unselected)
            label.setOnClickListener {
                // The position is read at click time, not bind time, so a row that moved after
                // binding still reports its own day.
                val adapterPosition = adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) onDateClick(adapterPosition, days[adapterPosition])
            }
        }

        // True when the given time falls on the current calendar day.
        private fun isSameDay(timeMs: Long): Boolean {
            val now = Calendar.getInstance()
            val target = Calendar.getInstance().apply { timeInMillis = timeMs }
            // Era and year are compared too, because DAY_OF_YEAR alone repeats every year.
            return now.get(Calendar.ERA) == target.get(Calendar.ERA)
                && now.get(Calendar.YEAR) == target.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)
        }
    }
}
