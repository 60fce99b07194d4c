/*
 * Click handler that dismisses the dialog and then invokes the supplied callback with no
 * arguments.
 */
package ch.penta.securebox.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

class DismissAndUnitCallbackListener(
    private val dialog: MaterialDialog,
    private val callback: () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
        callback()
    }
}
