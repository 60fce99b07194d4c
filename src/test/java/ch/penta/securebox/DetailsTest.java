/*
 * Checks the details tab for a file inside a folder that has a retention policy. The policy is
 * added to the server's setup through users(), the file is opened through the browser and the info
 * menu, and the test reads the name, the policy texts and the breadcrumbs shown on tab 0.
 */
package ch.penta.securebox;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.fragment.MoreInfoFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DetailsTest extends BrowseTestBase {

    @Override
    protected String users() {
        // Appends a line to the inherited users() text. It ties the policy named "Audit hold",
        // with the description checked below, to /alice/keep.
        return super.users() + "policy:/alice/keep:30:Audit hold:Kept for the auditors\n";
    }

    @Test
    public void detailsShowFileAndItsRetentionPolicy() throws Exception {
        put("alice/keep/contract.txt", "signed");
        // Waits until "keep" is listed in alice's folder, then opens it.
        ServerActivity browser = openMyFiles("alice", "alice123", "keep");
        tap(view(browser, R.id.fileListRecyclerview), "keep");
        waitFor("keep listing", () -> names(browser).contains("contract.txt"));
        MoreInfoFragment info = openInfo(browser, "contract.txt");
        View details = showTab(info, 0);
        assertEquals("contract.txt", ((TextView) details.findViewById(R.id.fileName)).getText().toString());
        TextView policy = details.findViewById(R.id.retentionPolicyName);
        // The policy views only become shown once the policy has loaded. isShown also requires
        // every ancestor to be visible.
        waitFor("policy", () -> policy.isShown());
        assertEquals("Audit hold", policy.getText().toString());
        assertEquals("Kept for the auditors", ((TextView) details.findViewById(R.id.retentionPolicyDescription)).getText().toString());
        // The breadcrumbs list the path segments of the file's folder, so both "alice" and "keep"
        // must appear.
        assertTrue(texts(details.findViewById(R.id.breadcrumbsContainer)).containsAll(java.util.Arrays.asList("alice", "keep")));
    }
}
