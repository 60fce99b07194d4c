/*
 * Lists the actions a file list can request, either for one entry or for the current listing.
 * These include sharing, moving, downloading and creating folders or notes, and an implementer
 * handles each one.
 */
package ch.penta.securebox.filelist

import ch.penta.securebox.retrofit.model.Entry

/**
 * Per-entry actions take the affected Entry; onWriteNote, onLoadMore, onNewFolder, onMoreOptions and
 * onTakePicture take no argument.
 */
interface EntryActionCallback {
	fun onUploadToFolder(entry: Entry)
	fun onSetOfflineSync(entry: Entry, enabled: Boolean)
	fun onDelete(entry: Entry)
	fun onOpenWith(entry: Entry)
	fun onTakePicture()
	fun onShowInfo(entry: Entry)
	fun onShare(entry: Entry)
	fun onDownloadFolder(entry: Entry)
	fun onStartMove(entry: Entry)
	fun onPickColorTag(entry: Entry)

	fun onWriteNote()

	fun onLoadMore()

	fun onCopyDirectLink(entry: Entry)

	fun onNewFolder()

	fun onMoreOptions()

	fun onToggleFavorite(entry: Entry)

	fun onOpen(entry: Entry)

	fun onDownload(entry: Entry)

	fun onStartCopy(entry: Entry)

	fun onSendFile(entry: Entry)

	fun onUploadVideos()

	fun onAddFile()

	/**
	 * Unlike the other entry actions, this one receives AccountProperties instead of an Entry.
	 */
	fun showRenameDialog(entry: ch.penta.securebox.AccountProperties)
}
