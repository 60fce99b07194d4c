package ch.penta.securebox.util

import android.widget.CompoundButton
import com.afollestad.materialdialogs.MaterialDialog
import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.retrofit.model.Entry

class EntryCheckedDismissListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    private val listener: EntryActionCallback,
    isDir: Boolean,
    isImage: Boolean
) : CompoundButton.OnCheckedChangeListener {
    /**
     * Fires on both check and uncheck; onSetOfflineSync gets the new state and the dialog closes either way.
     */
    override fun onCheckedChanged(b: CompoundButton, checked: Boolean) {
        listener.onSetOfflineSync(entry, checked)
        dialog.dismiss()
    }
}
