/*
 * Click handler for an entry action that forwards the held entry to the callback's onOpen, then
 * dismisses the dialog.
 */
package ch.penta.securebox.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.retrofit.model.Entry

class DismissAndEntryActionListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    context: Context,
    isImageEntry: Boolean,
    checked: Boolean,
    private val listener: EntryActionCallback
) : View.OnClickListener {
    override fun onClick(v: View) {
        // onOpen runs first, so if it throws, the dismiss below is skipped and the dialog stays
        // shown.
        listener.onOpen(entry)
        dialog.dismiss()
    }
}
