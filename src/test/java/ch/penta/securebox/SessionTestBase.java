/*
 * Static helpers shared by the start, log-in and lock tests. They start the app the way the
 * launcher does, wait on and fill in the latest dialog, drain the activities a screen has started,
 * and open the two stored preference files.
 */
package ch.penta.securebox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ch.penta.securebox.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** Helpers for the start, log-in and lock jobs: the launcher start, shown texts, dialogs, stored prefs. */
public abstract class SessionTestBase extends AppTestBase {

    /** Starts the app from the launcher as the home screen does. */
    protected static MainActivity launch() {
        // Uses the package's own launcher intent, so MainActivity gets the same action and
        // category as a start from the home screen.
        return Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup().get();
    }

    /** True when a visible view under the activity's window (snackbars included) shows the text. */
    protected static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** The dialog shown last, once it shows a view with the given id. */
    protected static Dialog dialogWith(int id) {
        // Waits until the latest dialog is showing and holds the id, so a dialog still building
        // its content, or an older one, is not returned.
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Types into the dialog's field and taps its button. */
    protected static void answer(int field, String text, int button) {
        // dialogWith blocks until the field exists, so the text and the click always go to a shown
        // dialog.
        Dialog dialog = dialogWith(field);
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(button).performClick();
    }

    /** True when the activity has started the given screen (the started intents are consumed). */
    protected static boolean hasStarted(Activity from, Class<?> screen) {
        // found |= keeps the loop running after a match, so every pending intent is drained and a
        // later call sees only newer starts.
        boolean found = false;
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; )
            found |= next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName());
        return found;
    }

    protected static SharedPreferences accountPrefs() {
        // Mode 0 is Context.MODE_PRIVATE; each call opens the preference file under this fixed
        // name.
        return RuntimeEnvironment.getApplication().getSharedPreferences("WexfgearqSecureBox", 0);
    }

    protected static SharedPreferences lockPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("WEfewetgSecureBox", 0);
    }

    protected static String string(int id, Object... args) {
        // args are formatted into the resource string, so expected texts match the app's own
        // formatting.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
