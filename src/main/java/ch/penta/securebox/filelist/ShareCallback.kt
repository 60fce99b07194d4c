package ch.penta.securebox.filelist

import ch.penta.securebox.retrofit.model.Group
import ch.penta.securebox.retrofit.model.User

interface ShareCallback {

	/**
	 * ShareTypeViewHolder sends 9001 or 9002 here, not a tab index.
	 */
	fun onTabChanged(position: Int)
	fun onPermissionsChanged(canRead: Boolean, canWrite: Boolean, canShare: Boolean)
	fun onEmailChanged(address: String)
	fun onPublicChanged(isChecked: Boolean)
	fun onPermissionChanged(key: String, value: Boolean)
	fun onGroupSelected(group: Group)

	fun onCancel()
	fun onUserRemoved(user: User)
	fun onSave()
	fun onGroupRemoved(group: Group)

	/**
	 * A row click lands here; the remove icon calls onUserRemoved instead.
	 */
	fun onUserClicked(user: User)
	fun onGroupClicked(group: Group)
}
