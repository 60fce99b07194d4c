/*
 * Lists Entry items in the dashboard's all-files element layout, one DashboardFolderViewHolder per
 * entry. Every holder gets the same ItemMenuCallback, so item menu actions go back to whoever
 * built the adapter. Because entries is a public mutable list, its owner must notify the adapter
 * after changing it.
 */
package ch.penta.securebox.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.R
import ch.penta.securebox.filelist.ItemMenuCallback
import ch.penta.securebox.retrofit.model.Entry
import ch.penta.securebox.viewholder.DashboardFolderViewHolder

class AllFilesAdapter(
    val entries: ArrayList<Entry>,
    private val callback: ItemMenuCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return entries.size
    }

    /**
     * The cast holds because onCreateViewHolder creates only DashboardFolderViewHolder instances.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as DashboardFolderViewHolder).bind(entries[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(
            R.layout.dashboard_section_all_files_element,
            parent,
            false
        )

        return DashboardFolderViewHolder(view, callback)
    }
}
