package ch.penta.securebox;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ch.penta.securebox.activity.ServerActivity;

import static org.junit.Assert.assertTrue;

// A tall screen, so every attribute row of a set is laid out.
@Config(qualifiers = "h2000dp")
public class MetadataTest extends BrowseTestBase {

    /** The attribute row titled with this name. */
    private static View attribute(View tab, String name) {
        return rowIn(tab.findViewById(R.id.fragment_metadata_recyclerview), name);
    }

    @Test
    public void setsAreAddedEditedAndRemoved() throws Exception {
        put("alice/thesis.txt", "t");
        ServerActivity browser = openMyFiles("alice", "alice123", "thesis.txt");
        View tab = showTab(openInfo(browser, "thesis.txt"), 2);
        waitFor("sets offered", () -> tab.findViewById(R.id.metadata_add_button) != null && tab.findViewById(R.id.metadata_add_button).isShown());
        assertTrue(texts(tab.findViewById(R.id.metadata_add_spinner)).contains("Document"));
        tab.findViewById(R.id.metadata_add_button).performClick();
        waitFor("set added", () -> texts(tab).contains("Author"));
        assertTrue(texts(tab).contains("Document"));
        // Laying out the status spinner stores its first choice, as the screen does on a device.
        waitFor("status stored", () -> call("/core/getmetadatavalues?fullpath=/alice/thesis.txt").contains("<value>Draft</value>"));
        waitFor("set reloaded", () -> texts(tab).contains("Author"));

        EditText author = attribute(tab, "Author").findViewById(R.id.metadata_value_content);
        author.setText("Ada");
        attribute(tab, "Author").findViewById(R.id.metadata_value_save).performClick();
        waitFor("value saved", () -> call("/core/getmetadatavalues?fullpath=/alice/thesis.txt").contains("<value>Ada</value>"));

        waitFor("value shown", () -> texts(tab).contains("Ada"));
        attribute(tab, "Document").findViewById(R.id.metadata_set_delete).performClick();
        waitFor("removal asked", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_action) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_action).performClick();
        waitFor("set removed", () -> !call("/core/getmetadatavalues?fullpath=/alice/thesis.txt").contains("<metadatasetvalue>"));
        waitFor("set gone from the tab", () -> !texts(tab).contains("Author") && !texts(tab).contains("Ada"));
    }
}
