/*
 * Checks the drawer's Recent and Starred lists. The setup stores three files, logs in, and waits
 * for the dashboard. It then asks the server to download one file and star another. Each list must
 * show only its own file, under its own toolbar title. A third test builds the screen through an
 * ActivityController so it can recreate it, and checks that the Recent list and its title come
 * back.
 */
package ch.penta.securebox;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ch.penta.securebox.activity.ServerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class RecentStarredTest extends BrowseTestBase {

    private ServerActivity browser;

    /**
     * Three files: one is downloaded, one is starred and one is neither. The two server calls come
     * only after the dashboard has listed My Files.
     */
    private void openWithRecentAndStarred() throws Exception {
        put("alice/seen.txt", "s");
        put("alice/liked.txt", "l");
        put("alice/other.txt", "o");
        browser = openBrowser("alice", "alice123");
        waitFor("dashboard", () -> rows(browser).contains("My Files"));
        call("/core/downloadfile?filepath=/alice/seen.txt&filename=seen.txt");
        call("/core/setfavorite?name=/alice/liked.txt");
    }

    @Test
    public void drawerRecentListsRecentFiles() throws Exception {
        openWithRecentAndStarred();
        view(browser, R.id.drawer_recent).performClick();
        waitFor("recent list", () -> rows(browser).contains("seen.txt"));
        // The starred file must stay out of Recent; the Starred test checks the reverse with the
        // downloaded file.
        assertFalse(rows(browser).contains("liked.txt"));
        assertEquals(browser.getString(R.string.recent), ((TextView) view(browser, R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void drawerStarredListsStarredFiles() throws Exception {
        openWithRecentAndStarred();
        view(browser, R.id.drawer_starred).performClick();
        waitFor("starred list", () -> rows(browser).contains("liked.txt"));
        assertFalse(rows(browser).contains("seen.txt"));
        assertEquals(browser.getString(R.string.starred_label), ((TextView) view(browser, R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void recentStaysShownWhenRecreated() throws Exception {
        put("alice/seen.txt", "s");
        // The screen is built by hand rather than through openBrowser, because recreate() needs
        // the controller. started(...) supplies the intent the log-in screen launched toward
        // ServerActivity.
        ActivityController<ServerActivity> screen = Robolectric.buildActivity(ServerActivity.class,
                started(logIn("alice", "alice123"), ServerActivity.class)).setup();
        waitFor("dashboard", () -> rows(screen.get()).contains("My Files"));
        call("/core/downloadfile?filepath=/alice/seen.txt&filename=seen.txt");
        view(screen.get(), R.id.drawer_recent).performClick();
        waitFor("recent list", () -> rows(screen.get()).contains("seen.txt"));
        // Turning the device recreates the screen.
        ServerActivity turned = screen.recreate().get();
        waitFor("recent list again", () -> rows(turned).contains("seen.txt"));
        assertEquals(turned.getString(R.string.recent), ((TextView) view(turned, R.id.toolbar_title)).getText().toString());
    }
}
