package ch.penta.securebox.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.retrofit.model.Entry

class DismissAndEntryFavoriteListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    private val listener: EntryActionCallback,
    isAlbum: Boolean,
    isImage: Boolean
) : View.OnClickListener {
    /**
     * Forwards the entry to onDelete first; the dialog closes only after onDelete returns.
     */
    override fun onClick(v: View) {
        listener.onDelete(entry)
        dialog.dismiss()
    }
}
