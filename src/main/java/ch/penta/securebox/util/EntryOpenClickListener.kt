/*
 * Forwards a click to onOpen for the entry bound at construction, then closes the dialog.
 */
package ch.penta.securebox.util

import android.view.View

import com.afollestad.materialdialogs.MaterialDialog

import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.retrofit.model.Entry

internal class EntryOpenClickListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    private val actions: EntryActionCallback,
    enableOpen: Boolean,
    showOpen: Boolean
) : View.OnClickListener {
    override fun onClick(view: View) {
        actions.onOpen(entry)
        // Dismissal follows onOpen, so if onOpen throws, the dialog stays open.
        dialog.dismiss()
    }
}
