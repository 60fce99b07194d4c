/*
 * Supports Robolectric tests of file browsing in three ways. It seeds files straight into the
 * served folder `root`, changes server state with HTTP requests, and reads the screen by walking
 * view trees. The higher-level helpers are built from the lower ones: openMyFiles chains
 * openBrowser, waitFor, rows, tap and names, so each step waits for the screen the next step
 * needs. openInfo has to run before showTab, because showTab works on the MoreInfoFragment that
 * openInfo returns. tap, rowOf and rowIn find a text view, then climb from it to a clickable
 * ancestor or to the item view that sits directly under the RecyclerView.
 */
package ch.penta.securebox;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.fragment.ActivityStreamFragment;
import ch.penta.securebox.fragment.CommentsFragment;
import ch.penta.securebox.fragment.FileDetailsFragment;
import ch.penta.securebox.fragment.MetadataFragment;
import ch.penta.securebox.fragment.MoreInfoFragment;

import static org.junit.Assert.assertNotNull;

/** Helpers for the browsing jobs: files in the served folder, server state set over HTTP, shown texts. */
public abstract class BrowseTestBase extends AppTestBase {

    /** Writes a file under the served folder, e.g. put("alice/docs/a.txt", "hello"). */
    protected File put(String path, String content) throws Exception {
        // The path is relative to `root` and may contain slashes. For example, "alice/docs/a.txt"
        // becomes root/alice/docs/a.txt.
        File file = new File(root, path);
        // Creates any missing parent folders so nested paths work. If they already exist, mkdirs
        // returns false and that result is ignored.
        file.getParentFile().mkdirs();
        // Replaces any existing content, writing the text as UTF-8 bytes.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Calls the server with the app's session cookie (set up by the log-in) and returns its reply. */
    protected String call(String pathAndQuery) {
        try {
            // No Cookie header is set here, so any session cookie comes from the process-wide
            // default CookieHandler, as the doc comment expects.
            HttpURLConnection con = (HttpURLConnection) new URL(server.url() + pathAndQuery).openConnection();
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // body as one token. An empty body has no token, which is why the result falls back to
            // "".
            try (InputStream in = con.getInputStream(); java.util.Scanner all = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A")) {
                return all.hasNext() ? all.next() : "";
            }
        } catch (java.io.IOException e) {
            // Wraps the exception as unchecked so callers need no throws clause. An HTTP error
            // status also lands here, because getInputStream throws an IOException for it.
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Uploads a file over HTTP with the app's session, as another client of the same user would. */
    protected String upload(String folder, String name, String content) throws Exception {
        // The folder is placed into the `path` query parameter exactly as given.
        HttpURLConnection con = (HttpURLConnection) new URL(server.url() + "/upload?path=" + folder).openConnection();
        // Enabling output turns the request into a POST that carries the multipart body below.
        con.setDoOutput(true);
        // The boundary declared in this header has to be the same XyZ marker that the body below
        // writes around its single part.
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (java.io.OutputStream out = con.getOutputStream()) {
            // Writes one part named "file" with the given filename, then the closing "--XyZ--"
            // marker that ends the multipart body. The content is sent as UTF-8 text.
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // Reading the reply completes the request. It returns the whole body, or "" if the body is
        // empty, and throws on an error status.
        try (InputStream in = con.getInputStream(); java.util.Scanner all = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return all.hasNext() ? all.next() : "";
        }
    }

    /** Opens the file's menu from its row and taps the info button: the details screen. */
    protected static MoreInfoFragment openInfo(ServerActivity browser, String name) {
        // The dots button on the row opens the file's menu as a dialog.
        rowOf(browser, name).findViewById(R.id.fileCellDots).performClick();
        // Runs the main thread's pending work so the menu dialog exists before it is looked up.
        ShadowLooper.idleMainLooper();
        // Assumes the most recently shown dialog is the menu that was just opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.file_menu_info).performClick();
        // The details screen is placed in the right-hand container, so the wait ends once that
        // container holds a MoreInfoFragment.
        waitFor("details of " + name, () -> browser.getSupportFragmentManager().findFragmentById(R.id.right_fragment_container) instanceof MoreInfoFragment);
        return (MoreInfoFragment) browser.getSupportFragmentManager().findFragmentById(R.id.right_fragment_container);
    }

    /** Shows a tab of the details screen (0 details, 1 activity, 2 metadata, 3 comments). */
    protected static View showTab(MoreInfoFragment info, int tab) {
        ((TabLayout) info.requireView().findViewById(R.id.tabLayout)).getTabAt(tab).select();
        // Lets the tab change run its posted work, so the pager can move to that page.
        ShadowLooper.idleMainLooper();
        // Pages are child fragments, so the wait needs more than `tab` of them. For example, tab 3
        // needs at least four.
        waitFor("tab " + tab, () -> info.getChildFragmentManager().getFragments().size() > tab);
        // The pager can keep neighbouring pages alive. The loop that follows therefore picks the
        // fragment whose view is a direct child of the pager and whose class is PAGES[tab],
        // whatever order getFragments returns.
        ViewPager pager = info.requireView().findViewById(R.id.viewPager);
        for (androidx.fragment.app.Fragment f : info.getChildFragmentManager().getFragments())
            if (f.getView() != null && pager.indexOfChild(f.getView()) >= 0 && f.getClass() == PAGES[tab]) return f.getView();
        // No page of the expected class is attached to the pager, even after the wait.
        throw new AssertionError("tab " + tab + " not shown");
    }

    /**
     * Maps a tab index to its page class for showTab. The order has to follow the details screen's
     * tabs: 0 details, 1 activity, 2 metadata, 3 comments.
     */
    private static final Class<?>[] PAGES = {FileDetailsFragment.class, ActivityStreamFragment.class, MetadataFragment.class, CommentsFragment.class};

    /** The texts shown in the browser's list. */
    protected static List<String> rows(Activity activity) {
        // Collects every visible non-empty text in the list, so section headings such as "Starred"
        // are included along with names.
        return texts(activity.findViewById(R.id.fileListRecyclerview));
    }

    /** The names in the browser's list or grid, top to bottom. */
    protected static List<String> names(Activity activity) {
        // Unlike rows, this reads only title views. Rows that have neither title id are skipped,
        // and a missing list gives an empty result.
        List<String> out = new ArrayList<>();
        ViewGroup list = activity.findViewById(R.id.fileListRecyclerview);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Looks for the list-row title first and falls back to the grid tile title, so the
            // same helper works in both layouts.
            TextView title = list.getChildAt(i).findViewById(R.id.fileCellTitle);
            if (title == null) title = list.getChildAt(i).findViewById(R.id.file_grid_title);
            if (title != null) out.add(title.getText().toString());
        }
        return out;
    }

    /** Logs in and opens the user's own folder from the dashboard's "My Files" tile. */
    protected ServerActivity openMyFiles(String user, String password, String shownName) {
        // openBrowser is inherited from AppTestBase and logs in through the app.
        ServerActivity browser = openBrowser(user, password);
        // Waits for the dashboard's "My Files" row, which shows the root entries have loaded.
        waitFor("dashboard", () -> rows(browser).contains("My Files"));
        // tap clicks the clickable ancestor of the "My Files" text.
        tap(view(browser, R.id.fileListRecyclerview), "My Files");
        // shownName must be an entry of the user's own folder, because its appearance is the only
        // sign that the listing has loaded.
        waitFor("own files", () -> names(browser).contains(shownName));
        return browser;
    }

    /** Taps the row or tile that shows the given text, as a finger would. */
    protected static void tap(View root, String text) {
        // Finds the first view under root that shows this text.
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // After the climb, this is the nearest ancestor that has a click listener, such as the
        // whole row. That is the view a finger would hit.
        view.performClick();
        // Runs the click's posted work before the caller checks the screen.
        ShadowLooper.idleMainLooper();
    }

    /** The list row showing this name. */
    protected static View rowOf(Activity activity, String name) {
        return rowIn(activity.findViewById(R.id.fileListRecyclerview), name);
    }

    /** The row of a list that shows this text. */
    protected static View rowIn(View list, String text) {
        // The text has to be shown inside a RecyclerView, because the climb that follows stops at
        // the item view directly under it.
        View view = find(list, text);
        assertNotNull("no row shows " + text, view);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /** Pulls the list down as a finger would: the refresh layout calls its listener. */
    protected static void pullToRefresh(Activity activity) throws Exception {
        // The refresh layout of the file list.
        SwipeRefreshLayout layout = activity.findViewById(R.id.fileListRefresh);
        // The layout's listener is held in a private library field, so it is read by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // Calling onRefresh directly skips the swipe gesture and its spinner, and it does not set
        // the refreshing state.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The texts of the visible text views under a view, in layout order. */
    protected static List<String> texts(View view) {
        // Traverses depth-first and records each view before its children, which gives layout
        // order.
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Stops at any view that is not VISIBLE. Because parents are checked first, the subtree of
        // a hidden parent is never visited.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped, so blank labels never appear in the result.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
