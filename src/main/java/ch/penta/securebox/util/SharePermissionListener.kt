/*
 * Keeps the view permission on: whenever the attached box is unchecked, the view checkbox is
 * forced back to checked. Then the four other permission states go to the callback in the order
 * download, upload, share, sync.
 */
package ch.penta.securebox.util

import android.widget.CheckBox
import android.widget.CompoundButton

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView

import ch.penta.securebox.R.id as ViewIds

internal class SharePermissionListener (
    private val dialog: MaterialDialog,
    private val callback: (Boolean, Boolean, Boolean, Boolean) -> Unit) :
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (!isChecked) {
            val checkBox = dialog.getCustomView()
                .findViewById<CheckBox>(ViewIds.share_permission_dialog_view)
            // Setting this box fires any listener set on it if its state changes.
            checkBox.isChecked = true
        }
        // The view box's state is never passed on.
        callback(
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked,
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked,
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked,
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked
        )
    }
}
