package ch.penta.securebox.util

import android.content.Context
import android.view.View
import android.widget.EditText

import com.afollestad.materialdialogs.MaterialDialog

import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.filelist.ListCallback

internal class ListMatchConfirmClickListener(
    private val dialog: MaterialDialog,
    context: Context,
    private val listActions: ListCallback
) : View.OnClickListener {
    override fun onClick(view: View) {
        val inputText = dialog.findViewById<EditText>(ViewIds.dialog_input)
        val filter = inputText.text.toString().trim()
        // Blank input is ignored and the dialog stays open.
        if(filter.isBlank()) {
            return
        }
        // The dialog closes only when the note is created. Otherwise it stays open for another try.
        if(listActions.createNote(filter)) {
            dialog.dismiss()
        }
    }
}
