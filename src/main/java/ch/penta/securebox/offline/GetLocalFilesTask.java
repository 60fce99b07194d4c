/*
 * Lists one local directory on a background thread into an AccountList of string maps with name,
 * path, dirpath, type, size, fullsize and ext keys. On the UI thread it then passes the list,
 * wrapped in a FileListLoader, to the listener. An empty or unreadable directory yields an empty
 * list, but the listener is still called.
 */
package ch.penta.securebox.offline;

import android.content.Context;
import android.os.AsyncTask;

import ch.penta.securebox.AccountList;
import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.AppState;
import ch.penta.securebox.FileListLoader;
import ch.penta.securebox.util.FileUtils;
import ch.penta.securebox.util.PathUtils;

import java.io.File;
import java.lang.ref.WeakReference;

import timber.log.Timber;

public class GetLocalFilesTask extends AsyncTask<String, Void, AccountList> {

    private WeakReference<Context> contextRef;
    private FileListLoader.FileListCallback listener;

    public GetLocalFilesTask(WeakReference<Context> context, FileListLoader.FileListCallback listener) {
        this.contextRef = context;
        this.listener = listener;
    }

    @Override
    protected AccountList doInBackground(String... strings) {
        File dir = PathUtils.isNullOrEmpty(strings[0]) ? new File(AppState.getInstance().filesDir) : new File(strings[0]);
        AccountList fileList = new AccountList();

        Timber.e("GetLocalFilesTask : Retrieving local files for path %s", dir.getPath());

        File[] files = dir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (files == null || files.length == 0) {
            return fileList;
        }

        // Without a path only the visible top-level directories are listed
        for (final File file : files) {
            // && binds before ||, so with a path every entry is kept, hidden files included; the
            // directory and name checks apply only without one.
            if (!PathUtils.isNullOrEmpty(strings[0]) || file.isDirectory() && !file.getName().equals("dist") && !file.getName().startsWith(".")) {
                final AccountProperties fileInfo = new AccountProperties();
                fileInfo.put("name", file.getName());
                fileInfo.put("path", file.getPath());
                fileInfo.put("dirpath", dir.getPath());
                fileInfo.put("type", file.isDirectory() ? "dir" : "file");

                long fileSize = file.length();

                fileInfo.put("size", FileUtils.formatFileSize(fileSize));
                fileInfo.put("fullsize", "" + fileSize);

                // With no dot lastIndexOf gives -1 and the whole name is kept: "notes" gives
                // "notes", "a.tar.gz" gives "gz".
                int dot = file.getName().lastIndexOf(".");
                String fileExt = file.getName().substring(dot + 1);
                fileInfo.put("ext", fileExt);

                fileList.add(fileInfo);
            }
        }

        return fileList;
    }

    @Override
    protected void onPostExecute(AccountList result) {
        Timber.e("GetLocalFilesTask : Retrieved %1s local files", result.size());
        // Always reports success, including for an empty list, so GetFileListTask's pending count
        // still drops.
        listener.onFileListComplete(true, new FileListLoader(contextRef.get(), result));
    }

    /**
     * Wraps the context itself, so the task does not keep it from being garbage collected.
     */
    public GetLocalFilesTask(Context context, FileListLoader.FileListCallback listener) {
        contextRef = new WeakReference<>(context);
        this.listener = listener;
    }
}
