/*
 * Handles a checkbox that the share and sync permissions depend on. Unchecking it also clears
 * those two boxes, and each change reports the current download, upload, share and sync states to
 * the callback in that order.
 */
package ch.penta.securebox.util

import android.widget.CheckBox
import android.widget.CompoundButton

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView

import ch.penta.securebox.R.id as ViewIds

internal class SharePermissionDependentListener (
    private val dialog: MaterialDialog,
    private val callback: (Boolean, Boolean, Boolean, Boolean) -> Unit) :
    CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Checking the box changes no other box. Unchecking clears share and sync, which fires any
        // listeners set on them.
        if (!isChecked) {
            dialog.getCustomView()
                .findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked = false
            dialog.getCustomView()
                .findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked = false
        }
        // Reads the boxes after the forced changes, so the callback sees share and sync already
        // false.
        callback(
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked,
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked,
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked,
            dialog.getCustomView().findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked
        )
    }
}
