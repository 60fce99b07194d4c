/*
 * Binds one dialog, one entry and one EntryActionCallback, and keeps no other state, so every
 * click reaches onToggleFavorite with the same entry reference.
 */
package ch.penta.securebox.util

import android.view.View

import com.afollestad.materialdialogs.MaterialDialog

import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.retrofit.model.Entry

internal class EntryWatchClickListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    private val actions: EntryActionCallback,
    showWatch: Boolean,
    enableWatch: Boolean
) : View.OnClickListener {
    /**
     * Calls onToggleFavorite with the entry fixed at construction, then dismisses the dialog.
     */
    override fun onClick(view: View) {
        actions.onToggleFavorite(entry)
        // Dismissal waits for onToggleFavorite to return, so an exception there leaves the dialog
        // showing.
        dialog.dismiss()
    }
}
