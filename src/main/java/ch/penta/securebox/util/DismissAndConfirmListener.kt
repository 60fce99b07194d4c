/*
 * Click handler that dismisses the dialog first and then invokes the given callback.
 */
package ch.penta.securebox.util

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

class DismissAndConfirmListener(
    private val dialog: MaterialDialog,
    context: Context,
    private val callback: () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Dismissing first means the callback runs after the dialog is already closed.
        dialog.dismiss()
        callback()
    }
}
