/*
 * Holds the share password field of a list row and passes every text change to the share callback
 * through one TextWatcher, attached when the holder is built. bind detaches that watcher while it
 * fills in a stored password, so only user typing and showPassword reach onPasswordChanged.
 */
package ch.penta.securebox.viewholder

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.R
import ch.penta.securebox.filelist.ShareCallback

class SharePasswordFieldViewHolder(
	private val view: View,
	val callback: ShareCallback
) : RecyclerView.ViewHolder(
	view
) {

	private val passwordField = view.findViewById<EditText>(R.id.share_password_field)

	/**
	 * Every edit, typed or set by showPassword, hands the new password to the callback.
	 */
	private val watcher = object : TextWatcher {
		override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
		override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
		override fun afterTextChanged(s: Editable?) {
			// s is nullable; Kotlin's toString on a null receiver gives the text "null", so the
			// callback always gets a non-null string.
			callback.onPasswordChanged(s.toString())
		}
	}

	init {
		passwordField.addTextChangedListener(watcher)
	}

	/**
	 * Shows the stored password without reporting it as an edit.
	 */
	fun bind(password: String) {
		passwordField.removeTextChangedListener(watcher)
		passwordField.setText(password)
		passwordField.addTextChangedListener(watcher)
	}

	fun showPassword(password: String?) {
		// The watcher stays attached here, so this text is forwarded as an edit; a null password
		// leaves the field empty.
		passwordField.setText(password)
	}
}
