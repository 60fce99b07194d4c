package ch.penta.securebox.util

import android.view.View

import c.a.a.d_2

import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.retrofit.model.Entry

internal class EntryMoveClickListener(
    private val dialog: d_2,
    private val entry: Entry,
    private val actions: EntryActionCallback,
    showMove: Boolean,
    enableMove: Boolean
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Calls onMove with the entry fixed at construction, then dismisses the dialog.
        actions.onMove(entry)
        dialog.dismiss()
    }
}
