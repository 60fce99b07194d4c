package ch.penta.securebox.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.retrofit.model.Entry

class DismissAndEntryHideListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    private val listener: EntryActionCallback,
    isDir: Boolean,
    isImage: Boolean
) : View.OnClickListener {
    /**
     * Forwards to onShowInfo before dismissing; if onShowInfo throws, the dialog stays open.
     */
    override fun onClick(v: View) {
        listener.onShowInfo(entry)
        dialog.dismiss()
    }
}
