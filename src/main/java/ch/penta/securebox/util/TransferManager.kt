/*
 * Runs one download queue and one upload queue at a time from process-wide state, and keeps one
 * status notification up to date for each direction. The download entry points choose a target
 * folder, fill downloadStack, post the progress notification and start a request for the popped
 * top entry. A successful response only hands the body to FileDownloadTask; nothing in this object
 * pops the next entry. Uploads chain themselves: each successful response posts a notification,
 * then pops the next File and calls uploadFile again. Pause, resume, cancel and retry all act on
 * the current call, entry or file kept in fields, so they refer to whichever transfer last set
 * those fields.
 */
package ch.penta.securebox.util

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import ch.penta.securebox.AppState
import ch.penta.securebox.R
import ch.penta.securebox.filelist.PathListener
import ch.penta.securebox.offline.FileDownloadTask
import ch.penta.securebox.receiver.NotificationReceiver
import ch.penta.securebox.retrofit.model.Entry
import okhttp3.ResponseBody
import java.io.File
import java.lang.ref.WeakReference
import java.util.Stack
import ch.penta.securebox.util.PathUtils.*
import ch.penta.securebox.util.ServiceRequests.*
import timber.log.Timber

/**
 * A singleton, so every field is shared by all callers in the process. Starting a new batch clears
 * the matching stack and cancel flag. The byte and file counters change only when the progress
 * notifications post.
 */
object TransferManager {

    /**
     * Only read in this object: when the download queue is empty, showDownloadNotification opens
     * the path on top. It is never pushed or cleared here, so a peek on an empty stack throws
     * EmptyStackException.
     */
    @JvmField var completedPaths: Stack<String> = Stack()
    /**
     * Holds the entries still waiting. The entry being fetched has already been popped into
     * currentEntry, so downloadEntryCount minus downloadStack.size counts it as in progress: with
     * 5 queued and 1 popped, size is 4 and progress is 1 of 5.
     */
    @JvmField var downloadStack: Stack<Entry> = Stack()
    /**
     * Files are pushed in list order, so pop returns the last path first: for [a, b, c], c uploads
     * first, then b, then a.
     */
    @JvmField var uploadStack: Stack<File> = Stack()
    /**
     * Kept so that cancelDownload and the pause notification can abort the request in flight, and
     * so isDownloadCancelled can ask it whether it was cancelled.
     */
    private var downloadCall: retrofit2.Call<ResponseBody?>? = null
    private var uploadCall: retrofit2.Call<String?>? = null
    /**
     * Starts as an empty Entry(), so reading fullsize in the paused notification needs no null
     * check before any download has begun.
     */
    private var currentEntry: Entry = Entry()
    // Set while the current download is an older version, so resume fetches that same version.
    private var currentVersionId: String? = null
    /**
     * Reset to the first entry's size by showDownloadProgressNotification.
     * showDownloadNotification then adds the size of each new top of the stack, and the total is
     * shown as the size text.
     */
    @JvmField var downloadedBytes: Long = 0
    /**
     * The batch size, set only by showDownloadProgressNotification. It is the maximum of every
     * download progress bar and the count in the plural subtitle.
     */
    @JvmField var downloadEntryCount: Int = 0
    /**
     * The upload batch size, set only by showUploadProgressNotification and used as the maximum
     * for every upload progress bar.
     */
    @JvmField var uploadFileCount: Int = 0
    /**
     * Kept so that retryUpload can resend to the same folder.
     */
    @JvmField var destinationPath: String? = null
    @JvmField var downloadFolder: String? = null
    /**
     * Used by resumeDownload for non-versioned entries. It is also stored for versioned downloads,
     * although that path does not read it.
     */
    private var downloadBaseUrl: String? = null
    /**
     * Used only by retryUpload.
     */
    private var uploadBaseUrl: String? = null
    /**
     * The file in flight. retryUpload resends it, the finished notification names it, and it is
     * deleted after success when it lies in the cache directory.
     */
    private var currentUploadFile: File? = null
    /**
     * Set by cancelUpload and checked by both upload callbacks, so a late response to a cancelled
     * batch posts nothing.
     */
    private var uploadCancelled: Boolean = false
    /**
     * Set by cancel and pause, cleared by new batches and by resume. Both download callbacks
     * return early while it is true, so a cancelled request neither writes a file nor posts a
     * failure.
     */
    @JvmField var downloadCancelled: Boolean = false
    /**
     * Saved when a batch starts so that resumeDownload can pass the same listener to the restarted
     * request.
     */
    private var transferCallback: PathListener? = null

    /**
     * Queues the non-directory entries, then starts the first one. Stack.add appends at the top,
     * so for [A, B, C] the first peek and pop give C, and downloads run last to first.
     */
    @JvmStatic
    fun downloadEntries(activity: Activity, baseUrl: String, entries: List<Entry>, callback: PathListener) {

        val pathCallback = object : FileUtils.PathCallback {

            override fun onPathSelected(path: String?) {
                // Clearing the stack and the flag first means a previous batch's leftover entries
                // or cancel state cannot leak into this one.
                downloadStack.clear()
                downloadCancelled = false
                for (entry in entries) {
                    // Only non-directory entries are queued; with none, nothing starts.
                    if (entry.type != "dir") downloadStack.add(entry)
                }
                if (downloadStack.isEmpty()) return

                downloadFolder = path
                transferCallback = callback
                downloadBaseUrl = baseUrl

                // peek comes before pop, so the notification gets the top entry's size and the
                // full count. It also resets downloadEntryCount and downloadedBytes. For entries
                // of 10, 20 and 30 bytes it shows 30 bytes and 3 files, then pop leaves 2 waiting.
                showDownloadProgressNotification(activity, downloadStack.peek().fullsize, downloadStack.size)
                startDownload(activity, baseUrl, downloadStack.pop(), callback)
            }
        }

        // A stored global downloads folder skips the picker. When isNullOrEmpty rejects the stored
        // value, FileUtils.showOfflineFolderPicker is given the same callback instead.
        val globalPath = activity.getSharedPreferences("WexfgearqSecureBox", Context.MODE_PRIVATE)
            .getString("GLOBAL_DOWNLOADS_FOLDER", "")

        if(!isNullOrEmpty(globalPath)) pathCallback.onPathSelected(globalPath)
        else FileUtils.showOfflineFolderPicker(activity, pathCallback)
    }

    /**
     * Same flow as downloadEntries for a single entry, but without the type check, so an entry of
     * type "dir" is queued and requested too.
     */
    @JvmStatic
    fun downloadEntry(activity: Activity, baseUrl: String, entry: Entry, callback: PathListener) {

        val pathCallback = object : FileUtils.PathCallback {

            override fun onPathSelected(path: String?) {
                downloadStack.clear()
                downloadCancelled = false
                downloadStack.push(entry)

                downloadFolder = path
                transferCallback = callback
                downloadBaseUrl = baseUrl

                showDownloadProgressNotification(activity, downloadStack.peek().fullsize, downloadStack.size)
                startDownload(activity, baseUrl, downloadStack.pop(), callback)
            }
        }

        val globalPath = activity.getSharedPreferences("WexfgearqSecureBox", Context.MODE_PRIVATE)
            .getString("GLOBAL_DOWNLOADS_FOLDER", "")

        if(!isNullOrEmpty(globalPath)) pathCallback.onPathSelected(globalPath)
        else FileUtils.showOfflineFolderPicker(activity, pathCallback)
    }

    /**
     * Downloads one stored version of a file, identified by fileId. The base URL comes from
     * AppState's activeServerUrl rather than from a parameter, and the request goes through
     * startVersionedDownload, which records fileId so a resume fetches the same version.
     */
    @JvmStatic
    fun downloadVersionedEntry(activity: Activity, fileId: String, entry: Entry, callback: PathListener) {

        val pathCallback = object : FileUtils.PathCallback {
            override fun onPathSelected(path: String?) {
                downloadStack.clear()
                downloadCancelled = false
                downloadStack.push(entry)

                downloadFolder = path
                transferCallback = callback
                downloadBaseUrl = AppState.getInstance().activeServerUrl

                showDownloadProgressNotification(activity, downloadStack.peek().fullsize, downloadStack.size)
                // downloadStack.size is already 1 when the notification is built, and pop empties
                // the stack, so the progress is counted as 1 of 1.
                startVersionedDownload(activity, fileId, downloadStack.pop(), callback)
            }
        }

        val globalPath = activity.getSharedPreferences("WexfgearqSecureBox", Context.MODE_PRIVATE)
            .getString("GLOBAL_DOWNLOADS_FOLDER", "")

        if(!isNullOrEmpty(globalPath)) pathCallback.onPathSelected(globalPath)
        else FileUtils.showOfflineFolderPicker(activity, pathCallback)
    }

    /**
     * Starts one request for a plain download and records the entry so that pause and resume can
     * find it. The result is written asynchronously by FileDownloadTask into downloadFolder under
     * entry.name.
     */
    @JvmStatic
    fun startDownload(context: Context, baseUrl: String, entry: Entry, callback: PathListener?) {
        currentEntry = entry
        // Clearing the version id makes a later resume take the plain startDownload path, not the
        // versioned one.
        currentVersionId = null
        downloadCall = downloadFile2(baseUrl, entry.path, object : retrofit2.Callback<ResponseBody?> {

            override fun onFailure(call: retrofit2.Call<ResponseBody?>, t: Throwable?) {

                Timber.e("Download file failed for file %s : %s", entry.path, t?.message)
                // The failure notification is skipped when the request was cancelled or the batch
                // was cancelled or paused, because those cases post their own notifications.
                if (!call.isCanceled && !downloadCancelled) showDownloadFailedNotification(context)
            }

            override fun onResponse(call: retrofit2.Call<ResponseBody?>, response: retrofit2.Response<ResponseBody?>) {

                // A response arriving after a cancel or pause is dropped, so no file is written
                // for a batch the user stopped.
                if (call.isCanceled || downloadCancelled) return
                if (!response.isSuccessful) {
                    // A non-2xx response is routed through onFailure with a null throwable, so it
                    // is logged with a null message and posts the same retry notification as a
                    // network error.
                    onFailure(call, null)
                } else {
                    // The target path is checked before anything is written. If the name escapes
                    // downloadFolder, the response is treated as a failure.
                    val outFile = resolveDownloadFile(entry.name)
                    if (outFile == null) {
                        onFailure(call, null)
                        return
                    }
                    // The context goes in as a WeakReference, so the task does not keep an
                    // Activity alive while it writes the body.
                    FileDownloadTask(WeakReference(context), outFile, entry.path, callback).execute(response.body())
                }
            }
        })
    }

    /**
     * Returns downloadFolder/name only when its canonical path lies inside the folder. With folder
     * /sdcard/Box, "a.txt" gives /sdcard/Box/a.txt; "../x" resolves to /sdcard/x and gives null.
     * An IOException while resolving also gives null.
     */
    private fun resolveDownloadFile(name: String?): File? {
        return try {
            val basePath = File(downloadFolder + "/").canonicalPath
            // A separator is added so that a sibling such as /sdcard/Box2/f does not match the
            // prefix /sdcard/Box. The endsWith check covers a canonical path that already ends in
            // a separator, such as the root "/".
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            val outFile = File(downloadFolder + "/" + name)
            // canonicalPath resolves ".." segments and symbolic links, so the check compares the
            // real locations of the two paths.
            if (outFile.canonicalPath.startsWith(prefix)) outFile else null
        } catch (e: java.io.IOException) {
            null
        }
    }

    /**
     * The versioned counterpart of startDownload: the request uses the entry's directory path, its
     * name and fileId, and takes no base URL. Recording fileId in currentVersionId is what lets
     * resumeDownload restart this same version.
     */
    @JvmStatic
    fun startVersionedDownload(context: Context, fileId: String, entry: Entry, callback: PathListener?) {
        currentEntry = entry
        currentVersionId = fileId
        downloadCall = downloadVersionedFile2(entry.getDirPath(), entry.name, fileId, object : retrofit2.Callback<ResponseBody?> {

            override fun onFailure(call: retrofit2.Call<ResponseBody?>, t: Throwable?) {

                Timber.e("DownloadVersionedFile failed for file %s : %s", entry.path, t?.message)
                if (!call.isCanceled && !downloadCancelled) showDownloadFailedNotification(context)
            }

            override fun onResponse(call: retrofit2.Call<ResponseBody?>, response: retrofit2.Response<ResponseBody?>) {

                if (call.isCanceled || downloadCancelled) return
                if (!response.isSuccessful) {
                    onFailure(call, null)
                } else {
                    val outFile = resolveDownloadFile(entry.name)
                    if (outFile == null) {
                        onFailure(call, null)
                        return
                    }
                    FileDownloadTask(WeakReference(context), outFile, entry.path, callback).execute(response.body())
                }
            }
        })
    }

    /**
     * Resets the upload queue, stores the target and server, then posts the progress notification
     * and starts the top file. With an empty list it returns silently, though destinationPath and
     * uploadBaseUrl have already been overwritten.
     */
    @JvmStatic
    fun uploadFiles(activity: Activity, baseUrl: String, destinationPath: String, filePaths: List<String>) {
        uploadStack.clear()
        uploadCancelled = false
        for (filePath in filePaths) {
            uploadStack.push(File(filePath))
        }

        this.destinationPath = destinationPath
        uploadBaseUrl = baseUrl
        if (uploadStack.isEmpty()) return

        // Posting this notification sets uploadFileCount to the queue size. It must run before the
        // first pop, or the count would be one short.
        showUploadProgressNotification(activity, uploadStack.size)
        uploadFile(activity, baseUrl, destinationPath, uploadStack.pop())
    }

    /**
     * Uploads one file through a FileProvider URI. A successful response posts the progress or
     * finished notification, then starts the next popped file, so the files go up one after
     * another, never in parallel.
     */
    @JvmStatic
    fun uploadFile(context: Context, baseUrl: String, destinationPath: String, file: File) {

        // Recorded before the request so that pause, retry and the finished notification refer to
        // this file.
        currentUploadFile = file
        // The authority must match the FileProvider declared in the manifest. getUriForFile throws
        // IllegalArgumentException for a file outside the provider's configured roots.
        val uri = FileProvider.getUriForFile(
            context, context.packageName + ".FileProvider", file
        )

        uploadCall = uploadFile2(baseUrl, destinationPath, uri, file, object : retrofit2.Callback<String?> {

            override fun onResponse(call: retrofit2.Call<String?>, response: retrofit2.Response<String?>) {

                if (call.isCanceled || uploadCancelled) return
                if (!response.isSuccessful) {
                    // The server's error body becomes the throwable's message, so onFailure shows
                    // it in the failure notification. An empty or absent body falls back to the
                    // generic text.
                    onFailure(call, Throwable(response.errorBody()?.string()))
                } else {
                    // This posts before the next pop, so the progress counts the file just
                    // finished. With 3 files, after the first success the size is 2 and progress
                    // is 1 of 3; after the third the stack is empty and the finished notification
                    // shows.
                    showUploadNotification(context)
                    // Only copies inside the app's cache directory are deleted after upload; files
                    // from anywhere else are left in place.
                    if (currentUploadFile!!.path.startsWith(context.cacheDir.path)) currentUploadFile?.delete()
                    if (call.isCanceled && uploadStack.isNotEmpty()) {
                        currentUploadFile = uploadStack.pop()
                    } else if (uploadStack.isNotEmpty()) {
                        // The next upload starts from inside this response callback. That is what
                        // keeps the files going up one at a time.
                        uploadFile(context, baseUrl, destinationPath, uploadStack.pop())
                    }
                }
            }

            override fun onFailure(call: retrofit2.Call<String?>, t: Throwable?) {
                Timber.e("Upload file failed for file %s : %s", file.path, t?.message)
                // Falls back to the localized generic failure text when the throwable or its
                // message is missing or blank.
                var errorMessage: String = t?.message ?: ""
                if (errorMessage.isNullOrBlank()) errorMessage = context.getString(R.string.notif_failed_text)
                if (!call.isCanceled && !uploadCancelled) showUploadFailedNotification(context, errorMessage)
            }
        })
    }

    /**
     * Stops the request, marks the batch cancelled so late callbacks stay silent, removes the
     * download notification and drops the remaining entries. currentEntry and currentVersionId are
     * kept.
     */
    @JvmStatic
    fun cancelDownload(context: Context) {
        downloadCall?.cancel()
        downloadCancelled = true
        // 314159 is the single id every download notification here posts under, so cancelling it
        // removes whichever download state is showing.
        NotificationManagerCompat.from(context).cancel(314159)
        downloadStack.clear()
    }

    @JvmStatic
    fun cancelUpload(context: Context) {
        uploadCall?.cancel()
        uploadCancelled = true
        // 314160 plays the same role for upload notifications.
        NotificationManagerCompat.from(context).cancel(314160)
        uploadStack.clear()
    }

    /**
     * Pauses by cancelling the request in flight and setting downloadCancelled, then posts a
     * dismissible notification with Cancel and Resume actions. A resume later issues a new request
     * for currentEntry.
     */
    @JvmStatic
    fun showDownloadPausedNotification(context: Context) {

        downloadCall?.cancel()
        downloadCancelled = true

        val cancel = Intent(context, NotificationReceiver::class.java)
        cancel.action = "NOTIFICATION_DOWNLOAD_ACTION_CANCEL"

        val resume = Intent(context, NotificationReceiver::class.java)
        resume.action = "NOTIFICATION_DOWNLOAD_ACTION_RESUME"

        val cancelAction = PendingIntent.getBroadcast(context, 0, cancel, 0)
        val resumeAction = PendingIntent.getBroadcast(context, 0, resume, 0)

        val title = context.getString(R.string.notif_download_paused)
        val subtitle = context.resources.getQuantityString(R.plurals.notif_header_nb_files,
                downloadEntryCount, downloadEntryCount)
        // The current entry counts as done in the bar: with 5 entries and 3 still queued, the bar
        // shows 2 of 5.
        val progressCount = downloadEntryCount - downloadStack.size
        // The text adds the paused entry's size to the running total. Because the total already
        // holds the first entry's size from the progress notification, a pause during the only
        // download of a 30-byte file shows 60 bytes.
        val text = FileUtils.formatFileSize(downloadedBytes + currentEntry.fullsize)

        val notification = NotificationCompat.Builder(context, "fc_default_channel")
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOngoing(false) // allow dismiss
                .setSubText(subtitle)
                .setColor(ContextCompat.getColor(context, R.color.holo_blue_light))
                .addAction(R.drawable.ic_close, context.getString(R.string.cancel), cancelAction)
                .addAction(R.drawable.ic_resume, context.getString(R.string.notif_resume), resumeAction)

        notification.setProgress(downloadEntryCount, progressCount, false)
        NotificationManagerCompat.from(context).notify(314159, notification.build())
    }

    /**
     * Pausing an upload only cancels the call; uploadCancelled stays false. The cancelled call's
     * callbacks still see call.isCanceled and post nothing. The queue and currentUploadFile remain
     * for the receiver's actions.
     */
    @JvmStatic
    fun showUploadPausedNotification(context: Context) {
        uploadCall?.cancel()

        val cancel = Intent(context, NotificationReceiver::class.java)
        cancel.action = "NOTIFICATION_UPLOAD_ACTION_CANCEL"

        val resume = Intent(context, NotificationReceiver::class.java)
        resume.action = "NOTIFICATION_UPLOAD_ACTION_RESUME"

        val cancelAction = PendingIntent.getBroadcast(context, 0, cancel, 0)
        val resumeAction = PendingIntent.getBroadcast(context, 0, resume, 0)

        val title = context.getString(R.string.notif_upload_paused)
        val subtitle = context.resources.getQuantityString(R.plurals.notif_header_nb_files,
                uploadFileCount, uploadFileCount)
        // Progress is computed exactly as for downloads: the file in flight has been popped and
        // counts as done.
        val progressCount = uploadFileCount - uploadStack.size

        val notification = NotificationCompat.Builder(context, "fc_default_channel")
                .setSmallIcon(R.drawable.ic_upload)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOngoing(false) // allow dismiss
                .setSubText(subtitle)
                .setColor(ContextCompat.getColor(context, R.color.holo_blue_light))
                .addAction(R.drawable.ic_close, context.getString(R.string.cancel), cancelAction)
                .addAction(R.drawable.ic_resume, context.getString(R.string.notif_resume), resumeAction)

        notification.setProgress(uploadFileCount, progressCount, false)
        NotificationManagerCompat.from(context).notify(314160, notification.build())
    }

    /**
     * Clears the cancel flag before restarting, because otherwise the callbacks would drop the new
     * response. It then reposts the ongoing notification with the stored byte total and count,
     * which are written back unchanged.
     */
    @JvmStatic
    fun resumeDownload(context: Context) {
        downloadCancelled = false
        showDownloadProgressNotification(context, downloadedBytes, downloadEntryCount)
        val versionId = currentVersionId
        // A recorded version id means the paused download was a stored version, so the same fileId
        // and entry are requested again.
        if (versionId != null) return startVersionedDownload(context, versionId, currentEntry, transferCallback)
        // downloadBaseUrl is only set when a batch starts, so calling this before any download
        // throws a NullPointerException.
        startDownload(context, downloadBaseUrl!!, currentEntry, transferCallback)
    }

    /**
     * Resends currentUploadFile to the stored server and folder after first reposting the upload
     * notification from the current queue state. A NullPointerException from the unset fields, or
     * a FileProvider error, ends in the generic toast.
     */
    @JvmStatic
    fun retryUpload(context: Context) {
        showUploadNotification(context)
        try {
            uploadFile(context, uploadBaseUrl!!, destinationPath!!, currentUploadFile!!)
        } catch (e: Exception) {
            Toast.makeText(context, context.getString(R.string.generic_error), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Builds either the finished notification or the next progress step under the download id,
     * depending on whether any entries are still queued. In the progress case it also advances
     * downloadedBytes.
     */
    @JvmStatic
    fun showDownloadNotification(context: Context) {

        val downloadCount = downloadEntryCount
        val subtitle = context.resources.getQuantityString(R.plurals.notif_header_nb_files,
                downloadCount, downloadCount)

        val notification = NotificationCompat.Builder(context, "fc_default_channel")
                .setSmallIcon(R.drawable.ic_download)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOngoing(false)
                .setSubText(subtitle)
                .setColor(ContextCompat.getColor(context, R.color.holo_blue_light))

        // Only an empty queue is treated as finished: the notification opens the last
        // completed file.
        if (downloadStack.isEmpty()) {

            val openIntent = Intent(Intent.ACTION_VIEW)
            // The read grant lets the viewer app open the content URI without storage permission
            // of its own.
            openIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

            // The finished file must lie under a FileProvider root, or getUriForFile throws
            // IllegalArgumentException.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".FileProvider", File(completedPaths.peek()))
            openIntent.setDataAndType(uri, "*/*")
            // With request code 0 and FLAG_UPDATE_CURRENT, each finished download replaces the
            // intent behind any earlier pending intent with the same request code.
            val pendingIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            val resources = context.resources
            val title = resources.getQuantityString(R.plurals.notif_download_finished,
                    downloadCount, downloadCount)
            val text = context.getString(R.string.notif_download_finished_cta)
            val size = FileUtils.formatFileSize(downloadedBytes)

            // A maximum and progress of 0 remove the bar from the notification.
            notification.setProgress(0, 0, false)
            notification.setStyle(NotificationCompat.BigTextStyle()) // text will wrap on multiple lines
            notification.setContentTitle(title)
            notification.setContentText(text)
            notification.setSubText(size)
            notification.setOngoing(false) // allow dismiss
            // Clears any actions on the builder, so the finished notification offers only a tap to
            // open.
            notification.mActions.clear()
            notification.setContentIntent(pendingIntent)

        } else {
            // The next entry's size is added before display. For queued sizes 10 and 20 with 30
            // already counted, the top 20 makes it 50, and progress is 3 − 2 = 1 of 3.
            downloadedBytes += downloadStack.peek().fullsize
            val downloadProgress = downloadEntryCount - downloadStack.size
            val title = context.getString(R.string.notif_downloading, downloadProgress, downloadEntryCount)
            val size = FileUtils.formatFileSize(downloadedBytes)

            notification.setContentTitle(title)
            notification.setContentText(size)
            notification.setProgress(downloadEntryCount, downloadProgress, false)

            val cancel = Intent(context, NotificationReceiver::class.java)
            cancel.action = "NOTIFICATION_DOWNLOAD_ACTION_CANCEL"

            val pause = Intent(context, NotificationReceiver::class.java)
            pause.action = "NOTIFICATION_DOWNLOAD_ACTION_PAUSE"

            val cancelAction = PendingIntent.getBroadcast(context, 0, cancel, 0)
            val pauseAction = PendingIntent.getBroadcast(context, 0, pause, 0)

            notification.addAction(R.drawable.ic_close, context.getString(R.string.cancel), cancelAction)
            notification.addAction(R.drawable.ic_pause, context.getString(R.string.notif_pause), pauseAction)
        }

        NotificationManagerCompat.from(context).notify(314159, notification.build())
    }

    /**
     * Replaces the download notification with a dismissible failure notice. Its Retry action sends
     * NOTIFICATION_DOWNLOAD_ACTION_TRY_AGAIN to NotificationReceiver.
     */
    @JvmStatic
    fun showDownloadFailedNotification(context: Context) {
        val tryAgainIntent = Intent(context, NotificationReceiver::class.java)
        tryAgainIntent.action = "NOTIFICATION_DOWNLOAD_ACTION_TRY_AGAIN"

        val tryAgainAction = PendingIntent.getBroadcast(context, 0, tryAgainIntent, 0)

        val title = context.getString(R.string.notif_download_failed_title)
        val text = context.getString(R.string.notif_failed_text)
        val subtitle = context.resources.getQuantityString(R.plurals.notif_header_nb_files,
                downloadEntryCount, downloadEntryCount)

        val notification = NotificationCompat.Builder(context, "fc_default_channel")
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle(title)
                .setContentText(text)
                .setSubText(subtitle)
                .setStyle(NotificationCompat.BigTextStyle())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOngoing(false) // allow dismiss
                .setColor(ContextCompat.getColor(context, R.color.holo_blue_light))
                .addAction(R.drawable.ic_refresh, context.getString(R.string.notif_retry), tryAgainAction)

        notification.setProgress(0, 0, false)
        NotificationManagerCompat.from(context).notify(314159, notification.build())
    }

    /**
     * Posts the ongoing first-step notification and, as a side effect, resets downloadEntryCount
     * and downloadedBytes to the values passed in. Callers therefore post it before
     * showDownloadNotification or the pause notification read those counters.
     */
    @JvmStatic
    fun showDownloadProgressNotification(context: Context, byteCount: Long, fileCount: Int) {

        val cancel = Intent(context, NotificationReceiver::class.java)
        cancel.action = "NOTIFICATION_DOWNLOAD_ACTION_CANCEL"

        val pause = Intent(context, NotificationReceiver::class.java)
        pause.action = "NOTIFICATION_DOWNLOAD_ACTION_PAUSE"

        val cancelAction = PendingIntent.getBroadcast(context, 0, cancel, 0)
        val pauseAction = PendingIntent.getBroadcast(context, 0, pause, 0)

        // The title's first number is always 1 here, whatever the state of the queue.
        val title = context.getString(R.string.notif_downloading, 1, fileCount)
        val subtitle = context.resources.getQuantityString(R.plurals.notif_header_nb_files,
                fileCount, fileCount)
        val text = FileUtils.formatFileSize(byteCount)

        val notification = NotificationCompat.Builder(context, "fc_default_channel")
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOngoing(true)
                .setSubText(subtitle)
                .setColor(ContextCompat.getColor(context, R.color.holo_blue_light))
                .addAction(R.drawable.ic_close, context.getString(R.string.cancel), cancelAction)
                .addAction(R.drawable.ic_pause, context.getString(R.string.notif_pause), pauseAction)

        downloadEntryCount = fileCount
        downloadedBytes = byteCount

        notification.setProgress(fileCount, 0, false)
        NotificationManagerCompat.from(context).notify(314159, notification.build())
    }

    /**
     * Reports the request's own cancel state, not downloadCancelled. It is false before any
     * download, and true after a pause or a cancel, since both cancel the call.
     */
    @JvmStatic
    fun isDownloadCancelled(): Boolean {
        return if (downloadCall == null) false else downloadCall!!.isCanceled
    }

    /**
     * The upload counterpart of showDownloadNotification, posted under the upload id. It shows the
     * finished notice when the queue is empty, otherwise the progress step with Cancel and Pause
     * actions.
     */
    fun showUploadNotification(context: Context) {

        val count = uploadFileCount
        val subtitle = context.resources.getQuantityString(R.plurals.notif_header_nb_files,
                count, count)

        val notification = NotificationCompat.Builder(context, "fc_default_channel")
                .setSmallIcon(R.drawable.ic_upload)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOngoing(false)
                .setSubText(subtitle)
                .setColor(ContextCompat.getColor(context, R.color.holo_blue_light))

        // Only an empty queue is treated as finished, with the same rule as downloads.
        if (uploadStack.isEmpty()) {
            val title = context.resources.getQuantityString(R.plurals.notif_upload_finished,
                    count, count)
            // The finished text names the last file uploaded. With 3 files it passes that name and
            // 2 to notif_upload_finished_text for the remaining ones; with 1 file it is just the
            // name.
            var text = getFileName(currentUploadFile?.path)
            if (uploadFileCount > 1) text = context.getString(R.string.notif_upload_finished_text,
                    text, uploadFileCount - 1)

            notification.setProgress(0, 0, false)
            notification.setStyle(NotificationCompat.BigTextStyle())
            notification.setContentTitle(title)
            notification.setContentText(text)
            notification.setOngoing(false)
            notification.mActions.clear()

        } else {
            // With 4 files and 1 still queued, the title and bar show 3 of 4.
            val progress = uploadFileCount - uploadStack.size
            val title = context.getString(R.string.notif_uploading, progress, uploadFileCount)

            notification.setContentTitle(title)
            notification.setProgress(uploadFileCount, progress, false)

            val cancel = Intent(context, NotificationReceiver::class.java)
            cancel.action = "NOTIFICATION_UPLOAD_ACTION_CANCEL"

            val pause = Intent(context, NotificationReceiver::class.java)
            pause.action = "NOTIFICATION_UPLOAD_ACTION_PAUSE"

            val cancelAction = PendingIntent.getBroadcast(context, 0, cancel, 0)
            val pauseAction = PendingIntent.getBroadcast(context, 0, pause, 0)

            notification.addAction(R.drawable.ic_close, context.getString(R.string.cancel), cancelAction)
            notification.addAction(R.drawable.ic_pause, context.getString(R.string.notif_pause), pauseAction)
        }

        NotificationManagerCompat.from(context).notify(314160, notification.build())
    }

    /**
     * Failure notice for uploads; errorMessage is the server's error body, the throwable's message
     * or the generic text. BigTextStyle lets long messages wrap across lines.
     */
    fun showUploadFailedNotification(context: Context, errorMessage: String) {
        val tryAgainIntent = Intent(context, NotificationReceiver::class.java)
        tryAgainIntent.action = "NOTIFICATION_UPLOAD_ACTION_TRY_AGAIN"

        val tryAgainAction = PendingIntent.getBroadcast(context, 0, tryAgainIntent, 0)

        val title = context.getString(R.string.upload_failed)
        val subtitle = context.resources.getQuantityString(R.plurals.notif_header_nb_files,
                uploadFileCount, uploadFileCount)

        val notification = NotificationCompat.Builder(context, "fc_default_channel")
                .setSmallIcon(R.drawable.ic_upload)
                .setContentTitle(title)
                .setContentText(errorMessage)
                .setSubText(subtitle)
                .setStyle(NotificationCompat.BigTextStyle())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOngoing(false) // allow dismiss
                .setColor(ContextCompat.getColor(context, R.color.holo_blue_light))
                .addAction(R.drawable.ic_refresh, context.getString(R.string.notif_retry), tryAgainAction)

        notification.setProgress(0, 0, false)
        NotificationManagerCompat.from(context).notify(314160, notification.build())
    }

    /**
     * Posts the ongoing first-step upload notification and sets uploadFileCount, which every later
     * upload notification uses as its total.
     */
    fun showUploadProgressNotification(context: Context, fileCount: Int) {
        val cancel = Intent(context, NotificationReceiver::class.java)
        cancel.action = "NOTIFICATION_UPLOAD_ACTION_CANCEL"

        val pause = Intent(context, NotificationReceiver::class.java)
        pause.action = "NOTIFICATION_UPLOAD_ACTION_PAUSE"

        val cancelAction = PendingIntent.getBroadcast(context, 0, cancel, 0)
        val pauseAction = PendingIntent.getBroadcast(context, 0, pause, 0)

        val title = context.getString(R.string.notif_uploading, 1, fileCount)
        val subtitle = context.resources.getQuantityString(R.plurals.notif_header_nb_files,
                fileCount, fileCount)

        val notification = NotificationCompat.Builder(context, "fc_default_channel")
                .setSmallIcon(R.drawable.ic_upload)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOngoing(true)
                .setSubText(subtitle)
                .setColor(ContextCompat.getColor(context, R.color.holo_blue_light))
                .addAction(R.drawable.ic_close, context.getString(R.string.cancel), cancelAction)
                .addAction(R.drawable.ic_pause, context.getString(R.string.notif_pause), pauseAction)

        uploadFileCount = fileCount
        // The bar starts at 0 of fileCount; it advances only when showUploadNotification posts
        // after each success.
        notification.setProgress(fileCount, 0, false)
        NotificationManagerCompat.from(context).notify(314160, notification.build())
    }
}
