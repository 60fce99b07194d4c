package ch.penta.securebox.util

import android.view.View

import c.a.a.d_2

internal class DismissClickListener5(
    private val dialog: d_2
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Only closes the dialog, and no callback runs.
        dialog.dismiss()
    }
}
