/*
 * Reports a name the user has typed, or a separate action request.
 */
package ch.penta.securebox.filelist

interface InputCallback {

	fun onNameEntered(name: String)
	fun onAction()
}
