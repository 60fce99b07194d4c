/*
 * Runs batch copy, move and delete over the entries queued in AppState.fileEntries, one entry at a
 * time. Each start method shows a progress dialog and hands over to the matching next-step method.
 * That method removes the head of the queue and either works on local files directly or posts to
 * the server, whose callback calls back into the chain. When the queue is empty, the dialog is
 * dismissed and the ServerActivity leaves edit mode. The context must be a ServerActivity, and
 * isCopy must be set before startCopyOrMove.
 */
package ch.penta.securebox.rmc;

import android.content.Context;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;

import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.AppState;
import ch.penta.securebox.HttpMethod;
import ch.penta.securebox.R;
import ch.penta.securebox.ResponseParser;
import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.model.OfflineFolder;
import ch.penta.securebox.net.HttpRequestTask;
import ch.penta.securebox.offline.task.UpdateFolderTask;
import ch.penta.securebox.util.DialogFactory;
import ch.penta.securebox.util.FileUtils;
import ch.penta.securebox.util.OfflineSyncManager;

import timber.log.Timber;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class FileOperations {
    /**
     * Cast to ServerActivity when a batch finishes, so it must be one.
     */
    private Context context;

    /**
     * Read both when a step starts and in CopyMoveCallback, so it must not change while a copy or
     * move batch runs.
     */
    public boolean isCopy = true;

    /**
     * One dialog per batch; null means no batch dialog is showing, which is how startCopyOrMove
     * tells the first call of a batch from later ones.
     */
    private MaterialDialog progressDialog;

    public FileOperations(Context context) {
        this.context = context;
    }

    /**
     * Without a target directory the step returns before taking any entry.
     */
    private void copyNext() {

        if (AppState.getInstance().basePath == null) {
            return;
        }
        if (AppState.getInstance().fileEntries.size() > 0) {
            // Removing index 0 consumes the shared queue, so each re-entry handles the next entry
            // and the batch ends when the list is empty.
            AccountProperties copyFileEntry = AppState.getInstance().fileEntries.remove(0);
            String url = AppState.getInstance()
                    .getActiveServerUrl() + "/app/explorer/copyfile";

            if (AppState.getInstance().localBrowsing) {

                // Source is dirpath/name and target keeps the name under basePath; e.g. dirpath
                // "/a", name "x.txt", basePath "/b" copies /a/x.txt to /b/x.txt.
                File f = new File(copyFileEntry.get("dirpath") + "/" + copyFileEntry.get("name"));
                File f1 = new File(AppState.getInstance().basePath + "/" + copyFileEntry.get("name"));

                try {
                    InputStream in = new FileInputStream(f);
                    OutputStream out = new FileOutputStream(f1);

                    // Copy the bits from instream to outstream
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();
                } catch (IOException e) {
                    // A failed copy is only printed; the batch still moves on to the next entry.
                    e.printStackTrace();
                }

                // Re-entering through startCopyOrMove finds the dialog already set, so it just
                // processes the next entry; local copies recurse once per entry.
                startCopyOrMove();
            } else {

                // The server does the copy; CopyMoveCallback then polls copy status before the
                // next entry is taken.
                HttpRequestTask httpRequest = new HttpRequestTask(url,
                        HttpMethod.POST,
                        new CopyMoveCallback());
                httpRequest.addParam("copyto", Uri.encode(AppState.getInstance().basePath));
                httpRequest.addParam("name", Uri.encode(copyFileEntry.get("name")));
                httpRequest.addParam("path", Uri.encode(copyFileEntry.get("dirpath")));
                httpRequest.execute();
            }
        } else {
            // An empty queue ends the batch: the dialog is dropped and the activity is told to
            // leave edit mode.
            progressDialog.dismiss();
            progressDialog = null;
            ((ServerActivity) context).showSnackbar(
                    context.getString(R.string.copy_complete),
                    2
                    );
            ((ServerActivity) context).exitEditMode(true);
        }
    }

    /**
     * Deletes the head entry, then continues the chain until the queue is empty. Unlike copy and
     * move, this needs no basePath.
     */
    private void deleteNext() {
        if (AppState.getInstance().fileEntries.size() > 0) {
            AccountProperties deleteEntry = AppState.getInstance().fileEntries.remove(0);
            if (AppState.getInstance().localBrowsing) {
                OfflineFolder[] allAccounts = new OfflineFolder[AppState.getInstance().offlineFolders.size()];
                allAccounts = AppState.getInstance().offlineFolders.toArray(allAccounts);

                // The deleted path is matched against all offline folders, passing true to
                // findMatchingAccount.
                OfflineFolder account = OfflineSyncManager.findMatchingAccount(deleteEntry.get("path"), allAccounts, true);
                if (account != null){

                    // When the matched folder's path ends with the deleted path, its added date is
                    // cleared and saved through UpdateFolderTask before the files are removed.
                    if(OfflineSyncManager.pathEndsWith(account,deleteEntry.get("path")))
                    {
                        account.setAddedDate(null);
                        new UpdateFolderTask(new WeakReference<>(context)).execute(account);

                    }

                }
                // The local files are removed whether or not an offline folder matched.
                FileUtils.deleteRecursively(new File(deleteEntry.get("path")));

                // Local deletes recurse synchronously, one call per remaining entry.
                deleteNext();
            } else {

                String url = AppState.getInstance()
                        .getActiveServerUrl() + "/app/explorer/deletefile";

                // DeleteCallback calls deleteNext on success and on failure alike, so a failed
                // deletion does not stop the batch.
                HttpRequestTask httpRequest = new HttpRequestTask(url, HttpMethod.POST, new DeleteCallback());
                httpRequest.addParam("name", Uri.encode(deleteEntry.get("name")));
                httpRequest.addParam("path", Uri.encode(deleteEntry.get("dirpath")));
                httpRequest.execute();
            }
        } else {
            progressDialog.dismiss();
            progressDialog = null;
            ((ServerActivity) context).showSnackbar(
                    context.getString(R.string.delete_complete),
                    2
                    );
            ((ServerActivity) context).exitEditMode(true);
        }
    }

    /**
     * Polls the server's copy status; CopyStatusCallback calls this again at once, with no delay,
     * until the reply allows the batch to move on.
     */
    private void checkCopyStatus() {
        String url = AppState.getInstance().getActiveServerUrl() + "/app/explorer/copyfilestatus";
        HttpRequestTask httpRequest = new HttpRequestTask(url, HttpMethod.GET, new CopyStatusCallback());
        httpRequest.execute();
    }

    public void startDelete() {
        // Counted before deleteNext consumes the queue, so the message shows the batch size; e.g.
        // 3 queued entries give the plural form for 3.
        int deletions = AppState.getInstance().fileEntries.size();
        String message = context.getResources()
                .getQuantityString(R.plurals.start_delete, deletions, deletions);
        progressDialog =
                DialogFactory.instance.showMessage(context, context.getString(R.string.delete), message);
        progressDialog.show();
        deleteNext();
    }

    /**
     * Called both to start a batch and after every finished entry. The count is taken from the
     * entries still queued, but the text is only used when the dialog is first created.
     */
    public void startCopyOrMove() {
        String title = "", message;
        int deletions = AppState.getInstance().fileEntries.size();
        if (isCopy) {
            title = context.getString(R.string.copy);
            message = context.getResources()
                    .getQuantityString(R.plurals.start_copy, deletions, deletions);
        } else {
            title = context.getString(R.string.move);
            message = context.getResources()
                    .getQuantityString(R.plurals.start_move, deletions, deletions);
        }

        // Only the first call of a batch creates the dialog, so its message keeps the starting
        // count rather than updating per entry.
        if (progressDialog == null) {
            progressDialog =
                    DialogFactory.instance.showMessage(context, title, message);
            progressDialog.show();
        }

        if (isCopy) {
            copyNext();
        } else {
            moveNext();
        }
    }

    /**
     * On success, copies wait for the server's copy status while moves advance at once. On
     * failure, the batch advances anyway, so a failed entry is skipped rather than retried.
     */
    class CopyMoveCallback implements HttpRequestTask.ResultListener {
        @Override
        public void onResult(boolean result, HttpRequestTask task) {
            if (result) {
                try {
                    if (isCopy) {
                        checkCopyStatus();
                    } else {
                        startCopyOrMove();
                    }
                } catch (Exception e) {
                    // Logged only; the chain does not continue from here.
                    Timber.e("FileList::onNetworkCallComplete Unknown response. Exception %s", e.toString());
                }
            } else {
                startCopyOrMove();
            }
        }
    }

    class DeleteCallback implements HttpRequestTask.ResultListener {
        @Override
        public void onResult(boolean result, HttpRequestTask task) {
            if (result) {
                try {
                    deleteNext();
                } catch (Exception e) {
                    Timber.e("FileList::onNetworkCallComplete Unknown response. Exception %s", e.toString());
                }
            } else {
                deleteNext();
            }
        }
    }

    /**
     * Parses the status reply's "command" elements. A first result of "0" advances to the next
     * entry; any other value polls again. With no results, neither branch runs and no further
     * request is sent.
     */
    class CopyStatusCallback implements HttpRequestTask.ResultListener {

        @Override
        public void onResult(boolean result, HttpRequestTask task) {
            if (result) {
                ResponseParser parser = new ResponseParser();
                try {
                    parser.parse(new ByteArrayInputStream(
                            task.responseBody.toByteArray()), "command");

                    if (parser.results.size() > 0) {

                        if (parser.results.get(0).get("result").equalsIgnoreCase("0")) {
                            startCopyOrMove();
                        } else {
                            checkCopyStatus();
                        }
                    }

                } catch (Exception e) {
                    // A reply that cannot be parsed is treated as finished, and the batch
                    // advances.
                    startCopyOrMove();
                }
            } else {
                startCopyOrMove();
            }

        }
    }

    /**
     * Moves the head entry to basePath under the same name, locally by rename or remotely through
     * renameormove.
     */
    private void moveNext() {

        if (AppState.getInstance().basePath == null) {
            return;
        }

        if (AppState.getInstance().fileEntries.size() > 0) {
            AccountProperties copyFileEntry = AppState.getInstance().fileEntries.remove(0);
            String url = AppState.getInstance()
                    .getActiveServerUrl() + "/app/explorer/renameormove";

            String name = copyFileEntry.get("name");

            // The request is built for both cases but is only executed in the remote branch.
            HttpRequestTask httpRequest = new HttpRequestTask(url, HttpMethod.POST, new CopyMoveCallback());

            if (AppState.getInstance().localBrowsing) {

                File f = new File(copyFileEntry.get("dirpath") + "/" + name);
                File f1 = new File(AppState.getInstance().basePath + "/" + name);

                // The batch advances whether or not the rename succeeded.
                f.renameTo(f1);

                startCopyOrMove();
            } else {

                // Both server parameters are full paths; e.g. basePath "/b", dirpath "/a", name
                // "x" send fromname "/a/x" and toname "/b/x", each URL-encoded.
                httpRequest.addParam("toname", Uri.encode(AppState.getInstance().basePath + "/" + name)); // full path+filename
                httpRequest.addParam("fromname", Uri.encode(
                        copyFileEntry.get("dirpath") + "/" + name)); // full path+filename
                httpRequest.execute();
            }
        } else {
            // finished
            progressDialog.dismiss();
            progressDialog = null;
            ((ServerActivity) context).showSnackbar(
                    context.getString(R.string.move_complete),
                    2
                    );
            ((ServerActivity) context).exitEditMode(true);
        }

    }
}
