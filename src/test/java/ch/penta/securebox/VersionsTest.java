package ch.penta.securebox;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.fragment.MoreInfoFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class VersionsTest extends BrowseTestBase {

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Taps a button of the first version row, after opening the row. */
    private static void versionButton(View details, int button) {
        RecyclerView list = details.findViewById(R.id.versionsRecyclerview);
        waitFor("version row", () -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(button) != null);
        if (!list.getChildAt(0).findViewById(button).isShown()) list.getChildAt(0).performClick();
        list.getChildAt(0).findViewById(button).performClick();
    }

    @Test
    public void versionsAreListedDownloadedMadeCurrentAndDeleted() throws Exception {
        File downloads = temp.newFolder("downloads");
        put("alice/placeholder.txt", "p");
        ServerActivity browser = openMyFiles("alice", "alice123", "placeholder.txt");
        browser.getSharedPreferences("WexfgearqSecureBox", Context.MODE_PRIVATE).edit().putString("GLOBAL_DOWNLOADS_FOLDER", downloads.getPath()).commit();
        upload("/alice", "budget.txt", "first draft");
        upload("/alice", "budget.txt", "second draft");
        pullToRefresh(browser);
        waitFor("uploaded file", () -> names(browser).contains("budget.txt"));
        View details = showTab(openInfo(browser, "budget.txt"), 0);
        RecyclerView list = details.findViewById(R.id.versionsRecyclerview);
        waitFor("one version", () -> texts(list).contains("1"));

        versionButton(details, R.id.version_details_download_button);
        File copy = new File(downloads, "budget.txt");
        waitFor("version downloaded", () -> copy.length() == "first draft".length());
        assertEquals("first draft", read(copy));

        versionButton(details, R.id.version_details_promote_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_action).performClick();
        waitFor("made current", () -> read(new File(root, "alice/budget.txt")).equals("first draft"));
        waitFor("replaced content kept as version 2", () -> texts(list).contains("2"));

        versionButton(details, R.id.version_details_delete_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_action).performClick();
        waitFor("version deleted", () -> !list.isShown());
        assertFalse(call("/core/getversions?filepath=/alice&filename=budget.txt").contains("<version>"));
    }
}
