package ch.penta.securebox.util

import android.widget.CheckBox
import android.widget.CompoundButton

import c.a.a.d_2
import c.a.a.q.a

import ch.penta.securebox.ViewIds

internal class SharePermissionAllowListener(
    private val dialog: d_2,
    title: String,
    showOpen: Boolean,
    allowOpen: Boolean,
    showView: Boolean,
    allowView: Boolean,
    showSave: Boolean,
    allowSave: Boolean,
    private val onResult: (Boolean, Boolean, Boolean, Boolean) -> Unit
) : CompoundButton.OnCheckedChangeListener {
    /**
     * Checking this box forces download and upload on as well. Unchecking it touches no other box.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        if(isChecked) {
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_download).run {
                setChecked(true)
            }
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).run {
                setChecked(true)
            }
        }
        // Reports all four states on every toggle, read after the forced changes, in the order
        // download, upload, share, sync.
        onResult(
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked,
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked,
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked,
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked
        )
    }
}
