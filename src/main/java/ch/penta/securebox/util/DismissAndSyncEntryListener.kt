/*
 * Click handler that dismisses the dialog, then passes its stored entry to the ListCallback's
 * onItem.
 */
package ch.penta.securebox.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import ch.penta.securebox.filelist.ListCallback
import ch.penta.securebox.retrofit.model.Entry

class DismissAndSyncEntryListener(
    private val dialog: MaterialDialog,
    private val listener: ListCallback,
    private val entry: Entry
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Dismissing first means onItem runs with the dialog already closed.
        dialog.dismiss()
        listener.onItem(entry)
    }
}
