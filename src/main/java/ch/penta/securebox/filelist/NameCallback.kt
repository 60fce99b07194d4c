package ch.penta.securebox.filelist

interface NameCallback {
	fun onPromoteVersion(fileId: String)
	fun onDownloadVersion(fileId: String)
	/**
	 * The file id may be null here; the promote and download callbacks never receive null.
	 */
	fun onDeleteVersion(fileId: String?)
}
