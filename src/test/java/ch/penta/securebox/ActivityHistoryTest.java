/*
 * Checks that the activity tab of a file's info screen lists both the upload and a later download
 * of that file. The test uploads a file, downloads it through the server's download endpoint,
 * refreshes the listing so the file appears, opens its info screen and reads the rows of tab 1.
 */
package ch.penta.securebox;

import android.view.View;

import org.junit.Test;

import java.util.List;

import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.fragment.MoreInfoFragment;

import static org.junit.Assert.assertTrue;

public class ActivityHistoryTest extends BrowseTestBase {

    @Test
    public void activityTabListsWhatHappenedToTheFile() throws Exception {
        put("alice/placeholder.txt", "p");
        ServerActivity browser = openMyFiles("alice", "alice123", "placeholder.txt");
        upload("/alice", "budget.txt", "v1");
        // The download goes straight to the server endpoint rather than through the app's screens,
        // so only the server's record of it can make it show up in the tab.
        call("/core/downloadfile?filepath=/alice/budget.txt&filename=budget.txt");
        pullToRefresh(browser);
        waitFor("uploaded file", () -> names(browser).contains("budget.txt"));
        MoreInfoFragment info = openInfo(browser, "budget.txt");
        View activity = showTab(info, 1);
        // Waiting for the user name to appear makes sure the list has loaded before its texts are
        // read.
        waitFor("activities", () -> texts(activity.findViewById(R.id.recyclerView)).contains("alice"));
        List<String> shown = texts(activity.findViewById(R.id.recyclerView));
        assertTrue(shown.contains(browser.getString(R.string.activity_downloaded)));
        assertTrue(shown.contains(browser.getString(R.string.activity_added)));
    }
}
