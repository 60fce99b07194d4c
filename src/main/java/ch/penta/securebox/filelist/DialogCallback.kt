/*
 * Receives a dialog's confirmation, or a result tagged by its request code.
 */
package ch.penta.securebox.filelist

interface DialogCallback {

	fun onConfirm(title: String?, message: String, encryption: Boolean)
	fun onResult(requestCode: Int, result: String)
}
