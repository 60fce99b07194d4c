package ch.penta.securebox.util

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import c.a.a.d_2
import c.a.a.q.a

import ch.penta.securebox.ViewIds

internal class CodeConfirmEditorActionListener(
    private val dialog: d_2,
    closeOnClick: Boolean,
    private val onConfirm: (String) -> Unit
) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
        // Only the IME Done action is handled. Returning false for any other action leaves it to
        // default handling.
        return if(actionId == EditorInfo.IME_ACTION_DONE) {
            val codeText = a.c(dialog).findViewById<EditText>(ViewIds.dca_code_input)
            val code = codeText.text.toString().trim()
            if(!code.isBlank()) {
                dialog.dismiss()
                onConfirm(code)
            }
            // Done is consumed even when the code is blank, and the dialog then stays open.
            true
        } else {
            false
        }
    }
}
