/*
 * On click, reads the dialog's input field. If it holds non-blank text, the listener closes the
 * dialog and asks ListCallback to create a folder with that name.
 */
package ch.penta.securebox.util

import android.content.Context
import android.view.View
import android.widget.EditText

import com.afollestad.materialdialogs.MaterialDialog

import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.filelist.ListCallback

internal class ListSelectClickListener(
    private val dialog: MaterialDialog,
    context: Context,
    private val listActions: ListCallback
) : View.OnClickListener {
    override fun onClick(view: View) {
        val inputText = dialog.findViewById<EditText>(ViewIds.dialog_input)
        // The filter is trimmed, so surrounding spaces never reach onCreateFolder.
        val filter = inputText.text.toString().trim()
        // Blank input returns before dismissal, so the dialog stays open and no folder is
        // requested.
        if(filter.isBlank()) {
            return
        }
        // Dismissal is requested before onCreateFolder runs.
        dialog.dismiss()
        listActions.onCreateFolder(filter)
    }
}
