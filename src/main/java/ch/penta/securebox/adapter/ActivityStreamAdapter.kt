/*
 * Shows activity records as a RecyclerView list and marks which record starts a new day group.
 * Binding compares each record's whents with the previous record's through
 * TimeFormatter.Helper.isBeforeDay and passes the record and that flag to
 * ActivityStreamViewHolder. records returns the same list object as entries.
 */
package ch.penta.securebox.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.R
import ch.penta.securebox.retrofit.model.ActivityStreamRecord
import ch.penta.securebox.util.TimeFormatter
import ch.penta.securebox.viewholder.ActivityStreamViewHolder

class ActivityStreamAdapter(
    val entries: ArrayList<ActivityStreamRecord>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val records get() = entries
    override fun getItemCount(): Int = entries.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Position 0 always starts a group. Any later position starts one only when isBeforeDay
        // holds for its whents and the previous row's, so row 3 is checked against row 2. The day
        // grouping therefore depends on the list already being in time order.
        val firstItem = if (entries.size == 0) {
            false
        } else {
            if (position == 0) {
                true
            } else {
                val current = entries[position]
                val previous = entries[position - 1]
                TimeFormatter.Helper.isBeforeDay(current.whents, previous.whents)
            }
        }

        (holder as ActivityStreamViewHolder).bind(entries[position], firstItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(
            R.layout.activity_record_view_holder,
            parent,
            false
        )

        return ActivityStreamViewHolder(view)
    }
}
