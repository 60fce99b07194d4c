/*
 * Exercises the app's documents provider through the ContentResolver, the way a picker app would.
 * The tests cover a single root after log-in and child listings in two passes: a loading cursor
 * first, then a second query after the change notification. They also cover reading and writing
 * opened documents (uploaded when the stream closes), creating documents, listing again after the
 * session cookie is dropped, and info extras when the server is down or a remote command blocks.
 * Last, no root is offered once the lock is on and integration is off. Document ids are server
 * paths such as "/alice/notes.txt". openRoot must run first, because it logs in and registers the
 * provider.
 */
package ch.penta.securebox;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.widget.CompoundButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import ch.penta.securebox.activity.EnterPinActivity;
import ch.penta.securebox.activity.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** J68–J70: another app reaches the server through the documents provider. */
public class DocumentsProviderTest extends AppTestBase {

    /**
     * Every URI in these tests is built from this authority, so it has to be the one FCDocProvider
     * is registered under.
     */
    static final String AUTHORITY = "ch.penta.securebox.documents";

    ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Logs in through the app (which stores the account) and opens the provider's root as a picker does. */
    String openRoot() {
        openBrowser("alice", "alice123");
        // Registers the provider with Robolectric so the resolver can reach it.
        Robolectric.setupContentProvider(FCDocProvider.class);
        Cursor roots = resolver().query(DocumentsContract.buildRootsUri(AUTHORITY), null, (android.os.Bundle) null, null);
        // A logged-in account gives exactly one root.
        assertEquals(1, roots.getCount());
        roots.moveToFirst();
        String rootId = roots.getString(roots.getColumnIndex(Root.COLUMN_DOCUMENT_ID));
        // Querying the root's own document returns one row.
        assertEquals(1, resolver().query(DocumentsContract.buildDocumentUri(AUTHORITY, rootId), null, (android.os.Bundle) null, null).getCount());
        return rootId;
    }

    /** The two passes of a listing: a loading cursor, then the rows once the provider signals the change. */
    Cursor listing(String parent) {
        Uri uri = DocumentsContract.buildChildDocumentsUri(AUTHORITY, parent);
        // An array is used so the anonymous observer can set the flag.
        boolean[] changed = {false};
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        };
        // Registered before the first query, so a change signalled during or right after that
        // query is not missed. Because notifyForDescendants is false, only this exact URI counts.
        resolver().registerContentObserver(uri, false, observer);
        // The first pass must come back flagged as still loading.
        assertTrue(resolver().query(uri, null, (android.os.Bundle) null, null).getExtras().getBoolean(DocumentsContract.EXTRA_LOADING));
        // The provider signals this URI once the listing has arrived.
        waitFor("listing of " + parent, () -> changed[0]);
        resolver().unregisterContentObserver(observer);
        // The second query returns the loaded rows.
        return resolver().query(uri, null, (android.os.Bundle) null, null);
    }

    Map<String, ContentValues> children(String parent) {
        Cursor rows = listing(parent);
        // Keys rows by document id, so a duplicate id keeps only its last row.
        Map<String, ContentValues> byId = new HashMap<>();
        while (rows.moveToNext()) {
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(rows, row);
            byId.put(row.getAsString(Document.COLUMN_DOCUMENT_ID), row);
        }
        return byId;
    }

    /**
     * Reads the whole file as UTF-8.
     */
    static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void pickerBrowsesTheServer() throws Exception {
        // An empty folder and a single file give /alice exactly two children.
        new File(root, "alice/Reports").mkdir();
        File notes = new File(root, "alice/notes.txt");
        Files.write(notes.toPath(), "twelve bytes".getBytes(StandardCharsets.UTF_8));
        Map<String, ContentValues> top = children(openRoot());
        assertTrue(top.containsKey("/alice"));
        Map<String, ContentValues> rows = children("/alice");
        assertEquals(2, rows.size());
        ContentValues file = rows.get("/alice/notes.txt");
        assertEquals("text/plain", file.getAsString(Document.COLUMN_MIME_TYPE));
        // "twelve bytes" is 12 bytes in UTF-8.
        assertEquals(12L, (long) file.getAsLong(Document.COLUMN_SIZE));
        // The reported time is the file's time cut to whole seconds. For example, 1234567 ms gives
        // 1234567 / 1000 * 1000 = 1234000.
        assertEquals(notes.lastModified() / 1000 * 1000, (long) file.getAsLong(Document.COLUMN_LAST_MODIFIED));
        ContentValues dir = rows.get("/alice/Reports");
        assertEquals(Document.MIME_TYPE_DIR, dir.getAsString(Document.COLUMN_MIME_TYPE));
        // The folder's flags must be exactly FLAG_DIR_SUPPORTS_CREATE, with no other bits set.
        assertEquals(Document.FLAG_DIR_SUPPORTS_CREATE, (int) dir.getAsInteger(Document.COLUMN_FLAGS));
    }

    @Test
    public void openedFileIsReadAndWrittenBack() throws Exception {
        File notes = new File(root, "alice/notes.txt");
        Files.write(notes.toPath(), "first draft".getBytes(StandardCharsets.UTF_8));
        // Browses the root and then /alice before opening the file, as a picker does.
        children(openRoot());
        children("/alice");
        Uri doc = DocumentsContract.buildDocumentUri(AUTHORITY, "/alice/notes.txt");
        try (InputStream in = resolver().openInputStream(doc)) {
            assertEquals("first draft", new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        // A 1,500,000-byte body filled with 'x', much larger than the original text.
        byte[] edited = new byte[1500000];
        java.util.Arrays.fill(edited, (byte) 'x');
        try (OutputStream out = resolver().openOutputStream(doc, "w")) {
            out.write(edited);
        }
        // The upload happens only after the stream closes, so the test waits on the server file's
        // length.
        waitFor("upload on close", () -> notes.length() == edited.length);
        assertTrue(java.util.Arrays.equals(edited, Files.readAllBytes(notes.toPath())));

        // A shorter text written in the truncating mode leaves nothing of the old one.
        try (OutputStream out = resolver().openOutputStream(doc, "wt")) {
            out.write("short".getBytes(StandardCharsets.UTF_8));
        }
        // "short" is 5 bytes, so a length of 5 shows none of the 1,500,000 old bytes remain.
        waitFor("shorter upload", () -> notes.length() == 5);
        assertEquals("short", text(notes));
    }

    @Test
    public void createdFileGoesUpToTheServer() throws Exception {
        children(openRoot());
        children("/alice");
        // Creates memo.txt under the document /alice. The new id is the parent id, a slash and the
        // display name.
        Uri created = DocumentsContract.createDocument(resolver(), DocumentsContract.buildDocumentUri(AUTHORITY, "/alice"), "text/plain", "memo.txt");
        assertEquals("/alice/memo.txt", DocumentsContract.getDocumentId(created));
        try (OutputStream out = resolver().openOutputStream(created, "w")) {
            out.write("call the bank".getBytes(StandardCharsets.UTF_8));
        }
        File memo = new File(root, "alice/memo.txt");
        // The file reaches the server only after the write stream is closed.
        waitFor("memo on the server", () -> memo.exists());
        assertEquals("call the bank", text(memo));
    }

    @Test
    public void expiredSessionLogsInAgainForTheListing() throws Exception {
        Files.write(new File(root, "alice/notes.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        children(openRoot());
        // Clearing the app's cookie store drops the session, yet the following listing must still
        // return alice's file.
        CookieStore.getInstance().cookieManager.getCookieStore().removeAll();
        assertEquals(java.util.Collections.singleton("/alice/notes.txt"), children("/alice").keySet());
    }

    @Test
    public void folderOfAnOpenedFileStaysAFolder() throws Exception {
        Files.write(new File(root, "alice/notes.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        String rootId = openRoot();
        children(rootId);
        children("/alice");
        // Opens and closes the file once. After that, /alice must still report the folder MIME
        // type.
        resolver().openInputStream(DocumentsContract.buildDocumentUri(AUTHORITY, "/alice/notes.txt")).close();
        children(rootId);
        Cursor folder = resolver().query(DocumentsContract.buildDocumentUri(AUTHORITY, "/alice"), null, (android.os.Bundle) null, null);
        assertTrue(folder.moveToFirst());
        assertEquals(Document.MIME_TYPE_DIR, folder.getString(folder.getColumnIndex(Document.COLUMN_MIME_TYPE)));
    }

    @Test
    public void fileDeletedOnTheServerDoesNotOpenFromTheOldCopy() throws Exception {
        File notes = new File(root, "alice/notes.txt");
        Files.write(notes.toPath(), "old text".getBytes(StandardCharsets.UTF_8));
        children(openRoot());
        children("/alice");
        Uri doc = DocumentsContract.buildDocumentUri(AUTHORITY, "/alice/notes.txt");
        // Reads the file once, then deletes it on the server. Opening it for writing afterwards
        // must fail with FileNotFoundException and must not bring the file back.
        resolver().openInputStream(doc).close();
        assertTrue(notes.delete());
        assertThrows(java.io.FileNotFoundException.class, () -> resolver().openOutputStream(doc, "w"));
        assertFalse(notes.exists());
    }

    @Test
    public void unreachableServerEndsTheLoadingWithAMessage() {
        String rootId = openRoot();
        // The server is stopped after the root is open, so the listing's second pass must report
        // no loading and carry an info message.
        server.stop();
        Cursor failed = listing(rootId);
        assertFalse(failed.getExtras().getBoolean(DocumentsContract.EXTRA_LOADING));
        assertTrue(failed.getExtras().containsKey(DocumentsContract.EXTRA_INFO));
    }

    @Test
    public void lockedAppWithIntegrationOffOffersNoRoot() {
        openRoot();
        // Switching the lock on starts the PIN screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CompoundButton) view(settings, R.id.settings_enable_lock_switch)).setChecked(true);
        android.content.Intent pin = started(settings, EnterPinActivity.class);
        EnterPinActivity pinScreen = Robolectric.buildActivity(EnterPinActivity.class, pin).setup().get();
        // The PIN is entered twice, after which the PIN screen finishes.
        for (int i = 0; i < 2; i++) {
            type(pinScreen, R.id.enter_pin_input, "4711");
            view(pinScreen, R.id.enter_pin_button).performClick();
        }
        assertTrue(pinScreen.isFinishing());
        // With the lock on and integration still on, the root is still offered.
        assertEquals(1, resolver().query(DocumentsContract.buildRootsUri(AUTHORITY), null, (android.os.Bundle) null, null).getCount());
        ((CompoundButton) view(settings, R.id.settings_enable_integration_switch)).setChecked(false);
        Cursor roots = resolver().query(DocumentsContract.buildRootsUri(AUTHORITY), null, (android.os.Bundle) null, null);
        // With integration off as well, there are no roots, and the info extra explains why.
        assertEquals(0, roots.getCount());
        assertTrue(roots.getExtras().containsKey(DocumentsContract.EXTRA_INFO));
    }

    @Test
    public void blockingRemoteCommandStopsTheListing() {
        String rootId = openRoot();
        // Queues command 10002 for alice's session. The test expects it to block the next listing.
        server.queueCommand("alice", 10002, "");
        Cursor blocked = listing(rootId);
        // The blocked listing has no rows but does carry info. A later listing returns /alice
        // again.
        assertEquals(0, blocked.getCount());
        assertTrue(blocked.getExtras().containsKey(DocumentsContract.EXTRA_INFO));
        assertTrue(children(rootId).containsKey("/alice"));
    }
}
