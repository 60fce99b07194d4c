/*
 * Drives the search screen opened from the toolbar. openSearch waits until the list holds the
 * recent-terms adapter before a term is typed. The tests check several things: results matched
 * regardless of case, opening a folder from the results, the term then listed among recent
 * searches, refusal of a blank term, and folder rows never showing a content line while rows are
 * recycled during scrolling.
 */
package ch.penta.securebox;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import androidx.recyclerview.widget.RecyclerView;

import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.adapter.SearchResultAdapter;
import ch.penta.securebox.adapter.SearchTermAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SearchTest extends BrowseTestBase {

    private ServerActivity openSearch() {
        ServerActivity browser = openMyFiles("alice", "alice123", "projects");
        view(browser, R.id.toolbar_search).performClick();
        waitFor("search screen", () -> browser.findViewById(R.id.fragment_search_field) != null);
        // The screen first lists the recent terms; a search typed before they arrive would be replaced by them.
        waitFor("recent terms", () -> ((RecyclerView) view(browser, R.id.search_recycler_view)).getAdapter() instanceof SearchTermAdapter);
        return browser;
    }

    @Test
    public void searchFindsFolderAndOpensIt() throws Exception {
        put("alice/projects/roadmap.txt", "r");
        put("alice/other.txt", "o");
        ServerActivity browser = openSearch();
        // Upper-case term against the lower-case folder name projects, so matching must ignore
        // case; other.txt lacks the term and must not be listed.
        type(browser, R.id.fragment_search_field, "PROJ");
        view(browser, R.id.search_button).performClick();
        TextView title = view(browser, R.id.fragment_search_title);
        waitFor("results", () -> title.getText().toString().equals("Results for \"PROJ\""));
        waitFor("result rows", () -> texts(view(browser, R.id.search_recycler_view)).contains("projects"));
        assertFalse(texts(view(browser, R.id.search_recycler_view)).contains("other.txt"));

        // Tapping the folder result opens it in the browser, so its file and its name in the
        // toolbar show.
        tap(view(browser, R.id.search_recycler_view), "projects");
        waitFor("folder opened", () -> names(browser).contains("roadmap.txt"));
        assertEquals("projects", ((TextView) view(browser, R.id.toolbar_title)).getText().toString());

        // The term is now among the recent searches the next search screen offers.
        view(browser, R.id.toolbar_search).performClick();
        // The search screen is built again, so the list may be missing at first; findViewById is
        // checked before reading its texts.
        waitFor("recent terms", () -> browser.findViewById(R.id.search_recycler_view) != null
                && texts(browser.findViewById(R.id.search_recycler_view)).contains("PROJ"));
    }

    @Test
    public void emptyTermIsRefused() throws Exception {
        put("alice/projects/roadmap.txt", "r");
        ServerActivity browser = openSearch();
        // Spaces only: the app must refuse with this toast and keep the search field on screen.
        type(browser, R.id.fragment_search_field, "   ");
        view(browser, R.id.search_button).performClick();
        assertEquals("Enter a search term", ShadowToast.getTextOfLatestToast());
        assertTrue(view(browser, R.id.fragment_search_field).isShown());
    }

    @Test
    public void folderResultsShowNoContentLine() throws Exception {
        put("alice/projects/roadmap.txt", "r");
        // i runs from 10 to 29, giving 20 folders and 20 .txt files whose names contain xhit. That
        // is more rows than the list shows at once, so row views get reused.
        for (int i = 10; i < 30; i++) {
            put("alice/xhit" + i + "/inside.txt", "i");
            put("alice/xhit" + i + ".txt", "h");
        }
        ServerActivity browser = openSearch();
        type(browser, R.id.fragment_search_field, "xhit");
        view(browser, R.id.search_button).performClick();
        RecyclerView list = view(browser, R.id.search_recycler_view);
        waitFor("result rows", () -> list.getAdapter() instanceof SearchResultAdapter && list.getChildCount() > 0);
        // Scrolled down and back up a little at a time, so rows that showed a file come back showing a folder.
        for (int step = 0; step < 80; step++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                String name = ((TextView) list.getChildAt(i).findViewById(R.id.search_result_filename)).getText().toString();
                if (!name.endsWith(".txt"))
                    assertFalse(name, list.getChildAt(i).findViewById(R.id.search_result_content).isShown());
            }
            list.scrollBy(0, step < 40 ? 100 : -100);
            // Lets the list lay out and bind the rows brought in by the scroll before the next
            // check.
            ShadowLooper.idleMainLooper();
        }
    }
}
