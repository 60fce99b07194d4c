package ch.penta.securebox.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.retrofit.model.Entry

class DismissAndEntryRenameListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    private val listener: EntryActionCallback,
    isDir: Boolean,
    isImage: Boolean
) : View.OnClickListener {
    /**
     * Calls onStartMove before dismissing, so a throw from onStartMove leaves the dialog open.
     */
    override fun onClick(v: View) {
        listener.onStartMove(entry)
        dialog.dismiss()
    }
}
