/*
 * Downloads one remote file for offline sync. The background step only starts the request. The
 * callbacks then either pass the response body to FileDownloadTask with destFile and fileName, or
 * handle a failure. With auto sync on, a failure frees a slot in AppState's shared
 * runningDownloads count, starts the next task from the shared requestQueue, reports the item
 * finished to OfflineSyncManager and shows an error in the sync snackbar.
 */
package ch.penta.securebox.offline;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import ch.penta.securebox.R;
import ch.penta.securebox.AppState;
import ch.penta.securebox.util.OfflineSyncManager;
import ch.penta.securebox.util.PathUtils;
import ch.penta.securebox.util.ServiceRequests;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import timber.log.Timber;

public class DownloadFileTask extends AsyncTask<Void, Void, Void> implements Callback<ResponseBody> {

    private WeakReference<Context> contextRef;

    private String url;
    private File destFile;
    private String fileName;

    public DownloadFileTask(WeakReference<Context> context, String url, File destFile, String fileName) {
        this.contextRef = context;
        this.url = url;
        this.destFile = destFile;
        this.fileName = fileName;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Only issues the request; the result arrives later in onResponse or onFailure, because
        // this task is passed as the callback.
        ServiceRequests.downloadFile2(url, fileName, this);
        return null;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (!response.isSuccessful()) {
            try {
                // An HTTP error status becomes a failure whose message is the error body text, so
                // it goes through the same slot and reporting steps as a network failure.
                onFailure(call, new Throwable(response.errorBody().string()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            new FileDownloadTask(contextRef, destFile, fileName, null).execute(response.body());
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable throwable) {
        // With auto sync off nothing is counted or reported, so runningDownloads and the sync item
        // are left as they are.
        if (!AppState.getInstance().autoSync) {
            Timber.e("DownloadFileTask FAILED : %s", throwable.getMessage());
            return;
        }

        // The failed request gives back its slot in runningDownloads, and the next queued task takes it
        // again below.
        AppState.getInstance().runningDownloads--;

        // Start the next queued task while no more than 10 are running
        if (!AppState.getInstance().requestQueue.isEmpty() && AppState.getInstance().runningDownloads <= 10) {
            // Worked case: with 11 running before this failure, the decrement gives 10, the check
            // passes and the count returns to 11 as the next task starts.
            AppState.getInstance().runningDownloads++;
            AppState.getInstance().requestQueue.poll().execute();
        }

        OfflineSyncManager.onSyncItemFinished(contextRef.get(), fileName, null);
        // The message is built here and only shown on the UI thread, while contextRef still holds
        // an Activity.
        if (contextRef.get() == null) return;
        String message = contextRef.get().getString(R.string.offline_files_status_failed_sync, PathUtils.getFileName(fileName));
        ((Activity)contextRef.get()).runOnUiThread(() -> AppState.getInstance().syncSnackbar.showError(message));

        Timber.e("DownloadFileTask FAILED : %s", throwable.getMessage());
    }
}
