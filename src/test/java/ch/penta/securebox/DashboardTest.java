/*
 * Checks the dashboard after log-in. It looks for the root folder rows, the drawer counts of
 * files, folders and shares, and where rows sit after a refresh: a file fetched through the server
 * appears above the "Starred" heading and a favourite appears below it. Files are seeded on disk
 * and server state is changed over HTTP before the refresh.
 */
package ch.penta.securebox;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import ch.penta.securebox.activity.ServerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// A tall screen, so the starred rows below the recent ones are laid out too.
@Config(qualifiers = "h1200dp")
public class DashboardTest extends BrowseTestBase {

    @Test
    public void dashboardShowsRootFoldersRecentStarredAndCounts() throws Exception {
        put("alice/report.txt", "quarterly");
        put("alice/notes.txt", "n");
        put("alice/docs/plan.txt", "p");
        ServerActivity browser = openBrowser("alice", "alice123");
        waitFor("root folders", () -> rows(browser).contains("My Files"));
        assertTrue(rows(browser).contains("Shared with me"));
        // The drawer counts what alice has: 3 files, 1 folder; no shares yet.
        TextView files = view(browser, R.id.drawer_counts_files);
        // Seeding gave three files (report, notes, plan) and one folder (docs). startsWith allows
        // for text that follows these counts.
        waitFor("drawer counts", () -> files.getText().toString().startsWith("3 files, 1 folders"));
        assertEquals("0 shares (0 inactive)", ((TextView) view(browser, R.id.drawer_counts_shares)).getText().toString());

        // The test expects this download to put notes.txt among the recent rows, and the favourite
        // call to star report.txt.
        call("/core/downloadfile?filepath=/alice/notes.txt&filename=notes.txt");
        call("/core/setfavorite?name=/alice/report.txt");
        // The dashboard only shows the new server state after it reloads.
        pullToRefresh(browser);
        // Waits for report.txt, which appears only once the starred rows are loaded.
        waitFor("recent and starred", () -> rows(browser).contains("report.txt"));
        List<String> rows = rows(browser);
        // rows keeps layout order, so comparing indexes compares positions on the screen.
        assertTrue(rows.indexOf("notes.txt") < rows.indexOf("Starred"));
        assertTrue(rows.indexOf("report.txt") > rows.indexOf("Starred"));
    }
}
