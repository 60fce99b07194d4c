package ch.penta.securebox.util

import android.view.View

import com.afollestad.materialdialogs.MaterialDialog

import ch.penta.securebox.filelist.ListCallback

internal class ListBackClickListener(private val dialog: MaterialDialog, private val listActions: ListCallback) : View.OnClickListener {
    override fun onClick(view: View) {
        // The dialog is dismissed before the video upload starts.
        dialog.dismiss()
        listActions.onUploadVideos()
    }
}
