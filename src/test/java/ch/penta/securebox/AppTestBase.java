/*
 * Base of the app's Robolectric tests: before each test it starts a file server over a new
 * temporary folder with two accounts and resets app-wide state that would otherwise carry over
 * between tests in one JVM. Its helpers drive screens the way a user does: waitFor runs the main
 * looper over and over until a condition holds, find and findClickable locate views by their text,
 * and logIn and openBrowser go through the launcher's server and account fields. Subclasses
 * override users and servedFolder to change the accounts or the files served.
 */
package ch.penta.securebox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.util.Map;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import ch.penta.securebox.activity.MainActivity;
import ch.penta.securebox.activity.ServerActivity;
import fileserver.FileServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in file server over a fresh folder for each test and drives the app's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static {
        // On a device Retrofit hands replies to the main looper; it does so only when java.vm.name
        // is "Dalvik" as it picks its platform, else it calls back on OkHttp's threads.
        System.setProperty("java.vm.name", "Dalvik");
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected FileServer server;
    protected File root;

    /**
     * One account per line as name:password; servedFolder makes a folder for each of these names.
     */
    protected String users() {
        return "alice:alice123\nbob:bob123\n";
    }

    protected File servedFolder() throws Exception {
        // Made inside the test's TemporaryFolder, which JUnit deletes after the test.
        File folder = temp.newFolder("served");
        new File(folder, "alice").mkdirs();
        new File(folder, "bob").mkdirs();
        return folder;
    }

    @Before
    public void startServer() throws Exception {
        root = servedFolder();
        File usersFile = temp.newFile("users.txt");
        Files.write(usersFile.toPath(), users().getBytes(StandardCharsets.UTF_8));
        // Port 0 is passed; tests reach the server through server.url() rather than a fixed
        // address.
        server = FileServer.start(0, root, usersFile);
        // A device with no managed configuration hands the app an empty bundle.
        shadowOf((RestrictionsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        // A device has an Android id; Robolectric's has none unless it is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a3c9e1f20b47d68");
        // A new process has no default cookie handler and no file provider roots of another run.
        CookieHandler.setDefault(null);
        // FileProvider keeps a static sCache map; clearing it keeps paths resolved for an earlier
        // test's folders from being reused.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Nor a message bar of another run still waiting for its time to end.
        Field bars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        // SnackbarManager keeps a static instance; setting it to null makes the next snackbar
        // start with a new one.
        bars.setAccessible(true);
        bars.set(null, null);
        // reset runs before autoSync is cleared because reset keeps that flag as it is.
        AppState.getInstance().reset();
        // Nor a sync that another run left running (reset keeps that flag).
        AppState.getInstance().autoSync = false;
        // Cookies from the previous test's log-in are dropped, so each test starts with no
        // session.
        CookieStore.getInstance().cookieManager.getCookieStore().removeAll();
    }

    @After
    public void stopServer() {
        // Stopped after every test so that the next test's server starts anew.
        server.stop();
    }

    /** Runs the main looper and lets background work go on until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 20 seconds of wall time, because server replies come back on real
        // background threads.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling the main looper runs everything posted to it, including the replies Retrofit
            // hands to the main thread.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                if (System.currentTimeMillis() > end) {
                    // The app's own log tells what it was doing.
                    System.out.println(new String(Files.readAllBytes(
                            new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs.txt").toPath())));
                    // fail throws an AssertionError, which ends the loop; the log above is printed
                    // first to show what the app was doing.
                    fail("timed out waiting for " + what);
                }
                // A 20 ms sleep gives the background threads time between polls.
                Thread.sleep(20);
            } catch (java.io.IOException | InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The first visible text view under this view that shows the text. */
    protected static View find(View view, String text) {
        // An invisible or gone view is skipped with everything under it, even if a child matches.
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        // The whole text must match, not a part of it.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first in child order, so the first match in layout order is returned.
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** What a finger taps to reach the text: its text view, or the nearest parent with a click listener. */
    protected static View findClickable(View in, String text) {
        View shown = find(in, text);
        // The climb ends at the root, whose parent is not a View.
        View v = shown;
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        // With no clickable parent the text view itself is returned, and null when no view shows
        // the text.
        return v != null ? v : shown;
    }

    protected static <T extends View> T view(Activity activity, int id) {
        T view = activity.findViewById(id);
        // Fails at once when the id is not in the current layout, instead of later with a null
        // pointer.
        assertNotNull(view);
        return view;
    }

    protected static void type(Activity activity, int id, String text) {
        EditText field = view(activity, id);
        // setText fires the field's text watchers as typing would, but sends no key events.
        field.setText(text);
    }

    /** Launches the app as the launcher does and logs in through its own fields. */
    protected MainActivity logIn(String user, String password) {
        // The launcher intent comes from the package manager, so the activity the manifest marks
        // as launcher is started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()))
                .setup().get();
        waitFor("server input", () -> main.findViewById(R.id.serverInput) != null);
        type(main, R.id.serverInput, server.url());
        view(main, R.id.btnNext).performClick();
        waitFor("account input", () -> main.findViewById(R.id.accountInput) != null);
        type(main, R.id.accountInput, user);
        type(main, R.id.accountPassword, password);
        // Returns right after the click; callers wait for the next screen themselves, for example
        // through started.
        view(main, R.id.loginButton).performClick();
        return main;
    }

    /** Waits until the activity starts the given screen and returns the intent it used. */
    protected static Intent started(Activity from, Class<?> screen) {
        // A one-slot array lets the lambda store the match, since a lambda may only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName() + " started", () -> {
            // Each poll drains every queued start, so starts of other screens are dropped and the
            // last matching one wins.
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                // Intents with no component, such as a view intent for a web page, never match.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Logs in and opens the browser screen that the log-in starts. */
    protected ServerActivity openBrowser(String user, String password) {
        MainActivity main = logIn(user, password);
        // The browser is built from the very intent the log-in started, so it gets the same
        // extras.
        return Robolectric.buildActivity(ServerActivity.class, started(main, ServerActivity.class)).setup().get();
    }
}
