package ch.penta.securebox.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Click handler whose only action is dismissing the dialog it was given.
 */
class DismissCancelListener(private val dialog: MaterialDialog) : View.OnClickListener {
    override fun onClick(v: View) { dialog.dismiss() }
}
