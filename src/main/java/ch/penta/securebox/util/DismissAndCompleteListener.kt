/*
 * Click handler that closes a dialog and then runs the supplied callback, so the callback sees it
 * dismissed.
 */
package ch.penta.securebox.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

class DismissAndCompleteListener(
    private val dialog: MaterialDialog,
    private val callback: () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
        callback()
    }
}
