/*
 * Reports a changed selection as a list of strings, and separately a changed count.
 */
package ch.penta.securebox.filelist

interface SelectionCallback {
	fun onSelectionChanged(selected: List<String>)
	fun onCountChanged(count: Int)
}
