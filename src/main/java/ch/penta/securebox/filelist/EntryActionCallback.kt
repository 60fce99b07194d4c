package ch.penta.securebox.filelist

import ch.penta.securebox.retrofit.model.Entry

/**
 * Per-entry actions take the affected Entry; onHide, onLoadMore, onRefresh, onReload and
 * onClearSelection take no argument.
 */
interface EntryActionCallback {
	fun onKeep(entry: Entry)
	fun onLock(entry: Entry, locked: Boolean)
	fun onMark(entry: Entry)
	fun onRemove(entry: Entry)
	fun onClearSelection()
	fun onUpload(entry: Entry)
	fun onView(entry: Entry)
	fun onExpand(entry: Entry)
	fun onZoom(entry: Entry)
	fun onExport(entry: Entry)

	fun onHide()

	fun onLoadMore()

	fun onRename(entry: Entry)

	fun onRefresh()

	fun onReload()

	fun onWatch(entry: Entry)

	fun onOpen(entry: Entry)

	fun onShare(entry: Entry)

	fun onMove(entry: Entry)

	fun onCopy(entry: Entry)

	fun onBack()

	fun onAddFile()

	fun showRenameDialog(entry: ch.penta.securebox.AccountProperties)
}
