package ch.penta.securebox.offline;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import ch.penta.securebox.AppState;
import ch.penta.securebox.R;
import ch.penta.securebox.model.OfflineRecord;
import ch.penta.securebox.offline.task.UpdateRecordTask;
import ch.penta.securebox.retrofit.model.Entry;
import ch.penta.securebox.retrofit.response.GenericCommandResponse;
import ch.penta.securebox.room.databases.OfflineFilesDatabase;
import ch.penta.securebox.net.FileUploadTask;
import ch.penta.securebox.util.OfflineSyncManager;
import ch.penta.securebox.util.PathUtils;
import ch.penta.securebox.util.ServiceRequests;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

/**
 * This {@link AsyncTask} handles synchronizing a single {@link OfflineRecord offline file} with the designated server
 * <p>
 * Two modes of synchronization exist:
 * <pre>
 * 1. One-way : Local file mirrors the associated offline folder
 * 2. Two-way : Local file mirrors the associated folder AND local changes are uploaded to the server
 * </pre>
 *
 * <p>
 * A typical sync lifecycle looks like this :
 * </p>
 * <pre>
 * 1. The {@link FileSyncTask} is instantiated with all the required params ({@link Context}, {@link File localFolder}, etc.)
 * 2. The {@link OfflineRecord record} for this Task is passed as parameter to its {@link #execute(Object[])} method
 * 3. Sync mode is validated and handled accordingly ({@link #handleOneWay(OfflineRecord)} or {@link #handleTwoWay(OfflineRecord)})
 * </pre>
 * <h3>One-way sync</h3>
 * <p>
 * If the file doesn't exist on the server, it is deleted locally, otherwise it is downloaded locally unless the local
 * copy already has the remote size
 * </p>
 * <h3>Two-way sync</h3>
 * <p>
 * The following are the possible file states within the context of Two-way sync :
 * </p>
 * <ul>
 *     <li>File on client and server @size equal the offline record : up-to-date, do nothing</li>
 *     <li>File on client @size != offline record : file modified locally, upload in background</li>
 *     <li>File on server @size != offline record : file modified on server, download in background</li>
 *     <li>File on client and server @size != offline record : conflict scenario, left untouched</li>
 * </ul>
 */
public class FileSyncTask extends AsyncTask<OfflineRecord, Void, Void>
{
    /**
     * The current {@link Context}
     */
    private WeakReference<Context> contextRef;
    /**
     * The local parent folder of {@link #localFile}
     */
    private File localDir;
    /**
     * The local backup {@link File} corresponding to this {@code FileSyncTask}
     */
    private File localFile;
    /**
     * The server to sync files with
     */
    private String server;
    /**
     * The synchronization mode for this {@code File}
     */
    private OfflineSyncManager.SyncMode syncType;
    /**
     * The corresponding {@link Entry} from the server
     */
    private Entry remoteEntry;
    /**
     * Whether this file is synced for the first time or not
     * <p>
     * This is only used by {@link #handleTwoWay(OfflineRecord)}
     * </p>
     */
    private boolean firstSync;

    /**
     * Index in {@link #pendingParents} of the folder currently being created
     */
    private int parentIndex;
    /**
     * Parent folders missing on the server, from the deepest one up
     */
    private List<String> pendingParents;


    /**
     * Constructor for a single file {@code AsyncTask} to handle {@link OfflineRecord} synchronization
     *
     * @param contextRef for getting the database and updating the UI
     * @param localDir   the folder for this file
     * @param localFile  the backup {@link File} for this file
     * @param syncType   the syncing mode for this file
     * @param server     the remote server to sync against
     * @param remoteEntry stored representation of the remote entry (can be {@code null} if the entry was deleted)
     * @param firstSync  whether the entry is being synced for the first time
     */
    public FileSyncTask(WeakReference<Context> contextRef, File localDir, File localFile, OfflineSyncManager.SyncMode syncType, String server,
                        Entry remoteEntry, boolean firstSync)
    {
        this.contextRef = contextRef;
        this.localDir = localDir;
        this.localFile = localFile;
        this.syncType = syncType;
        this.server = server;
        this.remoteEntry = remoteEntry;
        this.firstSync = firstSync;
        // pendingParents collects missing folders deepest first. parentIndex walks it from the
        // end, so folders are created from the top down.
        this.pendingParents = new ArrayList<>();
        this.parentIndex = 0;
    }


    /**
     * Handles the "folder missing on remote server" case
     * <p>
     * If the server response contains anything but "1" as command.message, then the folder at the provided path
     * does NOT exist on the remote server, and has to be created
     * </p>
     */
    private void checkParentFolder(OfflineRecord record, String parentPath)
    {
        // Walks up the server path one folder at a time, adding each missing folder to
        // pendingParents, until an existing folder is found. Example: uploading into a/b/c with
        // only a existing adds a/b/c, then a/b, then stops at a.
        String progress = contextRef.get().getString(R.string.offline_files_status_checking_parent, PathUtils.getFileName(parentPath));
        ((Activity) contextRef.get()).runOnUiThread(() -> AppState.getInstance().syncSnackbar.showProgressMessage(progress, null));

        ServiceRequests.fileExists2(server, parentPath, new Callback<GenericCommandResponse>()
        {
            @Override public void onFailure(Call<GenericCommandResponse> call, Throwable t)
            {
                ((Activity) contextRef.get()).runOnUiThread(() -> AppState.getInstance().syncSnackbar.showErrorMessage("Could not check parent folder of " + parentPath));
                Timber.e("FileExists failed for path %s : %s", parentPath, t.getMessage());
                OfflineSyncManager.onSyncItemFinished(contextRef.get(), record.getPath(), null);
            }

            @Override public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response)
            {
                // A failed request or a result of 0 ends the chain here. No folder is created and
                // the file is not uploaded.
                if (!response.isSuccessful() || response.body().getCommand().getResult() == 0)
                {
                    try
                    {
                        onFailure(call, new Throwable(response.isSuccessful() ? response.body().getCommand().getMessage() : response.errorBody().string()));
                    }
                    catch (IOException e)
                    {
                        Timber.e(e.getMessage());
                    }

                    return;
                }

                String message = response.body().getCommand().getMessage();

                // Once an existing ancestor is found, creation starts with the topmost missing
                // folder. If nothing was missing, the file is uploaded straight away.
                if (message.equals("1"))
                {
                    Timber.e("Folder %s exists", parentPath);

                    if (!pendingParents.isEmpty())
                    {
                        // For [a/b/c, a/b] this gives index 1, so a/b is created first.
                        parentIndex = pendingParents.size() - 1;
                        createFolder(record, pendingParents.get(parentIndex));
                    }
                    else
                    {
                        uploadModified(record);
                    }
                }
                else
                {
                    Timber.e("Folder %s does not exist", parentPath);
                    pendingParents.add(parentPath);

                    checkParentFolder(record, PathUtils.getParentDirectoryPath(parentPath));
                }
            }
        });
    }

    private void createFolder(OfflineRecord record, String parentPath)
    {
        String parentName = parentPath.split("/")[parentPath.split("/").length - 1];
        String base = PathUtils.getParentDirectoryPath(parentPath);

        String progress = contextRef.get().getString(R.string.offline_files_status_creating_folder, parentName);

        ((Activity) contextRef.get()).runOnUiThread(() -> AppState.getInstance().syncSnackbar.showProgressMessage(progress, null));

        ServiceRequests.createFolder2(server, base, parentName, new Callback<GenericCommandResponse>()
        {
            @Override public void onFailure(Call<GenericCommandResponse> call, Throwable t)
            {
                ((Activity) contextRef.get()).runOnUiThread(() -> AppState.getInstance().syncSnackbar.showErrorMessage("Could not create folder for path : " + parentPath));
                Timber.e("CreateFolder failed for path %s : %s", parentPath, t.getMessage());
                OfflineSyncManager.onSyncItemFinished(contextRef.get(), record.getPath(), null);
            }

            @Override public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response)
            {
                if (response.isSuccessful() && response.body().getCommand().getResult() != 0)
                {
                    Timber.e("Successfully created folder %s", parentPath);

                    // Index 0 is the deepest missing folder, the file's own parent, so the upload
                    // can start once it exists. Otherwise the next folder down is created.
                    if (parentIndex == 0)
                    {
                        uploadModified(record);
                    }
                    else
                    {
                        parentIndex--;
                        createFolder(record, pendingParents.get(parentIndex));
                    }
                }
                else
                {
                    // Any unsuccessful reply ends the chain through onFailure, and no upload happens.
                    onFailure(call, new Throwable(response.message()));
                }
            }
        });
    }

    /**
     * Deletes the offline record together with either the remote file or the local {@link #localFile}
     *
     * @param offlineRecord the record of the file being synced
     * @param remoteDelete  whether to delete the remote file instead of the local one
     */
    private void deleteFile(OfflineRecord offlineRecord, boolean remoteDelete)
    {
        // The item is reported finished, and its record deleted, before the file itself is removed
        // in either direction.
        OfflineSyncManager.onSyncItemFinished(contextRef.get(), offlineRecord.getPath(), null);

        OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().deleteRecord(offlineRecord);

        if (remoteDelete)
        {
            Timber.e("Deleting remote file and offlineRecord : %s", offlineRecord.getPath());
            String progress = contextRef.get().getString(R.string.offline_files_status_current_progress_delete, PathUtils.getFileName(offlineRecord.getPath()));

            ((Activity) contextRef.get()).runOnUiThread(() -> AppState.getInstance().syncSnackbar.showProgressMessage(progress, null));
            // Nothing here waits for the remote delete; the record is already gone at this point.
            ServiceRequests.deleteFile2(server, offlineRecord.getPath());
        }
        else
        {
            Timber.e("Deleting local file and offlineRecord : %s", offlineRecord.getPath());
            localFile.delete();

            // The folder is removed only once it is empty. listFiles returns null when the folder
            // is missing or cannot be read.
            if (localDir.listFiles() == null || localDir.listFiles().length == 0)
            {
                localDir.delete();
            }
        }
    }

    /**
     * Contains decision logic for a {@link OfflineRecord} with a {@link OfflineSyncManager.SyncMode#ONE_WAY} sync type
     * <pre>
     * 1. No remote entry - the file has been deleted remotely
     * 2. Remote size == local size - The file is already saved locally
     * 3. Otherwise, the remote file is downloaded to the client
     * </pre>
     *
     * @param offlineRecord the record of the file being synced
     */
    private void handleOneWay(OfflineRecord offlineRecord)
    {
        if (remoteEntry == null)
        {
            deleteFile(offlineRecord, false);
        }
        else if (localFile.exists() && localFile.length() == remoteEntry.getFullsize())
        {
            // Only sizes are compared here. An existing file with the remote size counts as up to
            // date.
            OfflineSyncManager.onSyncItemFinished(contextRef.get(), offlineRecord.getPath(), null);
        }
        else
        {
            if (!localDir.exists())
            {
                localDir.mkdirs();
            }

            // The record takes the remote size before downloading. Once the download completes,
            // the next run finds local, remote and record sizes equal.
            offlineRecord.setSize(remoteEntry.getFullsize());

            OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().updateRecord(offlineRecord);

            downloadFile(offlineRecord);
        }
    }

    /**
     * Contains decision logic for a {@link OfflineRecord} with a {@link OfflineSyncManager.SyncMode#TWO_WAY} sync type
     * <p>
     * These are the possible scenarios that this method handles:
     * </p>
     * <ol>
     *     <li>
     *         <h4>Remote file deleted + first sync == true</h4>
     *         <ul>
     *             <li>The file is likely a new local file</li>
     *             <li>Make sure its parent folders exist on the server, then upload it</li>
     *         </ul>
     *     </li>
     *     <li>
     *         <h4>Remote file deleted + first sync == false + local file size != offline record size (and local file exists)</h4>
     *         <ul>
     *             <li>The local file was modified since the last sync</li>
     *             <li>Back up the changes by uploading the file again</li>
     *         </ul>
     *     </li>
     *     <li>
     *         <h4>Remote file deleted + first sync == false + local file not modified or already deleted</h4>
     *         <ul>
     *             <li>Delete local file + database record</li>
     *         </ul>
     *     </li>
     *     <li>
     *         <h4>Local file doesn't exist + first sync == true</h4>
     *         <ul>
     *             <li>Download file</li>
     *         </ul>
     *     </li>
     *     <li>
     *         <h4>Local file doesn't exist + first sync == false</h4>
     *         <ul>
     *             <li>Delete remote file + database record</li>
     *         </ul>
     *     </li>
     *     <li>
     *         <h4>Local file size != offline record size != remote file size</h4>
     *         <ul>
     *             <li>This is the conflict case</li>
     *             <li>The file is left untouched</li>
     *         </ul>
     *     </li>
     *     <li>
     *         <h4>Remote file size == offline record size != local file size</h4>
     *         <ul>
     *             <li>File modified on client and not on server, upload file</li>
     *         </ul>
     *     </li>
     *     <li>
     *         <h4>Local file size == offline record size != remote file size</h4>
     *         <ul>
     *             <li>File modified on server</li>
     *             <li>Download file</li>
     *         </ul>
     *     </li>
     *     <li>
     *         <h4>Remote file size == local file size == offline record size</h4>
     *         <ul>
     *             <li>File is up-to-date, do nothing</li>
     *         </ul>
     *     </li>
     * </ol>
     *
     * @param offlineRecord the record of the file being synced
     */
    private void handleTwoWay(OfflineRecord offlineRecord)
    {
        if (remoteEntry == null)
        {
            // Remote file deleted, first sync = new local file
            if (firstSync)
            {
                Timber.e("Two-way sync case 1 : remote file deleted, first sync = new local file | %s", offlineRecord.getPath());
                // For a new local file the server parent folders are checked first. The upload
                // starts at the end of that chain.
                checkParentFolder(offlineRecord, PathUtils.getParentPath(offlineRecord.getPath()));
            }
            else if (localFile.length() != offlineRecord.getSize() && localFile.exists())
            {
                // Reaching this branch requires the local file to exist. length() of a missing
                // file is 0, which would otherwise look like a local change.
                Timber.e("Two-way sync case 3 : remote file deleted, modified locally | %s", offlineRecord.getPath());
                uploadModified(offlineRecord);
            }
            else
            {
                Timber.e("Two-way sync case 2 : remote file deleted, not modified/already deleted locally | %s", offlineRecord.getPath());
                deleteFile(offlineRecord, false);
            }
        }
        else if (!localFile.exists())
        {
            if (firstSync)
            {
                Timber.e("Two-way sync case 4 : localFile doesn't exist - first sync | %s", offlineRecord.getPath());
                if (!localDir.exists())
                {
                    localDir.mkdirs();
                }

                downloadFile(offlineRecord);
            }
            else
            {
                Timber.e("Two-way sync case 5 : localFile doesn't exist | %s", offlineRecord.getPath());
                // The file was known from an earlier sync and is now gone locally. The deletion is
                // therefore carried to the server.
                deleteFile(offlineRecord, true);
            }
        }
        else if (localFile.length() == offlineRecord.getSize() || remoteEntry.getFullsize() == offlineRecord.getSize())
        {
            // At least one side still matches the record. With record 100: local 120 and remote
            // 100 uploads; local 100 and remote 90 downloads; all three at 100 does nothing.
            if (localFile.length() != offlineRecord.getSize())
            {
                Timber.e("Two-way sync case 7 : file modified locally | %s", offlineRecord.getPath());
                uploadModified(offlineRecord);
            }
            else if (remoteEntry.getFullsize() != offlineRecord.getSize())
            {
                Timber.e("Two-way sync case 8 : file modified serverside | %s", offlineRecord.getPath());
                downloadFile(offlineRecord);
            }
            else
            {
                OfflineSyncManager.onSyncItemFinished(contextRef.get(), offlineRecord.getPath(), null);
            }
        }
        else
        {
            // Both sides differ from the record, e.g. record 100, local 120, remote 90, or even
            // both at 120. Nothing is transferred; the item is only reported finished.
            Timber.e("Two-way sync case 6 : conflict | path : %s local size : %s remote size : %s offlineRecord size : %s", offlineRecord.getPath(), localFile.length(), remoteEntry.getFullsize(), offlineRecord.getSize());
            OfflineSyncManager.onSyncItemFinished(contextRef.get(), offlineRecord.getPath(), null);
        }
    }

    /**
     * Executes a {@link DownloadFileTask} for {@link #localFile}, or queues it when too many downloads are running
     *
     * @param path the server path of the file
     */
    private void scheduleDownload(String path)
    {
        DownloadFileTask fileDownloadTask = new DownloadFileTask(contextRef, server, localFile, path);

        // A new download starts while the count is 10 or less, so at most 11 run at once. Extra
        // tasks wait in requestQueue; FileDownloadTask.onPostExecute lowers the count and starts
        // queued tasks.
        if (AppState.getInstance().runningDownloads <= 10)
        {
            AppState.getInstance().runningDownloads++;
            fileDownloadTask.execute();
        }
        else
        {
            AppState.getInstance().requestQueue.offer(fileDownloadTask);
        }
    }

    /**
     * Downloads a file from the remote server and saves it locally
     *
     * @param offlineRecord the record to update before the download
     */
    private void downloadFile(OfflineRecord offlineRecord)
    {
        // From now on the record stores the remote size. The next run compares the downloaded file
        // against it.
        offlineRecord.setSize(remoteEntry.getFullsize());
        OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().updateRecord(offlineRecord);

        scheduleDownload(offlineRecord.getPath());
    }

    /**
     * Executes a {@link FileUploadTask} that uploads {@link #localFile} to the remote server
     */
    private void uploadFile(String path)
    {
        FileUploadTask uploadTask = new FileUploadTask(contextRef, localFile.getPath(), path, server, false, null);
        uploadTask.execute();
    }

    private void uploadModified(OfflineRecord offlineRecord)
    {
        // The record takes the local size before the upload. The next run then sees local equal to
        // the record and does not upload again.
        offlineRecord.setSize(localFile.length());

        new UpdateRecordTask(contextRef).execute(offlineRecord);
        // The upload target is the parent folder of the record's path, not the file path itself.
        uploadFile(PathUtils.getParentPath(offlineRecord.getPath()));
    }


    /**
     * Handles the actual sync of a single file specified by args[0]
     *
     * @param args should only contain 1 {@link OfflineRecord} object
     * @return always null
     */
    @Override protected Void doInBackground(OfflineRecord... args)
    {
        // Only args[0] is used; each task handles exactly one record.
        OfflineRecord offlineRecord = args[0];

        // Any value other than ONE_WAY is handled as two-way.
        if (syncType == OfflineSyncManager.SyncMode.ONE_WAY)
        {
            handleOneWay(offlineRecord);
        }
        else
        {
            handleTwoWay(offlineRecord);
        }

        return null;
    }

}
