package ch.penta.securebox.util

import android.view.View
import android.widget.EditText

import c.a.a.d_2
import c.a.a.q.a

import ch.penta.securebox.ViewIds

internal class CodeConfirmClickListener(
    private val dialog: d_2,
    closeOnClick: Boolean,
    private val onConfirm: (String) -> Unit
) : View.OnClickListener {
    override fun onClick(view: View) {
        val codeText = a.c(dialog).findViewById<EditText>(ViewIds.dca_code_input)
        // Whitespace is trimmed before both the blank check and onConfirm.
        val code = codeText.text.toString().trim()
        // A blank code does nothing and keeps the dialog open.
        if(!code.isBlank()) {
            dialog.dismiss()
            onConfirm(code)
        }
    }
}
