/*
 * Uploads one local file to the server's upload endpoint in the background, as a series of
 * multipart POST requests of at most 1 MiB each. doInBackground turns the stored path into a file
 * URI. uploadFile finds the file's name and size, reads it chunk by chunk and hands each chunk to
 * uploadChunk, which sends it with its byte offset and a completion flag. In automatic sync
 * (deleteAfterUpload off and autoSync on), progress and errors go to the shared sync snackbar on
 * the UI thread, and OfflineSyncManager is told when the item ends.
 */
package ch.penta.securebox.net;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;

import ch.penta.securebox.R;
import ch.penta.securebox.util.FileUtils;
import ch.penta.securebox.util.PathUtils;
import ch.penta.securebox.util.OfflineSyncManager;
import ch.penta.securebox.AppState;
import ch.penta.securebox.filelist.InputCallback;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import static timber.log.Timber.e;

public class FileUploadTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Fixed multipart boundary, used both in the Content-Type header and around the part in the
     * body, so the two uses must stay identical.
     */
    private final String boundary = "TONIDO_ANDROID_BOUNDARY_12";
    private String filePath;
    private String remotePath;
    private String serverUrl;
    private InputCallback callback;
    /**
     * The context is held weakly, but every UI step calls get() and casts the result to Activity,
     * so the task expects a live Activity.
     */
    private WeakReference<Context> contextRef;
    private boolean deleteAfterUpload = false;

    public FileUploadTask(WeakReference<Context> contextRef ,String filePath, String remotePath, String serverUrl, boolean deleteAfterUpload, InputCallback callback) {
        this.contextRef = contextRef;
        this.filePath = filePath;
        this.remotePath = remotePath;
        this.serverUrl = serverUrl;
        this.deleteAfterUpload = deleteAfterUpload;
        this.callback = callback;
    }

    /**
     * Sends one multipart POST holding the first length bytes of array, and returns true only when
     * the server accepts it. offset is where the chunk starts in the file, and flush is "1" only
     * for the last chunk.
     */
    private boolean uploadChunk(String fname, String path, String flush, int offset, byte[] array, int length) {
        boolean success = false;
        e("Sending chunk for file " + fname +
                " Offset =" + offset + " Size = " + length +
                " complete=" + flush);
        //socket parameters
        HttpURLConnection conn = null;
        String crlf = System.getProperty("line.separator");
        String twoHyphens = "--";

        // The server places each chunk by these query parameters: path is the URI-encoded remote
        // folder, offset is the chunk start, and complete marks the final chunk.
        String headoption = this.serverUrl + "/upload?appname=explorer&path=" + Uri.encode(path) + "&expandzip=0&offset=" + offset + "&complete=" + flush;

        e("UploadTask : %s", headoption);

        StringBuffer postString = new StringBuffer();

        // Closing delimiter: a line break, then the boundary with two hyphens on each side. It is
        // written after the file bytes to end the body.
        StringBuffer trailerText = postString.append(crlf).append(twoHyphens).append(boundary).append(twoHyphens).append(crlf);
        try {
            URL url = new URL(headoption);
            conn = (url.getProtocol()).toLowerCase().equals("https") ? (HttpsURLConnection) url.openConnection() : (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(120000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

            dos.writeBytes(twoHyphens + boundary);
            dos.writeBytes(crlf);

            // Sends a single part named androidupload. The file name is written as UTF-8 bytes so
            // non-ASCII names survive, and the blank line after the header starts the content.
            dos.writeBytes("Content-Disposition: form-data; name=\"androidupload\"; filename=\"");
            dos.write(fname.getBytes("UTF-8"));
            dos.writeBytes("\"");
            dos.writeBytes(crlf);

            dos.writeBytes(crlf);

            try {
                dos.write(array, 0, length);
            } catch (IOException e) {
                e.printStackTrace();
                return success;
            }

            dos.writeBytes(trailerText.toString());
            dos.flush();
            dos.close();

            int rc = conn.getResponseCode();
            e("Upload response code = %s", rc);
            // Success needs HTTP 200 plus a status message that is empty, or equal to OK or Upload
            // Succeeded ignoring case. Any other code or message, or any exception, leaves success
            // false.
            if (rc == HttpURLConnection.HTTP_OK) {
                String t = conn.getResponseMessage();
                if (t.isEmpty()) {
                    success = true;
                    e("Error uploading %s", fname);
                } else {
                    e("Upload status message = %s", t);
                    if (t.equalsIgnoreCase("OK") || t.equalsIgnoreCase("Upload Succeeded")) {
                        e("UPLOAD SUCCESS");
                        success = true;
                    } else
                        e("UPLOAD FAILED");
                }

            } else {
                e("Upload failed with response code = %s", rc);
            }
        } catch (Exception e) {
            e(" EXCEPTION Uploading File : %s", e.toString());
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        return success;
    }

    /**
     * Works out the URI's display name and size, then streams its content to the server in 1 MiB
     * chunks and stops at the first chunk that fails.
     */
    private void uploadFile(Uri uri) {

        long fileSize = 0;
        String fileName = "";
        String scheme = uri.getScheme();
        e("Scheme = %s", scheme);
        // For file URIs, name and size come from the path. Other schemes are queried through the
        // content resolver; if that query returns no row, the name stays empty and the size stays
        // 0.
        if (scheme.equals("file")) {
            fileName = uri.getLastPathSegment();
            fileSize = new File(uri.getPath()).length();

        } else {
            String filePathColumn[] = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            Cursor cursor = AppState.getInstance().contentResolver.query(uri, filePathColumn, null, null, null);

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    fileName = cursor.getString(0);
                    fileSize = cursor.getLong(1);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        e("UploadTask : " + fileName + " (" + fileSize + ")  ---> " + remotePath);
        BufferedInputStream bufferedInputStream;
        try {
            bufferedInputStream = new BufferedInputStream(AppState.getInstance().contentResolver.openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A file gone since the sync listed it still ends its item, as a failed one.
            if (!deleteAfterUpload && AppState.getInstance().autoSync) {
                String text = contextRef.get().getString(R.string.offline_files_status_failed_sync,
                        PathUtils.getFileName(this.filePath));
                ((Activity) contextRef.get()).runOnUiThread(() -> AppState.getInstance().syncSnackbar.showSyncError(text));
                OfflineSyncManager.onSyncItemFinished(contextRef.get(), remotePath + PathUtils.getFileName(this.filePath), null);
            }
            return;
        }

        try {
            int maxBufferSize = 1024 * 1024;
            byte[] array = new byte[maxBufferSize];
            boolean success;
            int byteCount, offset = 0;
            String flush = "0";

            if (!deleteAfterUpload && AppState.getInstance().autoSync) {
                String text = contextRef.get().getResources().getString(R.string.offline_files_status_current_progress_upload,
                        PathUtils.getFileName(this.filePath));
                ((Activity) contextRef.get()).runOnUiThread(() -> AppState.getInstance().syncSnackbar.showSyncStatus(text, null));
            }

            // read can fill less than the whole buffer, so offset adds the real count, and each
            // chunk starts at offset minus byteCount. For a 2.5 MiB file, chunks start at 0 and at
            // 1 MiB with flush 0. The last 0.5 MiB starts at 2 MiB, offset then reaches the size,
            // and flush becomes 1. An empty file sends nothing; a size of 0 marks the first chunk
            // as final.
            while ((byteCount = bufferedInputStream.read(array)) != -1) {
                offset += byteCount;
                if (offset >= fileSize) {
                    flush = "1";
                }
                success = uploadChunk(fileName, remotePath, flush, offset - byteCount, array, byteCount);
                // Only a successful final chunk ends the sync item here; failures end it in the
                // branches below, so each item is ended once.
                if (success && flush.equals("1")) {
                    if (!deleteAfterUpload && AppState.getInstance().autoSync) {
                        OfflineSyncManager.onSyncItemFinished(contextRef.get(), remotePath + PathUtils.getFileName(this.filePath), null);
                    }
                }
                if (success) {
                    e("Successfully streamed file!");
                    if (!deleteAfterUpload && AppState.getInstance().autoSync) {
                        showProgress(fileSize, offset);
                    }
                } else {
                    e("Failed streaming file!");

                    if (!deleteAfterUpload && AppState.getInstance().autoSync) {
                        String text = contextRef.get().getString(R.string.offline_files_status_failed_sync,
                                PathUtils.getFileName(this.filePath));
                        ((Activity) contextRef.get()).runOnUiThread(() -> AppState.getInstance().syncSnackbar.showSyncError(text));
                        OfflineSyncManager.onSyncItemFinished(contextRef.get(), remotePath + PathUtils.getFileName(this.filePath), null);
                    }
                    break;
                }
                e("Uploaded  " + offset + " bytes");
            }

            bufferedInputStream.close();
        } catch (IOException e) {
            e("UploadTask FAILED for file %s : %s", this.filePath, e.getMessage());

            if (!deleteAfterUpload && AppState.getInstance().autoSync) {
                String text = contextRef.get().getString(R.string.offline_files_status_failed_sync,
                        PathUtils.getFileName(this.filePath));
                ((Activity) contextRef.get()).runOnUiThread(() -> AppState.getInstance().syncSnackbar.showSyncError(text));
                OfflineSyncManager.onSyncItemFinished(contextRef.get(), remotePath + PathUtils.getFileName(this.filePath), null);
            }
            else {
                if (callback != null)
                    callback.onNameEntered(fileName);
            }
        }
    }

    /**
     * Shows bytes sent over total size, both formatted by FileUtils, in the sync snackbar on the
     * UI thread.
     */
    private void showProgress(long total, long progress) {
        String text = FileUtils.formatFileSize(progress) + "/" +
                FileUtils.formatFileSize(total);
        ((Activity)contextRef.get()).runOnUiThread(() -> {
            AppState.getInstance().syncSnackbar.showSyncStatus(null, text);
        });
    }
    @Override
    protected Boolean doInBackground(String... params) {
        // The path is always wrapped as a file URI, so uploadFile takes its file-scheme branch.
        // The result is always TRUE, whatever happened during the upload.
        Uri uri = Uri.fromFile(new File(filePath));
        uploadFile(uri);

        return Boolean.TRUE;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Because doInBackground never reports failure, the local file is deleted whether or not
        // the upload succeeded. Otherwise the callback's onAction runs on the UI thread.
        if (deleteAfterUpload) {
            File file = new File(this.filePath);
            file.delete();
        } else {
            if (callback != null)
                callback.onAction();
        }
    }

}
