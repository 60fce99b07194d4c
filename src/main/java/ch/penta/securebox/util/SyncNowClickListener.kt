package ch.penta.securebox.util

import android.content.Context
import android.view.View
import ch.penta.securebox.filelist.ListCallback

class SyncNowClickListener(
    context: Context,
    syncType: String,
    private val listener: ListCallback
) : View.OnClickListener {

    /**
     * Takes a nullable view and only calls the listener's onShowSortDialog.
     */
    override fun onClick(v: View?) {
        listener.onShowSortDialog()
    }
}
