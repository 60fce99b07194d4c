/*
 * Base class for tests that move files between the server folder and the app. Before each test it
 * clears the shared static state of TransferManager. Helpers write and read files under root, log
 * in and open "My Files", find rows and their menus, and pull the intent out of the next chooser.
 * They also read posted notifications back. openHome keeps the activity's controller in
 * browserController, so subclasses can pause and resume the browser.
 */
package ch.penta.securebox;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.util.TransferManager;

import static org.robolectric.Shadows.shadowOf;

/** Opens a user's folder in the browser, taps rows and their menus, reads local files and notifications. */
public abstract class TransferTestBase extends AppTestBase {

    /** A device starts with empty transfer state and file provider roots of its own storage. */
    @Before
    public void freshTransfers() throws Exception {
        // These collections are static and outlive a single test in the same JVM, so leftovers
        // would leak into the next test.
        TransferManager.completedPaths.clear();
        TransferManager.downloadStack.clear();
        TransferManager.uploadStack.clear();
    }

    /**
     * Parent folders are created first, so a nested path such as "alice/x/1.txt" can be written in
     * one call.
     */
    protected File put(String path, byte[] bytes) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Any read failure gives null instead of an exception, so a waitFor condition can poll for a
     * file that does not exist yet.
     */
    protected static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return null;
        }
    }

    /** The browser opened by openHome, to pause and resume it around other apps' screens. */
    protected ActivityController<ServerActivity> browserController;

    protected static byte[] bytes(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // The copy stops at end of stream, which read signals with -1; a zero return cannot occur
        // with this non-empty buffer.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Logs in and taps the user's own folder ("My Files") on the dashboard. */
    protected ServerActivity openHome(String user, String password) {
        // The intent that the login screen started for ServerActivity is used to build the
        // browser, and the controller is kept for later lifecycle calls.
        browserController = Robolectric.buildActivity(ServerActivity.class, started(logIn(user, password), ServerActivity.class)).setup();
        ServerActivity browser = browserController.get();
        waitFor("dashboard", () -> findClickable(browser.getWindow().getDecorView(), "My Files") != null);
        findClickable(browser.getWindow().getDecorView(), "My Files").performClick();
        return browser;
    }

    /** The row of the file list showing this name, once the list shows it. */
    protected static View row(ServerActivity browser, String name) {
        View[] found = new View[1];
        waitFor("row " + name, () -> {
            RecyclerView list = browser.findViewById(R.id.fileListRecyclerview);
            // The list can be null before the screen inflates, and rows without a title view are
            // passed over.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.fileCellTitle);
                if (title != null && title.getText().toString().equals(name)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Opens the menu of a row and taps the item with this id. */
    protected static void menu(ServerActivity browser, String name, int item) {
        row(browser, name).findViewById(R.id.fileCellDots).performClick();
        // The latest dialog is the menu just opened by the dots tap.
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The intent inside the next chooser the activity starts. */
    protected static Intent chooser(Activity from) {
        Intent[] found = new Intent[1];
        waitFor("chooser", () -> {
            // Every started activity is drained, and the intent inside the last chooser is kept;
            // all other started intents are used up and lost to later checks.
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; )
                if (Intent.ACTION_CHOOSER.equals(next.getAction())) found[0] = next.getParcelableExtra(Intent.EXTRA_INTENT);
            return found[0] != null;
        });
        return found[0];
    }

    protected static Notification notification(int id) {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    protected static String title(Notification n) {
        // A missing notification gives null, but a notification without a title gives the text
        // "null" through String.valueOf.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
