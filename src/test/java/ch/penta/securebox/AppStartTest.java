/*
 * Checks that starting the process runs the Application class's setup: a default notification
 * channel, the files folder path stored in AppState, and a logger that writes Timber lines to
 * logs.txt in the files folder.
 */
package ch.penta.securebox;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import timber.log.Timber;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J01: the process starts through the manifest's Application class. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationOnCreatePreparesChannelLoggerAndState() throws Exception {
        // Robolectric builds the Application class named in the manifest, so this cast fails if a
        // different class is declared there.
        FileCloudApplication app = (FileCloudApplication) RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("fc_default_channel"));
        // AppState must hold the files folder as a path string equal to the one the platform
        // gives.
        assertTrue(AppState.getInstance().filesDir.equals(app.getFilesDir().getPath()));

        Timber.d("started for the test");
        // The file is read right after logging with no wait, so the log tree has to write the line
        // before Timber.d returns.
        File log = new File(app.getFilesDir(), "logs.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("started for the test"));
    }
}
