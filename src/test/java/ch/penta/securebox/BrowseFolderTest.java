/*
 * Tests browsing the served folders through the file list: opening folders by tapping rows, the
 * toolbar title and breadcrumbs, pull-to-refresh, an error reply to a listing, recreating the
 * screen, and the folder menu after going back to the root. Files are written straight into the
 * served folder with put, so a refresh must show changes made outside the app.
 */
package ch.penta.securebox;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import ch.penta.securebox.activity.ServerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class BrowseFolderTest extends BrowseTestBase {

    @Test
    public void browsesIntoFoldersAndRefreshes() throws Exception {
        put("alice/docs/plan.txt", "p");
        put("alice/top.txt", "t");
        ServerActivity browser = openBrowser("alice", "alice123");
        // The root lists entries such as My Files before any of the user's own files.
        waitFor("root folders", () -> rows(browser).contains("My Files"));
        tap(view(browser, R.id.fileListRecyclerview), "My Files");
        waitFor("alice's files", () -> rows(browser).contains("top.txt"));
        // Inside a folder, the toolbar title names that folder.
        assertEquals("My Files", ((TextView) view(browser, R.id.toolbar_title)).getText().toString());
        tap(view(browser, R.id.fileListRecyclerview), "docs");
        waitFor("docs listing", () -> rows(browser).contains("plan.txt"));
        // One level further down, the parent becomes a breadcrumb and the title names the current
        // folder.
        assertTrue(texts(view(browser, R.id.toolbar_breadcrumbs_container)).contains("My Files"));
        assertEquals("docs", ((TextView) view(browser, R.id.toolbar_title)).getText().toString());

        // A file added on disk after the listing loaded shows only once the list is refreshed.
        put("alice/docs/later.txt", "l");
        pullToRefresh(browser);
        waitFor("refreshed listing", () -> rows(browser).contains("later.txt"));
    }

    @Test
    public void listingErrorShowsServerMessage() throws Exception {
        put("alice/docs/plan.txt", "p");
        ServerActivity browser = openBrowser("alice", "alice123");
        openDocs(browser);
        // The file is deleted first because File.delete removes only empty folders.
        new File(root, "alice/docs/plan.txt").delete();
        new File(root, "alice/docs").delete();
        pullToRefresh(browser);
        // The reply's result is 0: its message is shown and the old rows go.
        waitFor("server's message", () -> texts(browser.getWindow().getDecorView()).contains("The folder /alice/docs does not exist or may not be opened"));
        // The rows of the folder that is gone are cleared, not kept next to the error.
        assertFalse(names(browser).contains("plan.txt"));
    }

    @Test
    public void recreatedScreenShowsOneListOfTheSameFolder() throws Exception {
        put("alice/docs/plan.txt", "p");
        ActivityController<ServerActivity> screen = Robolectric.buildActivity(ServerActivity.class,
                started(logIn("alice", "alice123"), ServerActivity.class)).setup();
        openDocs(screen.get());
        // Turning the device recreates the screen.
        ServerActivity turned = screen.recreate().get();
        waitFor("docs listing again", () -> rows(turned).contains("plan.txt"));
        // A single child in the right container means the restored list was not added a second
        // time.
        assertEquals(1, ((ViewGroup) view(turned, R.id.right_fragment_container)).getChildCount());
    }

    @Test
    public void folderActionsAtRootAfterHomeCrumbShowNoOldFolder() throws Exception {
        put("alice/docs/plan.txt", "p");
        ServerActivity browser = openBrowser("alice", "alice123");
        openDocs(browser);
        // The home crumb returns to the root list.
        view(browser, R.id.toolbar_breadcrumbs_home).performClick();
        waitFor("root folders again", () -> rows(browser).contains("My Files"));
        view(browser, R.id.toolbar_folder_actions).performClick();
        // The folder menu's title must not still name the folder that was left.
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.folder_menu_title);
        assertNotEquals("docs", title.getText().toString());
    }

    /** Opens My Files, then docs, and waits for its listing. */
    private void openDocs(ServerActivity browser) {
        // Each step waits for the listing before the next tap, since rows only exist once the
        // reply has been shown.
        waitFor("root folders", () -> rows(browser).contains("My Files"));
        tap(view(browser, R.id.fileListRecyclerview), "My Files");
        waitFor("alice's files", () -> rows(browser).contains("docs"));
        tap(view(browser, R.id.fileListRecyclerview), "docs");
        waitFor("docs listing", () -> rows(browser).contains("plan.txt"));
    }
}
