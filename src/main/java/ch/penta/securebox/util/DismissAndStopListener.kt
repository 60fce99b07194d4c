/*
 * Click handler whose every click dismisses the dialog and afterwards runs the supplied callback.
 */
package ch.penta.securebox.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

class DismissAndStopListener(
    private val dialog: MaterialDialog,
    private val callback: () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
        callback()
    }
}
