/*
 * Routes upload and download notification button broadcasts to TransferManager by matching the
 * intent's action string. Upload try-again and resume both call retryUpload, download resume and
 * try-again both call resumeDownload, and the pause actions only show a paused notification.
 */
package ch.penta.securebox.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ch.penta.securebox.util.TransferManager

class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent, or an action not listed here, matches no branch and there is no else
        // branch, so nothing happens.
        when (intent?.action) {
            "NOTIFICATION_UPLOAD_ACTION_TRY_AGAIN" -> TransferManager.retryUpload(context!!)
            "NOTIFICATION_UPLOAD_ACTION_PAUSE" -> TransferManager.showUploadPausedNotification(context!!)
            "NOTIFICATION_UPLOAD_ACTION_CANCEL" -> TransferManager.cancelUpload(context!!)
            "NOTIFICATION_UPLOAD_ACTION_RESUME" -> TransferManager.retryUpload(context!!)
            "NOTIFICATION_DOWNLOAD_ACTION_PAUSE" -> TransferManager.showDownloadPausedNotification(context!!)
            "NOTIFICATION_DOWNLOAD_ACTION_CANCEL" -> TransferManager.cancelDownload(context!!)
            "NOTIFICATION_DOWNLOAD_ACTION_RESUME" -> TransferManager.resumeDownload(context!!)
            "NOTIFICATION_DOWNLOAD_ACTION_TRY_AGAIN" -> TransferManager.resumeDownload(context!!)
        }
    }
}
