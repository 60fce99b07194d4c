package ch.penta.securebox.util

import android.view.View

import c.a.a.d_2

import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.retrofit.model.Entry

internal class EntryOpenClickListener(
    private val dialog: d_2,
    private val entry: Entry,
    private val actions: EntryActionCallback,
    enableOpen: Boolean,
    showOpen: Boolean
) : View.OnClickListener {
    /**
     * Runs the open action on the entry given at construction, then closes the dialog.
     */
    override fun onClick(view: View) {
        actions.onOpen(entry)
        dialog.dismiss()
    }
}
