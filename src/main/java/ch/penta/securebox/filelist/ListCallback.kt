/*
 * Receives commands from file-list dialogs and menus; createNote reports success as a Boolean,
 * while every other method returns nothing.
 */
package ch.penta.securebox.filelist

import ch.penta.securebox.retrofit.model.Entry

interface ListCallback {

	fun onUploadImages()
	fun onCreateFolder(value: String)
	fun onConfirmDelete()
	fun onItem(entry: Entry)
	fun onUploadVideos()
	fun onShowSortDialog()
	fun onRenameTo(newName: String)
	fun onAddOfflineFolder(key: String, value: Boolean)
	fun doDocFilter()
	fun doMediaFilter()
	fun createNote(name: String): Boolean
}
