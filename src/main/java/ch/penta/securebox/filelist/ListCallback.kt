package ch.penta.securebox.filelist

import ch.penta.securebox.retrofit.model.Entry

interface ListCallback {

	fun onUploadImages()
	fun onSelect(value: String)
	fun onDone()
	fun onItem(entry: Entry)
	fun onUploadVideos()
	fun onShowSortDialog()
	fun onRenameTo(newName: String)
	fun onToggle(key: String, value: Boolean)
	fun doDocFilter()
	fun doMediaFilter()
	/**
	 * The only member that returns a value; the rest only notify.
	 */
	fun createNote(name: String): Boolean
}
