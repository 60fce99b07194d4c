package ch.penta.securebox.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import ch.penta.securebox.filelist.ListCallback

class DismissAndSyncListener(private val dialog: MaterialDialog, private val listener: ListCallback) : View.OnClickListener {
    /**
     * Dismisses before onConfirmDelete, so the listener acts with the dialog closed.
     */
    override fun onClick(v: View) {
        dialog.dismiss()
        listener.onConfirmDelete()
    }
}
