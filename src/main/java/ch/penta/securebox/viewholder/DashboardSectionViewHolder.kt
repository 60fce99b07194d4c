/*
 * Shows a list of entries as a two-column grid inside one dashboard row, through a single
 * AllFilesAdapter that the holder creates once and reuses for every bind. Each setEntries call
 * sets up the inner RecyclerView again and then swaps the adapter's list contents.
 */
package ch.penta.securebox.viewholder

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.adapter.AllFilesAdapter
import ch.penta.securebox.filelist.ItemMenuCallback
import ch.penta.securebox.retrofit.model.Entry

class DashboardSectionViewHolder(
    private val view: View,
    private val callback: ItemMenuCallback
) : RecyclerView.ViewHolder(view) {

    private val adapter = AllFilesAdapter(arrayListOf(), callback)

    fun setEntries(entries: List<Entry>) {
        // Nested scrolling is turned off so that the outer list handles the scrolling.
        view.findViewById<RecyclerView>(ViewIds.dashboardSectionAllFilesRecyclerview).isNestedScrollingEnabled = false
        view.findViewById<RecyclerView>(ViewIds.dashboardSectionAllFilesRecyclerview).layoutManager = GridLayoutManager(itemView.context, 2)
        view.findViewById<RecyclerView>(ViewIds.dashboardSectionAllFilesRecyclerview).adapter = adapter
        // The adapter's own list is cleared and refilled in place, so an empty input leaves an
        // empty grid.
        adapter.entries.clear()
        adapter.entries.addAll(entries)
        adapter.notifyDataSetChanged()
    }
}
