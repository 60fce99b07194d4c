package ch.penta.securebox.filelist

import ch.penta.securebox.retrofit.model.MetadataAttribute

interface MetadataCallback {
	fun onAttributeAdded(attr: MetadataAttribute)
	/**
	 * The set id may be null here; onAddSet always receives a non-null one.
	 */
	fun onRemoveSet(setId: String?)

	fun onAddSet(setId: String)
}
