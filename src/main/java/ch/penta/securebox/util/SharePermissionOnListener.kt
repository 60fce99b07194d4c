/*
 * Acts as the counterpart of SharePermissionOffListener. When the watched box turns on, download
 * and upload are ticked as well, and the whole set of four boxes is passed to onResult. Reporting
 * happens on every change, checked or not.
 */
package ch.penta.securebox.util

import android.widget.CheckBox
import android.widget.CompoundButton

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView

import ch.penta.securebox.R.id as ViewIds

internal class SharePermissionOnListener(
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
        // An uncheck event skips the forcing and only reports, so download and upload keep
        // whatever state they had.
        if(isChecked) {
            // Ticking a box that was off notifies any listener registered on it, before this
            // method continues.
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_download).run {
                setChecked(true)
            }
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).run {
                setChecked(true)
            }
        }
        // The four reads happen after the forced ticks in the order download, upload, share, sync.
        // For example, with share and sync off, a check event yields true, true, false, false.
        onResult(
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked,
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked,
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked,
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked
        )
    }
}
