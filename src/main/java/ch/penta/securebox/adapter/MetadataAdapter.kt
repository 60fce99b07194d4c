/*
 * Lists metadata rows whose kind comes from the view-type codes in entries, while values holds the
 * attribute data they show. getItemViewType returns the code at a position, onCreateViewHolder
 * picks the holder and layout for it, and onBindViewHolder fills it from values or, for the add
 * row, from path.
 */
package ch.penta.securebox.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ch.penta.securebox.R
import ch.penta.securebox.filelist.MetadataCallback
import ch.penta.securebox.retrofit.model.MetadataAttribute
import ch.penta.securebox.viewholder.MetadataAddViewHolder
import ch.penta.securebox.viewholder.MetadataAttributeViewHolder
import ch.penta.securebox.viewholder.MetadataViewHolder

@Suppress("WeakerAccess")
class MetadataAdapter(
    val entries: ArrayList<Int>, val values: ArrayList<MetadataAttribute>, var path: String,
    private val callback: MetadataCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Returns the same list object as entries, not a copy, so edits through it change the rows the
     * adapter reports; attributeRows does the same for values.
     */
    val viewTypes get() = entries
    val attributeRows get() = values

    // View types: 700 = metadata set, 701 = metadata value, 702 = add row
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            700 ->
                MetadataAttributeViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.metadata_set_view_holder, parent, false),
                    callback
                )
            702 ->
                MetadataAddViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.metadata_add_view_holder, parent, false),
                    callback
                )
            else ->
                MetadataViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.metadata_value_view_holder, parent, false),
                    callback
                )
        }

    override fun getItemViewType(position: Int): Int = entries[position]

    override fun getItemCount() = entries.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (entries[position]) {
            // The add row takes no item data; it loads the metadata sets for path, a var that is
            // read again at each bind.
            702 -> (holder as MetadataAddViewHolder).loadMetadataSets(path)
            // Attribute rows are offset by one: the entry at position p reads values[p - 1], for
            // example position 3 shows values[2], so no 700 or 701 entry may sit at position 0.
            700 -> (holder as MetadataAttributeViewHolder).bind(values[position - 1])
            701 -> (holder as MetadataViewHolder).bind(values[position - 1])
        }
    }
}
