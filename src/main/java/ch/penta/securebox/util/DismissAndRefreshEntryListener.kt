package ch.penta.securebox.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.retrofit.model.Entry

class DismissAndRefreshEntryListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    context: Context,
    isImageEntry: Boolean,
    checked: Boolean,
    private val listener: EntryActionCallback
) : View.OnClickListener {
    /**
     * Forwards to onDownload before dismissing; an exception from onDownload leaves the dialog open.
     */
    override fun onClick(v: View) {
        listener.onDownload(entry)
        dialog.dismiss()
    }
}
