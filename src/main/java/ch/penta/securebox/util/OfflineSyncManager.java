/*
 * Static helpers that drive offline sync and its status bar through shared fields on AppState.
 * startSync either aborts with a Wi-Fi notice or resets the shared state and launches
 * OfflineSyncTask. onSyncItemFinished then removes finished paths and accounts from the shared
 * sets and updates the bar; once both sets are empty, it shows the final status and clears
 * autoSync. showSyncStatus shows a bar only while autoSync is set and the user hasn't hidden it.
 * The class also looks up OfflineFolder entries and copies files.
 */
package ch.penta.securebox.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import ch.penta.securebox.AppState;
import ch.penta.securebox.R;
import ch.penta.securebox.components.SyncStatusSnackbar;
import ch.penta.securebox.keyvalue.KeyValue;
import ch.penta.securebox.model.OfflineFolder;
import ch.penta.securebox.offline.task.DeleteAllFoldersTask;
import ch.penta.securebox.offline.OfflineSyncTask;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import timber.log.Timber;

public class OfflineSyncManager {
  /**
   * Compares segments from the end, so it is true when the folder's user-friendly path is a
   * segment-wise suffix. For example, "a/b" matches "x/a/b" but fails against "x/ab" on the last
   * segment.
   */
  public static boolean pathEndsWith(OfflineFolder mf, String displayPathName) {
    String[] parts = displayPathName.split("/");
    String[] mfParts = mf.getUserFriendlyPath().split("/");
    if (mfParts.length > parts.length) {
      return false;
    }

    for (int i = 0; i < mfParts.length; i++) {
      if (!mfParts[mfParts.length - 1 - i].equals(parts[parts.length - 1 - i])) {
        return false;
      }
    }
    return true;
  }

  public enum SyncMode {
    ONE_WAY, TWO_WAY
  }

  public static void startCacheRefresh(Context context) {
    new DeleteAllFoldersTask(new WeakReference<>(context)).execute();
  }

  public static void startSync(Context context) {
    // With Wi-Fi-only sync on and no Wi-Fi, autoSync is cleared so showSyncStatus shows nothing,
    // any current bar is dismissed, and a long notice appears; the context must be an Activity for
    // the window lookup.
    if (FileUtils.isMediaSyncWifiOnly(context) && !FileUtils.isWifiConnected(context)) {
      Timber.e("Sync should be performed on Wi-Fi only, aborting...");
      AppState.getInstance().autoSync = false;
      if (AppState.getInstance().syncSnackbar != null) {
        AppState.getInstance().syncSnackbar.dismiss();
      }
      Snackbar wifiSnackbar = Snackbar.make(((Activity) context).getWindow().findViewById(android.R.id.content), context.getString(R.string.offline_files_wifi_fail), Snackbar.LENGTH_LONG);
      // The OK action has an empty handler; tapping it only dismisses the notice.
      wifiSnackbar.setAction("OK", (View v) -> {
      });
      wifiSnackbar.setActionTextColor(Color.RED);
      wifiSnackbar.show();
    } else {
      // State is reset before the task starts so the task and onSyncItemFinished begin from empty
      // sets.
      resetSyncState();
      AnalyticsEvents.logEvent("do_offline_sync");
      new OfflineSyncTask(new WeakReference<>(context)).execute();
    }
  }

  public static OfflineFolder findMatchingAccount(String fullPath, OfflineFolder[] localAccounts, boolean isSpecificFolder) {
    OfflineFolder match = null;
    for (OfflineFolder account : localAccounts) {
      // Two tests can pick an account. The first applies only when isSpecificFolder is set:
      // fullPath plus "/" must contain the user-friendly path, the name without its http or https
      // scheme, and the remote path in parentheses. The second applies in any mode: fullPath must
      // contain the account path. Each test also needs a longer path than the current match's, so
      // the longest path wins. The two tests measure different paths, so a later account can
      // replace a match through either. Returns null if none pass.
      if ((isSpecificFolder && (fullPath + "/").contains(account.getUserFriendlyPath()) && (match == null || match.getUserFriendlyPath().length() < account.getUserFriendlyPath().length()) && fullPath.contains(account.getName().replace("http://", "").replace("https://", "")) && fullPath.contains("(" + account.getRemotePath() + ")")) || (fullPath.contains(account.getPath()) && (match == null || match.getPath().length() < account.getPath().length()))) {
        match = account;
      }
    }
    return match;
  }

  public static boolean isAutoSyncEnabled(Context context) {
    // Reads OFFLINE_SYNC_AUTO as a string from a private preferences file; only "1" enables auto
    // sync, and a missing key defaults to "0".
    return context.getSharedPreferences("WexfgearqSecureBox", Context.MODE_PRIVATE).getString("OFFLINE_SYNC_AUTO", "0").equals("1");
  }

  public static boolean isOfflineRoot(String path) {
    if (path == null) {
      return false;
    }

    // Uses an exact string match, so a subfolder of an offline root returns false.
    for (OfflineFolder folder : AppState.getInstance().offlineFolders) {
      if (folder.getPath().equals(path)) {
        return true;
      }
    }
    return false;
  }

  /**
   * autoSync marks a running sync. It is cleared in onSyncItemFinished and read by showSyncStatus.
   * syncStatusHidden is set by the hide button and is cleared here so status shows again.
   */
  private static void resetSyncState() {
    AppState.getInstance().autoSync = true;
    AppState.getInstance().syncStatusHidden = false;
    AppState.getInstance().syncingPaths.clear();
    AppState.getInstance().syncingAccounts.clear();
    // The request queue and the download counter are reset too, so a new sync starts from zero.
    AppState.getInstance().requestQueue.clear();
    AppState.getInstance().runningDownloads = 0;
  }

  public static void removeEntry(String accountPath, String mountPoint, String remotePath) {
    // Removes at most one entry, the first whose path, name and remote path all match; the
    // iterator's remove avoids a ConcurrentModificationException.
    Iterator<OfflineFolder> localFoldersIterator = AppState.getInstance().offlineFolders.iterator();
    while (localFoldersIterator.hasNext()) {
      OfflineFolder next = localFoldersIterator.next();
      if (next.getPath().equals(accountPath) && next.getName().equals(mountPoint) && next.getRemotePath().equals(remotePath)) {
        localFoldersIterator.remove();
        break;
      }
    }
  }

  /**
   * Called per finished item, and either argument may be null. The message counts the remaining
   * syncingPaths. UI work goes through runOnUiThread, so context must be an Activity.
   */
  public static void onSyncItemFinished(Context context, String path, KeyValue upload) {
    if (!PathUtils.isNullOrEmpty(path)) {
      AppState.getInstance().syncingPaths.remove(path);
    }

    if (upload != null) {
      AppState.getInstance().syncingAccounts.remove(upload);
    }

    if (context != null) {
      // The size is passed twice: once to choose the plural form and once as the format argument.
      // For example, 3 remaining paths selects the form for 3 and formats 3.
      String updateMessage = context.getResources().getQuantityString(R.plurals.offline_files_status_sync, AppState.getInstance().syncingPaths.size(), AppState.getInstance().syncingPaths.size());

      if (AppState.getInstance().syncSnackbar != null) {
        ((Activity) context).runOnUiThread(() -> AppState.getInstance().syncSnackbar.setCurrentOperation(updateMessage));
      }
    }

    // Completion needs both sets empty. autoSync is cleared even when context is null or no bar
    // exists, so later showSyncStatus calls show nothing.
    if (AppState.getInstance().syncingPaths.size() == 0 && AppState.getInstance().syncingAccounts.size() == 0) {
      if (AppState.getInstance().syncSnackbar != null && context != null) {
        ((Activity) context).runOnUiThread(() -> AppState.getInstance().syncSnackbar.showFinalStatus());
      }
      AppState.getInstance().autoSync = false;
    }
  }

  public static void showSyncStatus(ViewGroup parent) {
    // Each call creates a new bar and stores it in AppState.syncSnackbar, where later updates from
    // this class go.
    if (AppState.getInstance().autoSync && !AppState.getInstance().syncStatusHidden) {
      AppState.getInstance().syncSnackbar = SyncStatusSnackbar.create(parent);
      AppState.getInstance().syncSnackbar.show();
    }
  }

  public static void copyFile(File sourcePath, File targetPath) {
    // Copies in 1 KB chunks and closes both streams through try-with-resources. An IOException is
    // logged and not rethrown, so the method returns normally either way.
    try (InputStream in = new FileInputStream(sourcePath)) {
      try (OutputStream out = new FileOutputStream(targetPath)) {
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
        }
      }
    } catch (IOException e) {
      Timber.e("Failed to copy file %s : %s", sourcePath.getPath(), e.getMessage());
    }
  }
}
