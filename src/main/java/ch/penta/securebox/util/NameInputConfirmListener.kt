/*
 * Click handler for a name input dialog that reads the dialog_input field. If the trimmed text is
 * not blank, it closes the dialog and passes the text to onRenameTo.
 */
package ch.penta.securebox.util

import android.content.Context
import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.filelist.ListCallback

class NameInputConfirmListener(
    private val dialog: MaterialDialog,
    context: Context,
    initialValue: String,
    private val listener: ListCallback
) : View.OnClickListener {
    /**
     * Trims the input, so "  docs " reaches onRenameTo as "docs".
     */
    override fun onClick(v: View) {
        val input = dialog.findViewById<EditText>(ViewIds.dialog_input)
        val value = input.text.toString().trim()
        // Whitespace-only input leaves the dialog open and calls nothing, so the user can keep
        // typing.
        if (value.isNotBlank()) {
            dialog.dismiss()
            listener.onRenameTo(value)
        }
    }
}
