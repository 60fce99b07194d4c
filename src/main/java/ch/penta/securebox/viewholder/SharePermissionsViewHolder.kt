/*
 * Binds the download, upload and view-only switches of a share row and reports all three states to
 * the share callback whenever one of them changes. Each bind clears the old listeners, sets the
 * checks from the share's flags or from the defaults, and then gives all three switches one shared
 * listener.
 */
package ch.penta.securebox.viewholder

import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.R
import ch.penta.securebox.filelist.ShareCallback

class SharePermissionsViewHolder(
	private val view: View,
	val callback: ShareCallback
) : RecyclerView.ViewHolder(
	view
) {

	/**
	 * A new share (editable) shows ShareFragment's starting permissions: download and upload on,
	 * view-only off. An existing share's four flags are read the way ShareFragment's
	 * getPermissionFlags writes them: upload-only means no download, a view-only flag means no
	 * upload, and the upload flag means view-only.
	 */
	fun bind(
		editable: Boolean,
		publicAccess: Int,
		publicUpload: Int,
		publicViewOnly: Int,
		publicUploadOnly: Int
	) {
		// Looked up on every bind; the listener below reads these same views when it fires, so it
		// always reports their current states.
		val download = view.findViewById<Switch>(R.id.share_permissions_download)
		val upload = view.findViewById<Switch>(R.id.share_permissions_upload)
		val viewOnly = view.findViewById<Switch>(R.id.share_permissions_view_only)
		// A recycled row keeps its earlier listeners, which would otherwise fire on the
		// assignments below.
		download.setOnCheckedChangeListener(null)
		upload.setOnCheckedChangeListener(null)
		viewOnly.setOnCheckedChangeListener(null)
		if (editable) {
			download.isChecked = true
			upload.isChecked = true
			viewOnly.isChecked = false
		} else {
			// publicAccess 1 with publicUploadOnly 0 shows download on; publicAccess 1 with
			// publicUploadOnly 1, or publicAccess 0, shows it off.
			download.isChecked = publicAccess == 1 && publicUploadOnly == 0
			upload.isChecked = publicViewOnly == 0
			// With publicViewOnly 1 and publicUpload 1, for example, upload shows off and
			// view-only shows on.
			viewOnly.isChecked = publicUpload == 1
		}
		// Set after the checks above, so binding sends nothing; any toggle sends all three states.
		val listener = { _: CompoundButton, _: Boolean ->
			callback.onPermissionsChanged(download.isChecked, upload.isChecked, viewOnly.isChecked)
		}
		download.setOnCheckedChangeListener(listener)
		upload.setOnCheckedChangeListener(listener)
		viewOnly.setOnCheckedChangeListener(listener)
	}
}
