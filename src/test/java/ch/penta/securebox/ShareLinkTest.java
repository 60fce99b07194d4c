/*
 * Checks what ShareDisplayActivity does with public share links. It handles a password prompt with
 * a text preview, file details with a download, folder browsing, upload-only shares, and links it
 * must refuse. Each test first makes alice's share by posting straight to the server's web
 * endpoints through call, which keeps her session in the cookie field. share then clears that
 * cookie, so the app opens the link with no login of its own. open passes the returned link to the
 * activity in a VIEW intent. The tests then poll with waitFor until the expected views show, and
 * compare files on disk under root.
 */
package ch.penta.securebox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ch.penta.securebox.activity.PhotoViewerActivity;
import ch.penta.securebox.activity.ShareDisplayActivity;
import ch.penta.securebox.fragment.PreviewFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J56–J58: share links opened in ShareDisplayActivity. */
public class ShareLinkTest extends AppTestBase {

    /**
     * Holds the session as "name=value" from the last Set-Cookie reply; call sends it back on
     * every later request, and share sets it to null so the next share logs in afresh.
     */
    private String cookie;

    /** Calls the server as alice (as her browser would) and returns the reply. */
    private String call(String path, String... params) throws Exception {
        // params alternate name and value, so an odd count throws on params[i + 1]; for example
        // ("userid", "alice", "password", "alice123") gives "userid=alice&password=alice123", with
        // only the values URL-encoded.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2)
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // No Cookie header is sent until a login reply has set one.
        if (cookie != null)
            c.setRequestProperty("Cookie", cookie);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Only the part before the first ';' is kept, which drops attributes such as Path, so the
        // stored value can be sent back as a Cookie header.
        if (c.getHeaderField("Set-Cookie") != null)
            cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // HttpURLConnection throws here on an error status, so a refused request fails the test
        // instead of returning an error page.
        try (InputStream in = c.getInputStream()) {
            for (int b; (b = in.read()) != -1; ) got.write(b);
        }
        return got.toString("UTF-8");
    }

    /** alice shares the item publicly (optionally with a password) and returns its link. */
    private String share(String path, String password, boolean uploadOnly) throws Exception {
        // Logging in first gives the later calls alice's session cookie, which the share endpoints
        // need.
        call("/core/loginguest", "userid", "alice", "password", "alice123");
        String reply = call("/app/websharepro/quickshare", "sharelocation", path);
        String id = field(reply, "shareid");
        // An upload-only share turns plain public access off and both upload flags on; otherwise
        // public access is on and both upload flags are off.
        call("/app/websharepro/setallowpublicaccess", "shareid", id, "allowpublicaccess", uploadOnly ? "0" : "1",
                "allowpublicuploadonly", uploadOnly ? "1" : "0", "allowpublicupload", uploadOnly ? "1" : "0");
        // The link is read from the updateshare reply when a password is set, and from the
        // getshares list otherwise; field takes the first shareurl in either reply.
        if (password != null)
            reply = call("/app/websharepro/updateshare", "shareid", id, "sharepassword", password);
        else
            reply = call("/app/websharepro/getshares");
        cookie = null;
        // The XML reply escapes '&' as "&amp;", so it is unescaped to keep the link's query
        // parameters apart.
        return field(reply, "shareurl").replace("&amp;", "&");
    }

    private static String field(String xml, String name) {
        // Captures the text between the first <name> and </name> pair, which must not contain '<';
        // when there is none, the assertion fails and its message shows the whole reply.
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        assertTrue(name + " in " + xml, m.find());
        return m.group(1);
    }

    /** Opens the link as another app would: a VIEW intent resolved through the manifest. */
    private ShareDisplayActivity open(String link) {
        // The "securebox:" prefix in front of the http link is what the manifest's filter must
        // accept; resolveActivity returning null fails the test. setClassName then fixes the
        // target for buildActivity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("securebox:" + link));
        assertNotNull(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        intent.setClassName(RuntimeEnvironment.getApplication(), ShareDisplayActivity.class.getName());
        // setup() takes the activity through create, start and resume, so loading the link has
        // begun by the time it returns.
        return Robolectric.buildActivity(ShareDisplayActivity.class, intent).setup().get();
    }

    @Test
    public void passwordProtectedTextFileOpensInPreview() throws Exception {
        Files.write(new File(root, "alice/readme.txt").toPath(), "hello share".getBytes(StandardCharsets.UTF_8));
        ShareDisplayActivity shown = open(share("/alice/readme.txt", "s3cret", false));
        waitFor("password prompt", () -> view(shown, R.id.share_display_password_input).getVisibility() == View.VISIBLE);
        type(shown, R.id.share_display_password_input, "s3cret");
        view(shown, R.id.share_display_password_button).performClick();
        waitFor("preview", () -> shown.getSupportFragmentManager().findFragmentByTag(PreviewFragment.class.getName()) != null);
        // The preview is expected to copy the downloaded file under its own name into the external
        // cache dir.
        File copy = new File(shown.getExternalCacheDir(), "readme.txt");
        assertEquals("hello share", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void otherFileShowsDetailsAndDownloads() throws Exception {
        Files.write(new File(root, "alice/notes.bin").toPath(), "some bytes".getBytes(StandardCharsets.UTF_8));
        // The downloads folder is written to preferences before the activity opens, so the
        // download lands in the temp folder, where the test can read it.
        File downloads = temp.newFolder("downloads");
        RuntimeEnvironment.getApplication().getSharedPreferences("WexfgearqSecureBox", 0).edit()
                .putString("GLOBAL_DOWNLOADS_FOLDER", downloads.getPath()).commit();
        ShareDisplayActivity shown = open(share("/alice/notes.bin", null, false));
        waitFor("file details", () -> view(shown, R.id.share_display_file_name).getVisibility() == View.VISIBLE);
        assertEquals("notes.bin", ((TextView) view(shown, R.id.share_display_file_name)).getText().toString());
        view(shown, R.id.share_display_file_download).performClick();
        File got = new File(downloads, "notes.bin");
        // 10 is the length of "some bytes", so the wait ends only once the whole file has arrived.
        waitFor("download", () -> got.length() == 10);
        assertEquals("some bytes", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
    }

    /** The row of the shared folder's list showing this name, once it shows. */
    private static View row(ShareDisplayActivity shown, String name) {
        // A one-element array lets the lambda hand the matching view back out of waitFor.
        View[] found = new View[1];
        waitFor("row " + name, () -> {
            RecyclerView list = shown.findViewById(R.id.fragment_filelist_recyclerview);
            // The list may not exist yet or may still be hidden while loading, and the loop
            // condition covers both, so waitFor polls again; if two rows match, the later one
            // wins.
            for (int i = 0; list != null && list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.file_row_view_holder_toptext);
                if (title.getText().toString().equals(name)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void publicFolderIsBrowsed() throws Exception {
        File folder = new File(root, "alice/pub");
        // mkdirs on "sub" also creates "pub".
        new File(folder, "sub").mkdirs();
        Files.write(new File(folder, "sub/inner.txt").toPath(), "inner".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "clip.mp4").toPath(), new byte[64]);
        Files.write(new File(folder, "photo.png").toPath(), new byte[64]);
        ShareDisplayActivity shown = open(share("/alice/pub", null, false));

        // Entering sub sets the toolbar title to "sub", and toolbarClose then returns to the
        // shared folder's top, where the photo and clip rows show.
        row(shown, "sub").performClick();
        row(shown, "inner.txt");
        assertEquals("sub", shown.toolbarTitle.getText().toString());
        shown.toolbarClose.performClick();
        row(shown, "photo.png").performClick();
        assertNotNull(started(shown, PhotoViewerActivity.class));
        row(shown, "clip.mp4").performClick();
        Intent[] player = new Intent[1];
        // The assignment inside the condition keeps the started intent once one appears.
        waitFor("player", () -> (player[0] = shadowOf(shown).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, player[0].getAction());
        // The video is handed to an outside player as a server downloadfile URL with redirect=1
        // and the path URL-encoded; the trailing '&' requires at least one more parameter after
        // the file name.
        assertTrue(player[0].getDataString(), player[0].getDataString().startsWith(server.url() + "/core/downloadfile?redirect=1&filepath=%2Falice%2Fpub%2Fclip.mp4&filename=clip.mp4&"));
    }

    @Test
    public void pickedFileIsUploadedIntoUploadShare() throws Exception {
        new File(root, "alice/drop").mkdirs();
        ShareDisplayActivity shown = open(share("/alice/drop", null, true));
        waitFor("upload button", () -> view(shown, R.id.fragment_filelist_upload_only_button).getVisibility() == View.VISIBLE);
        view(shown, R.id.fragment_filelist_upload_only_button).performClick();
        waitFor("upload options", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.xferList) != null);
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.xferList);
        // The item at position 2 of the transfer options is the one expected to open a file
        // chooser, which the next assertion checks.
        options.performItemClick(null, 2, 2);
        Intent picker = shadowOf(shown).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());

        File picked = temp.newFile("report.dat");
        Files.write(picked.toPath(), "uploaded bytes".getBytes(StandardCharsets.UTF_8));
        // The picked file comes back to the activity as a file Uri, the way a picker would return
        // it.
        shadowOf(shown).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File[] arrived = new File[1];
        waitFor("upload", () -> {
            File[] in = new File(root, "alice/drop").listFiles();
            // 14 is the length of "uploaded bytes"; the wait ends only when the drop folder holds
            // exactly one file of that size.
            return in.length == 1 && (arrived[0] = in[0]).length() == 14;
        });
        assertEquals("uploaded bytes", new String(Files.readAllBytes(arrived[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void wrongPasswordAndMalformedLinkAreRefused() throws Exception {
        Files.write(new File(root, "alice/readme.txt").toPath(), "hello share".getBytes(StandardCharsets.UTF_8));
        ShareDisplayActivity shown = open(share("/alice/readme.txt", "s3cret", false));
        type(shown, R.id.share_display_password_input, "guess");
        view(shown, R.id.share_display_password_button).performClick();
        waitFor("password asked again", () -> view(shown, R.id.share_display_password_button).getVisibility() == View.VISIBLE);
        assertEquals(shown.getString(R.string.login_failure), ((TextView) view(shown, com.google.android.material.R.id.snackbar_text)).getText().toString());
        // A refused password must leave no cookies in the app's CookieStore.
        assertTrue(CookieStore.getInstance().cookieManager.getCookieStore().getCookies().isEmpty());

        ShareDisplayActivity malformed = open("nothttp//" + server.url().substring(7) + "/s/1?path=/alice/readme.txt");
        // Running the main looper's pending work lets the activity finish parsing the link before
        // the views are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view(malformed, R.id.share_display_retry).getVisibility());
        assertEquals(View.GONE, view(malformed, R.id.share_display_file_name).getVisibility());
        // Tapping retry on it parses the link again and still refuses it.
        view(malformed, R.id.share_display_retry).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view(malformed, R.id.share_display_retry).getVisibility());
        // A link without a query names no share either.
        ShareDisplayActivity noQuery = open(server.url() + "/s/1");
        assertEquals(View.VISIBLE, view(noQuery, R.id.share_display_retry).getVisibility());
    }

    /** A folder or upload link that lost its '#' folder part is refused, not opened on a folder "null". */
    @Test
    public void linkWithoutFolderIsRefused() throws Exception {
        new File(root, "alice/drop").mkdirs();
        for (boolean uploadOnly : new boolean[]{true, false}) {
            // split("#")[0] cuts the link at its first '#', removing the folder part; the loop
            // covers both an upload-only share and a browsable one.
            ShareDisplayActivity shown = open(share("/alice/drop", null, uploadOnly).split("#")[0]);
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, view(shown, R.id.share_display_retry).getVisibility());
            // No file list is inflated at all, so the activity never opened a folder for the
            // truncated link.
            assertEquals(null, shown.findViewById(R.id.fragment_filelist_recyclerview));
        }
    }
}
