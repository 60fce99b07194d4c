package ch.penta.securebox.filelist

import ch.penta.securebox.retrofit.model.MetadataAttribute

interface MetadataCallback {
	fun onAttributeAdded(attr: MetadataAttribute)
	/**
	 * The value may be null; onKeyChanged always receives a non-null key.
	 */
	fun onValueChanged(value: String?)

	fun onKeyChanged(key: String)
}
