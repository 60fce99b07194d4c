/*
 * Binds one dashboard folder tile. The entry's path is split on slashes, and the pieces choose the
 * icon and the badge background. The entry's name becomes the title. A tap converts the entry to a
 * file item and passes it to the callback with position 0 and no extra argument.
 */
package ch.penta.securebox.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import ch.penta.securebox.AppState
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.filelist.ItemMenuCallback
import ch.penta.securebox.retrofit.model.Entry
import ch.penta.securebox.util.FileUtils as FCUtils

class DashboardFolderViewHolder(private val rootView: View,  val callback: ItemMenuCallback)
    : RecyclerView.ViewHolder(rootView) {
    fun bind(entry: Entry ) {
        // Pick icon and badge from the root folder the entry's path points to
        val pathArray = entry.path.split("/")
        // A leading slash makes the first piece empty, so "/SHARED/team" splits into three pieces.
        // It counts as the team folder only if the last piece equals the app's team folder
        // account.
        if (pathArray.size == 3 && pathArray[1] == "SHARED"
            && pathArray[2] == AppState.getInstance().teamFolderAccount
        ) {
            rootView.findViewById<ImageView>(ViewIds.dashboard_section_all_files_element_icon).setImageResource(R.drawable.ic_team_folders)
            rootView.findViewById<View>(ViewIds.dashboard_section_all_files_element_badge)
                .setBackgroundResource(R.drawable.team_folders_badge)
        } else if (pathArray.size == 2) {
            // A path like "/alice" splits into two pieces. It matches the user's own files when
            // "alice" equals the current account's "account" value, ignoring case. With no current
            // account, the path is checked against EXTERNAL and otherwise counts as shared with
            // me. Paths of any other length leave the icon and badge as they were.
            val account = AppState.getInstance().currentAccount
            if (account!=null && pathArray[1].equals(account["account"], ignoreCase = true)) {
                rootView.findViewById<ImageView>(ViewIds.dashboard_section_all_files_element_icon).setImageResource(R.drawable.ic_my_files)
                rootView.findViewById<View>(ViewIds.dashboard_section_all_files_element_badge)
                    .setBackgroundResource(R.drawable.my_files_badge)
            } else if (pathArray[1] == "EXTERNAL") {
                rootView.findViewById<ImageView>(ViewIds.dashboard_section_all_files_element_icon)
                    .setImageResource(R.drawable.ic_network_folders)
                rootView.findViewById<View>(ViewIds.dashboard_section_all_files_element_badge)
                    .setBackgroundResource(R.drawable.network_folders_badge)
            } else {
                rootView.findViewById<ImageView>(ViewIds.dashboard_section_all_files_element_icon)
                    .setImageResource(R.drawable.ic_shared_with_me)
                rootView.findViewById<View>(ViewIds.dashboard_section_all_files_element_badge)
                    .setBackgroundResource(R.drawable.shared_with_me_badge)
            }
        }
        rootView.findViewById<TextView>(ViewIds.dashboard_section_all_files_element_title).text = entry.name
        // The listener is replaced on every bind, so it always converts the entry bound most
        // recently, not one from an earlier use of this holder.
        rootView.findViewById<ConstraintLayout>(ViewIds.dashboard_section_all_files_element_container).setOnClickListener {
            val fileItem = FCUtils.entryToFileItem(entry)
            callback.onItemClick(fileItem, 0, null)
        }
    }
}
