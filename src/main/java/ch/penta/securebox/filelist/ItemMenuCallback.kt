package ch.penta.securebox.filelist

import android.view.View
import ch.penta.securebox.AccountProperties
import ch.penta.securebox.retrofit.model.Entry

interface ItemMenuCallback {
	fun onDelete(entry: Entry)
	fun onShowMenu()
	/**
	 * Receives the clicked View and its position along with the account properties.
	 */
	fun onItemClick(properties: AccountProperties, position: Int, view: View?)
	fun onPositionChanged(lastVisiblePosition: Int)
	fun onEnabled(enabled: Boolean)
	fun onOpenMenu()
	fun onIndex(index: Int)
	fun onMenuEntry(entry: Entry)
	fun onQuit()
	fun onRetry()
	fun onLoadMore()
}
