/*
 * Drives sorting, filtering, grid view and multi-select in ServerActivity through the utility bar
 * and the file rows. Each test writes files under alice's home with put, opens them with
 * openMyFiles, and reads the shown order back through names. Each change is awaited by polling
 * until the expected list appears.
 */
package ch.penta.securebox;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.fragment.EntryGridFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SortFilterSelectTest extends BrowseTestBase {

    @Test
    public void sortsFiltersAndSwitchesToGrid() throws Exception {
        // The sizes are 10, 3 and 1 bytes, so sorting by size in ascending order reverses the name
        // order.
        put("alice/a.txt", "aaaaaaaaaa");
        put("alice/b.txt", "bbb");
        put("alice/c.txt", "c");
        ServerActivity browser = openMyFiles("alice", "alice123", "a.txt");
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), names(browser));

        // One tap on the sort-type button switches to size, which the button then shows as "Size".
        view(browser, R.id.utilityBarSortType).performClick();
        waitFor("by size", () -> names(browser).equals(Arrays.asList("c.txt", "b.txt", "a.txt")));
        assertEquals("Size", ((TextView) view(browser, R.id.utilityBarSortType)).getText().toString());
        view(browser, R.id.utilityBarSortOrder).performClick();
        waitFor("largest first", () -> names(browser).equals(Arrays.asList("a.txt", "b.txt", "c.txt")));
        // The chosen order is saved in the app's preferences under DEFAULT_SORT_ORDER_KEY, so it
        // outlasts the screen.
        assertEquals("DESCENDING", browser.getSharedPreferences("WexfgearqSecureBox", Context.MODE_PRIVATE).getString("DEFAULT_SORT_ORDER_KEY", null));

        // The filter "B" matches "b.txt", so the filter must ignore case.
        type(browser, R.id.utilityBarFilter, "B");
        waitFor("filtered", () -> names(browser).equals(Arrays.asList("b.txt")));

        view(browser, R.id.utilityBarViewType).performClick();
        // The grid fragment replaces the list in the right container, and the wait also requires
        // all three names to be shown there.
        waitFor("grid", () -> browser.getSupportFragmentManager().findFragmentById(R.id.right_fragment_container) instanceof EntryGridFragment
                && names(browser).containsAll(Arrays.asList("a.txt", "b.txt", "c.txt")));
    }

    @Test
    public void longPressSelectsSeveralFiles() throws Exception {
        put("alice/a.txt", "a");
        put("alice/b.txt", "b");
        put("alice/c.txt", "c");
        ServerActivity browser = openMyFiles("alice", "alice123", "a.txt");
        // The long press only shows the check boxes; the two taps that follow select a.txt and
        // c.txt, which is why the count is two.
        rowOf(browser, "a.txt").performLongClick();
        waitFor("check boxes", () -> rowOf(browser, "a.txt").findViewById(R.id.fileCellCheckbox).isShown());
        rowOf(browser, "a.txt").performClick();
        rowOf(browser, "c.txt").performClick();
        TextView title = view(browser, R.id.toolbar_edit_title);
        // The edit title must equal the plural string for two, so any other count keeps the wait
        // going.
        waitFor("two selected", () -> title.getText().toString().equals(browser.getResources().getQuantityString(R.plurals.server_edit_title, 2, 2)));
        // AppState.fileEntries holds the selection in tap order, with each entry's server path
        // under "path".
        assertEquals(2, AppState.getInstance().fileEntries.size());
        assertEquals("/alice/a.txt", AppState.getInstance().fileEntries.get(0).get("path"));
        assertEquals("/alice/c.txt", AppState.getInstance().fileEntries.get(1).get("path"));
    }

    @Test
    public void foldersAreSortedAmongThemselves() throws Exception {
        put("alice/x/1.txt", "1");
        put("alice/y/2.txt", "2");
        put("alice/a.txt", "a");
        ServerActivity browser = openMyFiles("alice", "alice123", "a.txt");
        // Folders come before files. Reversing the order flips x and y but leaves a.txt after
        // them, so each group is sorted on its own.
        assertEquals(Arrays.asList("x", "y", "a.txt"), names(browser));
        view(browser, R.id.utilityBarSortOrder).performClick();
        waitFor("folders by name, descending", () -> names(browser).equals(Arrays.asList("y", "x", "a.txt")));
    }
}
