package ch.penta.securebox.util

import android.content.Context
import android.view.View

import c.a.a.d_2

import ch.penta.securebox.filelist.EntryActionCallback
import ch.penta.securebox.retrofit.model.Entry

internal class EntryUploadDismissClickListener(
    private val dialog: d_2,
    private val entry: Entry,
    context: Context,
    showUpload: Boolean,
    enableUpload: Boolean,
    private val actions: EntryActionCallback
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Unlike EntryUploadClickListener, this closes the dialog before onUpload runs.
        dialog.dismiss()
        actions.onUpload(entry)
    }
}
