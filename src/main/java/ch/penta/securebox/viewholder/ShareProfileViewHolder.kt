/*
 * Shows one user who can be added to a share, with display name, email and a round profile picture
 * loaded by Glide, and reports a tap on the row to the share callback.
 */
package ch.penta.securebox.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.AppState
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.filelist.ShareCallback
import ch.penta.securebox.retrofit.model.Profile
import com.bumptech.glide.Glide

class ShareProfileViewHolder(private val view: View, val callback: ShareCallback) : RecyclerView.ViewHolder(view)
{
    /**
     * Each bind replaces the row's click listener, so a recycled row reports only the profile it
     * shows now.
     */
    fun bind(item: Profile)
    {
        // A row click reports this user's email to onUserAdded with true.
        view.setOnClickListener {
            callback.onUserAdded(item.emailId, true)
        }

        // The profile image is requested from the current host by user name. The username is
        // appended to the URL without encoding.
        val url = AppState.getInstance().hostName + "/core/getprofileimage?username=" + item.userName
        // The user icon is shown while the image loads; circleCrop crops the result to a circle
        // before it is set on the image view.
        Glide.with(itemView.context)
            .load(url)
            .placeholder(R.drawable.ic_share_user)
            .circleCrop()
            .into(view.findViewById<ImageView>(ViewIds.share_add_assignee_image))

        view.findViewById<TextView>(ViewIds.share_add_assignee_name).text = item.displayName
        view.findViewById<TextView>(ViewIds.share_add_assignee_email).text = item.emailId
    }
}
