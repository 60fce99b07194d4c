/*
 * Renders one shared user: the name, a remove control and five permission icons. Taps on the row
 * or on the remove icon go to ShareCallback with the bound user.
 */
package ch.penta.securebox.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.filelist.ShareCallback
import ch.penta.securebox.retrofit.model.User

class ShareUserViewHolder(
	private val view: View,
	val callback: ShareCallback
) : RecyclerView.ViewHolder(
	view
) {

	fun bind(user: User) {
		// The listeners are set again on every bind, so a recycled row reports the user it
		// currently shows.
		view.findViewById<ConstraintLayout>(ViewIds.share_assignee_container).setOnClickListener { v: View? ->
			callback.onUserClicked(
				user
			)
		}
		view.findViewById<ImageView>(ViewIds.share_assignee_remove).setOnClickListener { v: View? ->
			callback.onUserRemoved(
				user
			)
		}
		val email = view.findViewById<TextView>(ViewIds.share_assignee_email)
		email.text = user.name
		val v = view.findViewById<ImageView>(ViewIds.share_assignee_view)
		// Each permission icon is fully opaque when granted and dimmed to 30% opacity when not.
		// For example, a user with only download shows just the download icon at full strength.
		v.alpha = if (user.view) 1.0f else 0.3f
		val d = view.findViewById<ImageView>(ViewIds.share_assignee_download)
		d.alpha = if (user.download) 1.0f else 0.3f
		val u = view.findViewById<ImageView>(ViewIds.share_assignee_upload)
		u.alpha = if (user.upload) 1.0f else 0.3f
		val s = view.findViewById<ImageView>(ViewIds.share_assignee_share)
		s.alpha = if (user.share) 1.0f else 0.3f
		val sync = view.findViewById<ImageView>(ViewIds.share_assignee_sync)
		sync.alpha = if (user.sync) 1.0f else 0.3f
	}
}
