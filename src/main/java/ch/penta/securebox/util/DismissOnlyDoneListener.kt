package ch.penta.securebox.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Click handler that dismisses the stored dialog and does nothing more.
 */
class DismissOnlyDoneListener(private val dialog: MaterialDialog) : View.OnClickListener {
    override fun onClick(v: View) { dialog.dismiss() }
}
