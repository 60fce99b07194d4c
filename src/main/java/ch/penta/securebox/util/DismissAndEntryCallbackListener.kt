/*
 * Click handler that hands its stored entry to the EntryActionCallback's onOpenWith and closes the
 * dialog afterward.
 */
package ch.penta.securebox.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.retrofit.model.Entry

/**
 * Holds the dialog to close, the entry to act on and the callback that receives that entry on
 * every click.
 */
class DismissAndEntryCallbackListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    context: Context,
    isImageEntry: Boolean,
    checked: Boolean,
    private val listener: EntryActionCallback
) : View.OnClickListener {
    /**
     * Calls onOpenWith before dismissing, so if onOpenWith throws, the dialog stays open.
     */
    override fun onClick(v: View) {
        listener.onOpenWith(entry)
        dialog.dismiss()
    }
}
