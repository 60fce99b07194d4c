/*
 * Shows a share's users or groups in a tabbed list row. bind titles both tabs with their counts,
 * attaches the ShareAssigneeAdapter and fills it. Choosing a tab sets showUsers and refills the
 * adapter from the lists captured by that bind. Each fill rebuilds the adapter's users and groups
 * lists and its entries row codes together.
 */
package ch.penta.securebox.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.adapter.ShareAssigneeAdapter
import ch.penta.securebox.filelist.ShareCallback
import ch.penta.securebox.retrofit.model.Group
import ch.penta.securebox.retrofit.model.User
import com.google.android.material.tabs.TabLayout

class ShareAssigneesViewHolder(
	private val view: View,
	callback: ShareCallback
) : RecyclerView.ViewHolder(
	view
) {

	private val adapter = ShareAssigneeAdapter(ArrayList(), ArrayList(), ArrayList(), true, callback)
	private var showUsers = true
	fun bind(users: ArrayList<User>, groups: ArrayList<Group>) {

		val tabs = view.findViewById<TabLayout>(ViewIds.share_assignees_tabs)
		val tabUsers = tabs.getTabAt(0)
		tabUsers?.text =
			view.context.getString(R.string.share_users, users.size)
		val tabGroups = tabs.getTabAt(1)
		tabGroups?.text =
			view.context.getString(R.string.share_groups, groups.size)
		// This local name shadows the item view; from here on it is used only to attach the
		// adapter to the RecyclerView.
		val view = view.findViewById<RecyclerView>(ViewIds.share_assignees_recyclerview)
		view.adapter = adapter
		// The listener of an earlier bind would populate the lists that bind was given.
		tabs.clearOnTabSelectedListeners()
		tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
			override fun onTabSelected(tab: TabLayout.Tab?) {
				setShowUsers(tab != null && tab.position == 0)
				populate(users, groups)
			}

			override fun onTabUnselected(tab: TabLayout.Tab?) {}
			override fun onTabReselected(tab: TabLayout.Tab?) {}
		})
		populate(users, groups)
	}

	/**
	 * This only stores the flag; the list changes on the next populate, which runs from bind or
	 * from a tab selection.
	 */
	fun setShowUsers(showUsers: Boolean) {
		this.showUsers = showUsers
	}

	private fun populate(users: ArrayList<User>, groups: ArrayList<Group>) {
		adapter.entries.clear()
		adapter.users.clear()
		adapter.groups.clear()
		adapter.users.addAll(users)
		adapter.groups.addAll(groups)
		// Rows are editable only while the users tab is shown.
		adapter.editable = showUsers
		// One row type per listed assignee, followed by a single closing row (103)
		if (showUsers) {
			// For example, two users give entries 102, 102, 103; three groups on the other tab
			// give 101, 101, 101, 103; and empty lists leave only 103.
			for (i in users.indices) {
				adapter.entries.add(102)
			}
		} else {
			for (i in groups.indices) {
				adapter.entries.add(101)
			}
		}
		adapter.entries.add(103)
		adapter.notifyDataSetChanged()
	}
}
