/*
 * Confirm-button listener for a MaterialDialog with a text field: it reads dialog_input, and only
 * a non-blank trimmed name closes the dialog and is passed to onConfirm.
 */
package ch.penta.securebox.util

import android.content.Context
import android.view.View
import android.widget.EditText

import com.afollestad.materialdialogs.MaterialDialog

import ch.penta.securebox.R.id as ViewIds

internal class InputConfirmNoCancelClickListener(
    private val dialog: MaterialDialog,
    context: Context,
    private val onConfirm: (String) -> Unit
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Looked up on every click, so the dialog's layout must contain dialog_input.
        val inputText = dialog.findViewById<EditText>(ViewIds.dialog_input)
        // Trimmed, so "  a.txt " reaches onConfirm as "a.txt".
        val filename = inputText.text.toString().trim()
        // Blank input returns early, keeping the dialog open.
        if(filename.isBlank()) {
            return
        }
        dialog.dismiss()
        onConfirm(filename)
    }
}
