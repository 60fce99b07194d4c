package ch.penta.securebox.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.retrofit.model.Entry

class DismissAndEntryDeleteListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    context: Context,
    isImageEntry: Boolean,
    checked: Boolean,
    private val listener: EntryActionCallback
) : View.OnClickListener {
    /**
     * Forwards to onToggleFavorite while the dialog is still up; dismissal follows the callback's return.
     */
    override fun onClick(v: View) {
        listener.onToggleFavorite(entry)
        dialog.dismiss()
    }
}
