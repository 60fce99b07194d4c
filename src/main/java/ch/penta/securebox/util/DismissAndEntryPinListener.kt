/*
 * Click handler that passes its entry to onCopyDirectLink on the EntryActionCallback, then
 * dismisses the dialog.
 */
package ch.penta.securebox.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.retrofit.model.Entry

/**
 * Keeps the dialog, the entry and the callback as properties, so each click acts on the same entry
 * and dialog.
 */
class DismissAndEntryPinListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    context: Context,
    isImageEntry: Boolean,
    checked: Boolean,
    private val listener: EntryActionCallback
) : View.OnClickListener {
    /**
     * Calls onCopyDirectLink before dismissing; the dialog stays open if onCopyDirectLink throws.
     */
    override fun onClick(v: View) {
        listener.onCopyDirectLink(entry)
        dialog.dismiss()
    }
}
