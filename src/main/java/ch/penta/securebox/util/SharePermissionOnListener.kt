package ch.penta.securebox.util

import android.widget.CheckBox
import android.widget.CompoundButton

import c.a.a.d_2
import c.a.a.q.a

import ch.penta.securebox.ViewIds

internal class SharePermissionOnListener(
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
     * Checking this box also checks download and upload. Unchecking it leaves the other boxes as
     * they are.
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
        // All four states go to onResult on every toggle, read after those changes, in the order
        // download, upload, share, sync.
        onResult(
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked,
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked,
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked,
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked
        )
    }
}
