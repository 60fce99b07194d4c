package ch.penta.securebox.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.retrofit.model.Entry

class DismissAndEntryRemoveListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    private val listener: EntryActionCallback,
    isDir: Boolean,
    isImage: Boolean
) : View.OnClickListener {
    /**
     * Calls onExport with the entry first; the dialog closes after onExport returns.
     */
    override fun onClick(v: View) {
        listener.onExport(entry)
        dialog.dismiss()
    }
}
