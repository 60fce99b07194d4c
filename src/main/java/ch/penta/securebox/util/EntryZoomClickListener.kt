/*
 * Binds one dialog, one entry and one EntryActionCallback, and keeps no other state, so every
 * click hands the same entry to onStartMove.
 */
package ch.penta.securebox.util

import android.content.Context
import android.view.View

import com.afollestad.materialdialogs.MaterialDialog

import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.retrofit.model.Entry

internal class EntryZoomClickListener(private val dialog: MaterialDialog, private val entry: Entry, context: Context, showZoom: Boolean, enableZoom: Boolean, private val actions: EntryActionCallback) : View.OnClickListener {
    override fun onClick(view: View) {
        // Calls onStartMove with the entry fixed at construction, then dismisses the dialog.
        actions.onStartMove(entry)
        // Closing comes second, so if onStartMove throws, the dialog remains on screen.
        dialog.dismiss()
    }
}
