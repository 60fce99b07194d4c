/*
 * Reacts to a change on a checkbox in the share-permission dialog. When that box is cleared, the
 * share and sync boxes are cleared too. Then the state of all four boxes goes to onResult in the
 * order download, upload, share, sync.
 */
package ch.penta.securebox.util

import android.widget.CheckBox
import android.widget.CompoundButton

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView

import ch.penta.securebox.R.id as ViewIds

internal class SharePermissionOffListener(
    private val dialog: MaterialDialog,
    title: String,
    showOpen: Boolean,
    allowOpen: Boolean,
    showView: Boolean,
    allowView: Boolean,
    showSave: Boolean,
    allowSave: Boolean,
    private val onResult: (Boolean, Boolean, Boolean, Boolean) -> Unit
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // Checking the watched box changes nothing here; only the report below runs.
        if(!isChecked) {
            // setChecked(false) on a box already off fires no change event. On a box that was on,
            // it notifies that box's own listener, if any, before onResult here.
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_share).run {
                setChecked(false)
            }
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).run {
                setChecked(false)
            }
        }
        // Because the boxes are read after the clears, a clear event reports share and sync as
        // off, for example true, true, false, false when download and upload were on.
        onResult(
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked,
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked,
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked,
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked
        )
    }
}
