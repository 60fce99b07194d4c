/*
 * Click handler that empties the shared file entry list held by AppState, then closes the dialog.
 */
package ch.penta.securebox.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import ch.penta.securebox.AppState

class DismissAndClearSessionListener(private val dialog: MaterialDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        AppState.getInstance().fileEntries.clear()
        dialog.dismiss()
    }
}
