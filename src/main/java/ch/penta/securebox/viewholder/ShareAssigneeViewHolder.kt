/*
 * Binds one group that already has access into a share row: its name, a group icon, and five
 * permission icons whose opacity shows view, download, upload, share and sync. The row body and
 * the remove button report to separate ShareCallback methods, and both pass the same Group.
 */
package ch.penta.securebox.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.filelist.ShareCallback
import ch.penta.securebox.retrofit.model.Group

class ShareAssigneeViewHolder(private val view: View, val callback: ShareCallback) : RecyclerView.ViewHolder(view)
{
    /**
     * Each call sets every field and both listeners, so a recycled row keeps nothing from its
     * previous group.
     */
    fun bind(item: Group)
    {
        view.findViewById<TextView>(ViewIds.share_assignee_email).text = item.groupName
        view.findViewById<ImageView>(ViewIds.share_assignee_image).setImageResource(R.drawable.ic_group)
        // A granted permission shows its icon fully opaque and a missing one dims it to 30
        // percent, so all five icons stay in place.
        view.findViewById<ImageView>(ViewIds.share_assignee_view).alpha = if (item.view) 1.0f else 0.3f
        view.findViewById<ImageView>(ViewIds.share_assignee_download).alpha = if (item.download) 1.0f else 0.3f
        view.findViewById<ImageView>(ViewIds.share_assignee_upload).alpha = if (item.upload) 1.0f else 0.3f
        view.findViewById<ImageView>(ViewIds.share_assignee_share).alpha = if (item.share) 1.0f else 0.3f
        view.findViewById<ImageView>(ViewIds.share_assignee_sync).alpha = if (item.sync) 1.0f else 0.3f

        // A tap on the row body and a tap on the button go to different callbacks: onGroupClicked
        // and onGroupRemoved.
        view.findViewById<ConstraintLayout>(ViewIds.share_assignee_layout).setOnClickListener {
            callback.onGroupClicked(item)
        }

        view.findViewById<ImageView>(ViewIds.share_assignee_button).setOnClickListener {
            callback.onGroupRemoved(item)
        }
    }
}
