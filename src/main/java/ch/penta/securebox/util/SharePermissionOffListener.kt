package ch.penta.securebox.util

import android.widget.CheckBox
import android.widget.CompoundButton

import c.a.a.d_2
import c.a.a.q.a

import ch.penta.securebox.ViewIds

internal class SharePermissionOffListener(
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
     * Unchecking this box also clears share and sync. Checking it changes no other box.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        if(!isChecked) {
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_share).run {
                setChecked(false)
            }
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).run {
                setChecked(false)
            }
        }
        // Reports all four boxes on every toggle, read after those changes, in the order download,
        // upload, share, sync.
        onResult(
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_download).isChecked,
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_upload).isChecked,
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_share).isChecked,
            a.c(dialog).findViewById<CheckBox>(ViewIds.share_permission_dialog_sync).isChecked
        )
    }
}
