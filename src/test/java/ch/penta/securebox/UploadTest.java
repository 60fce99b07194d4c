/*
 * Drives the file browser through the ways of adding content to a server folder and checks the
 * bytes that arrive under the test server's root: editing and creating notes, files returned by
 * the system picker, photos chosen in the in-app gallery and photos from a camera app. Each test
 * puts a seed file on the server, opens the folder and taps an entry of the add sheet through add.
 * It then answers the started activity by hand and polls the server copy with waitForServerFile.
 * Results are always delivered between browserController.pause and resume. MediaStoreProvider's
 * static media list must be set before the provider is registered.
 */
package ch.penta.securebox;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import ch.penta.securebox.activity.CustomGalleryActivity;
import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.adapter.SearchTermAdapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** J36 edit a text file, J37 new note, J38 upload picked files, J39 gallery upload, J40 camera upload. */
public class UploadTest extends TransferTestBase {

    /** The device's media store, listing the photos or videos on the device. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Paths the provider reports. The field is static, so each test sets it before registering
         * the provider, and a value left by one test stays for the next.
         */
        static String[] media = new String[0];
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query with one DATA column holding the paths in media, whatever the uri,
         * projection, selection or order; an empty array gives an empty cursor.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            for (String path : media) cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Insert, delete and update change nothing, as the tests only read the media list.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static File onDevice(String name, byte[] bytes) throws Exception {
        // Places the file under Documents in the device's external storage, creating the folder
        // first; an existing file of that name is overwritten.
        File file = new File(Environment.getExternalStorageDirectory(), "Documents/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static Uri uri(File file) {
        // The authority must match a FileProvider the app declares, and the file must lie under
        // one of its configured paths, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "ch.penta.securebox.FileProvider", file);
    }

    /** Taps an entry of the add-content sheet of the folder shown. */
    private static void add(ServerActivity browser, int item) {
        view(browser, R.id.server_fab).performClick();
        dialog().findViewById(item).performClick();
    }

    private void waitForServerFile(String path, byte[] bytes) {
        File file = new File(root, path);
        // The server file may still be growing while the upload runs, so the length is polled
        // first and the content is compared only once the full length has arrived, for example 10
        // bytes for "milk\neggs\n".
        waitFor(path + " on the server", () -> file.length() == bytes.length);
        assertArrayEquals(bytes, read(file));
    }

    /** The picker returns these files, as the system picker does, and the browser comes back. */
    private void pick(ServerActivity browser, File... files) {
        // Takes the activity the add sheet started for a result and checks that it was an
        // ACTION_GET_CONTENT request, as the system picker receives.
        ShadowActivity.IntentForResult request = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        Intent data = new Intent();
        // The first picked file opens the ClipData and each further one is added as an item,
        // giving one uri per file in the order passed; at least one file is needed, as files[0] is
        // always read.
        data.setClipData(ClipData.newRawUri("", uri(files[0])));
        for (int i = 1; i < files.length; i++) data.getClipData().addItem(new ClipData.Item(uri(files[i])));
        // The browser is paused before the result and resumed after it, which is the order in
        // which Android hands a result to an activity coming back to the front.
        browserController.pause();
        shadowOf(browser).receiveResult(request.intent, Activity.RESULT_OK, data);
        browserController.resume();
    }

    @Test
    public void editsTextFileAndSavesBack() throws Exception {
        put("alice/todo.txt", "milk\n".getBytes());
        ServerActivity browser = openHome("alice", "alice123");
        // Tapping a .txt row opens the note editor on the server content, and saving writes the
        // edited text back under the same path.
        row(browser, "todo.txt").performClick();
        waitFor("note editor", () -> browser.findViewById(R.id.etWriteNote) != null);
        EditText text = view(browser, R.id.etWriteNote);
        assertEquals("milk\n", text.getText().toString());
        text.setText("milk\neggs\n");
        view(browser, R.id.ivWriteNoteSave).performClick();
        waitForServerFile("alice/todo.txt", "milk\neggs\n".getBytes());
    }

    @Test
    public void writesNewNote() throws Exception {
        put("alice/docs/a.txt", "a".getBytes());
        ServerActivity browser = openHome("alice", "alice123");
        row(browser, "docs").performClick();
        // The row of a.txt is looked up without a click, so the docs listing is on screen before
        // the add sheet opens.
        row(browser, "a.txt");
        add(browser, R.id.add_content_note);
        ((EditText) dialog().findViewById(R.id.dialog_input)).setText("shopping");
        dialog().findViewById(R.id.dialog_positive_action).performClick();
        waitFor("note editor", () -> browser.findViewById(R.id.etWriteNote) != null);
        ((EditText) view(browser, R.id.etWriteNote)).setText("bread");
        view(browser, R.id.ivWriteNoteSave).performClick();
        waitForServerFile("alice/docs/shopping.txt", "bread".getBytes());
    }

    @Test
    public void uploadsPickedFiles() throws Exception {
        put("alice/inbox/old.txt", "x".getBytes());
        ServerActivity browser = openHome("alice", "alice123");
        row(browser, "inbox").performClick();
        row(browser, "old.txt");
        add(browser, R.id.add_content_file);
        pick(browser, onDevice("one.pdf", "first".getBytes()), onDevice("two.csv", "1,2".getBytes()));
        waitForServerFile("alice/inbox/one.pdf", "first".getBytes());
        waitForServerFile("alice/inbox/two.csv", "1,2".getBytes());
        // Passing requires the picked files to be gone from the app's cache under their own names
        // once both uploads are done.
        waitFor("cache copies removed", () -> !new File(browser.getCacheDir(), "one.pdf").exists() && !new File(browser.getCacheDir(), "two.csv").exists());
    }

    @Test
    public void uploadsIntoFolderOpenedFromSearch() throws Exception {
        put("alice/inbox/old.txt", "x".getBytes());
        ServerActivity browser = openHome("alice", "alice123");
        row(browser, "inbox");
        // The folder is reached through search rather than a tap on its row, and the search screen
        // must show a SearchTermAdapter before the field is typed in.
        view(browser, R.id.toolbar_search).performClick();
        waitFor("recent terms", () -> browser.findViewById(R.id.search_recycler_view) != null
                && ((RecyclerView) view(browser, R.id.search_recycler_view)).getAdapter() instanceof SearchTermAdapter);
        type(browser, R.id.fragment_search_field, "inbox");
        view(browser, R.id.search_button).performClick();
        waitFor("result row", () -> find(view(browser, R.id.search_recycler_view), "inbox") != null);
        // Opening the search result shows the inbox, and the upload below must land there.
        findClickable(view(browser, R.id.search_recycler_view), "inbox").performClick();
        row(browser, "old.txt");
        add(browser, R.id.add_content_file);
        pick(browser, onDevice("found.txt", "found".getBytes()));
        waitForServerFile("alice/inbox/found.txt", "found".getBytes());
    }

    @Test
    public void uploadsIntoFolderAfterTheScreenWasRecreated() throws Exception {
        put("alice/inbox/old.txt", "x".getBytes());
        ServerActivity browser = openHome("alice", "alice123");
        row(browser, "inbox").performClick();
        row(browser, "old.txt");
        // recreate destroys the browser and builds a new one, as a rotation does, and the rest of
        // the test runs on that new activity, which must still know the open folder.
        ServerActivity turned = browserController.recreate().get();
        row(turned, "old.txt");
        add(turned, R.id.add_content_file);
        pick(turned, onDevice("one.pdf", "first".getBytes()));
        waitForServerFile("alice/inbox/one.pdf", "first".getBytes());
    }

    @Test
    public void uploadsFilePickedAsPlainFileUri() throws Exception {
        ServerActivity browser = openHome("alice", "alice123");
        waitFor("list", () -> ((RecyclerView) view(browser, R.id.fileListRecyclerview)).getChildCount() > 0);
        add(browser, R.id.add_content_file);
        ShadowActivity.IntentForResult request = shadowOf(browser).getNextStartedActivityForResult();
        Intent data = new Intent().setData(Uri.fromFile(onDevice("plain.txt", "plain".getBytes())));
        browserController.pause();
        shadowOf(browser).receiveResult(request.intent, Activity.RESULT_OK, data);
        browserController.resume();
        waitForServerFile("alice/plain.txt", "plain".getBytes());
    }

    @Test
    public void finishedNotificationWaitsForTheLastFile() throws Exception {
        put("alice/inbox/old.txt", "x".getBytes());
        ServerActivity browser = openHome("alice", "alice123");
        row(browser, "inbox").performClick();
        row(browser, "old.txt");
        add(browser, R.id.add_content_file);
        // The last picked file goes first; the larger one then takes a while.
        pick(browser, onDevice("one.pdf", new byte[8000000]), onDevice("two.csv", "1,2".getBytes()));
        // Plural text for two uploaded files, with 2 also filled into the string.
        String finished = browser.getResources().getQuantityString(R.plurals.notif_upload_finished, 2, 2);
        File one = new File(root, "alice/inbox/one.pdf"), two = new File(root, "alice/inbox/two.csv");
        waitFor("finished notification", () -> {
            // The check runs on every poll, so if the finished title shows while one.pdf is short
            // of 8,000,000 bytes or two.csv short of 3 bytes, the test fails at once instead of
            // waiting.
            boolean shown = finished.equals(title(notification(314160)));
            assertFalse("finished shown while a file was still to upload", shown && (one.length() != 8000000 || two.length() != 3));
            return shown;
        });
    }

    @Test
    public void uploadsFileWithNonAsciiName() throws Exception {
        ServerActivity browser = openHome("alice", "alice123");
        waitFor("list", () -> ((RecyclerView) view(browser, R.id.fileListRecyclerview)).getChildCount() > 0);
        add(browser, R.id.add_content_file);
        // Name and content are encoded as UTF-8 on both sides; grüße takes 7 bytes, as ü and ß
        // take two each.
        pick(browser, onDevice("Übersicht déjà.txt", "grüße".getBytes("UTF-8")));
        waitForServerFile("alice/Übersicht déjà.txt", "grüße".getBytes("UTF-8"));
    }

    @Test
    public void refusedUploadIsRetriedFromNotification() throws Exception {
        put("alice/drop/keep.txt", "k".getBytes());
        ServerActivity browser = openHome("alice", "alice123");
        row(browser, "drop").performClick();
        row(browser, "keep.txt");
        // The folder is removed on the server after its listing is shown, so the upload into it is
        // refused.
        new File(root, "alice/drop/keep.txt").delete();
        new File(root, "alice/drop").delete();
        add(browser, R.id.add_content_file);
        pick(browser, onDevice("late.txt", "late".getBytes()));
        // The failed notification is recognised by carrying exactly one action, which the test
        // then sends as the retry.
        waitFor("failed notification", () -> notification(314160) != null && notification(314160).actions != null
                && notification(314160).actions.length == 1);
        // Recreating the folder before the retry lets the second attempt succeed.
        new File(root, "alice/drop").mkdirs();
        Notification failed = notification(314160);
        failed.actions[0].actionIntent.send();
        waitForServerFile("alice/drop/late.txt", "late".getBytes());
    }

    @Test
    public void uploadsPhotosPickedInGallery() throws Exception {
        File photo = onDevice("beach.jpg", "pretend photo".getBytes());
        // The provider must list the photo before it is registered under the media store
        // authority, so the gallery's query finds exactly one cell.
        MediaStoreProvider.media = new String[]{photo.getAbsolutePath()};
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        put("alice/media/x.txt", "x".getBytes());
        ServerActivity browser = openHome("alice", "alice123");
        row(browser, "media").performClick();
        row(browser, "x.txt");
        add(browser, R.id.add_content_photo);
        // Robolectric records started activities without running them, so the gallery is built by
        // hand from the recorded intent while the browser is paused.
        Intent intent = started(browser, CustomGalleryActivity.class);
        // The photo entry passes SELECT_MODE 1, and the video entry below must pass 2.
        assertEquals(1, intent.getIntExtra("SELECT_MODE", 0));
        browserController.pause();
        CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, intent).setup().get();
        RecyclerView grid = view(gallery, R.id.custom_gallery_grid);
        waitFor("gallery cell", () -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        view(gallery, R.id.custom_gallery_done).performClick();
        browserController.resume();
        waitForServerFile("alice/media/beach.jpg", "pretend photo".getBytes());
        // The device's original photo is kept after upload.
        assertEquals(true, photo.exists());
        // Videos are picked in the same gallery.
        add(browser, R.id.add_content_video);
        assertEquals(2, started(browser, CustomGalleryActivity.class).getIntExtra("SELECT_MODE", 0));
    }

    @Test
    public void takesPhotoAndUploadsIt() throws Exception {
        byte[] jpeg = "pretend jpeg".getBytes();
        ShadowActivity.IntentForResult request = takePhoto(jpeg);
        ServerActivity browser = browserController.get();
        browserController.pause();
        // The result data is null, so the app must read the photo from the output uri it put in
        // the request.
        shadowOf(browser).receiveResult(request.intent, Activity.RESULT_OK, null);
        browserController.resume();
        File folder = new File(root, "alice/pics");
        waitFor("photo on the server", () -> folder.list().length == 2);
        // folder.list has no fixed order, so the photo is whichever of the two entries is not
        // x.txt; the app chooses its name.
        String name = folder.list()[0].equals("x.txt") ? folder.list()[1] : folder.list()[0];
        waitForServerFile("alice/pics/" + name, jpeg);
        // The cache copy of the photo must be gone once it is on the server.
        assertFalse(new File(browser.getCacheDir(), name).exists());
    }

    @Test
    public void photoIsUploadedWhenScreenWasRecreatedDuringCamera() throws Exception {
        byte[] jpeg = "pretend jpeg".getBytes();
        ShadowActivity.IntentForResult request = takePhoto(jpeg);
        // The system destroys the browser while the camera is in front and makes a new one for the result.
        browserController.pause();
        ServerActivity again = browserController.recreate().get();
        // The result goes straight to the recreated activity under request code 790 rather than
        // through receiveResult, as that new activity started no request itself.
        shadowOf(again).callOnActivityResult(790, Activity.RESULT_OK, null);
        browserController.resume();
        File folder = new File(root, "alice/pics");
        waitFor("photo on the server", () -> folder.list().length == 2);
        String name = folder.list()[0].equals("x.txt") ? folder.list()[1] : folder.list()[0];
        waitForServerFile("alice/pics/" + name, jpeg);
    }

    /** Opens alice's "pics" folder, takes a photo there with a camera app and returns the camera's request. */
    private ShadowActivity.IntentForResult takePhoto(byte[] jpeg) throws Exception {
        // Camera permission is granted and a camera activity registered for ACTION_IMAGE_CAPTURE,
        // so the package manager resolves the capture intent to an app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        put("alice/pics/x.txt", "x".getBytes());
        ServerActivity browser = openHome("alice", "alice123");
        row(browser, "pics").performClick();
        row(browser, "x.txt");
        add(browser, R.id.add_content_camera);
        ShadowActivity.IntentForResult request = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The bytes are written through the content resolver into the output uri taken from the
        // request, as a camera app would; the caller then delivers the result.
        try (OutputStream out = browser.getContentResolver().openOutputStream(output)) {
            out.write(jpeg);
        }
        return request;
    }
}
