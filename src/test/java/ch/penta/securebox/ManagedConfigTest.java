/*
 * Feeds managed app restrictions through Robolectric's RestrictionsManager shadow and checks how
 * MainActivity then adds and logs in the configured account, what the restriction keys switch off,
 * and how a single sign-on account resumes from a session cookie. Each test configures before
 * launching so the first start already sees the bundle; account builds the bundle for a password
 * account on the test server.
 */
package ch.penta.securebox;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import ch.penta.securebox.activity.MainActivity;
import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.fragment.SSOFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11 the managed configuration, and J09 the single sign-on account's session. */
public class ManagedConfigTest extends SessionTestBase {

    @Override
    protected String users() {
        // The name field gives the first account the display name that j09 expects after single
        // sign-on.
        return "alice:alice123:name=Alice Example\nbob:bob123\n";
    }

    private void configure(Bundle config) {
        shadowOf((RestrictionsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(config);
    }

    private Bundle account(String user, String password) {
        Bundle config = new Bundle();
        config.putString("account", user);
        config.putString("server", server.url());
        config.putString("password", password);
        return config;
    }

    @Test
    public void j11_managedAccountLogsInWithItsRestrictions() throws Exception {
        new File(root, "alice/a.txt").createNewFile();
        Bundle config = account("alice", "alice123");
        config.putString("enforce_authentication", "password");
        config.putBoolean("disable_download", true);
        config.putBoolean("disable_share", true);
        configure(config);
        MainActivity main = launch();
        // started returns the Intent that opened the browser; building ServerActivity from it
        // gives a live browser screen for the clicks below.
        ServerActivity browser = Robolectric.buildActivity(ServerActivity.class, started(main, ServerActivity.class)).setup().get();
        assertTrue(accountPrefs().getString("MAIN_ACCOUNT_PREF_KEY", "").startsWith("alice*~%~*" + server.url()));
        // With authentication forced to password, the device-code and single sign-on buttons are
        // disabled and only the password log-in stays enabled.
        assertFalse(view(main, R.id.dcaButton).isEnabled());
        assertFalse(view(main, R.id.ssoButton).isEnabled());
        assertTrue(view(main, R.id.loginButton).isEnabled());

        waitFor("dashboard", () -> find(browser.getWindow().getDecorView(), "My Files") != null);
        View home = find(browser.getWindow().getDecorView(), "My Files");
        while (!home.hasOnClickListeners()) home = (View) home.getParent();
        home.performClick();
        waitFor("a.txt", () -> find(browser.findViewById(R.id.fileListRecyclerview), "a.txt") != null);
        View row = find(browser.findViewById(R.id.fileListRecyclerview), "a.txt");
        while (row.findViewById(R.id.fileCellDots) == null) row = (View) row.getParent();
        row.findViewById(R.id.fileCellDots).performClick();
        // disable_download and disable_share hide those two menu entries, while an entry not
        // restricted, such as rename, stays visible.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.file_menu_download).getVisibility());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.file_menu_share).getVisibility());
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.file_menu_rename).getVisibility());
    }

    @Test
    public void enforcedLockWithoutPinStopsTheLogIn() {
        Bundle config = account("alice", "alice123");
        config.putBoolean("enforce_lock", true);
        configure(config);
        // The first start, which adds the account, already asks for the passcode and logs nothing in.
        MainActivity first = launch();
        waitFor("message", () -> shows(first, string(R.string.rmc_require_passcode)));
        // No progress or other dialog may still be showing once the passcode message appears.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));
        assertFalse(hasStarted(first, ServerActivity.class));
        // After resetting AppState the account is already stored, and the next start must stop at
        // the same passcode message.
        AppState.getInstance().reset();
        MainActivity again = launch();
        waitFor("message", () -> shows(again, string(R.string.rmc_require_passcode)));
        assertFalse(hasStarted(again, ServerActivity.class));
    }

    @Test
    public void managedAccountLogsInOnceAndLeavesNoProgressShowing() {
        configure(account("alice", "alice123"));
        started(launch(), ServerActivity.class);
        // Once the browser has started, every dialog shown during the managed log-in must be
        // closed.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));
    }

    @Test
    public void ssoAccountWithoutSessionReturnsToTheSsoPage() {
        Bundle config = new Bundle();
        config.putString("server", server.url());
        config.putBoolean("sso", true);
        configure(config);
        MainActivity main = launch();
        // An SSO account without stored cookies has no session to resume, so the app reports it as
        // expired and opens the SSO page for the configured server, passed as SERVER_URL_PARAM.
        waitFor("expired message", () -> shows(main, string(R.string.sso_login_expired)));
        waitFor("SSO page", () -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SSOFragment));
        assertFalse(hasStarted(main, ServerActivity.class));
        SSOFragment page = (SSOFragment) main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SSOFragment).findFirst().get();
        assertEquals(server.url(), page.getArguments().getString("SERVER_URL_PARAM"));
    }

    @Test
    public void j09_ssoAccountWithTheSessionOfItsSignOnLogsIn() throws Exception {
        // The sign-on page (the host's WebView) leaves the server's session cookie of a log-in.
        HttpURLConnection signOn = (HttpURLConnection) new URL(server.url() + "/core/loginguest").openConnection();
        signOn.setDoOutput(true);
        signOn.getOutputStream().write("userid=alice&password=alice123".getBytes());
        // Only the name=value part before the first semicolon is kept, and the account stores it
        // with a trailing semicolon as its SSO cookies.
        String session = signOn.getHeaderField("Set-Cookie").split(";")[0];
        MainActivity main = launch();
        ServerAccount account = new ServerAccount();
        account.setServer(server.url());
        account.setAccount("alice");
        account.setSsoCookies(session + ";");
        account.setAccountType("SSO");
        // What the SSO page hands the app once the sign-on ends.
        main.saveAccountAndOpen(account);
        started(main, ServerActivity.class);
        // The display name and email come from the server's account data, which shows the session
        // cookie alone was enough to load it.
        assertEquals("Alice Example", AppState.getInstance().currentAccount.get("displayname"));
        assertEquals("alice@localhost", AppState.getInstance().currentAccount.get("email"));
    }
}
