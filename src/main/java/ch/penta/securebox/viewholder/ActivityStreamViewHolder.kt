/*
 * Fills one row of the activity stream with an optional day header, the author's photo and name, a
 * text for the action code, and a relative time. The caller decides whether the day header
 * appears. Every view is set on each bind, because recycled holders keep whatever an earlier row
 * left behind. Glide's pending load is cleared and the default icon is set before a new photo is
 * requested.
 */
package ch.penta.securebox.viewholder

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ch.penta.securebox.AppState
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.retrofit.model.ActivityStreamRecord
import ch.penta.securebox.util.TimeFormatter

import com.bumptech.glide.Glide

class ActivityStreamViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {

    fun bind(record: ActivityStreamRecord, showDateSeparator: Boolean) {
        // Both branches set visibility, so a header shown for an earlier row does not stay visible
        // on a row that should have none.
        if (showDateSeparator) {
            rootView.findViewById<TextView>(ViewIds.activity_date_separator_text).apply {
                visibility = View.VISIBLE
                text = TimeFormatter.Helper.formatDayDate(record.whents)
            }
        } else {
            rootView.findViewById<TextView>(ViewIds.activity_date_separator_text).visibility = View.GONE
        }

        // A reused holder may still show, or still be loading, the earlier author's photo.
        Glide.with(itemView.context).clear(rootView.findViewById<ImageView>(ViewIds.activity_profile_image))
        // After the clear the view would otherwise stay blank, so rows without a photo get the
        // default icon here.
        rootView.findViewById<ImageView>(ViewIds.activity_profile_image).setImageResource(R.drawable.ic_default_profile)
        // Only a value of exactly 1 loads a photo; any other value keeps the default icon.
        if (record.hasProfileImage == 1) {
            // Uri.encode escapes the username for the query string, so a space becomes %20 and an
            // ampersand cannot start a new parameter.
            val photoUrl = AppState.getInstance().hostName + "/core/getprofileimage?username=" + Uri.encode(record.who)
            Glide.with(itemView.context)
                .load(photoUrl)
                .placeholder(R.drawable.ic_default_profile)
                .circleCrop()
                .into(rootView.findViewById<ImageView>(ViewIds.activity_profile_image))
        }
        rootView.findViewById<TextView>(ViewIds.activity_author).text = record.who
        // Codes 3 and 4 both show the deleted text, and any code outside 1 to 16, such as 0 or 17,
        // shows the save metadata values text.
        rootView.findViewById<TextView>(ViewIds.activity_action).text = when (record.actionCode) {
            1 -> itemView.context.getString(R.string.activity_added)
            2 -> itemView.context.getString(R.string.activity_created)
            3 -> itemView.context.getString(R.string.activity_deleted)
            4 -> itemView.context.getString(R.string.activity_deleted)
            5 -> itemView.context.getString(R.string.activity_updated)
            6 -> itemView.context.getString(R.string.activity_downloaded)
            7 -> itemView.context.getString(R.string.activity_public_share)
            8 -> itemView.context.getString(R.string.activity_private_share)
            9 -> itemView.context.getString(R.string.activity_remove_share)
            10 -> itemView.context.getString(R.string.activity_renamed)
            11 -> itemView.context.getString(R.string.activity_locked)
            12 -> itemView.context.getString(R.string.activity_unlocked)
            13 -> itemView.context.getString(R.string.activity_viewed)
            14 -> itemView.context.getString(R.string.activity_emailed)
            15 -> itemView.context.getString(R.string.activity_add_metadata_set)
            16 -> itemView.context.getString(R.string.activity_remove_metadata_set)
            else -> itemView.context.getString(R.string.activity_save_metadata_values)
        }
        // Both the day header and this line come from the same whents value, so a row's header and
        // its time always describe the same moment.
        rootView.findViewById<TextView>(ViewIds.activity_date).apply {
            text = TimeFormatter.Helper.formatRelativeTime(itemView.context, record.whents)
        }
    }
}
