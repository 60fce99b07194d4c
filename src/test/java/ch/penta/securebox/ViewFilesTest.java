/*
 * Opens files from the browser the ways a user views them: photos in the full-screen pager, media
 * in the in-app player, PDFs and converted documents in the preview, and files handed to other
 * apps through a chooser. Each test places files with put and taps a row or a menu entry. It then
 * checks the started intent, the fragment shown, or the bytes reachable through the uri or cache
 * file the app produced. Bob's view-only share is set up over plain HTTP with http, which carries
 * one session cookie between calls. The viewer activity is kept in a field so closeViewer can
 * destroy it after each test.
 */
package ch.penta.securebox;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;

import javax.imageio.ImageIO;

import ch.penta.securebox.activity.PhotoViewerActivity;
import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.fragment.MediaPreviewFragment;
import ch.penta.securebox.fragment.PreviewFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J27 photos full screen, J28 play media, J29 open in the app, J30 converted view, J31 open with, J32 send. */
public class ViewFilesTest extends TransferTestBase {

    private static byte[] image(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 40 by 30 image with all pixels zero, encoded by ImageIO in the given format, so the
        // viewer has a real image to decode.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    private static byte[] content(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return bytes(in);
        }
    }

    private static <T extends Fragment> T shown(ServerActivity browser, Class<T> type) {
        // One-element holder, as the lambda cannot assign a local; when several fragments match,
        // the last one in the manager's list is kept.
        Object[] found = new Object[1];
        waitFor(type.getSimpleName(), () -> {
            for (Fragment f : browser.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) found[0] = f;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** Alice shares an item with bob over HTTP, letting him view it but not download it. */
    private void shareWithBobViewOnly(String path) throws Exception {
        java.net.CookieManager cookies = new java.net.CookieManager();
        http(cookies, "/core/loginguest", "userid=alice&password=alice123");
        String reply = http(cookies, "/app/websharepro/quickshare", "sharelocation=" + Uri.encode(path));
        // The id sits between the shareid tags, and 9 is the length of the opening tag, so a reply
        // holding <shareid>42</shareid> gives 42.
        String id = reply.substring(reply.indexOf("<shareid>") + 9, reply.indexOf("</shareid>"));
        http(cookies, "/core/addusertoshare", "userid=bob&shareid=" + id);
        // All four rights are false, so bob may view the item but not download it.
        http(cookies, "/app/websharepro/setuseraccessforshare?shareid=" + id + "&userid=bob&download=false&write=false&share=false&sync=false", null);
    }

    private String http(java.net.CookieManager cookies, String path, String form) throws Exception {
        java.net.HttpURLConnection con = (java.net.HttpURLConnection) new URL(server.url() + path).openConnection();
        java.util.List<java.net.HttpCookie> jar = cookies.getCookieStore().getCookies();
        // Only the first stored cookie is sent, which carries the session of the login made first.
        if (!jar.isEmpty()) con.setRequestProperty("Cookie", jar.get(0).toString());
        if (form != null) {
            // A non-null form is written as the request body, which makes HttpURLConnection send a
            // POST; a null form leaves a GET.
            con.setDoOutput(true);
            con.getOutputStream().write(form.getBytes());
        }
        // getInputStream throws for an error status, so a failed server call fails the test here.
        String body = new String(bytes(con.getInputStream()));
        String set = con.getHeaderField("Set-Cookie");
        // Only the first cookie parsed from a Set-Cookie header is stored.
        if (set != null) cookies.getCookieStore().add(null, java.net.HttpCookie.parse(set).get(0));
        return body;
    }

    /**
     * The last viewer built, kept so closeViewer can tear it down; it stays null when a test opens
     * no viewer.
     */
    private ActivityController<PhotoViewerActivity> viewer;

    private PhotoViewerActivity viewer(Intent intent) {
        viewer = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup();
        return viewer.get();
    }

    /** Whether the page showing this server path has its full image (pages next to the first one load without thumbnail). */
    private static boolean loaded(PhotoViewerActivity viewer, String path) {
        // A page matches when it has a view and its path argument equals the server path, and it
        // counts as loaded once its loading indicator is not visible; with no matching page the
        // result is false.
        for (Fragment page : viewer.getSupportFragmentManager().getFragments())
            if (page.getView() != null && path.equals(page.getArguments().getString("path")))
                return page.getView().findViewById(R.id.photo_loading).getVisibility() != android.view.View.VISIBLE;
        return false;
    }

    /** The viewer is closed, so it lays out no more once the next test resets the app state. */
    @After
    public void closeViewer() {
        // The calls go in the order pause, stop and destroy, taking the activity back from resumed
        // through the lifecycle.
        if (viewer != null) viewer.pause().stop().destroy();
    }

    @Test
    public void photosOpenFullScreenAndSwipe() throws Exception {
        put("alice/a.png", image("png"));
        put("alice/b.txt", "not a photo".getBytes());
        put("alice/c.gif", image("gif"));
        ServerActivity browser = openHome("alice", "alice123");
        row(browser, "c.gif").performClick();
        Intent intent = started(browser, PhotoViewerActivity.class);
        // Only a.png and c.gif are photos, so with the text file left out c.gif is second and the
        // pager starts at index 1.
        assertEquals(1, intent.getIntExtra("startindex", -1));
        PhotoViewerActivity viewer = viewer(intent);
        TextView title = view(viewer, R.id.photo_preview_title);
        assertEquals("c.gif", title.getText().toString());
        // The swipe waits until the neighbouring page has its full image, and the title must then
        // follow the page moved to.
        waitFor("next photo loaded", () -> loaded(viewer, "/alice/a.png"));
        ((ViewPager) view(viewer, R.id.pager)).setCurrentItem(0);
        assertEquals("a.png", title.getText().toString());
    }

    @Test
    public void photosLoadFromServerWhenPolicyHidesFavourites() throws Exception {
        Bundle policy = new Bundle();
        // disable_favs is set as a managed app restriction, and the next photo must still load,
        // from the server.
        policy.putBoolean("disable_favs", true);
        shadowOf((RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(policy);
        put("alice/a.png", image("png"));
        put("alice/b.gif", image("gif"));
        ServerActivity browser = openHome("alice", "alice123");
        row(browser, "a.png").performClick();
        PhotoViewerActivity viewer = viewer(started(browser, PhotoViewerActivity.class));
        waitFor("next photo loaded", () -> loaded(viewer, "/alice/b.gif"));
    }

    @Test
    public void playsMediaFromAuthorisedUrl() throws Exception {
        byte[] song = "ID3 pretend audio".getBytes();
        // The & and + in the name must survive URL encoding for the player to fetch the file.
        put("alice/Rock & Roll+.mp3", song);
        ServerActivity browser = openHome("alice", "alice123");
        row(browser, "Rock & Roll+.mp3").performClick();
        MediaPreviewFragment player = shown(browser, MediaPreviewFragment.class);
        waitFor("player ready", () -> player.player.getPlaybackState() == 3);
        // The stream URL works without the app's cookie: the auth reply authorises it.
        try (InputStream in = new URL(player.path).openStream()) {
            assertArrayEquals(song, bytes(in));
        }
    }

    @Test
    public void opensPdfInTheApp() throws Exception {
        byte[] pdf = "%PDF-1.4 pretend".getBytes();
        put("alice/plan.pdf", pdf);
        ServerActivity browser = openHome("alice", "alice123");
        row(browser, "plan.pdf").performClick();
        shown(browser, PreviewFragment.class);
        // A PDF opened in the app is copied byte for byte into the external cache under its own
        // name.
        assertArrayEquals(pdf, read(new File(browser.getExternalCacheDir(), "plan.pdf")));
    }

    @Test
    public void documentWithoutDownloadRightIsConvertedToPdf() throws Exception {
        put("alice/memo.txt", "for your eyes".getBytes());
        shareWithBobViewOnly("/alice/memo.txt");
        // Bob reaches the memo only through alice's share, which grants him no download right, and
        // the preview must still show a PDF.
        ServerActivity browser = openBrowser("bob", "bob123");
        waitFor("shared folder", () -> findClickable(browser.getWindow().getDecorView(), "Shared with me") != null);
        findClickable(browser.getWindow().getDecorView(), "Shared with me").performClick();
        row(browser, "alice").performClick();
        row(browser, "memo.txt").performClick();
        shown(browser, PreviewFragment.class);
        // The server's PDF is kept under the document's own name.
        assertTrue(new String(read(new File(browser.getExternalCacheDir(), "memo.txt"))).startsWith("%PDF"));
    }

    @Test
    public void opensWithAnotherApp() throws Exception {
        byte[] sheet = "a,b\n1,2\n".getBytes();
        put("alice/data.csv", sheet);
        ServerActivity browser = openHome("alice", "alice123");
        menu(browser, "data.csv", R.id.file_menu_open_with);
        // Open with ends in a chooser wrapping an ACTION_VIEW intent whose uri must give back the
        // file's bytes.
        Intent view = chooser(browser);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertArrayEquals(sheet, content(view.getData()));
    }

    @Test
    public void sendsFileToAnotherApp() throws Exception {
        byte[] bytes = "send me".getBytes();
        put("alice/contract draft.pdf", bytes);
        ServerActivity browser = openHome("alice", "alice123");
        // Here the file_menu_hide entry starts the send: the chooser wraps an ACTION_SEND whose
        // stream uri ends in the file name, space included.
        menu(browser, "contract draft.pdf", R.id.file_menu_hide);
        Intent send = chooser(browser);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("contract draft.pdf", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        assertArrayEquals(bytes, content(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void fileOverSendLimitIsNotSent() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(put("alice/big.pdf", new byte[0]), "rw")) {
            // setLength extends the empty file to 16 × 1024 × 1024 = 16,777,216 bytes without
            // writing them, so the large file is made at once.
            big.setLength(16L * 1024 * 1024);
        }
        ServerActivity browser = openHome("alice", "alice123");
        menu(browser, "big.pdf", R.id.file_menu_hide);
        String message = browser.getString(R.string.large_file_msg);
        waitFor("too large message", () -> findClickable(browser.getWindow().getDecorView(), message) != null);
        // The large-file message must appear instead of a chooser, and no activity may be started.
        assertEquals(null, shadowOf(browser).getNextStartedActivity());
    }
}
