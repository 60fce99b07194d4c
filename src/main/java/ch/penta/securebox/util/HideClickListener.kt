package ch.penta.securebox.util

import android.view.View

import c.a.a.d_2

import ch.penta.securebox.filelist.EntryActionCallback

internal class HideClickListener(
    private val dialog: d_2,
    private val actions: EntryActionCallback
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The dialog is dismissed before onHide runs.
        dialog.dismiss()
        actions.onHide()
    }
}
