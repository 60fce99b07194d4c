/*
 * Builds the public and private share-type tabs once, at construction, and reports each tab
 * selection through ShareCallback.onTabChanged. The tab that matches isPrivate starts out
 * selected.
 */
package ch.penta.securebox.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.filelist.ShareCallback
import com.google.android.material.tabs.TabLayout

class ShareTypeViewHolder(
	private val view: View,
	isPrivate: Boolean,
	val callback: ShareCallback
) : RecyclerView.ViewHolder(
	view
) {

	init {
		val tabs = view.findViewById<TabLayout>(ViewIds.share_type_container)
		val tab = tabs.newTab()
		val typePublic = view.context.getString(R.string.share_type_public)
		tab.text = typePublic
		tab.setIcon(R.drawable.ic_public)
		val priv = tabs.newTab()
		val typePrivate = view.context.getString(R.string.share_type_private)
		priv.text = typePrivate
		priv.setIcon(R.drawable.ic_private)
		tabs.addTab(tab, 0, !isPrivate)
		tabs.addTab(priv, 1, isPrivate)
		// The listener is added after both tabs, so the initial selection never reaches the
		// callback; only later choices by the user do.
		tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
			override fun onTabSelected(tab: TabLayout.Tab?) {
				// 9001 = public tab, 9002 = private tab
				if (tab != null && tab.position == 0) {
					callback.onTabChanged(9001)
				} else {
					callback.onTabChanged(9002)
				}
			}

			override fun onTabUnselected(tab: TabLayout.Tab?) {}
			override fun onTabReselected(tab: TabLayout.Tab?) {}
		})
	}
}
