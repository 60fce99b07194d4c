/*
 * Checks the versions list in a file's details. Three uploads of budget.txt leave the live file as
 * number 3 with versions 1 and 2, which are then downloaded, made current and deleted, and a
 * version download is paused and resumed from its notification. Rows are opened with
 * versionButton, which taps a row only while its buttons are hidden. Each outcome is polled on the
 * list texts, on files on the device or under the server root, or on the server's versions XML.
 */
package ch.penta.securebox;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ch.penta.securebox.activity.ServerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J24: the versions of a file in its details, downloaded, made current and deleted. */
public class VersionsTest extends BrowseTestBase {

    private static String read(File file) {
        // IOException is rethrown unchecked so this helper can be called inside waitFor lambdas.
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Opens the row of this version number, when it is closed, and taps its button, which must show. */
    private static void versionButton(RecyclerView list, String number, int button) {
        waitFor("version " + number, () -> find(list, number) != null);
        View row = rowIn(list, number);
        // A second tap would close a row that is already open, so the row is tapped only while the
        // button is hidden.
        if (!row.findViewById(button).isShown()) row.performClick();
        assertTrue(row.findViewById(button).isShown());
        row.findViewById(button).performClick();
    }

    @Test
    public void versionsAreListedDownloadedMadeCurrentAndDeleted() throws Exception {
        put("alice/placeholder.txt", "p");
        ServerActivity browser = openMyFiles("alice", "alice123", "placeholder.txt");
        upload("/alice", "budget.txt", "first draft");
        upload("/alice", "budget.txt", "second draft");
        upload("/alice", "budget.txt", "final draft");
        pullToRefresh(browser);
        waitFor("uploaded file", () -> names(browser).contains("budget.txt"));
        View details = showTab(openInfo(browser, "budget.txt"), 0);
        RecyclerView list = details.findViewById(R.id.versionsRecyclerview);
        // Three uploads give the live file number 3 and keep versions 1 and 2.
        waitFor("live file and two versions", () -> texts(list).contains("3") && texts(list).contains("2") && texts(list).contains("1"));

        // The first row is the live file: it opens without actions.
        View live = rowIn(list, "3");
        assertEquals(0, list.indexOfChild(live));
        live.performClick();
        assertFalse(live.findViewById(R.id.version_details_download_button).isShown());
        assertFalse(live.findViewById(R.id.version_details_delete_button).isShown());

        versionButton(list, "1", R.id.version_details_download_button);
        // No download folder is set: the folder picker opens on the device storage; select it as shown.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the picker as shown puts the copy in the storage root, where the test looks
        // for budget.txt.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File copy = new File(Environment.getExternalStorageDirectory(), "budget.txt");
        waitFor("version downloaded", () -> copy.length() == "first draft".length());
        assertEquals("first draft", read(copy));

        versionButton(list, "2", R.id.version_details_promote_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_action).performClick();
        waitFor("made current", () -> read(new File(root, "alice/budget.txt")).equals("second draft"));
        // Making version 2 current turns the live file into number 4, while the replaced content
        // must stay listed as 3.
        waitFor("replaced content kept as version 3", () -> texts(list).contains("4") && texts(list).contains("3"));

        versionButton(list, "1", R.id.version_details_delete_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_action).performClick();
        waitFor("version deleted", () -> texts(list).contains("4") && !texts(list).contains("1"));
        // The server's own versions list confirms the deletion: no versionnumber 1 remains, while
        // 3 does.
        String versions = call("/core/getversions?filepath=/alice&filename=budget.txt");
        assertFalse(versions.contains("<versionnumber>1</versionnumber>"));
        assertTrue(versions.contains("<versionnumber>3</versionnumber>"));
    }

    @Test
    public void pausedVersionDownloadResumesTheSameVersion() throws Exception {
        put("alice/placeholder.txt", "p");
        ServerActivity browser = openMyFiles("alice", "alice123", "placeholder.txt");
        upload("/alice", "budget.txt", "first draft");
        upload("/alice", "budget.txt", "final draft");
        pullToRefresh(browser);
        waitFor("uploaded file", () -> names(browser).contains("budget.txt"));
        RecyclerView list = showTab(openInfo(browser, "budget.txt"), 0).findViewById(R.id.versionsRecyclerview);
        versionButton(list, "1", R.id.version_details_download_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("progress notification", () -> TransferTestBase.notification(314159) != null && TransferTestBase.notification(314159).actions != null);
        // The progress notification with id 314159 carries actions; sending actions[1] pauses the
        // download here, and sending it again below resumes it.
        TransferTestBase.notification(314159).actions[1].actionIntent.send();
        String paused = browser.getString(R.string.notif_download_paused);
        waitFor("paused", () -> paused.equals(TransferTestBase.title(TransferTestBase.notification(314159))));
        // Whatever the paused attempt left is cleared, so the copy checked is the resumed one.
        File copy = new File(Environment.getExternalStorageDirectory(), "budget.txt");
        copy.delete();
        TransferTestBase.notification(314159).actions[1].actionIntent.send();
        // Both drafts are 11 characters long, so the length only shows that the download ended;
        // the content check after it proves version 1 was resumed rather than the live file.
        waitFor("resumed download finished", () -> copy.length() == 11 && RemoteCommandTest.shows(browser, R.string.download_completed));
        assertEquals("first draft", read(copy));
    }
}
