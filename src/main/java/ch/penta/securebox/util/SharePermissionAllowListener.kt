/*
 * Reacts to a change on a checkbox in the share-permission dialog. When that box becomes checked,
 * the download and upload boxes are forced on. Then the state of all four boxes is reported
 * through onResult. Which box this listener watches is decided where it is registered;
 * compoundButton itself is not read.
 */
package ch.penta.securebox.util

import android.widget.CheckBox
import android.widget.CompoundButton

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView

import ch.penta.securebox.R.id as ViewIds

internal class SharePermissionAllowListener(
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
        // Unchecking clears nothing; only the report below runs, so download and upload keep their
        // current state.
        if(isChecked) {
            // Checking a box that was off also notifies any listener registered on that box,
            // before onResult below runs.
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_download).run {
                setChecked(true)
            }
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).run {
                setChecked(true)
            }
        }
        // Values are read after the forced changes, so a check event reports download and upload
        // as just set. The order is download, upload, share, sync.
        onResult(
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked,
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked,
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked,
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked
        )
    }
}
