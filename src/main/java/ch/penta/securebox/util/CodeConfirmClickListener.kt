/*
 * Reads the code typed into the dialog's custom view when the view is clicked. It passes the code
 * on only if something other than whitespace remains after trimming.
 */
package ch.penta.securebox.util

import android.view.View
import android.widget.EditText

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView

import ch.penta.securebox.R.id as ViewIds

internal class CodeConfirmClickListener(
    private val dialog: MaterialDialog,
    closeOnClick: Boolean,
    private val onConfirm: (String) -> Unit
) : View.OnClickListener {
    override fun onClick(view: View) {
        val codeText = dialog.getCustomView().findViewById<EditText>(ViewIds.dca_code_input)
        val code = codeText.text.toString().trim()
        // A blank entry leaves the dialog open and calls nothing, so the user can retry; for
        // example, three spaces trim to an empty string.
        if(!code.isBlank()) {
            // Dismissal is requested before onConfirm runs, so the callback runs with the dialog
            // already closing.
            dialog.dismiss()
            onConfirm(code)
        }
    }
}
