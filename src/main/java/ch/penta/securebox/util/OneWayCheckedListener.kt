/*
 * Checked-change handler for a sync type radio button: when its button becomes checked, it clears
 * the one-way button in the dialog's custom view.
 */
package ch.penta.securebox.util

import android.widget.CompoundButton
import android.widget.RadioButton
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import ch.penta.securebox.R.id as ViewIds

class OneWayCheckedListener(private val dialog: MaterialDialog) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(b: CompoundButton, checked: Boolean) {
        // Keeps the sync type options mutually exclusive.
        if (checked) {
            // Clearing a button reports checked as false, and this class acts only on true, so
            // clearing the other button cannot cause an endless back-and-forth.
            dialog.getCustomView().findViewById<RadioButton>(ViewIds.sync_type_dialog_one_way_button).isChecked = false
        }
    }
}
