/*
 * Drives the file browser through its create, rename, move, copy and delete actions and then
 * checks the result on disk under the served folder, so each test pairs clicks with a filesystem
 * assertion. Every test first lays out files, logs in with openHome and waits for a known row
 * before acting, so the listing has loaded before any menu or button is used. The two helpers hold
 * the shared click order: menu opens a row's dots menu and picks an entry, and submit fills and
 * confirms the name prompt that rename and new-folder open.
 */
package ch.penta.securebox;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import ch.penta.securebox.activity.ServerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J42–J46: create, rename, move, copy and delete from the browser's menus, checked in the served folder. */
public class FolderJobsTest extends FileJobsBase {

    /**
     * Works on whichever dialog dialog() returns, so it must be called only after the action that
     * opens the name prompt; the text is confirmed exactly as given, spaces included.
     */
    private static void submit(String text) {
        Dialog input = dialog();
        ((EditText) input.findViewById(R.id.dialog_input)).setText(text);
        input.findViewById(R.id.dialog_positive_action).performClick();
    }

    private static void menu(ServerActivity browser, String name, int action) {
        // The dots button opens the item menu as a dialog, and the action id is looked up in that
        // dialog, not in the activity, so both clicks must come in this order.
        row(browser, name).findViewById(R.id.fileCellDots).performClick();
        dialog().findViewById(action).performClick();
    }

    @Test
    public void createFolder() throws Exception {
        file("alice/a.txt").createNewFile();
        ServerActivity browser = openHome("alice", "alice123");
        // Waiting for the existing row makes sure the home listing is shown before the add button
        // is pressed, so the new folder is made in that folder.
        row(browser, "a.txt");
        view(browser, R.id.server_fab).performClick();
        dialog().findViewById(R.id.add_content_refresh).performClick();
        submit("Reports");
        row(browser, "Reports");
        assertTrue(file("alice/Reports").isDirectory());
    }

    @Test
    public void createFolderRefusesEmptyAndClashingNames() throws Exception {
        file("alice/Reports").mkdirs();
        ServerActivity browser = openHome("alice", "alice123");
        row(browser, "Reports");
        view(browser, R.id.server_fab).performClick();
        dialog().findViewById(R.id.add_content_refresh).performClick();
        // A name of only a space must be refused with the empty-name message, so the name is
        // judged after trimming.
        submit(" ");
        assertEquals(browser.getString(R.string.file_name_empty_error), ShadowToast.getTextOfLatestToast());
        view(browser, R.id.server_fab).performClick();
        dialog().findViewById(R.id.add_content_refresh).performClick();
        submit("Reports");
        // The clash is reported with the server's text, so only "already exists" is looked for,
        // and the count of one entry below proves neither attempt added anything.
        waitFor("clash message", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("already exists"));
        assertEquals(1, file("alice").list().length);
    }

    @Test
    public void rename() throws Exception {
        Files.write(file("alice/a.txt").toPath(), "text".getBytes());
        ServerActivity browser = openHome("alice", "alice123");
        menu(browser, "a.txt", R.id.file_menu_rename);
        submit("b.txt");
        row(browser, "b.txt");
        assertFalse(file("alice/a.txt").exists());
        // Reading back the content shows the file kept its data under the new name.
        assertEquals("text", new String(Files.readAllBytes(file("alice/b.txt").toPath())));
    }

    @Test
    public void moveFromMenu() throws Exception {
        file("alice/dest").mkdirs();
        file("alice/a.txt").createNewFile();
        ServerActivity browser = openHome("alice", "alice123");
        menu(browser, "a.txt", R.id.file_menu_move);
        row(browser, "dest").performClick();
        // Opening the destination is seen when the moved file's row is gone, since the new listing
        // shows only what is inside the destination, which is empty here.
        waitFor("dest opened", () -> rowOrNull(browser, "a.txt") == null);
        // In move and copy mode the edit button pastes into the folder now shown.
        view(browser, R.id.server_edit_button).performClick();
        waitFor("moved", () -> file("alice/dest/a.txt").exists());
        row(browser, "a.txt");
        assertFalse(file("alice/a.txt").exists());
    }

    @Test
    public void copyManyInEditMode() throws Exception {
        file("alice/dest").mkdirs();
        Files.write(file("alice/a.txt").toPath(), "A".getBytes());
        Files.write(file("alice/b.txt").toPath(), "B".getBytes());
        ServerActivity browser = openHome("alice", "alice123");
        // A long press switches the list to edit mode; the taps that follow mark the files, and
        // both end up copied as the assertions show.
        row(browser, "a.txt").performLongClick();
        row(browser, "a.txt").performClick();
        row(browser, "b.txt").performClick();
        view(browser, R.id.toolbar_edit_copy).performClick();
        row(browser, "dest").performClick();
        waitFor("dest opened", () -> rowOrNull(browser, "a.txt") == null);
        view(browser, R.id.server_edit_button).performClick();
        row(browser, "b.txt");
        row(browser, "a.txt");
        assertEquals("A", new String(Files.readAllBytes(file("alice/dest/a.txt").toPath())));
        assertEquals("B", new String(Files.readAllBytes(file("alice/dest/b.txt").toPath())));
        assertTrue(file("alice/a.txt").exists());
    }

    @Test
    public void deleteFromMenu() throws Exception {
        file("alice/a.txt").createNewFile();
        file("alice/b.txt").createNewFile();
        ServerActivity browser = openHome("alice", "alice123");
        menu(browser, "b.txt", R.id.file_menu_delete);
        // Cancelling the first confirmation must leave that file alone, as checked at the end.
        dialog().findViewById(R.id.dialog_negative_action).performClick();
        menu(browser, "a.txt", R.id.file_menu_delete);
        dialog().findViewById(R.id.dialog_positive_action).performClick();
        waitFor("deleted", () -> !file("alice/a.txt").exists());
        waitFor("list refreshed", () -> rowOrNull(browser, "a.txt") == null);
        assertTrue(file("alice/b.txt").exists());
    }

    @Test
    public void moveEndsWhenTheServerIsGone() throws Exception {
        file("alice/dest").mkdirs();
        file("alice/a.txt").createNewFile();
        ServerActivity browser = openHome("alice", "alice123");
        menu(browser, "a.txt", R.id.file_menu_move);
        row(browser, "dest").performClick();
        waitFor("dest opened", () -> rowOrNull(browser, "a.txt") == null);
        // Stopping the server between choosing the destination and pasting makes the move fail;
        // the progress dialog must still close and the file stays where it was.
        server.stop();
        view(browser, R.id.server_edit_button).performClick();
        Dialog moving = dialog();
        waitFor("move ended", () -> !moving.isShowing());
        assertTrue(file("alice/a.txt").exists());
    }

    @Test
    public void deleteEndsWhenTheServerIsGone() throws Exception {
        file("alice/a.txt").createNewFile();
        ServerActivity browser = openHome("alice", "alice123");
        menu(browser, "a.txt", R.id.file_menu_delete);
        // The server goes away while the confirmation is open, so the delete itself fails and the
        // progress dialog must close without removing anything.
        server.stop();
        dialog().findViewById(R.id.dialog_positive_action).performClick();
        Dialog deleting = dialog();
        waitFor("delete ended", () -> !deleting.isShowing());
        assertTrue(file("alice/a.txt").exists());
    }

    @Test
    public void renameRefusedAndMoveOntoItselfLeaveTheFolder() throws Exception {
        file("alice/dest").mkdirs();
        file("alice/a.txt").createNewFile();
        ServerActivity browser = openHome("alice", "alice123");
        menu(browser, "a.txt", R.id.file_menu_rename);
        // Renaming the file to an existing folder's name is refused with the clash message and
        // leaves the file unchanged.
        submit("dest");
        waitFor("refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("already exists"));
        assertTrue(file("alice/a.txt").isFile());

        row(browser, "dest").findViewById(R.id.fileCellDots).performClick();
        // The folder's own menu uses folder_menu_move, and the same folder is then opened as the
        // target, so the paste tries to move the folder into itself.
        dialog().findViewById(R.id.folder_menu_move).performClick();
        row(browser, "dest").performClick();
        waitFor("dest opened", () -> rowOrNull(browser, "a.txt") == null);
        view(browser, R.id.server_edit_button).performClick();
        // The end of the paste is seen when the edit button is hidden again; afterwards the folder
        // must still be empty and the file untouched.
        waitFor("paste ended", () -> view(browser, R.id.server_edit_button).getVisibility() != android.view.View.VISIBLE);
        assertEquals(0, file("alice/dest").list().length);
        assertTrue(file("alice/a.txt").isFile());
    }
}
