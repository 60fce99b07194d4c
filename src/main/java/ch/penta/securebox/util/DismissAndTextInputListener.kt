/*
 * Click handler that reads the dialog_input text field and trims it. Only when the text is
 * non-blank does it dismiss the dialog and pass the text to the callback.
 */
package ch.penta.securebox.util

import android.content.Context
import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import ch.penta.securebox.R.id as ViewIds

class DismissAndTextInputListener(
    private val dialog: MaterialDialog,
    context: Context,
    initialValue: String,
    private val callback: (String) -> Unit
) : View.OnClickListener {
    override fun onClick(v: View) {
        val input = dialog.findViewById<EditText>(ViewIds.dialog_input)
        val value = input.text.toString().trim()
        // Blank or whitespace-only input does nothing and the dialog stays open, while " a "
        // reaches the callback as "a".
        if (value.isNotBlank()) {
            dialog.dismiss()
            callback(value)
        }
    }
}
