/*
 * Logs into the server of one server and account pair and, on success, hands the pair to
 * AccessDetailsTask for the permission check. doInBackground matches the pair against the saved
 * main account, wires the LoginController listener to onLoginResult and starts the login, and the
 * result arrives later through that listener. Both paths that stop the sync for the pair, a
 * missing match and a failed login, show an error and report the pair finished to
 * OfflineSyncManager.
 */
package ch.penta.securebox.offline;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.AppState;
import ch.penta.securebox.PrefsWrapper;
import ch.penta.securebox.R;
import ch.penta.securebox.ServerAccount;
import ch.penta.securebox.keyvalue.KeyValue;
import ch.penta.securebox.rmc.LoginController;
import ch.penta.securebox.util.OfflineSyncManager;

import java.lang.ref.WeakReference;
import timber.log.Timber;

public class AccountLoginSyncTask extends AsyncTask<KeyValue, Void, Void>
{
    private WeakReference<Context> contextRef;


    public AccountLoginSyncTask(WeakReference<Context> contextRef)
    {
        this.contextRef = contextRef;
    }

    /**
     * Looks in SharedPreferences to find the account details that correspond to a {@link KeyValue}
     * @param pair the {@link KeyValue} representing an account that needs to be synced
     * @return an {@link AccountProperties} object representing the pair, or {@code null} if the main account doesn't match
     */
    private AccountProperties findMainAccount(KeyValue pair)
    {
        // Reads the saved main account from the app's private preferences file. Only that one
        // account can match, so any other pair yields null.
        PrefsWrapper preferences = new PrefsWrapper(contextRef.get(), contextRef.get().getSharedPreferences("WexfgearqSecureBox", Context.MODE_PRIVATE));
        String main = preferences.getString("MAIN_ACCOUNT_PREF_KEY", null);

        if (main == null)
        {
            return null;
        }
        else
        {
            AccountProperties mainProps = new ServerAccount(main).toAccountProperties();

            String account = mainProps.get("account");
            String server = mainProps.get("server");

            // The account name must equal the pair's value and the server must equal the pair's
            // key.
            return account.equals(pair.getValue()) && server.equals(pair.getKey()) ? mainProps : null;
        }
    }

    private void showLoginPending()
    {
        AppState.getInstance().syncSnackbar.showMessage(contextRef.get().getString(R.string.offline_files_status_login));
    }

    private void onLoginResult(KeyValue[] args, String absoluteURL, String accountName, boolean successOrFailure, LoginController login, boolean loginFailed)
    {
        // successOrFailure is the login outcome given to the listener. When it is true, the same
        // pair moves on to the access details check.
        if (successOrFailure)
        {
            new AccessDetailsTask(contextRef, args[0]).execute();
        }
        else
        {
            Timber.e("Login failed for account %1s on server %2s. Stopping offline sync for these credentials", accountName, absoluteURL);
            String errorMessage = contextRef.get().getString(R.string.offline_files_status_failed_login, args[0].getKey() + " (" + args[0].getValue() + ")");

            ((Activity) contextRef.get()).runOnUiThread(() -> AppState.getInstance().syncSnackbar.showErrorMessage(errorMessage));

            // The path argument is null and the pair is passed instead, so the account itself is
            // marked done rather than a file.
            OfflineSyncManager.onSyncItemFinished(contextRef.get(), null, args[0]);
        }
    }

    private void showCredentialsError(String absoluteURL, String accountName)
    {
        AppState.getInstance().syncSnackbar.showErrorMessage(contextRef.get().getString(R.string.offline_files_status_issues_login_creds, absoluteURL, accountName));
    }

    @Override protected Void doInBackground(KeyValue... connection)
    {
        ((Activity) contextRef.get()).runOnUiThread(() -> showLoginPending());

        String absoluteURL = connection[0].getKey();
        String accountName = connection[0].getValue();
        LoginController loginController = new LoginController(contextRef.get());

        // The listener captures the connection array, server and account so onLoginResult can
        // report on this pair, and only connection[0] is used.
        loginController.listener = (success, controller, error) -> onLoginResult(connection, absoluteURL, accountName, success, controller, error);
        AccountProperties mainAccountProperties = findMainAccount(connection[0]);

        if (mainAccountProperties == null)
        {
            Timber.e("Couldn't find account %1s (%2s). Stopping offline sync for these credentials", absoluteURL, accountName);

            ((Activity) contextRef.get()).runOnUiThread(() -> showCredentialsError(absoluteURL, accountName));
            // Reported finished like a failed login, so the run does not keep waiting on this pair.
            OfflineSyncManager.onSyncItemFinished(contextRef.get(), null, connection[0]);
        }
        else
        {
            // doInBackground does not wait for a result here; onLoginResult runs whenever the
            // controller calls its listener.
            loginController.login(mainAccountProperties);
        }

        return null;
    }

}
