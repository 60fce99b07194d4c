package ch.penta.securebox.util

import android.view.View

import com.afollestad.materialdialogs.MaterialDialog

import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.retrofit.model.Entry

internal class EntryMoveClickListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    private val actions: EntryActionCallback,
    showMove: Boolean,
    enableMove: Boolean
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Calls onStartCopy with the entry fixed at construction, then dismisses the dialog.
        actions.onStartCopy(entry)
        dialog.dismiss()
    }
}
