/*
 * Builds the share settings screen as a list whose rows are chosen by the view-type codes in
 * entries: permission switches, a password switch, a password field, the share type, the assignee
 * list, and title rows for any other code. Most rows are filled from the one Share object and the
 * editable and passwordEnabled flags given at construction, which cannot change later.
 */
package ch.penta.securebox.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ch.penta.securebox.R
import ch.penta.securebox.filelist.ShareCallback
import ch.penta.securebox.retrofit.model.Group
import ch.penta.securebox.retrofit.model.Share
import ch.penta.securebox.retrofit.model.User
import ch.penta.securebox.viewholder.ShareAssigneesViewHolder
import ch.penta.securebox.viewholder.ShareTypeViewHolder
import ch.penta.securebox.viewholder.SharePasswordFieldViewHolder
import ch.penta.securebox.viewholder.SharePasswordSwitchViewHolder
import ch.penta.securebox.viewholder.SharePermissionsViewHolder
import ch.penta.securebox.viewholder.PlainViewHolder

@Suppress("WeakerAccess")
class SharePermissionsAdapter(
    val entries: ArrayList<Int>, val users: ArrayList<User>, val groups: ArrayList<Group>, private val editable: Boolean,
    private val passwordEnabled: Boolean, private val share: Share, private val callback: ShareCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = entries.size

    override fun getItemViewType(position: Int): Int = entries[position]

    // View types: 101 = permissions, 103 = password switch, 104 = password field,
    // 105 = share type, 106 = assignees, anything else = title
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            // The share type row receives share.isPrivate when the holder is created and has no
            // case in onBindViewHolder, so a recycled holder keeps the value it was built with.
            105 ->
                ShareTypeViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.share_type_view_holder, parent, false),
                    share.isPrivate, callback
                )
            101 ->
                SharePermissionsViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.share_permissions_view_holder, parent, false),
                    callback
                )
            103 ->
                SharePasswordSwitchViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.share_password_switch_view_holder, parent, false),
                    callback
                )
            104 ->
                SharePasswordFieldViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.share_password_field_view_holder, parent, false),
                    callback
                )
            106 ->
                ShareAssigneesViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.share_private_layout, parent, false),
                    callback
                )
            else -> PlainViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.share_title_view_holder, parent, false)
            )
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (entries[position]) {
            101 ->
                (holder as SharePermissionsViewHolder).bind(
                    editable, share.isPublicAccessAllowed, share.isPublicUploadAllowed, share.isPublicViewOnlyAllowed,
                    share.isPublicUploadOnlyAllowed
                )
            // The first flag is true only when the screen is not editable and isPublicSecure
            // equals 1; for example editable false with isPublicSecure 1 gives true, while
            // editable true gives false whatever the share holds.
            103 ->
                (holder as SharePasswordSwitchViewHolder).bind(!editable && share.isPublicSecure == 1, passwordEnabled)
            // Editable screens start with an empty field; otherwise the field shows the share's
            // stored password.
            104 ->
                (holder as SharePasswordFieldViewHolder).bind(if (editable) "" else share.password)
            // This row gets the whole users and groups lists rather than one element, so unlike
            // ShareAssigneeAdapter these lists need not line up with positions.
            106 ->
                (holder as ShareAssigneesViewHolder).bind(users, groups)
        }
    }
}
