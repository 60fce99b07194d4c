/*
 * Reconciles one server and account pair: its known offline records, the remote entries listed for
 * its offline folders, and the files found in its local copy. Each existing record is matched by
 * path with a remote entry and a local file, both are dropped from their lists, and the record
 * goes to a FileSyncTask. Entries and local files left afterwards are new, so each gets a fresh
 * record and a first-time FileSyncTask. The folders' last sync date is then set, and onPostExecute
 * reports the account finished.
 */
package ch.penta.securebox.offline;

import android.content.Context;
import android.os.AsyncTask;

import ch.penta.securebox.AccountList;
import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.AppState;
import ch.penta.securebox.model.OfflineFolder;
import ch.penta.securebox.model.OfflineRecord;
import ch.penta.securebox.offline.task.InsertRecordTask;
import ch.penta.securebox.keyvalue.KeyValue;
import ch.penta.securebox.retrofit.model.Entry;
import ch.penta.securebox.room.databases.OfflineFilesDatabase;
import ch.penta.securebox.util.OfflineSyncManager;
import ch.penta.securebox.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import timber.log.Timber;

public class FolderSyncTask extends AsyncTask<KeyValue, Void, Integer>
{
    /**
     * Remote files of the account. Matched entries are removed while existing records are
     * processed, which leaves only new ones.
     */
    private List<Entry> entries;
    /**
     * Local files as properties with path and fullsize keys, from which matched files are removed
     * the same way.
     */
    private AccountList localFiles;
    private WeakReference<Context> contextRef;


    public FolderSyncTask(WeakReference<Context> contextRef, List<Entry> entries, AccountList localFiles)
    {
        this.contextRef = contextRef;
        this.entries = entries;
        this.localFiles = localFiles;
    }

    private synchronized void syncLocalFiles(String server, String account, File localRoot)
    {
        OfflineFolder[] offlineFolders = OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().getFolders(server, account);

        for (AccountProperties localFile : localFiles)
        {
            String path = localFile.get("path");
            // A local file outside every offline folder has no match and is skipped.
            OfflineFolder folder = OfflineSyncManager.findMatchingAccount(path, offlineFolders, true);

            if (folder == null)
            {
                continue;
            }
            else if (folder.getType() == OfflineSyncManager.SyncMode.ONE_WAY)
            {
                Timber.e("New local file added to a one-way synced folder, ignoring : " + localFile.get("path"));
                continue;
            }

            String tail = PathUtils.getTailAfterDelimiter(localFile.get("path"), folder.getUserFriendlyPath());
            // Rebase the path from the folder's display path onto its server path
            tail = tail.replace(folder.getUserFriendlyPath(), folder.getPath() + "/");
            String parent = PathUtils.getRebasedParentPath(tail, folder);
            // The local size becomes the record's size. In FileSyncTask, a missing remote entry
            // with first sync set leads to the parent folder check and then the upload.
            OfflineRecord offlineRecord = new OfflineRecord(0, tail, parent, folder.getId(), Long.parseLong(localFile.get("fullsize")));
            new InsertRecordTask(contextRef).execute(offlineRecord);

            startFileSync(offlineRecord, localRoot, server, OfflineSyncManager.SyncMode.TWO_WAY, true);
        }
    }

    private synchronized void syncRemoteEntries(String server, String account, File localRoot)
    {
        OfflineFolder[] offlineFolders = OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().getFolders(server, account);


        for (Entry entry : entries)
        {
            OfflineFolder folder = OfflineSyncManager.findMatchingAccount(entry.getPath(), offlineFolders, false);

            if (folder != null)
            {
                // Each leftover entry inside an offline folder is new on the server, so it gets a
                // record with the remote size and a first sync, which in two-way mode downloads it
                // when no local file exists.
                String parent = PathUtils.getRebasedParentPath(entry.getPath(), folder);
                OfflineRecord offlineRecord = new OfflineRecord(0, entry.getPath(), parent, folder.getId(), entry.getFullsize());
                new InsertRecordTask(contextRef).execute(offlineRecord);

                startFileSync(offlineRecord, localRoot, server, folder.getType(), true);
            }
        }
    }

    /**
     * Null when the folder has never been synced, which makes the record count as a first sync.
     */
    private Date getLastSyncDate(OfflineRecord offlineRecord)
    {
        return OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().findLastSyncDate(offlineRecord.getOfflineFolderId());
    }

    /**
     * Linear search on the exact path. With keep false the entry leaves the list so it is not
     * treated as new later, and null tells FileSyncTask the file is gone from the server.
     */
    private Entry findEntry(String recordPath, boolean keep)
    {
        for (Iterator<Entry> iterator = entries.iterator(); iterator.hasNext(); )
        {
            Entry entry = iterator.next();

            if (entry.getPath().equals(recordPath))
            {
                if (!keep)
                {
                    iterator.remove();
                }

                return entry;
            }
        }

        return null;
    }

    private OfflineSyncManager.SyncMode getSyncType(OfflineRecord offlineRecord)
    {
        return OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().findSyncMode(offlineRecord.getOfflineFolderId());
    }

    /**
     * The local file whose path equals downloadPath is dropped. Files already covered by a record
     * are then not added again as new.
     */
    private void removeIgnoredFiles(String downloadPath)
    {
        for (Iterator<AccountProperties> iterator = localFiles.iterator(); iterator.hasNext(); )
        {
            AccountProperties localFile = iterator.next();

            if (downloadPath.equals(localFile.get("path")))
            {
                iterator.remove();
            }
        }
    }

    /**
     * Compares canonical paths, so dot segments and symbolic links are resolved first. Appending
     * the separator keeps root /a/b from accepting /a/bc/x, and any IOException counts as outside.
     */
    private static boolean isWithinRoot(File localRoot, File file)
    {
        try
        {
            String rootPath = localRoot.getCanonicalPath();
            String filePath = file.getCanonicalPath();

            return filePath.equals(rootPath) || filePath.startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private void startFileSync(OfflineRecord offlineRecord, File localRoot, String server, OfflineSyncManager.SyncMode type, boolean downloadTree)
    {
        AppState.getInstance().syncingPaths.add(offlineRecord.getPath());

        // The folder comes from the record's display path and the file name from the last server
        // path segment, so a path ending in docs/a.txt gives a.txt.
        File localFolder = new File(localRoot, offlineRecord.getUserFriendlyPath());
        String tail = offlineRecord.getPath().split("/")[offlineRecord.getPath().split("/").length - 1];
        File localFile = new File(localFolder, tail);

        // A record whose paths resolve outside localRoot is finished at once, with no
        // FileSyncTask.
        if (!isWithinRoot(localRoot, localFolder) || !isWithinRoot(localRoot, localFile))
        {
            Timber.e("Skipping offline file outside of the local folder : %s", offlineRecord.getPath());
            OfflineSyncManager.onSyncItemFinished(contextRef.get(), offlineRecord.getPath(), null);
            return;
        }

        if (!downloadTree)
        {
            removeIgnoredFiles(localFile.getPath());
        }

        // New records keep their entry in the list and always count as a first sync. Existing
        // records take their entry out and are first syncs only if their folder has no last sync
        // date.
        FileSyncTask fileSyncTask = new FileSyncTask(contextRef, localFolder, localFile, type, server, findEntry(offlineRecord.getPath(), downloadTree), downloadTree || getLastSyncDate(offlineRecord) == null);
        fileSyncTask.execute(offlineRecord);
    }

    @Override protected Integer doInBackground(KeyValue... connection)
    {
        String server = connection[0].getKey();
        String account = connection[0].getValue();
        Timber.e("Syncing offline files for server : %1s account : %2s", server, account);

        long[] folderIds = OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().getFolderIds(server, account);
        OfflineRecord[] offlineRecords = OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().getRecordsByIds(folderIds);

        String host = server.replace("http://", "").replace("https://", "");
        File localRoot = new File(AppState.getInstance().filesDir + "/" + host + " (" + account + ")");
        if (!localRoot.exists()) localRoot.mkdir();

        AppState.getInstance().syncingAccounts.remove(connection[0]);


        for (OfflineRecord offlineRecord : offlineRecords)
        {
            OfflineSyncManager.SyncMode type = getSyncType(offlineRecord);

            startFileSync(offlineRecord, localRoot, server, type, false);
        }

        // These run after all existing records, so the lists hold only unmatched items.
        if (!entries.isEmpty())
        {
            syncRemoteEntries(server, account, localRoot);
        }

        if (!localFiles.isEmpty())
        {
            syncLocalFiles(server, account, localRoot);
        }

        OfflineFilesDatabase.getInstance(contextRef.get()).offlineFolderDao().updateLastSync(folderIds, new Date());

        // Counts the new remote and local files; remote entries stay in the list when new records
        // are made, so they are included.
        return entries.size() + localFiles.size();
    }

    @Override protected void onPostExecute(Integer amount)
    {
        Timber.e("%s new files detected", amount);
        OfflineSyncManager.onSyncItemFinished(contextRef.get(), null, null);
    }
}
