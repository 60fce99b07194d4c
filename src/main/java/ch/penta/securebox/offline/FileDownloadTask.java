/*
 * Streams a downloaded response body into a local file, then either advances the shared download
 * queue or tells a PathListener the result. In auto-sync mode, progress goes to the sync snackbar
 * and the outcome is reported to OfflineSyncManager. onPostExecute then frees a slot in
 * AppState.runningDownloads and starts the next queued request. Outside auto-sync, a failure calls
 * onDownloadFailed from the background thread, and a success reaches onDownloadFinished on the UI
 * thread unless the transfer was cancelled. The saveFailed flag carries a failure from
 * doInBackground to onPostExecute.
 */
package ch.penta.securebox.offline;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import ch.penta.securebox.AppState;
import ch.penta.securebox.R;
import ch.penta.securebox.filelist.PathListener;
import ch.penta.securebox.util.FileUtils;
import ch.penta.securebox.util.OfflineSyncManager;
import ch.penta.securebox.util.PathUtils;
import ch.penta.securebox.util.TransferManager;

import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import timber.log.Timber;

public class FileDownloadTask extends AsyncTask<ResponseBody, Void, Void>
{
    private File localFile;
    private String fileName;
    private PathListener listener;
    private WeakReference<Context> contextRef;
    /**
     * Set only in the catch block of doInBackground.
     */
    private boolean saveFailed;


    public FileDownloadTask(WeakReference<Context> contextRef, File localFile, String fileName, PathListener listener)
    {
        this.contextRef = contextRef;
        this.localFile = localFile;
        this.fileName = fileName;
        this.listener = listener;
    }

    /**
     * Skipped once the context is gone, because the snackbar update has to be posted to the
     * activity's UI thread.
     */
    private void updateProgress(long totalSize, long progress)
    {
        if (contextRef.get() != null)
        {
            String size = FileUtils.formatFileSize(progress) + "/" + FileUtils.formatFileSize(totalSize);
            ((Activity) contextRef.get()).runOnUiThread(() -> AppState.getInstance().syncSnackbar.showProgressMessage(null, size));
        }
    }

    @Override protected Void doInBackground(ResponseBody... args)
    {
        ResponseBody responseBody = args[0];
        InputStream inputStream;
        OutputStream outputStream;

        try
        {
            byte[] fileReader = new byte[4096];
            // OkHttp returns -1 when the length is unknown, and the value is only logged and shown
            // as the total.
            long totalContentLength = responseBody.contentLength();
            long fileSizeDownloaded = 0;

            inputStream = responseBody.byteStream();
            outputStream = new FileOutputStream(localFile);

            Timber.e(localFile.getPath() + " download: " + fileSizeDownloaded + " of " + totalContentLength);

            if (AppState.getInstance().autoSync && contextRef.get() != null)
            {
                Resources resources = contextRef.get().getResources();
                String progress = resources.getString(R.string.offline_files_status_current_progress_download, PathUtils.getFileName(fileName));

                ((Activity) contextRef.get()).runOnUiThread(() -> AppState.getInstance().syncSnackbar.showProgressMessage(progress, null));
            }

            // Progress is shown before each read. A 10000-byte body reports 0, 4096 and 8192
            // bytes, then 10000 just before the read that returns -1 ends the loop.
            while (true)
            {
                if (AppState.getInstance().autoSync)
                {
                    updateProgress(totalContentLength, fileSizeDownloaded);
                }

                int read = inputStream.read(fileReader);

                if (read == -1)
                {
                    break;
                }

                outputStream.write(fileReader, 0, read);
                fileSizeDownloaded += read;
            }


            Timber.e(localFile.getPath() + " download: " + fileSizeDownloaded + " of " + totalContentLength);

            // Each file counts as one finished sync item here, or in the catch block when writing
            // fails.
            if (AppState.getInstance().autoSync)
            {
                OfflineSyncManager.onSyncItemFinished(contextRef.get(), fileName, null);
            }

            outputStream.flush();

            inputStream.close();
            outputStream.close();
        }
        catch (IOException e)
        {
            Timber.e("Failed saving file : %s", e.getMessage());

            if (AppState.getInstance().autoSync)
            {
                String errorMessage = null;

                if (contextRef.get() != null)
                {
                    errorMessage = contextRef.get().getString(R.string.offline_files_status_failed_sync, PathUtils.getFileName(fileName));
                    // Copied to an effectively final local so the lambda can capture it.
                    String finalErrorMessage = errorMessage;
                    ((Activity) contextRef.get()).runOnUiThread(() -> AppState.getInstance().syncSnackbar.showErrorMessage(finalErrorMessage));
                }
                // Reported even when the context is gone, so the sync run still counts this file.
                OfflineSyncManager.onSyncItemFinished(contextRef.get(), fileName, null);
            }
            else if (listener != null)
            {
                listener.onDownloadFailed(localFile.getPath());
            }

            // The partial file is removed on any write error.
            localFile.delete();
            saveFailed = true;
        }

        return null;
    }

    @Override protected void onPostExecute(Void unused)
    {
        if (AppState.getInstance().autoSync)
        {
            // Runs on the UI thread. Example: with 11 running, the count drops to 10, which passes
            // the same at-most-10 test that FileSyncTask.scheduleDownload uses. One queued task
            // then starts and the count returns to 11.
            AppState.getInstance().runningDownloads--;

            if (!AppState.getInstance().requestQueue.isEmpty() && AppState.getInstance().runningDownloads <= 10)
            {
                AppState.getInstance().runningDownloads++;
                AppState.getInstance().requestQueue.poll().execute();
            }
        }
        else if (listener != null)
        {
            // A failed save was already reported through onDownloadFailed and its file deleted.
            if (saveFailed)
            {
                return;
            }
            // The path only reaches the listener when the download was not cancelled. Otherwise the
            // file just written is discarded.
            if (TransferManager.isDownloadCancelled())
            {
                localFile.delete();
            }
            else
            {
                TransferManager.completedPaths.push(localFile.getPath());
                listener.onDownloadFinished(localFile.getPath());
            }
        }
    }
}
