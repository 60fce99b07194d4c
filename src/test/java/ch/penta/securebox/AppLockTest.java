/*
 * Drives the app lock and the settings screen under Robolectric: the PIN on start and after the
 * background, setting, changing and clearing the PIN, cancelled PIN screens, the end of
 * fingerprint listening, refused PINs, and the kept settings, log export and about section. The
 * helpers build the PIN screen from the intent the caller asked for, type each PIN and press the
 * button, then pass the PIN screen's result code back through receiveResult, because each screen
 * here is built on its own. The lock state is read from lockPrefs, where IS_LOCKED says whether
 * the lock is on and LOCK_PATTERN holds the PIN.
 */
package ch.penta.securebox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Environment;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.nio.file.Files;

import ch.penta.securebox.activity.EnterPinActivity;
import ch.penta.securebox.activity.MainActivity;
import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.activity.SettingsActivity;
import ch.penta.securebox.util.OfflineSyncManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12 the PIN gate and J66 the settings screen (lock on, change and off through the PIN screen; preferences; log file; about). */
public class AppLockTest extends SessionTestBase {

    /** Opens the PIN screen the activity asked for and types the PINs into it. */
    private static EnterPinActivity enterPins(Activity from, String... pins) {
        // started waits until the caller has asked for the PIN screen and reuses that intent, so
        // the screen sees whatever extras the caller set.
        EnterPinActivity screen = Robolectric.buildActivity(EnterPinActivity.class, started(from, EnterPinActivity.class)).setup().get();
        // Each PIN is one submit: setting a PIN takes two (entry and repeat), and checking the
        // current one takes one.
        for (String pin : pins) {
            type(screen, R.id.enter_pin_input, pin);
            view(screen, R.id.enter_pin_button).performClick();
        }
        return screen;
    }

    /** Hands the PIN screen's result back to the screen that started it. */
    private static void returnResult(Activity to, EnterPinActivity screen) {
        // A PIN screen that has not finished has sent no result yet, so the helper refuses to pass
        // one on.
        assertTrue(screen.isFinishing());
        // The result carries no data, only the code the PIN screen set.
        shadowOf(to).receiveResult(new Intent(to, EnterPinActivity.class), shadowOf(screen).getResultCode(), null);
    }

    private static String message(EnterPinActivity screen) {
        return ((TextView) view(screen, R.id.enter_pin_message)).getText().toString();
    }

    @Test
    public void j12_lockedAppAsksForThePinOnStartAndAfterTheBackground() {
        // The lock is on with PIN 2468 before the app starts, so the launch itself must go through
        // the PIN screen.
        lockPrefs().edit().putBoolean("IS_LOCKED", true).putString("LOCK_PATTERN", "2468").commit();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup();
        EnterPinActivity pin = enterPins(app.get(), "2468");
        // While the PIN screen is up, the launcher screen has not shown its server field.
        assertNull(app.get().findViewById(R.id.serverInput));
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        // Pausing and resuming brings the launcher back to the front after the PIN screen closed;
        // only then does the log-in form appear.
        app.pause().resume();
        waitFor("server input after unlocking", () -> app.get().findViewById(R.id.serverInput) != null);

        type(app.get(), R.id.serverInput, server.url());
        view(app.get(), R.id.btnNext).performClick();
        waitFor("account input", () -> app.get().findViewById(R.id.accountInput) != null);
        type(app.get(), R.id.accountInput, "alice");
        type(app.get(), R.id.accountPassword, "alice123");
        view(app.get(), R.id.loginButton).performClick();
        Intent opened = started(app.get(), ServerActivity.class);
        // The launcher goes to the back as the browser opens; the browser's first start must not
        // ask again, since the PIN was just given.
        app.pause().stop();
        ActivityController<ServerActivity> browser = Robolectric.buildActivity(ServerActivity.class, opened).setup();
        assertFalse(hasStarted(browser.get(), EnterPinActivity.class));
        // A full stop and restart is how leaving the app and coming back looks, and that must ask
        // for the PIN.
        browser.pause().stop().restart().start().resume();
        assertTrue(enterPins(browser.get(), "2468").isFinishing());
    }

    @Test
    public void j66_lockIsTurnedOnChangedAndOffThroughThePinScreen() {
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = screen.get();
        ((CompoundButton) view(settings, R.id.settings_enable_lock_switch)).setChecked(true);
        // Pausing while the PIN screen is in front and resuming after its result follows the order
        // of calls on a device.
        screen.pause();
        returnResult(settings, enterPins(settings, "1234", "1234"));
        screen.resume();
        // Coming back from setting the PIN asks for no PIN.
        assertFalse(hasStarted(settings, EnterPinActivity.class));
        // Both entries matched, so the lock is stored as on and the change-PIN entry appears.
        assertTrue(lockPrefs().getBoolean("IS_LOCKED", false));
        assertTrue(view(settings, R.id.settings_change_lock).isShown());

        // A change first checks the current PIN with one entry, then asks for the new PIN twice.
        view(settings, R.id.settings_change_lock).performClick();
        returnResult(settings, enterPins(settings, "1234"));
        returnResult(settings, enterPins(settings, "5678", "5678"));
        assertEquals("5678", lockPrefs().getString("LOCK_PATTERN", null));

        ((CompoundButton) view(settings, R.id.settings_enable_lock_switch)).setChecked(false);
        // Turning the switch off asks for the current PIN once; after it is given, the lock is off
        // and the stored PIN is emptied.
        returnResult(settings, enterPins(settings, "5678"));
        assertFalse(lockPrefs().getBoolean("IS_LOCKED", true));
        assertEquals("", lockPrefs().getString("LOCK_PATTERN", null));
        assertFalse(view(settings, R.id.settings_change_lock).isShown());
    }

    @Test
    public void cancelledNewPinOrCheckKeepsTheLockAndItsSwitch() {
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = screen.get();
        CompoundButton lockSwitch = view(settings, R.id.settings_enable_lock_switch);
        lockSwitch.setChecked(true);
        screen.pause();
        returnResult(settings, enterPins(settings, "1234", "1234"));
        screen.resume();

        // The current PIN is confirmed, then the new-PIN screen ends without a result.
        view(settings, R.id.settings_change_lock).performClick();
        // The same pause and resume order as on a device is kept around each PIN screen.
        screen.pause();
        returnResult(settings, enterPins(settings, "1234"));
        screen.resume().pause();
        // started takes the request for the new-PIN screen off the queue; that screen then ends
        // with RESULT_CANCELED and no data.
        started(settings, EnterPinActivity.class);
        shadowOf(settings).receiveResult(new Intent(settings, EnterPinActivity.class), Activity.RESULT_CANCELED, null);
        screen.resume();
        // The cancelled change leaves the old PIN in place.
        assertEquals("1234", lockPrefs().getString("LOCK_PATTERN", null));
        // The app goes to the background and comes back: the lock screen shows.
        screen.pause().stop().restart().start().resume();
        // The lock is still on, so coming back from the background asks for the PIN again.
        assertTrue(hasStarted(settings, EnterPinActivity.class));

        // Turning the lock off and leaving the PIN check keeps the lock, and the switch shows it.
        lockSwitch.setChecked(false);
        // The check screen that the switch asked for is cancelled without ever being built.
        shadowOf(settings).receiveResult(new Intent(settings, EnterPinActivity.class), Activity.RESULT_CANCELED, null);
        assertTrue(lockPrefs().getBoolean("IS_LOCKED", false));
        // The switch is turned back on to match the lock that stays stored.
        assertTrue(lockSwitch.isChecked());
    }

    @Test
    public void fingerprintRequestEndsWithThePinScreen() {
        // The sensor reports hardware and one enrolled finger and the permission is granted, so
        // the PIN screen can listen for a finger.
        FingerprintManager sensor = (FingerprintManager) RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager shadowSensor = Shadow.extract(sensor);
        shadowSensor.setIsHardwareDetected(true);
        shadowSensor.setDefaultFingerprints(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CompoundButton) view(settings, R.id.settings_enable_lock_switch)).setChecked(true);
        returnResult(settings, enterPins(settings, "2468", "2468"));
        // The check before a change offers the finger; the PIN typed instead closes the screen.
        view(settings, R.id.settings_change_lock).performClick();
        // Built through a controller so the finished screen can be paused, stopped and destroyed
        // as a device would do it.
        ActivityController<EnterPinActivity> check = Robolectric.buildActivity(EnterPinActivity.class, started(settings, EnterPinActivity.class)).setup();
        type(check.get(), R.id.enter_pin_input, "2468");
        view(check.get(), R.id.enter_pin_button).performClick();
        // Taking the finished screen through destroy is what has to end its fingerprint request;
        // the shadow's authenticationSucceeds throws when no request is pending.
        check.pause().stop().destroy();
        // The sensor no longer listens for the closed screen.
        assertThrows(IllegalStateException.class, () -> shadowSensor.authenticationSucceeds());
    }

    @Test
    public void wrongPinAndDifferentNewPinsAreRefused() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CompoundButton) view(settings, R.id.settings_enable_lock_switch)).setChecked(true);
        // 1111 and 2222 differ, so the screen shows the mismatch text, stays open and stores no
        // lock.
        EnterPinActivity create = enterPins(settings, "1111", "2222");
        assertEquals(string(R.string.enter_pin_mismatch), message(create));
        assertFalse(create.isFinishing());
        assertFalse(lockPrefs().getBoolean("IS_LOCKED", false));

        // The same screen then takes a matching pair, which finishes it and turns the lock on.
        for (String pin : new String[]{"3333", "3333"}) {
            type(create, R.id.enter_pin_input, pin);
            view(create, R.id.enter_pin_button).performClick();
        }
        returnResult(settings, create);
        ((CompoundButton) view(settings, R.id.settings_enable_lock_switch)).setChecked(false);
        // 4444 is not the stored 3333, so the check refuses it, stays open and the lock stays on.
        EnterPinActivity check = enterPins(settings, "4444");
        assertEquals(string(R.string.enter_pin_wrong), message(check));
        assertFalse(check.isFinishing());
        assertTrue(lockPrefs().getBoolean("IS_LOCKED", false));
    }

    /** Picks the folder the chooser opens on and returns its path. */
    private static String pickFolder() {
        // The chooser is the latest dialog the settings screen showed; its positive button accepts
        // the folder it opened on.
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("chooser closed", () -> !chooser.isShowing());
        // When the external storage folder cannot be listed, listFiles returns null and the app's
        // external files folder is taken as the chosen path instead.
        File folder = Environment.getExternalStorageDirectory();
        return (folder.listFiles() == null ? RuntimeEnvironment.getApplication().getExternalFilesDir(null) : folder).getAbsolutePath();
    }

    @Test
    public void j66_offlineSyncAndDownloadFolderAreKept() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CompoundButton) view(settings, R.id.settings_enable_auto_offline_sync_switch)).setChecked(true);
        // The switch writes straight through to the setting that OfflineSyncManager reads.
        assertTrue(OfflineSyncManager.isAutoSyncEnabled(settings));

        view(settings, R.id.settings_default_download_path).performClick();
        String folder = pickFolder();
        // The picked path is kept in the account preferences under GLOBAL_DOWNLOADS_FOLDER and
        // also shown as the hint.
        assertEquals(folder, accountPrefs().getString("GLOBAL_DOWNLOADS_FOLDER", null));
        assertEquals(folder, ((TextView) view(settings, R.id.settings_default_download_path_hint)).getText().toString());

        // A new settings screen must read both saved values back from storage.
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((CompoundButton) view(reopened, R.id.settings_enable_auto_offline_sync_switch)).isChecked());
        view(reopened, R.id.settings_default_download_path_remove).performClick();
        // Removing the folder stores an empty string rather than deleting the key, as the null
        // default proves.
        assertEquals("", accountPrefs().getString("GLOBAL_DOWNLOADS_FOLDER", null));
    }

    @Test
    public void j66_logFileIsSavedToTheChosenFolderAndAboutShowsTheVersion() throws Exception {
        // An error logged through Timber before the screen opens must end up in the exported log
        // file.
        timber.log.Timber.e("a line for the support team");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        view(settings, R.id.settings_troubleshooting_logs).performClick();
        File folder = new File(pickFolder());
        // Only files starting with Android_ and ending in .log count, and exactly one must have
        // been written.
        File[] saved = folder.listFiles((dir, name) -> name.startsWith("Android_") && name.endsWith(".log"));
        assertEquals(1, saved.length);
        assertTrue(new String(Files.readAllBytes(saved[0].toPath())).contains("a line for the support team"));
        waitFor("saved message", () -> shows(settings, string(R.string.notification_folder_saved_in)));

        // The about line must contain the versionName that the package manager reports for the
        // app.
        String version = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName;
        assertTrue(((TextView) view(settings, R.id.settings_about_version)).getText().toString().contains(version));
        view(settings, R.id.settings_about_privacy).performClick();
        // The privacy entry opens its page with an ACTION_VIEW intent to a fixed address.
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://vendor.example/app/privacy", privacy.getDataString());
    }
}
