/*
 * Runs edit-mode copy, move and delete on files in the app's private folder Local, reached through
 * the drawer's offline files entry, and checks each result on disk. openLocal seeds Local with
 * a.txt, b.txt and an empty folder dest, opens the offline browser, enters Local and leaves a.txt
 * selected; every test but the last starts there. pasteInto then opens the destination and presses
 * the edit button to paste.
 */
package ch.penta.securebox;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import ch.penta.securebox.activity.ServerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J44–J46 offline: edit-mode copy, move and delete on the local copies, from the drawer's offline files. */
public class OfflineFileJobsTest extends FileJobsBase {

    /**
     * Set by openLocal; tests read it afterwards to check results on disk.
     */
    private File local;

    /** Switches the browser to offline files through the drawer and opens the local folder "Local". */
    private ServerActivity openLocal() throws Exception {
        local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Local");
        new File(local, "dest").mkdirs();
        Files.write(new File(local, "a.txt").toPath(), "A".getBytes());
        Files.write(new File(local, "b.txt").toPath(), "B".getBytes());
        ServerActivity online = openBrowser("alice", "alice123");
        view(online, R.id.drawer_offline).performClick();
        // The offline browser is built from the intent that the drawer click started.
        ServerActivity offline = Robolectric.buildActivity(ServerActivity.class, started(online, ServerActivity.class)).setup().get();
        row(offline, "Local").performClick();
        row(offline, "a.txt").performLongClick();
        // After the long click and this click, a.txt is the selected entry, as deleteMany relies
        // on when it adds b.txt.
        row(offline, "a.txt").performClick();
        return offline;
    }

    private static void pasteInto(ServerActivity browser, String folder) {
        row(browser, folder).performClick();
        // b.txt vanishing from the list shows the browser now lists dest rather than Local.
        waitFor(folder + " opened", () -> rowOrNull(browser, "b.txt") == null);
        view(browser, R.id.server_edit_button).performClick();
    }

    @Test
    public void copy() throws Exception {
        ServerActivity browser = openLocal();
        view(browser, R.id.toolbar_edit_copy).performClick();
        pasteInto(browser, "dest");
        // row, unlike rowOrNull, is used where the entry has to be listed in dest.
        row(browser, "a.txt");
        assertEquals("A", new String(Files.readAllBytes(new File(local, "dest/a.txt").toPath())));
        assertTrue(new File(local, "a.txt").exists());
    }

    @Test
    public void move() throws Exception {
        ServerActivity browser = openLocal();
        view(browser, R.id.toolbar_edit_move).performClick();
        pasteInto(browser, "dest");
        row(browser, "a.txt");
        assertEquals("A", new String(Files.readAllBytes(new File(local, "dest/a.txt").toPath())));
        // A move leaves no a.txt in Local, unlike copy.
        assertFalse(new File(local, "a.txt").exists());
    }

    @Test
    public void deleteMany() throws Exception {
        ServerActivity browser = openLocal();
        row(browser, "b.txt").performClick();
        view(browser, R.id.toolbar_edit_delete).performClick();
        // Deleting asks for confirmation; the positive button deletes both selected files.
        dialog().findViewById(R.id.dialog_positive_action).performClick();
        waitFor("deleted", () -> !new File(local, "a.txt").exists() && !new File(local, "b.txt").exists());
        // dest still listed shows the list was reloaded, not cleared.
        waitFor("list refreshed", () -> rowOrNull(browser, "a.txt") == null && rowOrNull(browser, "dest") != null);
    }

    @Test
    public void editTextCopyWithoutConnection() throws Exception {
        File note = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Local/note.txt");
        note.getParentFile().mkdirs();
        Files.write(note.toPath(), "draft".getBytes());
        ServerActivity online = openBrowser("alice", "alice123");
        // The server is stopped before switching to offline files, so the note is opened and saved
        // with no connection.
        server.stop();
        view(online, R.id.drawer_offline).performClick();
        ServerActivity offline = Robolectric.buildActivity(ServerActivity.class, started(online, ServerActivity.class)).setup().get();
        row(offline, "Local").performClick();
        row(offline, "note.txt").performClick();
        waitFor("note editor", () -> offline.findViewById(R.id.etWriteNote) != null);
        // The editor shows the stored text with a trailing newline; the saved file holds exactly
        // what was typed.
        assertEquals("draft\n", ((EditText) offline.findViewById(R.id.etWriteNote)).getText().toString());
        ((EditText) offline.findViewById(R.id.etWriteNote)).setText("final");
        offline.findViewById(R.id.ivWriteNoteSave).performClick();
        waitFor("editor closed", () -> offline.findViewById(R.id.etWriteNote) == null);
        assertEquals("final", new String(Files.readAllBytes(note.toPath())));
    }
}
