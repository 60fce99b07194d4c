/*
 * Base for file-job tests: opens a user's "My Files" folder from the dashboard, finds list rows by
 * exact title and returns the latest dialog. call talks to the server with a session kept apart
 * from the app's. It clears the process-wide cookie handler around send and puts it back
 * afterwards. send keeps the first name=value pair of a Set-Cookie reply in `cookie`, so later
 * calls from the same test instance stay in that session.
 */
package ch.penta.securebox;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ch.penta.securebox.activity.ServerActivity;

/** Opens a user's own folder in the browser and finds rows and dialogs by their texts. */
public abstract class FileJobsBase extends AppTestBase {

    /** Logs in and opens the user's own folder ("My Files") from the dashboard. */
    protected ServerActivity openHome(String user, String password) {
        ServerActivity browser = openBrowser(user, password);
        // findClickable comes from AppTestBase. The tile is only looked up once it exists.
        waitFor("dashboard", () -> findClickable(browser.findViewById(R.id.fileListRecyclerview), "My Files") != null);
        findClickable(browser.findViewById(R.id.fileListRecyclerview), "My Files").performClick();
        // Returns right after the tap without waiting for the listing. row() does that waiting.
        return browser;
    }

    /** The row of the file list showing this name, once the list shows it. */
    protected static View row(ServerActivity browser, String name) {
        // After waiting, the row is looked up again, because the lambda cannot hand out its
        // result.
        waitFor("row " + name, () -> rowOrNull(browser, name) != null);
        return rowOrNull(browser, name);
    }

    protected static View rowOrNull(ServerActivity browser, String name) {
        // Returns null while the list is absent, so the wait in row() simply retries.
        RecyclerView list = browser.findViewById(R.id.fileListRecyclerview);
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.fileCellTitle);
            // Only an exact match on a list-row title counts. Grid tiles and partial names are
            // never returned.
            if (title != null && title.getText().toString().equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    protected static Dialog dialog() {
        // Returns whatever dialog was shown last, even if it has since been dismissed.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Holds the name=value part of the last Set-Cookie the server sent to call. It stays null
     * until one arrives and belongs to this test instance.
     */
    private String cookie;

    /** Calls the server as a browser would, keeping the session cookie, and returns the reply. */
    protected String call(String path, String body) {
        // The app sets a process-wide cookie handler; this caller keeps its own session apart.
        java.net.CookieHandler appCookies = java.net.CookieHandler.getDefault();
        // With no default handler, this request neither sends nor stores the app's cookies.
        java.net.CookieHandler.setDefault(null);
        try {
            return send(path, body);
        } catch (Exception e) {
            // Any failure, including an HTTP error status, reaches the test as an unchecked
            // exception.
            throw new IllegalStateException(e);
        } finally {
            // Restored even on failure, so the app keeps its session for the next steps.
            java.net.CookieHandler.setDefault(appCookies);
        }
    }

    private String send(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Sends this caller's own session, if it has one.
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        // Keeps only the text before the first semicolon, dropping attributes such as Path. A new
        // Set-Cookie replaces the old value.
        if (c.getHeaderField("Set-Cookie") != null) cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        // Reading the whole body with the "\\A" delimiter; an error status throws here, and an
        // empty body gives "".
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }

    /**
     * Resolves a path relative to the served folder without creating anything.
     */
    protected File file(String path) {
        return new File(root, path);
    }
}
