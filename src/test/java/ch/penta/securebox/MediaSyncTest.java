/*
 * Drives the camera backup end to end: a camera file is written under DCIM/Camera, settings are
 * reached from the browser's drawer, the target picker is opened and its first server chosen, and
 * the test then polls the server's store and the shared AppState flags until the upload is whole.
 * users() gives only alice the mediasync field, so her picker offers one target and bob's none.
 * The helpers must run in the order openSettings, openTargetPicker, pickFirstTarget. After each
 * test the backup's timer is cancelled and the AppState slot cleared.
 */
package ch.penta.securebox;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.activity.SettingsActivity;
import ch.penta.securebox.fragment.MediaSyncStatusDialog;
import ch.penta.securebox.fragment.MediaSyncTargetDialog;
import ch.penta.securebox.util.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J63–J65: camera backup to the server that offers media sync. */
public class MediaSyncTest extends AppTestBase {

    @Override
    protected String users() {
        // One line per account as name:password, with an optional third field; only alice carries
        // mediasync, which is what the target-count assertions of 1 for alice and 0 for bob depend
        // on.
        return "alice:alice123:mediasync\nbob:bob123\n";
    }

    @After
    public void stopSyncTimer() {
        // The MediaSync object sits on the AppState singleton and outlives the test, so a retry
        // timer left running would fire into the next test's server and folders.
        MediaSync sync = AppState.getInstance().mediaSync;
        if (sync != null && sync.syncTimer != null) sync.syncTimer.cancel();
        // Clearing the slot makes each test start with no backup object, as a fresh process would.
        AppState.getInstance().mediaSync = null;
    }

    static SettingsActivity openSettings(ServerActivity browser) {
        // The drawer click only records a started intent; the activity is then built from that
        // intent so it gets the extras the browser passed.
        view(browser, R.id.drawer_settings).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, started(browser, SettingsActivity.class)).setup().get();
    }

    /** Opens the target picker from the media-sync server cell and waits until its checks are done. */
    static MediaSyncTargetDialog openTargetPicker(SettingsActivity settings) {
        view(settings, R.id.settings_media_sync_server).performClick();
        // The click only queues the dialog's fragment transaction; running it now makes the dialog
        // findable by its tag on the next line.
        settings.getFragmentManager().executePendingTransactions();
        MediaSyncTargetDialog dialog = (MediaSyncTargetDialog) settings.getFragmentManager().findFragmentByTag("SyncTargetFragment");
        android.widget.ProgressBar progress = dialog.getDialog().findViewById(R.id.synctargetprogressbar);
        // The bar reaches its max once every server has been checked, so syncTargets is complete
        // after this wait and its size can be asserted.
        waitFor("server checked", () -> progress.getProgress() == progress.getMax());
        return dialog;
    }

    static void pickFirstTarget(MediaSyncTargetDialog dialog) {
        ListView list = dialog.getDialog().findViewById(R.id.media_sync_target_list);
        // The list's item listener needs a row view, so the adapter builds row 0 fresh; with no
        // targets the adapter has no row 0 and this call fails.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    static File cameraFile(String name, int size) throws Exception {
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        byte[] data = new byte[size];
        // Every byte is the name's fifth character, the digit in IMG_n.jpg, so "IMG_2.jpg" with
        // 3000 gives 3000 bytes of '2' and different files differ in content; calling again with
        // the same arguments rewrites identical bytes and returns the same path.
        Arrays.fill(data, (byte) name.charAt(4));
        return Files.write(new File(camera, name).toPath(), data).toFile();
    }

    /** The device folder MediaSync made under the store folder, once it holds the named file, complete. */
    File uploaded(String name, long size) {
        // Returns null unless exactly one device folder exists and the named file in it has
        // exactly the given length, so a 1200000-byte upload still at 600000 bytes counts as not
        // done.
        File[] devices = new File(root, "alice/Media Sync").listFiles(File::isDirectory);
        File f = devices == null || devices.length != 1 ? null : new File(devices[0], name);
        return f != null && f.length() == size ? f : null;
    }

    void waitForUpload(String name, long size) {
        // All three must hold: the file complete, no run in progress and no files left; otherwise
        // the test could go on while the backup still writes.
        waitFor(name + " backed up", () -> uploaded(name, size) != null
                && !AppState.getInstance().mediaSyncRunning && AppState.getInstance().mediaSyncFilesLeft == 0);
    }

    @Test
    public void targetPickerOffersTheServerWithMediaSync() {
        SettingsActivity settings = openSettings(openBrowser("alice", "alice123"));
        MediaSyncTargetDialog dialog = openTargetPicker(settings);
        assertEquals(1, dialog.syncTargets.size());
        pickFirstTarget(dialog);
        // The stored target is parsed back through ServerAccount, so the assertion checks the
        // saved account's server rather than the raw string.
        String target = settings.getSharedPreferences("WexfgearqSecureBox", Context.MODE_PRIVATE).getString("MEDIA_SYNC_TARGET", "");
        assertEquals(server.url(), new ServerAccount(target).getServer());
        assertEquals(server.url(), ((TextView) view(settings, R.id.settings_media_sync_server_hint)).getText().toString());
    }

    @Test
    public void newCameraFilesGoToTheDeviceFolderOnce() throws Exception {
        cameraFile("IMG_1.jpg", 1200000);
        ActivityController<ServerActivity> browser = Robolectric.buildActivity(ServerActivity.class,
                started(logIn("alice", "alice123"), ServerActivity.class)).setup();
        SettingsActivity settings = openSettings(browser.get());
        ((CompoundButton) view(settings, R.id.settings_enable_wifi_only_switch)).setChecked(false);
        pickFirstTarget(openTargetPicker(settings));
        waitForUpload("IMG_1.jpg", 1200000);
        // Shrinking the server copy to 10 bytes marks it: if the next run sent IMG_1 again it
        // would return to 1200000 bytes and the check after the second upload would fail.
        Files.write(uploaded("IMG_1.jpg", 1200000).toPath(), new byte[10]);
        cameraFile("IMG_2.jpg", 3000);
        // Pausing and resuming the browser starts another backup run, which must pick up only
        // IMG_2.
        browser.pause().resume();
        waitForUpload("IMG_2.jpg", 3000);
        assertEquals(10, uploaded("IMG_1.jpg", 10).length());
        // cameraFile rewrites the same bytes and hands back the camera path, so this compares the
        // local file with its server copy byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(cameraFile("IMG_2.jpg", 3000).toPath()), Files.readAllBytes(uploaded("IMG_2.jpg", 3000).toPath())));
    }

    @Test
    public void settingsShowTheBackupAndItsStatus() throws Exception {
        cameraFile("IMG_3.jpg", 2000);
        ServerActivity browser = openBrowser("alice", "alice123");
        SettingsActivity settings = openSettings(browser);
        CompoundButton enabled = view(settings, R.id.settings_enable_media_sync_switch);
        // The backup switch is on by default, without the test touching it.
        assertTrue(enabled.isChecked());
        ((CompoundButton) view(settings, R.id.settings_enable_wifi_only_switch)).setChecked(false);
        pickFirstTarget(openTargetPicker(settings));
        waitForUpload("IMG_3.jpg", 2000);
        // Settings are reopened so the hints are read after the finished backup rather than from
        // the screen built before it.
        settings = openSettings(browser);
        assertEquals("/alice/Media Sync", ((TextView) view(settings, R.id.settings_media_sync_destination_folder_hint)).getText().toString());
        view(settings, R.id.settings_media_sync_status).performClick();
        settings.getFragmentManager().executePendingTransactions();
        MediaSyncStatusDialog status = (MediaSyncStatusDialog) settings.getFragmentManager().findFragmentByTag("MediaSyncSettingsFragment");
        ListView rows = status.getDialog().findViewById(R.id.media_sync_view_status);
        // Status rows by position: 0 is the state, 3 the last upload time and 4 the progress,
        // which reads "100 %" once nothing is left.
        assertEquals(settings.getString(R.string.mediasync_idle), row(rows, 0));
        assertEquals(FileUtils.getMediaSyncLastUpload(settings), row(rows, 3));
        assertTrue(row(rows, 3).startsWith(new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date())));
        assertEquals("100 %", row(rows, 4));
        enabled = view(settings, R.id.settings_enable_media_sync_switch);
        enabled.setChecked(false);
        // Turning the switch off stores "0" at once and hides the server cell, so no target can be
        // picked while the backup is off.
        assertEquals("0", settings.getSharedPreferences("WexfgearqSecureBox", Context.MODE_PRIVATE).getString("MEDIA_SYNC_ENABLED", ""));
        assertEquals(View.GONE, view(settings, R.id.settings_media_sync_server).getVisibility());
    }

    static String row(ListView rows, int position) {
        // Builds the row anew from the adapter and reads its right-hand text.
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.righttext)).getText().toString();
    }

    @Test
    public void serverWithoutMediaSyncIsNotOffered() {
        SettingsActivity settings = openSettings(openBrowser("bob", "bob123"));
        assertEquals(0, openTargetPicker(settings).syncTargets.size());
        // The message is waited for because it appears after the picker has finished its checks.
        waitFor("no server message", () -> RemoteCommandTest.shows(settings, R.string.mediasync_no_server_available));
    }

    @Test
    public void wifiOnlyWithoutWifiSendsNothing() throws Exception {
        cameraFile("IMG_4.jpg", 2000);
        SettingsActivity settings = openSettings(openBrowser("alice", "alice123"));
        pickFirstTarget(openTargetPicker(settings));
        // The short network error is recorded and nothing is created under alice's store.
        assertEquals(settings.getString(R.string.mediasync_network_short), AppState.getInstance().mediaSyncExceptionShort);
        assertTrue(!new File(root, "alice/Media Sync").exists());
    }

    @Test
    public void unreachableServerLeavesTheBackupIdleForItsRetry() throws Exception {
        cameraFile("IMG_5.jpg", 2000);
        ActivityController<ServerActivity> browser = Robolectric.buildActivity(ServerActivity.class,
                started(logIn("alice", "alice123"), ServerActivity.class)).setup();
        SettingsActivity settings = openSettings(browser.get());
        ((CompoundButton) view(settings, R.id.settings_enable_wifi_only_switch)).setChecked(false);
        pickFirstTarget(openTargetPicker(settings));
        waitForUpload("IMG_5.jpg", 2000);
        server.stop();
        // With the server stopped, the resumed browser starts a run that cannot connect.
        browser.pause().resume();
        waitFor("backup idle again", () -> !AppState.getInstance().mediaSyncRunning);
        // The run has ended but the timer is kept, so the backup stays scheduled for its retry.
        assertTrue(AppState.getInstance().mediaSync.syncTimer != null);
    }

    @Test
    public void statusPollEndsWithTheDialog() {
        SettingsActivity settings = openSettings(openBrowser("alice", "alice123"));
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // Counts the threads already busy in the shared AsyncTask pool, so the status poll is
        // judged by the change from this baseline.
        int before = pool.getActiveCount();
        view(settings, R.id.settings_media_sync_status).performClick();
        settings.getFragmentManager().executePendingTransactions();
        MediaSyncStatusDialog status = (MediaSyncStatusDialog) settings.getFragmentManager().findFragmentByTag("MediaSyncSettingsFragment");
        waitFor("status polled", () -> pool.getActiveCount() > before);
        status.getDialog().cancel();
        // Cancelling the dialog must stop its poll, bringing the busy count back to the baseline.
        waitFor("poll ended", () -> pool.getActiveCount() <= before);
    }
}
