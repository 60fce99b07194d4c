package ch.penta.securebox.util

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import ch.penta.securebox.filelist.EntryActionCallback

class DismissAndCallbackListener(
    private val dialog: MaterialDialog,
    private val listener: EntryActionCallback
) : View.OnClickListener {
    /**
     * Closes the dialog first, then asks the listener to take a picture.
     */
    override fun onClick(v: View) {
        dialog.dismiss()
        listener.onTakePicture()
    }
}
