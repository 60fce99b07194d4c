/*
 * Checks that content shared from another app by a send intent reaches a folder on the server
 * through ImportActivity, and that the picker gives up without a stored account. shared writes a
 * file to external storage and hands back a FileProvider content URI for it, as another app's
 * share would, and tapRow finds and taps a named row in the picker's list once it appears.
 */
package ch.penta.securebox;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import ch.penta.securebox.activity.ImportActivity;
import ch.penta.securebox.activity.ServerActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J41: files shared from another app are saved to a folder on the server through ImportActivity. */
public class ImportTest extends TransferTestBase {

    private static Uri shared(String name, String content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        // The authority names the app's own FileProvider, so the picker reads the file through a
        // content URI rather than a file path.
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "ch.penta.securebox.FileProvider", file);
    }

    private static void tapRow(ImportActivity picker, String name) {
        RecyclerView list = view(picker, R.id.import_recyclerview);
        // A one-slot array holds the match because the lambda cannot assign a local; only rows
        // currently laid out are searched, and the last matching title wins.
        View[] found = new View[1];
        waitFor("row " + name, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.fileCellTitle);
                if (title != null && title.getText().toString().equals(name)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        found[0].performClick();
    }

    @Test
    public void savesSharedFilesIntoNewFolder() throws Exception {
        // Logging in first stores the account that ImportActivity uses; the second test shows the
        // picker gives up without one.
        openBrowser("alice", "alice123");
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain");
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(shared("one.txt", "first"));
        uris.add(shared("two.txt", "second"));
        send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        ImportActivity picker = Robolectric.buildActivity(ImportActivity.class, send).setup().get();
        waitFor("top level", () -> find(view(picker, R.id.import_recyclerview), "My Files") != null);
        // At the top level nothing can be imported and no folder can be made, until a folder such
        // as My Files is opened.
        assertFalse(view(picker, R.id.import_button).isEnabled());
        assertEquals(View.GONE, view(picker, R.id.import_toolbar_new_folder).getVisibility());
        tapRow(picker, "My Files");
        waitFor("new folder button", () -> picker.findViewById(R.id.import_toolbar_new_folder).getVisibility() == View.VISIBLE);
        view(picker, R.id.import_toolbar_new_folder).performClick();
        ((EditText) dialog().findViewById(R.id.dialog_input)).setText("From phone");
        dialog().findViewById(R.id.dialog_positive_action).performClick();
        tapRow(picker, "From phone");
        waitFor("import enabled", () -> picker.findViewById(R.id.import_button).isEnabled());
        view(picker, R.id.import_button).performClick();
        // The picker finishes as soon as import is pressed, so the upload runs on after it and the
        // files are awaited on disk.
        assertTrue(picker.isFinishing());
        File one = new File(root, "alice/From phone/one.txt");
        File two = new File(root, "alice/From phone/two.txt");
        // The lengths 5 and 6 are the byte counts of "first" and "second", so both files must be
        // complete before the content check.
        waitFor("imported files", () -> one.length() == 5 && two.length() == 6);
        assertArrayEquals("second".getBytes(), read(two));
    }

    @Test
    public void importWithoutStoredAccountIsCancelled() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, shared("one.txt", "first"));
        ImportActivity picker = Robolectric.buildActivity(ImportActivity.class, send).setup().get();
        assertTrue(picker.isFinishing());
        assertEquals(picker.getString(R.string.import_login_error), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(root, "alice/one.txt").exists());
    }
}
