/*
 * Drives downloads from the browser's file and folder menus. The tests cover a single file, the
 * direct files of a folder, a cancelled or file-less folder, a target that cannot be saved, and a
 * retry from the notification's action. Files are seeded with put from TransferTestBase, results
 * are read from external storage, and the transfer notification is looked up by id 314159.
 * defaultFolder stores a download folder in preferences so that no picker appears. Without it, a
 * folder picker opens, and its positive button picks the storage root.
 */
package ch.penta.securebox;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.util.TransferManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** J33 download a file to a device folder, J34 all files of a folder, J35 transfer notifications. */
public class DownloadTest extends TransferTestBase {

    private File defaultFolder() throws Exception {
        // Creates Download under external storage and stores its path under the preference key the
        // app reads for its download folder.
        File folder = new File(Environment.getExternalStorageDirectory(), "Download");
        folder.mkdirs();
        // commit() writes synchronously, so the folder is set before the app reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("WexfgearqSecureBox", Context.MODE_PRIVATE)
                .edit().putString("GLOBAL_DOWNLOADS_FOLDER", folder.getAbsolutePath()).commit();
        return folder;
    }

    @Test
    public void downloadsFileToPickedFolder() throws Exception {
        byte[] bytes = "quarterly numbers".getBytes();
        put("alice/report.pdf", bytes);
        ServerActivity browser = openHome("alice", "alice123");
        menu(browser, "report.pdf", R.id.file_menu_download);
        // No default folder: the folder picker opens on the device storage; select it as shown.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the folder the picker shows, the storage root, so the file lands at its top
        // level.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File landed = new File(Environment.getExternalStorageDirectory(), "report.pdf");
        // Downloads run asynchronously, so the test waits until the length matches.
        waitFor("downloaded file", () -> landed.length() == bytes.length);
        assertArrayEquals(bytes, read(landed));
        // Uses the plural form for one file, with 1 also passed as the format argument.
        String finished = browser.getResources().getQuantityString(R.plurals.notif_download_finished, 1, 1);
        waitFor("finished notification", () -> finished.equals(title(notification(314159))));
    }

    @Test
    public void downloadsAllFilesOfFolderToDefaultFolder() throws Exception {
        File folder = defaultFolder();
        put("alice/trip/a.jpg", new byte[]{1, 2, 3});
        put("alice/trip/b.txt", "notes".getBytes());
        // This file is in a subfolder, and the last assert checks that it is not downloaded with
        // the rest.
        put("alice/trip/inner/c.txt", "not this".getBytes());
        ServerActivity browser = openHome("alice", "alice123");
        menu(browser, "trip", R.id.folder_menu_download);
        dialog().findViewById(R.id.dialog_positive_action).performClick();
        // Sizes of 3 bytes for a.jpg and 5 bytes for "notes" show both files arrived in full.
        waitFor("both files", () -> new File(folder, "a.jpg").length() == 3 && new File(folder, "b.txt").length() == 5);
        assertArrayEquals("notes".getBytes(), read(new File(folder, "b.txt")));
        assertFalse(new File(folder, "c.txt").exists());
    }

    @Test
    public void cancelledOrFilelessFolderDownloadFetchesNothing() throws Exception {
        put("alice/trip/a.jpg", new byte[]{1, 2, 3});
        put("alice/deep/inner/c.txt", "not this".getBytes());
        ServerActivity browser = openHome("alice", "alice123");
        menu(browser, "trip", R.id.folder_menu_download);
        // Cancelling the confirm dialog closes it and starts nothing.
        dialog().findViewById(R.id.dialog_negative_action).performClick();
        assertFalse(dialog().isShowing());
        menu(browser, "deep", R.id.folder_menu_download);
        // deep holds only a subfolder, so it has no direct files to fetch.
        dialog().findViewById(R.id.dialog_positive_action).performClick();
        // No download folder is set: once the folder is listed the folder picker opens; select it as shown.
        waitFor("folder picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs any pending work, so a wrongly started transfer would show a notification.
        ShadowLooper.idleMainLooper();
        // No notification at all, which means nothing was fetched.
        assertNull(notification(314159));
        // Nothing from the cancelled trip download landed either.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "a.jpg").exists());
    }

    @Test
    public void unsavableDownloadIsNotReportedDone() throws Exception {
        put("alice/report.pdf", "numbers".getBytes());
        put("alice/ok.txt", "ok".getBytes());
        // A folder of the same name, holding a file, is in the way of the download.
        File blocker = new File(Environment.getExternalStorageDirectory(), "report.pdf/kept.txt");
        blocker.getParentFile().mkdirs();
        java.nio.file.Files.write(blocker.toPath(), "k".getBytes());
        ServerActivity browser = openHome("alice", "alice123");
        menu(browser, "report.pdf", R.id.file_menu_download);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String failed = browser.getString(R.string.notif_download_failed_title);
        // The failure must show the failed title, not the finished one.
        waitFor("failed notification", () -> failed.equals(title(notification(314159))));
        menu(browser, "ok.txt", R.id.file_menu_download);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File ok = new File(Environment.getExternalStorageDirectory(), "ok.txt");
        String finished = browser.getResources().getQuantityString(R.plurals.notif_download_finished, 1, 1);
        // Another download then succeeds: "ok" is 2 bytes, and the same notification id now shows
        // the finished title.
        waitFor("second download", () -> ok.length() == 2 && finished.equals(title(notification(314159))));
        // Only the saved file is in completedPaths; the failed report.pdf is not.
        assertEquals(java.util.Collections.singletonList(ok.getPath()), TransferManager.completedPaths);
    }

    @Test
    public void refusedDownloadIsRetriedFromNotification() throws Exception {
        File folder = defaultFolder();
        File onServer = put("alice/song.txt", "la la".getBytes());
        ServerActivity browser = openHome("alice", "alice123");
        // Waits until the row is listed, then deletes the file on the server so the server refuses
        // the download.
        row(browser, "song.txt");
        onServer.delete();
        menu(browser, "song.txt", R.id.file_menu_download);
        String failed = browser.getString(R.string.notif_download_failed_title);
        waitFor("failed notification", () -> failed.equals(title(notification(314159))));
        assertFalse(new File(folder, "song.txt").exists());
        // Restores the file before the first action of the failure notification sends its retry
        // intent.
        put("alice/song.txt", "la la".getBytes());
        Notification n = notification(314159);
        n.actions[0].actionIntent.send();
        // "la la" is 5 bytes, so the retried download arrived in full.
        waitFor("retried download", () -> new File(folder, "song.txt").length() == 5);
    }
}
