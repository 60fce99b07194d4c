/*
 * Runs the login screen of MainActivity against the test server: entering the server address,
 * logging in by password, second factor, profile question or device code, password reset and
 * log-out, checking the stored account record and AppState after each. users() sets the accounts
 * the server knows, and accountForm and accountFormScreen bring the screen to the account form
 * before a test types and answers dialogs. Tests that rotate or close the form use the controller
 * from accountFormScreen; the rest use the activity launch returns.
 */
package ch.penta.securebox;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.List;

import ch.penta.securebox.activity.MainActivity;
import ch.penta.securebox.activity.ServerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J02–J08, J10, J13: the first screen, the server address, the ways to log in, and log-out. */
public class LoginTest extends SessionTestBase {

    @Override
    protected String users() {
        // One account per line as name and password, with an optional third field: the third
        // account must pass a second factor and the fourth a profile question whose answer follows
        // the bar, as the two-factor and question tests rely on.
        return "alice:alice123\nbob:bob123\ncarol:carol123:2fa\ndave:dave123:question=First pet?|Rex\n";
    }

    private MainActivity accountForm() {
        MainActivity main = launch();
        waitFor("server input", () -> main.findViewById(R.id.serverInput) != null);
        // The address is typed with a trailing slash, and j03 then expects the form to show it
        // without one, so the slash is dropped on the way.
        type(main, R.id.serverInput, server.url() + "/");
        view(main, R.id.btnNext).performClick();
        waitFor("account input", () -> main.findViewById(R.id.accountInput) != null);
        return main;
    }

    /** The account form, on an activity the test can rotate or close. */
    private ActivityController<MainActivity> accountFormScreen() {
        // Built from the launcher intent through a controller instead of launch, so the test keeps
        // the handle it needs to recreate, pause or destroy this activity.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup();
        waitFor("server input", () -> app.get().findViewById(R.id.serverInput) != null);
        type(app.get(), R.id.serverInput, server.url());
        view(app.get(), R.id.btnNext).performClick();
        waitFor("account input", () -> app.get().findViewById(R.id.accountInput) != null);
        return app;
    }

    private static String stored() {
        // Null means no account is stored, which the failure and log-out tests assert.
        return accountPrefs().getString("MAIN_ACCOUNT_PREF_KEY", null);
    }

    @Test
    public void j02_launcherShowsServerInputThenLogsInTheStoredAccount() {
        MainActivity first = launch();
        waitFor("server input", () -> first.findViewById(R.id.serverInput) != null);
        started(logIn("alice", "alice123"), ServerActivity.class);

        // Resetting AppState clears the in-memory session, so the second launch must log in again
        // from the stored record alone, filling in the account field.
        AppState.getInstance().reset();
        MainActivity again = launch();
        assertEquals("alice", ((TextView) view(again, R.id.accountInput)).getText().toString());
        started(again, ServerActivity.class);
        assertEquals(server.url(), AppState.getInstance().hostName);
    }

    @Test
    public void j03_serverAddressIsCheckedAndLeadsToTheAccountForm() {
        MainActivity main = accountForm();
        assertEquals(server.url(), ((TextView) view(main, R.id.accountInputServer)).getText().toString());
    }

    @Test
    public void j04_logInWithPasswordStoresTheAccountAndOpensTheBrowser() {
        MainActivity main = logIn("alice", "alice123");
        started(main, ServerActivity.class);
        assertEquals(server.url(), AppState.getInstance().hostName);
        assertEquals("alice@localhost", AppState.getInstance().currentAccount.get("email"));
        // The stored record begins with the account, the server URL and the password, in that
        // order and joined by the separator shown; a session cookie must also be kept.
        assertTrue(stored().startsWith("alice*~%~*" + server.url() + "*~%~*alice123"));
        assertFalse(CookieStore.getInstance().cookieManager.getCookieStore().getCookies().isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        MainActivity main = logIn("alice", "nope");
        waitFor("message", () -> shows(main, "Invalid username or password"));
        assertFalse(hasStarted(main, ServerActivity.class));
        assertNull(stored());
    }

    @Test
    public void blankOrUnreachableServerAddressIsRefused() throws Exception {
        MainActivity main = launch();
        waitFor("server input", () -> main.findViewById(R.id.serverInput) != null);
        type(main, R.id.serverInput, "  ");
        view(main, R.id.btnNext).performClick();
        waitFor("blank message", () -> shows(main, string(R.string.server_input_error)));

        int closed;
        // Binding port 0 and closing the socket at once yields a local port that nothing listens
        // on, so the address check must fail with the invalid-config message and the account form
        // never appears.
        try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
        type(main, R.id.serverInput, "http://127.0.0.1:" + closed);
        view(main, R.id.btnNext).performClick();
        waitFor("unreachable message", () -> shows(main, string(R.string.invalid_config)));
        assertNull(main.findViewById(R.id.accountInput));
    }

    @Test
    public void j05_twoFactorCodeCompletesTheLogIn() {
        MainActivity main = logIn("carol", "carol123");
        // A wrong code first must raise the incorrect-code toast and leave the dialog answerable,
        // so the right code can be given next.
        answer(R.id.dialog_input, "000000", R.id.dialog_positive_action);
        waitFor("wrong code toast", () -> string(R.string.incorrect_2fa_code).equals(ShadowToast.getTextOfLatestToast()));
        answer(R.id.dialog_input, server.issuedCode("carol"), R.id.dialog_positive_action);
        started(main, ServerActivity.class);
        assertEquals("carol", AppState.getInstance().currentAccount.get("account"));
    }

    @Test
    public void j06_profileQuestionIsAnsweredWithTheStoredAnswer() {
        MainActivity form = logIn("dave", "dave123");
        // Without a stored answer the log-in stops at the server's question message.
        waitFor("answer needed", () -> shows(form, "Remote answer for question [First pet?] needed!"));

        AccountProperties dave = new AccountProperties();
        dave.put("account", "dave");
        dave.put("server", server.url());
        dave.put("password", "dave123");
        dave.put("remoteans", "Rex");
        // Storing the account again with the remoteans field lets the next launch answer the
        // question by itself and reach the browser.
        accountPrefs().edit().putString("MAIN_ACCOUNT_PREF_KEY", new ServerAccount(dave).serialize()).commit();
        started(launch(), ServerActivity.class);
        assertEquals("dave", AppState.getInstance().currentAccount.get("account"));
    }

    /** Asks for access for this device from the account form; the server mails a code and the code dialog opens. */
    private MainActivity requestAccess(String user) {
        MainActivity main = accountForm();
        view(main, R.id.dcaButton).performClick();
        // The first dialog asks for the account name; once the server takes the request, the code
        // dialog opens, which the callers wait for.
        answer(R.id.dialog_input, user, R.id.dialog_positive_action);
        return main;
    }

    @Test
    public void j07_requestAccessForThisDevice() {
        requestAccess("bob");
        dialogWith(R.id.dca_code_input);
        List<String[]> mails = server.sentMails();
        // Each sent mail is read as an array with the recipient at 1, the subject at 2 and the
        // body at 3; the body ends with the issued code.
        assertEquals("bob@localhost", mails.get(mails.size() - 1)[1]);
        assertTrue(mails.get(mails.size() - 1)[3].endsWith(server.issuedCode("bob")));

        MainActivity other = requestAccess("zed");
        // An unknown account is rejected, and the server's reason is shown inside the app's
        // rejection message.
        waitFor("rejection", () -> shows(other, string(R.string.add_account_dca_request_rejected, "Unknown account")));
    }

    @Test
    public void j08_logInWithTheDeviceCode() {
        MainActivity main = requestAccess("bob");
        dialogWith(R.id.dca_code_input);
        answer(R.id.dca_code_input, server.issuedCode("bob"), R.id.dca_code_submit);
        started(main, ServerActivity.class);
        assertEquals("bob", AppState.getInstance().currentAccount.get("account"));
        // A device-code account is stored with an empty password field and the code in the field
        // after it.
        assertTrue(stored().startsWith("bob*~%~*" + server.url() + "*~%~**~%~*" + server.issuedCode("bob")));
    }

    @Test
    public void deviceAccessDialogsOutliveARotation() {
        ActivityController<MainActivity> app = accountFormScreen();
        view(app.get(), R.id.dcaButton).performClick();
        dialogWith(R.id.dialog_input);
        // Recreating the activity while each dialog is open checks that the dialog comes back and
        // still works after the configuration change.
        app.recreate();
        answer(R.id.dialog_input, "bob", R.id.dialog_positive_action);
        dialogWith(R.id.dca_code_input);
        app.recreate();
        answer(R.id.dca_code_input, server.issuedCode("bob"), R.id.dca_code_submit);
        started(app.get(), ServerActivity.class);
        assertEquals("bob", AppState.getInstance().currentAccount.get("account"));
    }

    @Test
    public void passwordResetAnsweredAfterTheFormIsClosed() {
        ActivityController<MainActivity> app = accountFormScreen();
        type(app.get(), R.id.accountInput, "alice");
        int mails = server.sentMails().size();
        view(app.get(), R.id.forgotPasswordText).performClick();
        dialogWith(R.id.dialog_input).findViewById(R.id.dialog_positive_action).performClick();
        // The form is paused, stopped and destroyed while the reset request is still out, so its
        // answer arrives at a closed screen.
        app.pause().stop().destroy();
        waitFor("reset mail", () -> server.sentMails().size() > mails);
        // Polling for a further second gives that late answer time to be handled, so any failure
        // in handling it shows within this test.
        long until = System.currentTimeMillis() + 1000;
        waitFor("the answer handled", () -> System.currentTimeMillis() > until);
    }

    @Test
    public void j10_forgotPasswordAsksTheServerForAResetMail() {
        MainActivity main = accountForm();
        type(main, R.id.accountInput, "alice");
        view(main, R.id.forgotPasswordText).performClick();
        // Confirming without typing uses the account name already in the form, as the recipient
        // check below shows.
        dialogWith(R.id.dialog_input).findViewById(R.id.dialog_positive_action).performClick();
        waitFor("confirmation", () -> shows(main, string(R.string.forgot_password_confirmation)));
        assertEquals("alice@localhost", server.sentMails().get(server.sentMails().size() - 1)[1]);
        assertEquals("Password reset", server.sentMails().get(server.sentMails().size() - 1)[2]);

        view(main, R.id.forgotPasswordText).performClick();
        answer(R.id.dialog_input, "zed", R.id.dialog_positive_action);
        waitFor("server's message", () -> shows(main, "No account zed"));
    }

    @Test
    public void j13_logOutForgetsTheAccount() {
        ServerActivity browser = openBrowser("alice", "alice123");
        // Logging out finishes the browser and removes the stored record, so the next launch shows
        // the server input instead of logging in.
        view(browser, R.id.drawer_logout).performClick();
        assertTrue(browser.isFinishing());
        assertNull(stored());
        MainActivity next = launch();
        waitFor("server input", () -> next.findViewById(R.id.serverInput) != null);
        assertFalse(hasStarted(next, ServerActivity.class));
    }
}
