/*
 * Binds the row's switch that turns password protection of a share on or off, and sends only the
 * user's toggles to the share callback.
 */
package ch.penta.securebox.viewholder

import android.view.View
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.R
import ch.penta.securebox.filelist.ShareCallback

class SharePasswordSwitchViewHolder(
	private val view: View,
	val callback: ShareCallback
) : RecyclerView.ViewHolder(
	view
) {

	/**
	 * checked shows whether the share is password protected. The switch stays usable whatever
	 * passwordEnabled says (ShareFragment fills it with its directory flag), so files and folders
	 * can both be protected.
	 */
	fun bind(checked: Boolean, @Suppress("UNUSED_PARAMETER") passwordEnabled: Boolean) {
		// The switch is looked up on every bind because the holder keeps no reference to it.
		val passwordSwitch = view.findViewById<Switch>(R.id.share_password_switch)
		// A recycled row still has the listener from its earlier bind, which would fire on the
		// assignment below.
		passwordSwitch.setOnCheckedChangeListener(null)
		passwordSwitch.isChecked = checked
		// Set after the check above, so binding does not add or remove the password row.
		passwordSwitch.setOnCheckedChangeListener { _, isChecked ->
			callback.onPasswordProtectedChanged(isChecked)
		}
	}
}
