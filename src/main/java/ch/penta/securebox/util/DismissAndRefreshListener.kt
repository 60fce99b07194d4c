package ch.penta.securebox.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import ch.penta.securebox.filelist.EntryActionCallback

class DismissAndRefreshListener(private val dialog: MaterialDialog, private val listener: EntryActionCallback) : View.OnClickListener {
    /**
     * Dismisses before onNewFolder, so it runs with the dialog already closed.
     */
    override fun onClick(v: View) {
        dialog.dismiss()
        listener.onNewFolder()
    }
}
