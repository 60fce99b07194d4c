package ch.penta.securebox.util

import android.view.View

import com.afollestad.materialdialogs.MaterialDialog

import ch.penta.securebox.retrofit.model.Entry
import ch.penta.securebox.filelist.EntryActionCallback

/**
 * Click handler that passes the bound entry to onUploadToFolder and closes the dialog.
 */
internal class UnshareEntryClickListener (
    private val dialog: MaterialDialog,
    private val entry: Entry,
    private val callback: EntryActionCallback) :
    View.OnClickListener {

    override fun onClick(view: View) {
        // The callback runs before dismiss, while the dialog still exists.
        callback.onUploadToFolder(entry)
        dialog.dismiss()
    }
}
