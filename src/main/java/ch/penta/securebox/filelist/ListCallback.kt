package ch.penta.securebox.filelist

import ch.penta.securebox.retrofit.model.Entry

interface ListCallback {

	fun onClear()
	fun onSelect(value: String)
	fun onDone()
	fun onItem(entry: Entry)
	fun onBack()
	fun onDismiss()
	fun onFilter(newText: String)
	fun onToggle(key: String, value: Boolean)
	fun doDocFilter()
	fun doMediaFilter()
	/**
	 * The only member that returns a value; the rest only notify.
	 */
	fun matches(key: String): Boolean
}
