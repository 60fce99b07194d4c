package ch.penta.securebox.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.retrofit.model.Entry

class DismissAndEntryArchiveListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    context: Context,
    isImageEntry: Boolean,
    checked: Boolean,
    private val listener: EntryActionCallback
) : View.OnClickListener {
    /**
     * Calls onSendFile first; if it throws, dismiss is skipped and the dialog stays shown.
     */
    override fun onClick(v: View) {
        listener.onSendFile(entry)
        dialog.dismiss()
    }
}
