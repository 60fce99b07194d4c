/*
 * Closes the dialog on click and then runs onCancel, so the cancel logic starts after dismissal
 * has been requested.
 */
package ch.penta.securebox.util

import android.content.Context
import android.view.View

import com.afollestad.materialdialogs.MaterialDialog

internal class DismissCallbackClickListener(
    private val dialog: MaterialDialog,
    context: Context,
    private val onConfirm: (String) -> Unit,
    private val onCancel: () -> Unit
) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
        onCancel()
    }
}
