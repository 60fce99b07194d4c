package ch.penta.securebox.util

import android.view.View

import c.a.a.d_2

import ch.penta.securebox.filelist.ListCallback

internal class ListBackClickListener(private val dialog: d_2, private val listActions: ListCallback) : View.OnClickListener {
    override fun onClick(view: View) {
        // The dialog is dismissed before the list's back action runs.
        dialog.dismiss()
        listActions.onBack()
    }
}
