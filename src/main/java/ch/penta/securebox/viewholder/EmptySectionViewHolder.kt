/*
 * Fills an empty-section placeholder with either a clock icon and the no-recent text, or a star
 * icon and the no-starred text.
 */
package ch.penta.securebox.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds

class EmptySectionViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {

    fun showEmptyState(recent: Boolean) {
        // Both branches set the icon and the text, so a reused holder never keeps content from the
        // other case.
        if (recent) {
            rootView.findViewById<ImageView>(ViewIds.emptySectionIcon).setImageResource(R.drawable.ic_clock_outlined)
            rootView.findViewById<TextView>(ViewIds.emptySectionText).setText(R.string.dashboard_no_recent)
        } else {
            rootView.findViewById<ImageView>(ViewIds.emptySectionIcon).setImageResource(R.drawable.ic_star_outlined)
            rootView.findViewById<TextView>(ViewIds.emptySectionText).setText(R.string.dashboard_no_starred)
        }
    }
}
