package ch.penta.securebox.util

import android.view.View

import com.afollestad.materialdialogs.MaterialDialog

internal class DismissClickListener3(
    private val dialog: MaterialDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Only closes the dialog, and no callback runs.
        dialog.dismiss()
    }
}
