/*
 * Shows one metadata attribute row with its name and optional info and delete icons. A tap on the
 * info icon shows the description as a short toast. The delete icon is offered only for editable
 * attributes of type "3", and a tap reports the set id through `MetadataCallback`.
 */
package ch.penta.securebox.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.filelist.MetadataCallback
import ch.penta.securebox.retrofit.model.MetadataAttribute

class MetadataAttributeViewHolder(
    val view: View,
    val callback: MetadataCallback
) : RecyclerView.ViewHolder(view) {

    fun bind(metadataValues: MetadataAttribute) {
        view.findViewById<TextView>(ViewIds.metadata_set_title).text = metadataValues.name
        // The info icon appears only when the description is non-empty and differs from the name,
        // so it never just repeats the title.
        if (metadataValues.description != "" && metadataValues.description != metadataValues.name) {
            view.findViewById<ImageView>(ViewIds.metadata_set_info).visibility = View.VISIBLE
            view.findViewById<ImageView>(ViewIds.metadata_set_info).setOnClickListener {
                Toast.makeText(view.context, metadataValues.description, Toast.LENGTH_SHORT).show()
            }
        } else {
            view.findViewById<ImageView>(ViewIds.metadata_set_info).visibility = View.GONE
        }
        // This listener is attached whatever the icon's visibility, replacing the one set just
        // above.
        view.findViewById<ImageView>(ViewIds.metadata_set_info).setOnClickListener {
            Toast.makeText(view.context, metadataValues.description, Toast.LENGTH_SHORT).show()
        }
        // Delete is offered only for attribute type "3" that is editable; tapping reports the set
        // id through onRemoveSet.
        if (metadataValues.attributeType == "3" && metadataValues.isEditable) {
            view.findViewById<ImageView>(ViewIds.metadata_set_delete).visibility = View.VISIBLE
            view.findViewById<ImageView>(ViewIds.metadata_set_delete).setOnClickListener {
                callback.onRemoveSet(metadataValues.setId)
            }
        } else {
            view.findViewById<ImageView>(ViewIds.metadata_set_delete).visibility = View.GONE
        }
    }

}
