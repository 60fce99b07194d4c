/*
 * Tests the share screen opened from a file or folder menu. Each test reads the server's state
 * back through the owner's own calls. openShare logs this session in as the owner and stores the
 * item's encoded path in shared, which share() and shareId() use to fetch the share as XML. field
 * pulls one tag from that XML. Every check waits for both the server value and settled(), meaning
 * the share loader is hidden, so the next step never races a pending reply.
 */
package ch.penta.securebox;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;

import ch.penta.securebox.activity.ServerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J50–J55: the share screen opened from the file menu, checked in the server's replies to the owner. */
public class ShareJobsTest extends FileJobsBase {

    /** The shared item's path, as a form value. */
    private String shared;

    /**
     * Creates an empty a.txt for the owner, so the browser has a row to open the share screen
     * from.
     */
    private ServerActivity openShare() throws Exception {
        file("alice/a.txt").createNewFile();
        return openShare("a.txt");
    }

    /** Opens alice's item in the share screen from its menu and waits until its share is loaded or made. */
    private ServerActivity openShare(String name) {
        // %2F is the URL-encoded slash; for a.txt this gives %2Falice%2Fa.txt, ready to append to
        // a form body.
        shared = "%2Falice%2F" + name;
        // Logs this test's server session in as the owner, so the call(...) reads below see the
        // owner's share.
        call("/core/loginguest", "userid=alice&password=alice123");
        ServerActivity browser = openHome("alice", "alice123");
        row(browser, name).findViewById(R.id.fileCellDots).performClick();
        // A folder row's menu has its own share entry, so the id is chosen from whether the item
        // on disk is a directory.
        dialog().findViewById(file("alice/" + name).isDirectory() ? R.id.folder_menu_share : R.id.file_menu_share).performClick();
        // Waits both for a link to be shown and for the loader to be hidden, so no reply is still
        // pending when the test acts.
        waitFor("share link", () -> browser.findViewById(R.id.share_link_textview) != null
                && ((TextView) browser.findViewById(R.id.share_link_textview)).getText().length() > 0 && settled(browser));
        return browser;
    }

    private String share() {
        // Fetched fresh on every call, so waits poll the server's current state.
        return call("/core/getshareforpath", "path=" + shared);
    }

    private String shareId() {
        return field(share(), "shareid");
    }

    private static String field(String xml, String name) {
        // Returns null when the tag is absent. Otherwise, for "<shareid>42</shareid>" it returns
        // "42". (?s) lets .* cross line breaks, and the greedy leading .* makes the last
        // occurrence of the tag win.
        return xml.contains("<" + name + ">") ? xml.replaceAll("(?s).*<" + name + ">([^<]*)</" + name + ">.*", "$1") : null;
    }

    /** The share screen's loader is gone: the app has handled the replies to what was last done. */
    private static boolean settled(ServerActivity browser) {
        // The loader is shown while a request is out, so not VISIBLE means every reply so far has
        // been handled.
        return browser.findViewById(R.id.share_loader).getVisibility() != View.VISIBLE;
    }

    private static View shown(View in, int id) {
        View found = in.findViewById(id);
        // Returns null for views that exist but are hidden, so waits need the view actually on
        // screen.
        return found != null && found.isShown() ? found : null;
    }

    @Test
    public void shareByLink() throws Exception {
        ServerActivity browser = openShare();
        // A new share starts out not public.
        assertEquals("0", field(share(), "allowpublicaccess"));
        // The XML escapes & as &amp;, so the URL is unescaped before comparing it with the shown
        // link.
        String url = field(share(), "shareurl").replace("&amp;", "&");
        assertEquals(url, ((TextView) view(browser, R.id.share_link_textview)).getText().toString());

        ((TabLayout) view(browser, R.id.share_type_container)).getTabAt(0).select();
        waitFor("public", () -> "1".equals(field(share(), "allowpublicaccess")) && settled(browser));
        waitFor("password switch", () -> shown(browser.getWindow().getDecorView(), R.id.share_password_switch) != null);
        ((Switch) view(browser, R.id.share_password_switch)).setChecked(true);
        // Turning the password on makes the server mark the share secure. The password it
        // generates is read back and must appear in the field.
        waitFor("generated password", () -> "1".equals(field(share(), "ispublicsecure")) && settled(browser));
        String generated = field(call("/core/getsharepassword", "shareid=" + shareId()), "message");
        waitFor("password shown", () -> ((EditText) view(browser, R.id.share_password_field)).getText().toString().equals(generated));

        ((EditText) view(browser, R.id.share_password_field)).setText("longpass9");
        view(browser, R.id.fragment_share_update_button).performClick();
        waitFor("password updated", () -> "longpass9".equals(field(call("/core/getsharepassword", "shareid=" + shareId()), "message")));
        // After a successful update the update button hides again.
        waitFor("update shown", () -> view(browser, R.id.fragment_share_update_button).getVisibility() == View.GONE && settled(browser));

        // The link is read again because turning on the password may change the URL.
        String secureUrl = field(share(), "shareurl").replace("&amp;", "&");
        view(browser, R.id.share_link_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(secureUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        view(browser, R.id.share_link_share).performClick();
        Intent send = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The sent text is the URL followed by " : " and the password.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(secureUrl) && send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" : longpass9"));

        ((Switch) view(browser, R.id.share_password_switch)).setChecked(false);
        waitFor("password off", () -> "0".equals(field(share(), "ispublicsecure")));
    }

    @Test
    public void publicFolderShowsDownloadKeepsItWithoutUploadAndShowsTheUploadLinkWithoutDownload() throws Exception {
        file("alice/docs").mkdirs();
        // A folder share, so the download and upload switches are offered.
        ServerActivity browser = openShare("docs");
        ((TabLayout) view(browser, R.id.share_type_container)).getTabAt(0).select();
        waitFor("public", () -> "1".equals(field(share(), "allowpublicaccess")) && settled(browser));
        waitFor("switches", () -> shown(browser.getWindow().getDecorView(), R.id.share_permissions_download) != null);
        // Download is on by default for a public folder.
        assertTrue(((Switch) view(browser, R.id.share_permissions_download)).isChecked());
        ((Switch) view(browser, R.id.share_permissions_upload)).setChecked(false);
        // Upload off with download on makes the share view-only; public access stays on and
        // upload-only stays off.
        waitFor("view only", () -> "1".equals(field(share(), "allowpublicviewonly")) && settled(browser));
        assertEquals("1", field(share(), "allowpublicaccess"));
        assertEquals("0", field(share(), "allowpublicuploadonly"));

        ((Switch) view(browser, R.id.share_permissions_download)).setChecked(false);
        ((Switch) view(browser, R.id.share_permissions_upload)).setChecked(true);
        // Download off with upload on makes the share upload-only. Its URL carries mode=upload,
        // and the screen must show and copy that link.
        waitFor("upload only", () -> "1".equals(field(share(), "allowpublicuploadonly")));
        String uploadUrl = field(share(), "shareurl").replace("&amp;", "&");
        assertTrue(uploadUrl.contains("mode=upload"));
        waitFor("upload link shown", () -> settled(browser)
                && uploadUrl.equals(((TextView) view(browser, R.id.share_link_textview)).getText().toString()));
        view(browser, R.id.share_link_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(uploadUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shortPasswordIsNotSent() throws Exception {
        ServerActivity browser = openShare();
        ((TabLayout) view(browser, R.id.share_type_container)).getTabAt(0).select();
        waitFor("password switch", () -> shown(browser.getWindow().getDecorView(), R.id.share_password_switch) != null && settled(browser));
        ((Switch) view(browser, R.id.share_password_switch)).setChecked(true);
        waitFor("generated password", () -> "1".equals(field(share(), "ispublicsecure")) && settled(browser));
        String generated = field(call("/core/getsharepassword", "shareid=" + shareId()), "message");
        ((EditText) view(browser, R.id.share_password_field)).setText("short12");
        view(browser, R.id.fragment_share_update_button).performClick();
        waitFor("length message", () -> findClickable(browser.getWindow().getDecorView(), browser.getString(R.string.share_password_length)) != null);
        assertEquals(generated, field(call("/core/getsharepassword", "shareid=" + shareId()), "message"));
    }

    /** On a short screen the password row is below the fold when the generated password arrives. */
    @Test
    @Config(qualifiers = "h230dp")
    public void generatedPasswordIsSentOnShortScreen() throws Exception {
        // The h230dp qualifier gives a short screen, so the password row is off screen when the
        // generated password arrives. It must still reach the server.
        ServerActivity browser = openShare();
        ((TabLayout) view(browser, R.id.share_type_container)).getTabAt(0).select();
        waitFor("password switch", () -> shown(browser.getWindow().getDecorView(), R.id.share_password_switch) != null && settled(browser));
        ((Switch) view(browser, R.id.share_password_switch)).setChecked(true);
        waitFor("generated password", () -> "1".equals(field(share(), "ispublicsecure")) && settled(browser));
    }

    /** The row of the share's assignee list (users or groups tab) showing this text. */
    private static View assignee(ServerActivity browser, String text) {
        // The lambda can only return a boolean, so the row is looked up again once the wait
        // succeeds.
        waitFor("assignee " + text, () -> {
            RecyclerView list = browser.findViewById(R.id.share_assignees_recyclerview);
            return list != null && findClickable(list, text) != null;
        });
        return findClickable(browser.findViewById(R.id.share_assignees_recyclerview), text);
    }

    private String shareUsers() {
        return call("/app/websharepro/getuseraccessforshare", "shareid=" + shareId());
    }

    private String groups() {
        return call("/app/websharepro/getgroupaccessforshare", "shareid=" + shareId());
    }

    @Test
    public void inviteProfileAndTypedAddressThenChangeRightsAndRemove() throws Exception {
        ServerActivity browser = openShare();
        // The add-user row sits in the assignee list itself; tapping it opens the add dialog.
        assignee(browser, browser.getString(R.string.share_add_user)).performClick();
        EditText input = dialog().findViewById(R.id.share_add_assignee_dialog_text);
        input.setText("bob");
        RecyclerView profiles = dialog().findViewById(R.id.share_add_assignee_recyclerview);
        // Typing the name makes the dialog offer exactly one matching profile.
        waitFor("profile found", () -> profiles.getChildCount() == 1);
        profiles.getChildAt(0).performClick();
        waitFor("bob on share", () -> shareUsers().contains("<name>bob@localhost</name>"));
        // Adding a known profile mails nothing; only the typed address below triggers an
        // invitation.
        assertTrue(server.sentMails().isEmpty());

        assignee(browser, browser.getString(R.string.share_add_user)).performClick();
        EditText typed = dialog().findViewById(R.id.share_add_assignee_dialog_text);
        typed.setText("carol@example.com");
        // The keyboard's send action adds the typed address. Exactly one mail follows: entry [1]
        // is the recipient, and entry [3] contains the share URL.
        typed.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor("carol on share", () -> shareUsers().contains("<name>carol@example.com</name>"));
        waitFor("invitation mailed", () -> server.sentMails().size() == 1);
        assertEquals("carol@example.com", server.sentMails().get(0)[1]);
        assertTrue(server.sentMails().get(0)[3].contains(field(share(), "shareurl").replace("&amp;", "&")));

        // Two ticks in one rights sheet both reach the server.
        ((View) assignee(browser, "carol@example.com").getParent()).findViewById(R.id.share_assignee_container).performClick();
        ((CheckBox) dialog().findViewById(R.id.share_permission_dialog_download)).setChecked(false);
        waitFor("download right off", () -> shareUsers().matches("(?s).*<name>carol@example.com</name>.*?<download>(0|false)</download>.*"));
        ((CheckBox) dialog().findViewById(R.id.share_permission_dialog_share)).setChecked(true);
        // The regex needs share on and download still off in the same entry, so the second tick
        // did not undo the first.
        waitFor("share right", () -> shareUsers().matches("(?s).*<name>carol@example.com</name>.*?<share>(1|true)</share>\\s*<download>(0|false)</download>.*"));

        ((View) assignee(browser, "bob@localhost").getParent()).findViewById(R.id.share_assignee_remove).performClick();
        // The other assignee must survive the removal.
        waitFor("bob removed", () -> !shareUsers().contains("bob@localhost"));
        assertTrue(shareUsers().contains("carol@example.com"));
    }

    /** Waits for the app's reply handling, lets the list's change animation end (the clock stands still otherwise), then shows the groups tab. */
    private static void groupsTab(ServerActivity browser) {
        // Waits for the replies to be handled, then advances the paused clock 2 s so the list's
        // change animation ends before the tab switch.
        waitFor("loader hidden", () -> settled(browser));
        // idleFor moves the main looper's clock forward; without it the animation never completes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        ((TabLayout) view(browser, R.id.share_assignees_tabs)).getTabAt(1).select();
    }

    @Test
    public void addGroupChangeItsRightsAndRemoveIt() throws Exception {
        ServerActivity browser = openShare();
        // Tab 1 lists groups; the add-group row there opens a dialog listing the server's groups.
        groupsTab(browser);
        assignee(browser, browser.getString(R.string.share_add_group)).performClick();
        waitFor("groups offered", () -> dialog().findViewById(R.id.share_add_group_recyclerview) != null
                && ((RecyclerView) dialog().findViewById(R.id.share_add_group_recyclerview)).getChildCount() > 0);
        RecyclerView offered = dialog().findViewById(R.id.share_add_group_recyclerview);
        findClickable(offered, "EVERYONE").performClick();
        waitFor("group on share", () -> groups().contains("EVERYONE"));

        groupsTab(browser);
        assignee(browser, "EVERYONE").performClick();
        ((CheckBox) dialog().findViewById(R.id.share_permission_dialog_share)).setChecked(true);
        // The group's share right must reach the server.
        waitFor("group share right", () -> groups().matches("(?s).*<share>(1|true)</share>.*"));

        groupsTab(browser);
        ((View) assignee(browser, "EVERYONE").getParent()).findViewById(R.id.share_assignee_button).performClick();
        waitFor("group removed", () -> !groups().contains("EVERYONE"));
    }

    @Test
    public void deleteShare() throws Exception {
        ServerActivity browser = openShare();
        // Delete asks for confirmation; the positive action sends the delete.
        view(browser, R.id.share_delete_button).performClick();
        dialog().findViewById(R.id.dialog_positive_action).performClick();
        // shareId() returns null once the shareid tag is absent, that is, once the share no longer
        // exists.
        waitFor("share deleted", () -> shareId() == null);
        waitFor("share screen closed", () -> browser.findViewById(R.id.share_link_textview) == null);
    }

    /** Back at once after switching the password on: the generated password still reaches the share. */
    @Test
    public void backRightAfterPasswordSwitchStillSetsThePassword() throws Exception {
        ServerActivity browser = openShare();
        ((TabLayout) view(browser, R.id.share_type_container)).getTabAt(0).select();
        waitFor("password switch", () -> shown(browser.getWindow().getDecorView(), R.id.share_password_switch) != null && settled(browser));
        ((Switch) view(browser, R.id.share_password_switch)).setChecked(true);
        // Back comes right after the switch; the test expects the generated password to be set on
        // the share anyway.
        browser.onBackPressed();
        waitFor("generated password", () -> "1".equals(field(share(), "ispublicsecure")));
    }

    /** Back before the share has loaded: its late reply finds the screen gone, and the screen opens again. */
    @Test
    public void backBeforeTheShareLoadsThenOpenItAgain() throws Exception {
        file("alice/a.txt").createNewFile();
        call("/core/loginguest", "userid=alice&password=alice123");
        ServerActivity browser = openHome("alice", "alice123");
        row(browser, "a.txt").findViewById(R.id.fileCellDots).performClick();
        dialog().findViewById(R.id.file_menu_share).performClick();
        // Back before the share has loaded. Reopening the screen must load and show the link, even
        // though the first request's reply arrives late.
        browser.onBackPressed();
        row(browser, "a.txt").findViewById(R.id.fileCellDots).performClick();
        dialog().findViewById(R.id.file_menu_share).performClick();
        waitFor("share link", () -> browser.findViewById(R.id.share_link_textview) != null
                && ((TextView) browser.findViewById(R.id.share_link_textview)).getText().length() > 0 && settled(browser));
    }

    @Test
    public void backClosesShareScreenOpenedFromStarred() throws Exception {
        file("alice/a.txt").createNewFile();
        call("/core/loginguest", "userid=alice&password=alice123");
        // The file is starred through the server before the browser opens, so the Starred list
        // shows it.
        call("/core/setfavorite", "name=%2Falice%2Fa.txt");
        ServerActivity browser = openBrowser("alice", "alice123");
        view(browser, R.id.drawer_starred).performClick();
        row(browser, "a.txt").findViewById(R.id.fileCellDots).performClick();
        dialog().findViewById(R.id.file_menu_share).performClick();
        waitFor("share screen", () -> browser.findViewById(R.id.share_link_textview) != null && settled(browser));
        browser.onBackPressed();
        // Back must close only the share screen: its link view is gone, and the drawer has not
        // opened in its place.
        assertEquals(null, browser.findViewById(R.id.share_link_textview));
        assertFalse(((androidx.drawerlayout.widget.DrawerLayout) view(browser, R.id.dashboard_drawer)).isDrawerOpen(androidx.core.view.GravityCompat.START));
    }
}
