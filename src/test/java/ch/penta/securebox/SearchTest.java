package ch.penta.securebox;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import androidx.recyclerview.widget.RecyclerView;

import ch.penta.securebox.activity.ServerActivity;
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
        type(browser, R.id.fragment_search_field, "PROJ");
        view(browser, R.id.search_button).performClick();
        TextView title = view(browser, R.id.fragment_search_title);
        waitFor("results", () -> title.getText().toString().equals("Results for \"PROJ\""));
        waitFor("result rows", () -> texts(view(browser, R.id.search_recycler_view)).contains("projects"));
        assertFalse(texts(view(browser, R.id.search_recycler_view)).contains("other.txt"));

        tap(view(browser, R.id.search_recycler_view), "projects");
        waitFor("folder opened", () -> names(browser).contains("roadmap.txt"));
        assertEquals("projects", ((TextView) view(browser, R.id.toolbar_title)).getText().toString());

        // The term is now among the recent searches the next search screen offers.
        view(browser, R.id.toolbar_search).performClick();
        waitFor("recent terms", () -> browser.findViewById(R.id.search_recycler_view) != null
                && texts(browser.findViewById(R.id.search_recycler_view)).contains("PROJ"));
    }

    @Test
    public void emptyTermIsRefused() throws Exception {
        put("alice/projects/roadmap.txt", "r");
        ServerActivity browser = openSearch();
        type(browser, R.id.fragment_search_field, "   ");
        view(browser, R.id.search_button).performClick();
        assertEquals("Enter a search term", ShadowToast.getTextOfLatestToast());
        assertTrue(view(browser, R.id.fragment_search_field).isShown());
    }
}
