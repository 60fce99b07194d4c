/*
 * Tests starring, colour tagging and direct-link copying through a file row's dots menu. The menu
 * helper opens the row's menu and taps an action in the latest dialog. The tests then poll with
 * shows until the reloaded row displays the server's new state. The direct-link test makes bob
 * share a file with alice over HTTP first, then opens it from alice's "Shared with me" list.
 */
package ch.penta.securebox;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

import java.nio.file.Files;

import ch.penta.securebox.activity.ServerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J47–J49: star, colour tag and direct link from the file menu, read back from the server's list. */
public class StarTagLinkTest extends FileJobsBase {

    /**
     * Opens the dots menu on the named row, then taps the item with this id in the dialog that
     * just opened.
     */
    private static void menu(ServerActivity browser, String name, int action) {
        row(browser, name).findViewById(R.id.fileCellDots).performClick();
        dialog().findViewById(action).performClick();
    }

    /**
     * Returns false while the row is missing, so a wait keeps polling while the list reloads
     * instead of failing.
     */
    private static boolean shows(ServerActivity browser, String name, int id) {
        View row = rowOrNull(browser, name);
        return row != null && row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void starAndUnstar() throws Exception {
        file("alice/a.txt").createNewFile();
        ServerActivity browser = openHome("alice", "alice123");
        menu(browser, "a.txt", R.id.file_menu_star);
        waitFor("starred", () -> shows(browser, "a.txt", R.id.fileCellStarred));
        menu(browser, "a.txt", R.id.file_menu_star);
        // Requiring the row to be present keeps a list that is still reloading from counting as
        // unstarred.
        waitFor("unstarred", () -> rowOrNull(browser, "a.txt") != null && !shows(browser, "a.txt", R.id.fileCellStarred));
    }

    @Test
    public void setAndClearColourTag() throws Exception {
        file("alice/a.txt").createNewFile();
        ServerActivity browser = openHome("alice", "alice123");
        menu(browser, "a.txt", R.id.file_menu_color_tag);
        ((LinearLayout) dialog().findViewById(R.id.tag_colors)).getChildAt(0).performClick();
        waitFor("tagged", () -> shows(browser, "a.txt", R.id.fileCellTag));
        // The tag's background tint must be exactly this ARGB value for the first swatch.
        assertEquals(0xFFE53935, rowOrNull(browser, "a.txt").findViewById(R.id.fileCellTag).getBackgroundTintList().getDefaultColor());
        menu(browser, "a.txt", R.id.file_menu_color_tag);
        ((LinearLayout) dialog().findViewById(R.id.tag_colors)).getChildAt(0).performClick();
        waitFor("untagged", () -> rowOrNull(browser, "a.txt") != null && !shows(browser, "a.txt", R.id.fileCellTag));
    }

    @Test
    public void copyDirectLinkOfSharedItem() throws Exception {
        Files.write(file("bob/plan.txt").toPath(), "plan".getBytes());
        // This call takes the request body ready-encoded, with bob logging in the way his browser
        // would.
        call("/core/loginguest", "userid=bob&password=bob123"); // bob, in his browser
        String share = call("/app/websharepro/quickshare", "sharelocation=%2Fbob%2Fplan.txt");
        // The DOTALL regex keeps only the digits inside <shareid> from the quickshare reply, and
        // alice is then added to that share.
        call("/core/addusertoshare", "shareid=" + share.replaceAll("(?s).*<shareid>(\\d+)</shareid>.*", "$1") + "&userid=alice");
        ServerActivity browser = openBrowser("alice", "alice123");
        waitFor("dashboard", () -> findClickable(browser.findViewById(R.id.fileListRecyclerview), "Shared with me") != null);
        findClickable(browser.findViewById(R.id.fileListRecyclerview), "Shared with me").performClick();
        // Shared items are grouped under the folder of their owner, bob.
        row(browser, "bob").performClick();
        menu(browser, "plan.txt", R.id.file_menu_direct_link);
        ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        waitFor("link on clipboard", clipboard::hasPrimaryClip);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied link must be a downloadfile URL on this server that starts with filepath and
        // ends with the file name.
        assertTrue(link, link.startsWith(server.url() + "/core/downloadfile?filepath=") && link.endsWith("&filename=plan.txt"));
    }

    @Test
    public void starOpenFolderFromFolderActions() throws Exception {
        file("alice/docs").mkdirs();
        file("alice/docs/a.txt").createNewFile();
        ServerActivity browser = openHome("alice", "alice123");
        row(browser, "docs").performClick();
        row(browser, "a.txt");
        view(browser, R.id.toolbar_folder_actions).performClick();
        dialog().findViewById(R.id.folder_menu_star).performClick();
        // Success is read from the confirmation text appearing anywhere in the window.
        waitFor("starred", () -> find(browser.getWindow().getDecorView(), browser.getString(R.string.addto_fav_success)) != null);
        view(browser, R.id.toolbar_folder_actions).performClick();
        // Reopening the folder actions must now offer removal, which shows the star state was
        // kept.
        assertEquals(browser.getString(R.string.remove_fav), ((TextView) dialog().findViewById(R.id.folder_menu_star_title)).getText().toString());
    }
}
