/*
 * Handles the keyboard's Done action on the dialog's code field the same way a confirm click
 * would. The trimmed code reaches onConfirm only when it is not blank.
 */
package ch.penta.securebox.util

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView

import ch.penta.securebox.R.id as ViewIds

internal class CodeConfirmEditorActionListener(
    private val dialog: MaterialDialog,
    closeOnClick: Boolean,
    private val onConfirm: (String) -> Unit
) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
        // Only IME_ACTION_DONE is consumed; every other action returns false, so the framework
        // handles it as usual.
        return if(actionId == EditorInfo.IME_ACTION_DONE) {
            val codeText = dialog.getCustomView().findViewById<EditText>(ViewIds.dca_code_input)
            val code = codeText.text.toString().trim()
            if(!code.isBlank()) {
                dialog.dismiss()
                onConfirm(code)
            }
            // Returning true even for a blank code marks Done as handled while the dialog stays
            // open for another try.
            true
        } else {
            false
        }
    }
}
