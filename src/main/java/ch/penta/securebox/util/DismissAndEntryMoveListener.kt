package ch.penta.securebox.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.retrofit.model.Entry

class DismissAndEntryMoveListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    context: Context,
    isImageEntry: Boolean,
    checked: Boolean,
    private val listener: EntryActionCallback
) : View.OnClickListener {
    /**
     * onStartCopy runs while the dialog is still shown; dismissal waits until it returns.
     */
    override fun onClick(v: View) {
        listener.onStartCopy(entry)
        dialog.dismiss()
    }
}
