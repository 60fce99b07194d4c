package ch.penta.securebox.util

import android.view.View

import c.a.a.d_2

import ch.penta.securebox.filelist.ListCallback

internal class ListClearClickListener(
    private val dialog: d_2,
    private val listActions: ListCallback
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The dialog is dismissed before the list is asked to clear.
        dialog.dismiss()
        listActions.onClear()
    }
}
