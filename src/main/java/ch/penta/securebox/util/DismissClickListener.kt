/*
 * Closes the given dialog on any click on the view it is attached to, with no further action.
 */
package ch.penta.securebox.util

import android.view.View

import com.afollestad.materialdialogs.MaterialDialog

internal class DismissClickListener(
    private val dialog: MaterialDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
