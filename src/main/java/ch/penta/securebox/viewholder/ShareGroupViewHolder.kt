/*
 * Shows one group with a group icon and its name, and a tap anywhere on the row passes that Group
 * to ShareCallback.onGroupAdded.
 */
package ch.penta.securebox.viewholder

import android.view.View
import android.view.View.GONE
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.filelist.ShareCallback
import ch.penta.securebox.retrofit.model.Group

class ShareGroupViewHolder(private val view: View, val callback: ShareCallback) : RecyclerView.ViewHolder(view)
{
    fun bind(item: Group,)
    {
        // A click anywhere on the row reports this group through onGroupAdded.
        view.setOnClickListener {
            callback.onGroupAdded(item)
        }

        view.findViewById<ImageView>(ViewIds.share_add_assignee_image).setImageResource(R.drawable.ic_group)
        view.findViewById<TextView>(ViewIds.share_add_assignee_name).text = item.groupName
        // The layout's email line is hidden, leaving only the icon and the group name.
        view.findViewById<TextView>(ViewIds.share_add_assignee_email).visibility = GONE
    }
}
