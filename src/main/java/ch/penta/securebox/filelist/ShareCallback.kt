/*
 * Carries the edits made on the share screen: the tab choice, permission and password settings,
 * and adding, removing or tapping users and groups. The share view holders call into it.
 */
package ch.penta.securebox.filelist

import ch.penta.securebox.retrofit.model.Group
import ch.penta.securebox.retrofit.model.User

interface ShareCallback {

	fun onTabChanged(id: Int)
	fun onPermissionsChanged(download: Boolean, upload: Boolean, viewOnly: Boolean)
	fun onPasswordChanged(password: String)
	fun onPasswordProtectedChanged(isProtected: Boolean)
	fun onUserAdded(email: String, fromProfileList: Boolean)
	fun onGroupRemoved(group: Group)

	fun onAddUserClicked()
	fun onUserRemoved(user: User)
	fun onAddGroupClicked()
	fun onGroupAdded(group: Group)

	fun onUserClicked(user: User)
	fun onGroupClicked(group: Group)
}
