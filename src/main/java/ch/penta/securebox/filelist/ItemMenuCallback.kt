/*
 * Receives list interactions from item views: taps on entries, sort and section controls,
 * edit-mode and selection changes, index jumps, retries and requests for more items.
 */
package ch.penta.securebox.filelist

import android.view.View
import ch.penta.securebox.AccountProperties
import ch.penta.securebox.retrofit.model.Entry

interface ItemMenuCallback {
	fun onShowEntryMenu(entry: Entry)
	fun onSortOrderClicked()
	fun onItemClick(properties: AccountProperties, position: Int, view: View?)
	fun onShowAll(section: Int)
	fun onEditModeRequested(enabled: Boolean)
	fun onEditSelectionChanged()
	fun onIndex(index: Int)
	fun onShowEntryInfo(entry: Entry)
	fun onRetryLoad()
	fun onSortModeClicked()
	fun onLoadMore()
}
