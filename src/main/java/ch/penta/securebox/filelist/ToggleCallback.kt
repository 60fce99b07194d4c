/*
 * Reports the new checked state of a checkable control.
 */
package ch.penta.securebox.filelist

interface ToggleCallback {
	fun onCheckedChange(checked: Boolean)
}
