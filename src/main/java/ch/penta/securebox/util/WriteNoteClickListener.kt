/*
 * Handles a click on the write-note action by closing the given MaterialDialog and then asking the
 * entry action callback to write a note.
 */
package ch.penta.securebox.util

import android.view.View

import com.afollestad.materialdialogs.MaterialDialog

import ch.penta.securebox.filelist.EntryActionCallback

internal class WriteNoteClickListener(
    private val dialog: MaterialDialog,
    private val actions: EntryActionCallback
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The dialog is dismissed before onWriteNote runs.
        dialog.dismiss()
        actions.onWriteNote()
    }
}
