package ch.penta.securebox.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.retrofit.model.Entry

class DismissAndEntryLockListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    private val listener: EntryActionCallback,
    isDir: Boolean,
    isImage: Boolean
) : View.OnClickListener {
    /**
     * Calls onShare while the dialog is showing; it is dismissed once onShare returns.
     */
    override fun onClick(v: View) {
        listener.onShare(entry)
        dialog.dismiss()
    }
}
