package ch.penta.securebox.util

import android.view.View

import c.a.a.d_2

internal class DismissClickListener(
    private val dialog: d_2
) : View.OnClickListener {
    /**
     * Only closes the dialog, and no callback runs.
     */
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
