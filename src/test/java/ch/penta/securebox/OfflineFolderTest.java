/*
 * Tests folders kept offline: a folder is marked offline from its menu with a one-way or two-way
 * choice, the app copies it under a per-account folder in its files dir and records it in a Room
 * database, and each test compares server files, local copies and database rows. file gives the
 * server side, local the copy and db or records the database. The end of a sync run is read from
 * AppState.autoSync turning false and from the text of AppState.syncSnackbar. The network is faked
 * through the ConnectivityManager shadow and is reset to Wi-Fi before every test.
 */
package ch.penta.securebox;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.function.Function;

import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.dao.OfflineFolderDao;
import ch.penta.securebox.model.OfflineFolder;
import ch.penta.securebox.model.OfflineRecord;
import ch.penta.securebox.room.databases.OfflineFilesDatabase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J59–J62: folders kept offline, synchronised with the server and browsed without a connection. */
public class OfflineFolderTest extends FileJobsBase {

    @Before
    public void freshProcessOnWifi() throws Exception {
        // Robolectric keeps the app's statics between tests; a new process starts with no sync
        // running and opens the database of its own files dir.
        AppState.getInstance().autoSync = false;
        // Clearing the database's private static instance makes getInstance open a new database in
        // this test's files dir instead of reusing an earlier test's one.
        Field instance = OfflineFilesDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    private static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected network of the given type; TYPE_MOBILE stands for a connection that
        // is not Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Reads the app's offline database off the main thread, as Room demands. */
    private static <T> T db(Function<OfflineFolderDao, T> query) {
        try {
            // Runs the query on another thread and blocks on get until it answers; any failure
            // surfaces as a RuntimeException that fails the test.
            return Executors.newSingleThreadExecutor().submit(() -> query.apply(
                    OfflineFilesDatabase.getInstance(RuntimeEnvironment.getApplication()).offlineFolderDao())).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static OfflineRecord[] records() {
        return db(dao -> {
            OfflineFolder[] all = dao.getAll();
            // Records of the first stored folder only, or an empty array before any folder is
            // stored.
            return all.length == 0 ? new OfflineRecord[0] : dao.getRecordsByIds(new long[]{all[0].getId()});
        });
    }

    /** Keeps the folder offline through its menu's offline switch and the sync type chooser. */
    private static void keepOffline(ServerActivity browser, String name, boolean twoWay) {
        // The dots open the folder menu; checking its switch opens the sync type chooser, which
        // dialog() then returns as the latest dialog.
        row(browser, name).findViewById(R.id.fileCellDots).performClick();
        ((Switch) dialog().findViewById(R.id.folder_menu_offline_switch)).setChecked(true);
        Dialog chooser = dialog();
        ((RadioButton) chooser.findViewById(twoWay ? R.id.sync_type_dialog_two_way : R.id.sync_type_dialog_one_way)).setChecked(true);
        chooser.findViewById(R.id.dialog_positive_action).performClick();
    }

    private File local(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "127.0.0.1:" + server.port() + " (alice)/My Files/" + path);
    }

    @Test
    public void folderKeptOfflineOneWayIsCopied() throws Exception {
        file("alice/docs/sub").mkdirs();
        Files.write(file("alice/docs/a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        Files.write(file("alice/docs/sub/b.txt").toPath(), "beta".getBytes(StandardCharsets.UTF_8));
        ServerActivity browser = openHome("alice", "alice123");
        keepOffline(browser, "docs", false);
        // One-way mode copies the whole tree, sub/b.txt included, and records it as two entries.
        waitFor("records", () -> records().length == 2);
        OfflineFolder folder = db(dao -> dao.getAll()[0]);
        assertEquals("/alice/docs", folder.getPath());
        // Waiting on the deepest file, 4 bytes of "beta", shows the copy went through the
        // subfolder.
        waitFor("local copies", () -> local("docs/sub/b.txt").length() == 4);
        assertEquals("alpha", new String(Files.readAllBytes(local("docs/a.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void stoppingRemovesTheFolderAndItsRecords() throws Exception {
        Files.createDirectories(file("alice/docs").toPath());
        Files.write(file("alice/docs/a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        ServerActivity browser = openHome("alice", "alice123");
        keepOffline(browser, "docs", true);
        waitFor("records", () -> records().length == 1);
        row(browser, "docs").findViewById(R.id.fileCellDots).performClick();
        Switch offline = dialog().findViewById(R.id.folder_menu_offline_switch);
        assertEquals(true, offline.isChecked());
        offline.setChecked(false);
        waitFor("folder untracked", () -> db(dao -> dao.getAll().length) == 0);
        // The first folder of a fresh database is assumed to get id 1, so this checks its records
        // were removed too.
        assertEquals(0, db(dao -> dao.getRecordsByIds(new long[]{1}).length).intValue());
    }

    @Test
    public void syncRefusedWithoutWifiRunsOnceWifiIsBack() throws Exception {
        Files.createDirectories(file("alice/docs").toPath());
        Files.write(file("alice/docs/a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        ServerActivity browser = openHome("alice", "alice123");
        keepOffline(browser, "docs", false);
        // autoSync turning false marks the end of the first sync run.
        waitFor("first sync", () -> local("docs/a.txt").length() == 5 && !AppState.getInstance().autoSync);
        Files.write(file("alice/docs/b.txt").toPath(), "beta".getBytes(StandardCharsets.UTF_8));
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        view(browser, R.id.drawer_offline_sync).performClick();
        // On mobile data the manual sync is refused with the Wi-Fi message, and b.txt is not
        // fetched.
        waitFor("Wi-Fi message", () -> findClickable(browser.getWindow().getDecorView(), browser.getString(R.string.offline_files_wifi_fail)) != null);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        view(browser, R.id.drawer_offline_sync).performClick();
        // Once Wi-Fi is back, the same drawer action fetches b.txt.
        waitFor("synced on Wi-Fi", () -> local("docs/b.txt").length() == 4);
    }

    @Test
    public void manualTwoWaySyncUploadsLocalChangesAndDownloadsRemoteOnes() throws Exception {
        Files.createDirectories(file("alice/docs").toPath());
        Files.write(file("alice/docs/a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        ServerActivity browser = openHome("alice", "alice123");
        keepOffline(browser, "docs", true);
        waitFor("first sync", () -> local("docs/a.txt").length() == 5 && !AppState.getInstance().autoSync);

        Files.write(local("docs/new.txt").toPath(), "made offline".getBytes(StandardCharsets.UTF_8));
        Files.write(file("alice/docs/b.txt").toPath(), "beta".getBytes(StandardCharsets.UTF_8));
        view(browser, R.id.drawer_offline_sync).performClick();
        // Two-way mode uploads the offline file, 12 bytes of "made offline", and downloads b.txt
        // in the same run.
        waitFor("upload and download", () -> file("alice/docs/new.txt").length() == 12 && local("docs/b.txt").length() == 4);
        assertEquals("made offline", new String(Files.readAllBytes(file("alice/docs/new.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void fileDeletedOfflineIsDeletedOnTheServerWhenItsNameIsInItsFolderName() throws Exception {
        Files.createDirectories(file("alice/docs").toPath());
        // The file's name "doc" is the start of its folder's name "docs", and its deletion must
        // still reach the server.
        Files.write(file("alice/docs/doc").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        ServerActivity browser = openHome("alice", "alice123");
        keepOffline(browser, "docs", true);
        waitFor("first sync", () -> local("docs/doc").length() == 5 && !AppState.getInstance().autoSync);

        local("docs/doc").delete();
        view(browser, R.id.drawer_offline_sync).performClick();
        waitFor("deleted on the server", () -> !file("alice/docs/doc").exists());
    }

    @Test
    public void offlineCopiesAreBrowsedWithoutConnection() throws Exception {
        Files.createDirectories(file("alice/docs").toPath());
        Files.write(file("alice/docs/a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        ServerActivity browser = openHome("alice", "alice123");
        keepOffline(browser, "docs", false);
        waitFor("sync", () -> local("docs/a.txt").length() == 5 && !AppState.getInstance().autoSync);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network and no server: only the local copies can be listed.
        shadowOf(cm).setActiveNetworkInfo(null);
        server.stop();
        view(browser, R.id.drawer_offline).performClick();
        ServerActivity offline = Robolectric.buildActivity(ServerActivity.class, started(browser, ServerActivity.class)).setup().get();
        // The offline root lists one folder per account, named after its server and user.
        row(offline, "127.0.0.1:" + server.port() + " (alice)").performClick();
        row(offline, "My Files").performClick();
        row(offline, "docs").performClick();
        row(offline, "a.txt");
    }

    @Test
    public void sharedFolderWithoutSyncRightIsReported() throws Exception {
        file("bob/team").mkdirs();
        Files.write(file("bob/team/t.txt").toPath(), "team".getBytes(StandardCharsets.UTF_8));
        // Logging in as bob lets these calls act for him; he shares the folder with alice without
        // sync rights.
        call("/core/loginguest", "userid=bob&password=bob123"); // bob shares it with alice, without sync rights
        String share = call("/app/websharepro/quickshare", "sharelocation=%2Fbob%2Fteam");
        // (?s) lets . match newlines, so the whole reply is replaced by the share id's digits.
        call("/core/addusertoshare", "shareid=" + share.replaceAll("(?s).*<shareid>(\\d+)</shareid>.*", "$1") + "&userid=alice");
        ServerActivity browser = openBrowser("alice", "alice123");
        waitFor("dashboard", () -> findClickable(browser.findViewById(R.id.fileListRecyclerview), "Shared with me") != null);
        findClickable(browser.findViewById(R.id.fileListRecyclerview), "Shared with me").performClick();
        row(browser, "bob").performClick();
        keepOffline(browser, "team", false);
        waitFor("folder stored", () -> db(dao -> dao.getAll()).length == 1);
        String refused = browser.getString(R.string.offline_files_status_failed_permission, db(dao -> dao.getAll()[0]).getUserFriendlyPath());
        waitFor("permission error", () -> AppState.getInstance().syncSnackbar != null && ((TextView) AppState.getInstance().syncSnackbar
                .getView().findViewById(R.id.offline_sync_snack_status_issues)).getText().toString().contains(refused));
        // The refused folder is stored but has no records.
        assertEquals(0, db(dao -> dao.getAll()[0]).getRecordCount());
    }

    @Test
    public void folderIsCreatedInTwoWayCopyWithoutConnection() throws Exception {
        Files.createDirectories(file("alice/docs").toPath());
        Files.write(file("alice/docs/a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        ServerActivity browser = openHome("alice", "alice123");
        keepOffline(browser, "docs", true);
        waitFor("sync", () -> local("docs/a.txt").length() == 5 && !AppState.getInstance().autoSync);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        view(browser, R.id.drawer_offline).performClick();
        ServerActivity offline = Robolectric.buildActivity(ServerActivity.class, started(browser, ServerActivity.class)).setup().get();
        row(offline, "127.0.0.1:" + server.port() + " (alice)").performClick();
        row(offline, "My Files").performClick();
        row(offline, "docs").performClick();
        row(offline, "a.txt");
        // In a two-way copy the add button stays available without a connection.
        assertEquals(true, ((FloatingActionButton) view(offline, R.id.server_fab)).isOrWillBeShown());
        view(offline, R.id.server_fab).performClick();
        dialog().findViewById(R.id.add_content_refresh).performClick();
        Dialog input = dialog();
        ((android.widget.EditText) input.findViewById(R.id.dialog_input)).setText("Reports");
        input.findViewById(R.id.dialog_positive_action).performClick();
        row(offline, "Reports");
        // The new folder exists only locally until a later sync.
        assertEquals(true, local("docs/Reports").isDirectory());
    }

    /** The text the sync status bar shows in this view, once it shows. */
    private static String bar(int id) {
        // Returns an empty string until the status bar exists, so waits can call contains or
        // equals on it safely.
        return AppState.getInstance().syncSnackbar == null ? "" : ((TextView) AppState.getInstance().syncSnackbar.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void newLocalFilesReachTheServerWhateverTheirNames() throws Exception {
        Files.createDirectories(file("alice/docs").toPath());
        Files.write(file("alice/docs/notes.txt.bak").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        ServerActivity browser = openHome("alice", "alice123");
        keepOffline(browser, "docs", true);
        waitFor("first sync", () -> local("docs/notes.txt.bak").length() == 3 && !AppState.getInstance().autoSync);
        // One name begins a recorded one; the other's new folder is named like its parent.
        Files.write(local("docs/notes.txt").toPath(), "new".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(local("docs/docs").toPath());
        Files.write(local("docs/docs/n.txt").toPath(), "nested".getBytes(StandardCharsets.UTF_8));
        view(browser, R.id.drawer_offline_sync).performClick();
        waitFor("both uploaded", () -> file("alice/docs/notes.txt").length() == 3 && file("alice/docs/docs/n.txt").length() == 6 && !AppState.getInstance().autoSync);
        // Three records: the old file plus the two new ones.
        assertEquals(3, records().length);
    }

    @Test
    public void newFileGoneBeforeItsUploadEndsTheSync() throws Exception {
        Files.createDirectories(file("alice/docs").toPath());
        Files.write(file("alice/docs/a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        ServerActivity browser = openHome("alice", "alice123");
        keepOffline(browser, "docs", true);
        waitFor("first sync", () -> local("docs/a.txt").length() == 5 && !AppState.getInstance().autoSync);
        // Listed but not there to open, as a file removed between the listing and its upload.
        Files.createSymbolicLink(local("docs/gone.txt").toPath(), local("docs/removed.txt").toPath());
        view(browser, R.id.drawer_offline_sync).performClick();
        String failed = browser.getString(R.string.offline_files_status_failed_sync, "gone.txt");
        // The run must end and report the failure naming gone.txt.
        waitFor("sync ended", () -> !AppState.getInstance().autoSync && bar(R.id.offline_sync_snack_status_issues).contains(failed));
    }

    @Test
    public void syncOfAnotherAccountsFolderEnds() throws Exception {
        Files.createDirectories(file("alice/docs").toPath());
        Files.write(file("alice/docs/a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        ServerActivity browser = openHome("alice", "alice123");
        keepOffline(browser, "docs", false);
        waitFor("first sync", () -> local("docs/a.txt").length() == 5 && !AppState.getInstance().autoSync);
        view(browser, R.id.drawer_logout).performClick();
        ServerActivity bob = openBrowser("bob", "bob123");
        // bob starts a sync while alice's folder is the one stored, and the run must end as
        // aborted.
        view(bob, R.id.drawer_offline_sync).performClick();
        String aborted = bob.getString(R.string.offline_files_status_aborted);
        waitFor("sync ended", () -> !AppState.getInstance().autoSync && bar(R.id.offline_sync_snack_status_title).equals(aborted));
    }

    @Test
    public void fileRefusedForDownloadEndsTheSync() throws Exception {
        file("bob/team").mkdirs();
        Files.write(file("bob/team/t.txt").toPath(), "team".getBytes(StandardCharsets.UTF_8));
        call("/core/loginguest", "userid=bob&password=bob123"); // bob lets alice sync the folder, not download from it
        String share = call("/app/websharepro/quickshare", "sharelocation=%2Fbob%2Fteam").replaceAll("(?s).*<shareid>(\\d+)</shareid>.*", "$1");
        call("/core/addusertoshare", "shareid=" + share + "&userid=alice");
        // Alice may sync the share but not download from it, so fetching t.txt is refused.
        call("/app/websharepro/setuseraccessforshare", "shareid=" + share + "&userid=alice&download=0&write=0&share=0&sync=1");
        ServerActivity browser = openBrowser("alice", "alice123");
        waitFor("dashboard", () -> findClickable(browser.findViewById(R.id.fileListRecyclerview), "Shared with me") != null);
        findClickable(browser.findViewById(R.id.fileListRecyclerview), "Shared with me").performClick();
        row(browser, "bob").performClick();
        keepOffline(browser, "team", false);
        String refused = browser.getString(R.string.offline_files_status_failed_sync, "t.txt");
        // The run must end with the failure naming t.txt in the status bar.
        waitFor("sync ended", () -> !AppState.getInstance().autoSync && bar(R.id.offline_sync_snack_status_issues).contains(refused));
    }
}
