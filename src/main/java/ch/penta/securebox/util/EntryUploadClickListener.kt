package ch.penta.securebox.util

import android.content.Context
import android.view.View

import com.afollestad.materialdialogs.MaterialDialog

import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.retrofit.model.Entry

internal class EntryUploadClickListener(
    private val dialog: MaterialDialog,
    private val entry: Entry,
    context: Context,
    showUpload: Boolean,
    enableUpload: Boolean,
    private val actions: EntryActionCallback
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Calls onShowInfo with the entry fixed at construction, and only then dismisses the dialog.
        actions.onShowInfo(entry)
        dialog.dismiss()
    }
}
