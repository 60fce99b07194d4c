/*
 * Click handler for the sync type dialog: it closes the dialog and reads the two-way radio button
 * from the dialog's custom view. It then passes the stored sync type and that button's checked
 * state to onAddOfflineFolder.
 */
package ch.penta.securebox.util

import android.content.Context
import android.view.View
import android.widget.RadioButton
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.filelist.ListCallback

class DismissAndSyncTypeListener(
    private val dialog: MaterialDialog,
    context: Context,
    private val syncType: String,
    private val listener: ListCallback
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The radio button is looked up after this call, so the custom view must still be
        // reachable from the dismissed dialog.
        dialog.dismiss()
        // Passes whether the two-way option was chosen.
        val rb = dialog.getCustomView().findViewById<RadioButton>(ViewIds.sync_type_dialog_two_way_button)
        listener.onAddOfflineFolder(syncType, rb.isChecked)
    }
}
