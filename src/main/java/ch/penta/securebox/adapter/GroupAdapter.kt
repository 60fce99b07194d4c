/*
 * Shows a list of Group entries in a RecyclerView, one row per entry, each a ShareGroupViewHolder
 * built from share_add_user_view_holder and given the shared callback; the row count follows
 * entries.
 */
package ch.penta.securebox.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ch.penta.securebox.R
import ch.penta.securebox.filelist.ShareCallback
import ch.penta.securebox.retrofit.model.Group
import ch.penta.securebox.viewholder.ShareGroupViewHolder

@Suppress("WeakerAccess")
class GroupAdapter(val entries: ArrayList<Group>, private val callback: ShareCallback) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ShareGroupViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.share_add_user_view_holder, parent, false),
            callback
        )
    }

    override fun getItemCount() = entries.size

    /**
     * The cast cannot fail, because onCreateViewHolder only ever builds ShareGroupViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ShareGroupViewHolder).bind(entries[position])
    }
}
