/*
 * Exercises the metadata tab of a file's info screen against the test server. Each test puts a
 * file, opens its info on tab 2, adds the Document set through the add row, and then polls the
 * server's getmetadatavalues reply to confirm that each edit reached the server before it checks
 * the screen. tabWithDocumentSet and pressAdd bundle that opening sequence; keywords narrows the
 * reply to one attribute.
 */
package ch.penta.securebox;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.material.chip.Chip;

import ch.penta.securebox.activity.ServerActivity;

import static org.junit.Assert.assertTrue;

// A tall screen, so every attribute row of a set is laid out.
@Config(qualifiers = "h2000dp")
public class MetadataTest extends BrowseTestBase {

    /** The attribute row titled with this name. */
    private static View attribute(View tab, String name) {
        // rowIn searches the laid-out rows of the recycler view, which is why the class asks for a
        // tall screen.
        return rowIn(tab.findViewById(R.id.fragment_metadata_recyclerview), name);
    }

    @Test
    public void setsAreAddedEditedAndRemoved() throws Exception {
        put("alice/thesis.txt", "t");
        ServerActivity browser = openMyFiles("alice", "alice123", "thesis.txt");
        View tab = showTab(openInfo(browser, "thesis.txt"), 2);
        // The offered sets load asynchronously, so the add button is only used once it exists and
        // is shown.
        waitFor("sets offered", () -> tab.findViewById(R.id.metadata_add_button) != null && tab.findViewById(R.id.metadata_add_button).isShown());
        assertTrue(texts(tab.findViewById(R.id.metadata_add_spinner)).contains("Document"));
        tab.findViewById(R.id.metadata_add_button).performClick();
        waitFor("set added", () -> texts(tab).contains("Author"));
        assertTrue(texts(tab).contains("Document"));
        // Laying out the status spinner stores its first choice, as the screen does on a device.
        waitFor("status stored", () -> call("/core/getmetadatavalues?fullpath=/alice/thesis.txt").contains("<value>Draft</value>"));
        // Storing the status reloads the set, so Author is awaited again to avoid using a row from
        // the old list.
        waitFor("set reloaded", () -> texts(tab).contains("Author"));

        EditText author = attribute(tab, "Author").findViewById(R.id.metadata_value_content);
        author.setText("Ada");
        // The value is only sent when the row's save button is pressed, which the server reply
        // then confirms.
        attribute(tab, "Author").findViewById(R.id.metadata_value_save).performClick();
        waitFor("value saved", () -> call("/core/getmetadatavalues?fullpath=/alice/thesis.txt").contains("<value>Ada</value>"));

        waitFor("value shown", () -> texts(tab).contains("Ada"));
        attribute(tab, "Document").findViewById(R.id.metadata_set_delete).performClick();
        // Removal asks for confirmation first; the dialog is used only once it shows with its
        // positive button.
        waitFor("removal asked", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_action) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_action).performClick();
        // No metadatasetvalue element left in the reply means the whole set is gone on the server,
        // not just its values.
        waitFor("set removed", () -> !call("/core/getmetadatavalues?fullpath=/alice/thesis.txt").contains("<metadatasetvalue>"));
        waitFor("set gone from the tab", () -> !texts(tab).contains("Author") && !texts(tab).contains("Ada"));
    }

    /** Opens the metadata tab of a new file and adds the Document set with the add row's button. */
    private View tabWithDocumentSet() throws Exception {
        put("alice/thesis.txt", "t");
        ServerActivity browser = openMyFiles("alice", "alice123", "thesis.txt");
        View tab = showTab(openInfo(browser, "thesis.txt"), 2);
        pressAdd(tab);
        waitFor("status stored", () -> call("/core/getmetadatavalues?fullpath=/alice/thesis.txt").contains("<value>Draft</value>"));
        waitFor("set reloaded", () -> texts(tab).contains("Author"));
        return tab;
    }

    private static void pressAdd(View tab) {
        waitFor("sets offered", () -> tab.findViewById(R.id.metadata_add_button) != null && tab.findViewById(R.id.metadata_add_button).isShown());
        tab.findViewById(R.id.metadata_add_button).performClick();
        waitFor("set added", () -> texts(tab).contains("Author"));
    }

    private String keywords() {
        String reply = call("/core/getmetadatavalues?fullpath=/alice/thesis.txt");
        // Cuts the reply at this attribute id so later checks see only that attribute and what
        // follows; if the id is absent, indexOf gives -1 and substring throws.
        return reply.substring(reply.indexOf("<attributeid>2_6</attributeid>"));
    }

    @Test
    public void removingATagKeepsATagThatContainsItsText() throws Exception {
        View tab = tabWithDocumentSet();
        // Adds "note" and then "notes", the second containing the first's text; each is submitted
        // with the Done action and waited for on the server and on screen.
        for (String tag : new String[]{"note", "notes"}) {
            EditText field = attribute(tab, "Keywords").findViewById(R.id.metadata_value_content);
            field.setText(tag);
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            waitFor("tag saved", () -> keywords().contains(tag + "</value>"));
            // Chips show each tag with a leading space, hence " " + tag.
            waitFor("tag shown", () -> texts(tab).contains(" " + tag));
        }
        ViewGroup chips = attribute(tab, "Keywords").findViewById(R.id.metadata_tags_group);
        for (int i = 0; i < chips.getChildCount(); i++)
            if (((Chip) chips.getChildAt(i)).getText().toString().equals(" note"))
                ((Chip) chips.getChildAt(i)).performCloseIconClick();
        // The wait takes "note," as the removed tag's entry in the value; the final assertion then
        // needs notes still closing it.
        waitFor("tag removed", () -> !keywords().contains("note,"));
        assertTrue(keywords(), keywords().contains("notes</value>"));
    }
}
