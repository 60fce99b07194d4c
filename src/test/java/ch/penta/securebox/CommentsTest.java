/*
 * Checks the comments tab of the details screen against the test server. A comment seeded over
 * HTTP appears in the list, and a comment typed in the tab reaches the server. Deleting through
 * the confirm dialog removes a comment both on screen and on the server, and an empty entry is
 * refused with a toast. Both tests start from openComments, which leaves exactly one comment in
 * place.
 */
package ch.penta.securebox;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ch.penta.securebox.activity.ServerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CommentsTest extends BrowseTestBase {

    /**
     * Seeds draft.txt, logs in as alice and adds one comment over HTTP before the details open, so
     * the tab's first load already includes it. Index 3 is the comments tab.
     */
    private View openComments() throws Exception {
        put("alice/draft.txt", "d");
        ServerActivity browser = openMyFiles("alice", "alice123", "draft.txt");
        // In the form encoding "+" stands for a space, so the stored comment reads "First look".
        call("/core/addcommentforitem?fullpath=/alice/draft.txt&parent=/alice/&isfile=1&text=First+look");
        return showTab(openInfo(browser, "draft.txt"), 3);
    }

    @Test
    public void commentsAreReadAddedAndDeleted() throws Exception {
        View tab = openComments();
        ViewGroup list = tab.findViewById(R.id.comments_layout_recycler_view);
        waitFor("comments", () -> texts(list).contains("First look"));

        ((android.widget.EditText) tab.findViewById(R.id.comments_layout_add_comment_input)).setText("Looks good");
        tab.findViewById(R.id.comments_layout_add_comment_button).performClick();
        waitFor("comment added", () -> texts(list).contains("Looks good"));
        // Also checks the server's reply, so a comment that was only added locally would fail the
        // test.
        assertTrue(call("/core/getcommentsforitem?fullpath=/alice/draft.txt").contains("Looks good"));

        rowIn(list, "First look").findViewById(R.id.comment_delete).performClick();
        // The delete button asks for confirmation, and its positive action carries out the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_action).performClick();
        waitFor("comment deleted", () -> !texts(list).contains("First look"));
        assertFalse(call("/core/getcommentsforitem?fullpath=/alice/draft.txt").contains("First look"));
        // Deleting one comment leaves the other in the list.
        assertTrue(texts(list).contains("Looks good"));
    }

    @Test
    public void emptyCommentIsRefused() throws Exception {
        View tab = openComments();
        waitFor("comments", () -> texts(tab.findViewById(R.id.comments_layout_recycler_view)).contains("First look"));
        // Taps the add button while the input is still empty.
        tab.findViewById(R.id.comments_layout_add_comment_button).performClick();
        assertEquals("Enter a comment first", ShadowToast.getTextOfLatestToast());
        // The list still has a single row, the seeded comment.
        assertEquals(1, ((ViewGroup) tab.findViewById(R.id.comments_layout_recycler_view)).getChildCount());
    }
}
