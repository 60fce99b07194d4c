package ch.penta.securebox.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Click handler that closes the held dialog and performs no other action.
 */
class DismissOnlyCancelListener(private val dialog: MaterialDialog) : View.OnClickListener {
    override fun onClick(v: View) { dialog.dismiss() }
}
