package ch.penta.securebox.filelist

interface NameCallback {
	fun onAddressSet(url: String)
	fun onNameSet(newName: String)
	/**
	 * Text may be null here; the address and name setters never receive null.
	 */
	fun onTextChanged(text: String?)
}
