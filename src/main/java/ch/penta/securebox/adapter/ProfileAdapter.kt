/*
 * Shows a list of Profile entries in a RecyclerView, one row per entry, each a
 * ShareProfileViewHolder built from share_add_user_view_holder, the same layout the group list
 * uses, and given the shared callback.
 */
package ch.penta.securebox.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ch.penta.securebox.R
import ch.penta.securebox.filelist.ShareCallback
import ch.penta.securebox.retrofit.model.Profile
import ch.penta.securebox.viewholder.ShareProfileViewHolder

@Suppress("WeakerAccess")
class ProfileAdapter(val entries: ArrayList<Profile>, private val callback: ShareCallback) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ShareProfileViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.share_add_user_view_holder, parent, false),
            callback
        )
    }

    override fun getItemCount() = entries.size

    /**
     * The cast cannot fail, because onCreateViewHolder only ever builds ShareProfileViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ShareProfileViewHolder).bind(entries[position])
    }
}
