/*
 * Passes the address typed into the add-assignee dialog to the share fragment when the keyboard's
 * send action fires, as a typed entry rather than one picked from the profile list.
 */
package ch.penta.securebox.fragment

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView

import ch.penta.securebox.R.id as ViewIds

class AssigneeEditorListener(private val dialog: MaterialDialog, private val fragment: ShareFragment) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        val textView = dialog.getCustomView().findViewById<EditText>(ViewIds.share_add_assignee_dialog_text)
        val input = textView.text.toString()

        // Blank input and every other action return false, so the system handles the key as usual.
        if (actionId == EditorInfo.IME_ACTION_SEND && !input.isBlank()) {
            fragment.onUserAdded(input, false)
            return true
        }

        return false
    }
}
