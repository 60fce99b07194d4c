/*
 * Tests commands the server queues for an account with the rmc flag. Some codes only change what
 * the app allows, and those are run at log-in. Others, each paired with its own message, must stop
 * the log-in or close an open browser. AppState.getInstance() is the shared state the tests read
 * and reset between rounds. The shows helpers walk the window's view tree to find a text on
 * screen.
 */
package ch.penta.securebox;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import ch.penta.securebox.activity.MainActivity;
import ch.penta.securebox.activity.ServerActivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J67: remote commands the server queues for a user with remote commands turned on. */
public class RemoteCommandTest extends AppTestBase {

    @Override
    protected String users() {
        // One account per line as name:password; only the first line carries a third field, rmc.
        return "alice:alice123:rmc\nbob:bob123\n";
    }

    /**
     * Depth-first walk that matches the whole text of any TextView exactly, whatever its
     * visibility; the walk stops at the first match.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    static boolean shows(Activity activity, int text) {
        return shows(activity.getWindow().getDecorView(), activity.getString(text));
    }

    @Test
    public void logInRunsTheQueuedCommands() {
        // All these codes are queued before log-in, the first with a message and the last with a
        // folder path. The test expects three results: the message on screen, five disable flags
        // set, and exactly one .log file written in that folder.
        server.queueCommand("alice", 10000, "Backup tonight");
        for (int code : new int[]{10005, 10006, 10007, 10008, 10009, 10011}) server.queueCommand("alice", code, "");
        server.queueCommand("alice", 10012, "/alice");
        MainActivity main = logIn("alice", "alice123");
        started(main, ServerActivity.class);
        waitFor("message shown", () -> shows(main.getWindow().getDecorView(), "Backup tonight"));
        AppState state = AppState.getInstance();
        assertTrue(state.disableFavorites && state.disableDownload && state.disableOpenWith && state.disableShare && state.disableEdit);
        waitFor("log file in /alice", () -> new File(root, "alice").list((dir, name) -> name.endsWith(".log")).length == 1);
    }

    @Test
    public void blockingCommandsStopTheLogIn() throws Exception {
        File kept = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "kept.txt");
        assertTrue(kept.createNewFile());
        // codes[i] pairs with messages[i]. AppState is reset each round, so flags left by one
        // command cannot leak into the next log-in.
        int[] codes = {10002, 10004, 10010, 10001};
        int[] messages = {R.string.rmc_block, R.string.rmc_mobile_block, R.string.rmc_require_passcode, R.string.rmc_remote_wipe};
        for (int i = 0; i < codes.length; i++) {
            AppState.getInstance().reset();
            server.queueCommand("alice", codes[i], "");
            MainActivity main = logIn("alice", "alice123");
            int message = messages[i];
            waitFor("block message", () -> shows(main, message));
            ShadowLooper.idleMainLooper();
            // Drains every intent the log-in started. None may open ServerActivity, and the
            // invalid-account message must not show either.
            for (android.content.Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; )
                assertFalse(ServerActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()));
            assertFalse(shows(main, R.string.inv_account_msg));
        }
        // The file was created before the loop. The round paired with the remote-wipe message must
        // have removed it by the end.
        assertFalse(kept.exists());
    }

    @Test
    public void blockWhileBrowsingLeavesTheScreen() {
        ServerActivity browser = openBrowser("alice", "alice123");
        server.queueCommand("alice", 10002, "");
        // Polls for up to 45000 ms, idling the main looper every 100 ms so posted work runs, until
        // the open browser finishes. The block message must then be on its window.
        long end = System.currentTimeMillis() + 45000;
        while (!browser.isFinishing() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(100); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue(browser.isFinishing());
        assertTrue(shows(browser, R.string.rmc_block));
    }

    @Test
    public void unknownCodeIsSkippedAndAFailedAckStillRunsTheCommands() {
        server.queueCommand("alice", 10099, "");
        server.queueCommand("alice", 10011, "");
        MainActivity main = logIn("alice", "alice123");
        waitFor("remote commands fetched", () -> AppState.getInstance().rmcEnabled);
        // The fetch is on its way: the session ends before the app acknowledges what it got.
        for (long end = System.currentTimeMillis() + 20000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) Thread.yield();
        CookieStore.getInstance().cookieManager.getCookieStore().removeAll();
        started(main, ServerActivity.class);
        assertTrue(AppState.getInstance().disableEdit);
    }
}
