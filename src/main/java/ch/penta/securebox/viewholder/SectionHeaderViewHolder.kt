/*
 * Sets up a dashboard section header from its section number. Section 0 shows the all-files icon
 * and title with the show-all link hidden. Sections 3 and 4 show the recent or starred icon and
 * title with the link visible. A tap on show-all reports the bound section number to the callback.
 */
package ch.penta.securebox.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.filelist.ItemMenuCallback

class SectionHeaderViewHolder(
    private val rootView: View,
    private val callback: ItemMenuCallback
) : RecyclerView.ViewHolder(rootView) {

    fun bindSection(section: Int) {
        // Any other section number sets nothing here, so a reused holder keeps the icon, title and
        // link visibility from its previous bind.
        when (section) {
            0 -> {
                rootView.findViewById<ImageView>(ViewIds.dashboardSectionHeaderIcon).setImageResource(R.drawable.ic_home)
                rootView.findViewById<TextView>(ViewIds.dashboardSectionHeaderTitle).setText(R.string.dashboard_all_files_title)
                rootView.findViewById<TextView>(ViewIds.dashboardSectionHeaderShowAll).visibility = View.GONE
            }
            3 -> {
                rootView.findViewById<ImageView>(ViewIds.dashboardSectionHeaderIcon).setImageResource(R.drawable.ic_recent)
                rootView.findViewById<TextView>(ViewIds.dashboardSectionHeaderTitle).setText(R.string.dashboard_recent_title)
                rootView.findViewById<TextView>(ViewIds.dashboardSectionHeaderShowAll).visibility = View.VISIBLE
            }
            4 -> {
                rootView.findViewById<ImageView>(ViewIds.dashboardSectionHeaderIcon).setImageResource(R.drawable.ic_star)
                rootView.findViewById<TextView>(ViewIds.dashboardSectionHeaderTitle).setText(R.string.starred_label)
                rootView.findViewById<TextView>(ViewIds.dashboardSectionHeaderShowAll).visibility = View.VISIBLE
            }
        }
        // The listener is replaced on every bind, even for section 0 where the link is hidden, so
        // a tap reports the section bound last.
        rootView.findViewById<TextView>(ViewIds.dashboardSectionHeaderShowAll).setOnClickListener {
            callback.onShowAll(section)
        }
    }
}
