/*
 * Click handler that closes the dialog, then calls the given no-argument callback once per click.
 */
package ch.penta.securebox.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

class DismissAndFinishListener(
    private val dialog: MaterialDialog,
    private val callback: () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
        callback()
    }
}
