package ch.penta.securebox.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Click handler whose single effect on each click is dismissing its dialog.
 */
class DismissOnlyConfirmListener(private val dialog: MaterialDialog) : View.OnClickListener {
    override fun onClick(v: View) { dialog.dismiss() }
}
