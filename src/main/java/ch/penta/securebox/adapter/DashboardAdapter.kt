/*
 * Lays out the dashboard as a flat list of integer view types in entries, while the file data sits
 * in separate lists for all files, recents and starred. onCreateViewHolder picks a layout and
 * holder for each type. onBindViewHolder maps each position back to its data by finding the
 * recents header (3) and the starred header (4) in entries. The owner must keep entries consistent
 * with the data lists: cell rows after header 3 and before header 4 index recents, and cell rows
 * after header 4 index starred. Every holder that takes a callback shares the same
 * ItemMenuCallback.
 */
package ch.penta.securebox.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.R
import ch.penta.securebox.filelist.ItemMenuCallback
import ch.penta.securebox.retrofit.model.Entry
import ch.penta.securebox.viewholder.ActionButtonViewHolder
import ch.penta.securebox.viewholder.DashboardSectionViewHolder
import ch.penta.securebox.viewholder.EmptySectionViewHolder
import ch.penta.securebox.viewholder.FileCellViewHolder
import ch.penta.securebox.viewholder.SectionHeaderViewHolder
import ch.penta.securebox.viewholder.ShimmerViewHolder

class DashboardAdapter(
    val entries: ArrayList<Int>,
    val allFiles: ArrayList<Entry>,
    val recents: ArrayList<Entry>,
    val starred: ArrayList<Entry>,
    private val callback: ItemMenuCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * types is the same list object as entries, so edits made through either name show up in both.
     */
    val types get() = entries
    override fun getItemCount(): Int = entries.size

    /**
     * The stored integer is itself the view type, so entries serves as the full description of the
     * layout.
     */
    override fun getItemViewType(position: Int): Int = entries[position]

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)

        // Headers 0, 3 and 4 share SectionHeaderViewHolder and pass their own type to bindSection.
        // Shimmer types 2 and 8 both switch loading on. Type 5 receives a flag that is true when
        // it sits above the starred header. If there is no header 4, indexOf returns -1 and that
        // flag is false.
        when (viewType) {
            // Bind a dashboard section header.
            0 -> (holder as SectionHeaderViewHolder).bindSection(viewType)

            // Bind a recents section header.
            3 -> (holder as SectionHeaderViewHolder).bindSection(viewType)

            // Bind a starred section header.
            4 -> (holder as SectionHeaderViewHolder).bindSection(viewType)

            // Bind the loading indicator.
            2 -> (holder as ShimmerViewHolder).setLoading(true)

            // Bind a grid loading indicator.
            8 -> (holder as ShimmerViewHolder).setLoading(true)

            // Bind the all files section.
            1 -> (holder as DashboardSectionViewHolder).setEntries(allFiles)

            // Bind error action buttons.
            7 -> (holder as ActionButtonViewHolder).bindButton()

            // Bind empty section views.
            5 -> (holder as EmptySectionViewHolder).showEmptyState(position < entries.indexOf(4))

            else -> {
                // Cells before the starred header belong to recents, the rest to starred.
                if (position < entries.indexOf(4)) {
                    // The recents index counts from the row after header 3. For example, with
                    // header 3 at position 4, position 5 binds recents[0] and passes 0 as its
                    // number.
                    val pos = position - entries.indexOf(3) - 1
                    (holder as FileCellViewHolder).bind(recents[pos], pos)
                } else {
                    // The starred index counts from the row after header 4, but the number passed
                    // to bind is offset by recents.size so numbering continues. For example, with
                    // 3 recents and header 4 at position 9, position 10 binds starred[0] with
                    // number 3.
                    val pos = position - entries.indexOf(4) - 1
                    (holder as FileCellViewHolder).bind(starred[pos], pos + recents.size)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder: RecyclerView.ViewHolder

        // Types 0, 3 and 4 inflate the same header layout. Types 2 and 8 both use
        // ShimmerViewHolder, with the list and grid loader layouts. Any other type becomes a
        // FileCellViewHolder, which matches the else branch of onBindViewHolder.
        when (viewType) {
            // Create a section header in the dashboard.
            0 -> {
                val view = inflater.inflate(
                    R.layout.dashboard_section_header,
                    parent,
                    false
                )

                holder = SectionHeaderViewHolder(view, callback)
            }

            // Create a section for all files.
            1 -> {
                val view = inflater.inflate(
                    R.layout.dashboard_section_all_files,
                    parent,
                    false
                )

                holder = DashboardSectionViewHolder(view, callback)
            }

            // Create the shimmer view
            2 -> {
                val view = inflater.inflate(
                    R.layout.mini_loader_layout,
                    parent,
                    false
                )

                holder = ShimmerViewHolder(view)
            }

            // Create the recents section header.
            3 -> {
                val view = inflater.inflate(
                    R.layout.dashboard_section_header,
                    parent,
                    false
                )

                holder = SectionHeaderViewHolder(view, callback)
            }

            // Create the starred section header.
            4 -> {
                val view = inflater.inflate(
                    R.layout.dashboard_section_header,
                    parent,
                    false
                )

                holder = SectionHeaderViewHolder(view, callback)
            }

            // Create the action buttons.
            7 -> {
                val view = inflater.inflate(
                    R.layout.file_error_view_holder,
                    parent,
                    false
                )

                holder = ActionButtonViewHolder(view, callback)
            }

            // Create an empty view holder.
            5 -> {
                val view = inflater.inflate(
                    R.layout.empty_dashboard_section_view_holder,
                    parent,
                    false
                )

                holder = EmptySectionViewHolder(view)
            }

            // Create a grid loader.
            8 -> {
                val view = inflater.inflate(
                    R.layout.mini_grid_loader_layout,
                    parent,
                    false
                )

                holder = ShimmerViewHolder(view)
            }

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
}
