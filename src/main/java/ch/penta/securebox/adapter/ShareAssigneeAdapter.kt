/*
 * Builds a mixed share-assignee list in which entries holds a view-type code per row and users and
 * groups hold the data. Codes 101 and 102 become group and user rows, 103 an add row, and any
 * other code a title row from share_title_view_holder. Group and user rows share one layout but
 * use different holder classes.
 */
package ch.penta.securebox.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ch.penta.securebox.R
import ch.penta.securebox.filelist.ShareCallback
import ch.penta.securebox.retrofit.model.Group
import ch.penta.securebox.retrofit.model.User
import ch.penta.securebox.viewholder.ShareAddViewHolder
import ch.penta.securebox.viewholder.ShareAssigneeViewHolder
import ch.penta.securebox.viewholder.ShareUserViewHolder
import ch.penta.securebox.viewholder.PlainViewHolder

@Suppress("WeakerAccess")
class ShareAssigneeAdapter(
    val entries: ArrayList<Int>, val users: ArrayList<User>, val groups: ArrayList<Group>, var editable: Boolean,
    private val callback: ShareCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = entries.size

    override fun getItemViewType(position: Int): Int = entries[position]

    // View types: 101 = group, 102 = user, 103 = add row, anything else = title
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            101 ->
                ShareAssigneeViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.share_assignee_view_holder, parent, false),
                    callback
                )
            102 ->
                ShareUserViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.share_assignee_view_holder, parent, false),
                    callback
                )
            103 ->
                ShareAddViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.share_add_assignee_view_holder, parent, false),
                    callback
                )
            else -> PlainViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.share_title_view_holder, parent, false)
            )
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (entries[position]) {
            // groups and users are indexed by the adapter position itself, not by a count of rows
            // of their kind, so each list needs an element at every position where entries holds
            // 101 or 102 respectively.
            101 -> (holder as ShareAssigneeViewHolder).bind(groups[position])
            102 -> (holder as ShareUserViewHolder).bind(users[position])
            // editable is a var read only here, so after it changes the add row shows the new
            // value only once it is bound again.
            103 -> (holder as ShareAddViewHolder).bind(editable)
        }
    }
}
