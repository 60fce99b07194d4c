/*
 * Shows a filtered, sorted copy of files as list cells, with entries holding one integer view type
 * per row. Callers set query and typeFilter, then call applyFilter. applyFilter rebuilds filtered
 * from files and rewrites entries so that row i binds filtered[i]. A list holding only the loader
 * row (type 2) is left untouched until its owner replaces it. Type 7 is the error-button row and
 * type 5 the empty-folder row.
 */
package ch.penta.securebox.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.R
import ch.penta.securebox.filelist.ItemMenuCallback
import ch.penta.securebox.retrofit.model.Entry
import ch.penta.securebox.util.EntrySorter
import ch.penta.securebox.viewholder.ActionButtonViewHolder
import ch.penta.securebox.viewholder.FileCellViewHolder
import ch.penta.securebox.viewholder.PlainViewHolder
import ch.penta.securebox.viewholder.ShimmerViewHolder
import java.util.Comparator

class FilteredFileAdapter(
    val entries: ArrayList<Int>,
    val files: ArrayList<Entry>,
    private val callback: ItemMenuCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * filtered is rebuilt in place by every applyFilter call, and its positions line up one for
     * one with the cell rows in entries.
     */
    val filtered: ArrayList<Entry> = arrayListOf()
    val filteredFiles get() = filtered
    val types get() = entries
    /**
     * An entry is kept only when this returns true. The default keeps every entry.
     */
    var typeFilter: (Entry) -> Boolean = { true }

    /**
     * The setter only stores the value, so the visible list changes only on the next applyFilter
     * call.
     */
    var query: String = ""
        set(value) {
            field = value
        }

    fun applyFilter() {
        // Leave the list alone while the loader is its only item.
        if (entries.size == 1 && entries[0] == 2) {
            return
        }

        filtered.clear()
        filtered.addAll(files)

        // Apply the current filter.
        filtered.removeAll { it.name?.toLowerCase()?.contains(query.toLowerCase()) == false }
        // The query step above keeps entries whose name is null, because the safe call yields null
        // rather than false. For example, query "rep" drops Photo.png but keeps Report.pdf.
        // retainAll then drops each entry for which typeFilter returns false.
        filtered.retainAll(typeFilter)

        // Resort the files.
        filtered.sortWith(SortComparator)

        // If there are no items to show, display the empty state.
        if (entries.isNotEmpty()) {
            // Clearing also removes any error row (7), so an earlier error state gives way to the
            // filtered result.
            entries.clear()
        }

        // An empty result becomes a single type-5 row. Otherwise each filtered entry gets one
        // type-6 row, so 3 matches give entries [6, 6, 6].
        if (filtered.isEmpty()) {
            entries.add(5)
        } else {
            repeat(filtered.size) {
                entries.add(6)
            }
        }

        // A full refresh is used because both the row count and the row order may have changed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = entries.size

    override fun getItemViewType(position: Int): Int = entries[position]

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each bound holder is kept out of RecyclerView's recycling.
        holder.setIsRecyclable(false)

        // Cell rows read filtered at the same position. This relies on applyFilter having filled
        // entries with cell rows only.
        when (entries[position]) {
            2 -> (holder as ShimmerViewHolder).setLoading(false)
            7 -> (holder as ActionButtonViewHolder).bindButton()
            // The empty state needs no binding.
            5 -> Unit
            else -> (holder as FileCellViewHolder).bind(filtered[position], position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder: RecyclerView.ViewHolder

        // Type 2 inflates the full-size list loader, type 5 a PlainViewHolder for the empty
        // folder, and any other type a FileCellViewHolder.
        when (viewType) {
            // Create views for the loading indicator view.
            2 -> {
                val view = inflater.inflate(
                    R.layout.loader_layout,
                    parent,
                    false
                )

                holder = ShimmerViewHolder(view)
            }

            // Create views for action buttons.
            7 -> {
                val view = inflater.inflate(
                    R.layout.file_error_view_holder,
                    parent,
                    false
                )

                holder = ActionButtonViewHolder(view, callback)
            }

            // Create views for empty (no entries) views.
            5 -> {
                val view = inflater.inflate(
                    R.layout.empty_folder_view_holder,
                    parent,
                    false
                )

                holder = PlainViewHolder(view)
            }

            // Create views for a file cell.
            else -> {
                val view = inflater.inflate(
                    R.layout.file_cell_view_holder,
                    parent,
                    false
                )

                holder = FileCellViewHolder(view, callback)
            }
        }

        return holder
    }

    /**
     * Delegates to EntrySorter.compare. The non-null assertions match filtered being declared as a
     * list of non-null Entry.
     */
    private object SortComparator : Comparator<Entry> {
        override fun compare(o1: Entry?, o2: Entry?): Int {
            return EntrySorter.compare(o1!!, o2!!)
        }
    }
}
