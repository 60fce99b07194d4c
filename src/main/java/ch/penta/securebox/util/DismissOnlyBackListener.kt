package ch.penta.securebox.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Click handler that just dismisses its dialog and calls nothing else.
 */
class DismissOnlyBackListener(private val dialog: MaterialDialog) : View.OnClickListener {
    override fun onClick(v: View) { dialog.dismiss() }
}
