/*
 * Entry screen that picks an account and logs in with it. On every resume it empties the shared
 * cookie store and reads the managed restrictions through RestrictionsManager. applyManagedConfig
 * writes them into the AppState singleton and may save and open a new configured account. The PIN
 * check then runs through lockCheckPending and expectedPause, and the stored account's form or the
 * server input is shown. startSession either opens the add-account dialog or starts a
 * LoginController, whose answer comes back to onLoginResult. On success, onLoginResult saves the
 * main account, fills AppState, registers a connectivity receiver and opens ServerActivity. While
 * started, a restrictions broadcast applies the configuration again.
 */
package ch.penta.securebox.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.AppState;
import ch.penta.securebox.CookieStore;
import ch.penta.securebox.LayoutType;
import ch.penta.securebox.PrefsWrapper;
import ch.penta.securebox.R;
import ch.penta.securebox.ServerAccount;
import ch.penta.securebox.components.SnackbarHelper;
import ch.penta.securebox.components.service.ServiceBinder;
import ch.penta.securebox.filelist.DialogCallback;
import ch.penta.securebox.fragment.AccountInputFragment;
import ch.penta.securebox.fragment.AccountRequestDialog;
import ch.penta.securebox.fragment.AddAccountDialog;
import ch.penta.securebox.fragment.SSOFragment;
import ch.penta.securebox.fragment.ServerInputFragment;
import ch.penta.securebox.net.NetworkChangeReceiver;
import ch.penta.securebox.rmc.LoginController;
import ch.penta.securebox.util.AnalyticsEvents;
import ch.penta.securebox.util.DialogFactory;
import ch.penta.securebox.util.FileUtils;
import ch.penta.securebox.util.PathUtils;

import java.net.CookieHandler;
import java.util.HashMap;

import timber.log.Timber;

/**
 * Serves as LoginController's listener through onLoginResult, and as the dialog callback through
 * onResult and onConfirm.
 */
public class MainActivity extends AppCompatActivity implements LoginController.LoginListener, DialogCallback {

    /**
     * Created by startSession just before a login and dismissed in onLoginResult, which expects it
     * to exist.
     */
    public Dialog progressDialog;

    /**
     * Account of the login in progress. startSession sets it, and onLoginResult saves it as the
     * main account and publishes it in AppState on success.
     */
    private AccountProperties account;

    /**
     * Connectivity receiver bound to the logged-in account. It is replaced on each successful
     * login and unregistered in onDestroy.
     */
    private NetworkChangeReceiver networkReceiver;
    /**
     * Set by applyManagedConfig and never cleared here. Once it is true, startSession skips its
     * own AppState reset.
     */
    private boolean configApplied;
    /**
     * Keeps showMainFragment from adding the server input twice. It is cleared in onCreate and set
     * only when that input is shown.
     */
    private boolean loginFragmentShown;
    private boolean permissionRequested;
    /**
     * Set when the managed configuration applied last has started a session with its new account,
     * so showMainFragment shows the login form but does not start a second one in the same resume.
     */
    private boolean configSessionStarted;
    /**
     * Created and registered in onStart, then unregistered and nulled in onStop, so restriction
     * changes are handled only while the activity is started.
     */
    private BroadcastReceiver restrictionsReceiver;

    /**
     * Requests WRITE_EXTERNAL_STORAGE at runtime unless it is
     * already granted.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 2 is the value onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }

    /**
     * Reads back the string saveAccountPref writes under the same preference file and key. It
     * returns null when no account was saved, and each call builds a new AccountProperties from
     * the string.
     */
    private AccountProperties getMainAccount() {
        PrefsWrapper prefs = new PrefsWrapper(this, this.getSharedPreferences("WexfgearqSecureBox", MODE_PRIVATE));
        String serialized = prefs.getString("MAIN_ACCOUNT_PREF_KEY", null);
        return serialized == null ? null : new ServerAccount(serialized).toAccountProperties();
    }

    // Applies the managed configurations from the MDM console: adds an account
    // from them and stores the restriction flags in the app state.
    private void applyManagedConfig(Bundle config) {
        Timber.e("Applying %d managed configurations", config.size());
        // The reset runs on every call, that is on each resume and each restrictions broadcast,
        // before any configured value is written.
        AppState.getInstance().reset();
        configApplied = true;
        // Cleared here, and set again only if addAccountFromConfig starts a session during this
        // same call.
        configSessionStarted = false;

        // Absent string keys become empty, so a missing server makes addAccountFromConfig do
        // nothing.
        String account = config.getString("account", "");
        String server = config.getString("server", "");
        String password = config.getString("password", "");
        String enforceAuthentication = config.getString("enforce_authentication", "");
        // Absent boolean keys become false, so a restriction that is not configured is not
        // applied.
        boolean disableFavs = config.getBoolean("disable_favs", false);
        boolean disableShare = config.getBoolean("disable_share", false);
        boolean disableDownload = config.getBoolean("disable_download", false);
        boolean disableEdit = config.getBoolean("disable_edit", false);
        boolean disableOpenWith = config.getBoolean("disable_openwith", false);
        boolean enforceLock = config.getBoolean("enforce_lock", false);
        boolean sso = config.getBoolean("sso", false);

        // This may start a session through saveAccountAndOpen. That happens before the flags below
        // are stored, except enforce_lock, which that session checks.
        AppState.getInstance().enforceLock = enforceLock;
        addAccountFromConfig(account, password, server, sso);

        // Each restriction goes into the AppState field named on its line. For example,
        // disable_favs goes to disableFavorites and enforce_lock goes to enforceLock. Code reading
        // these fields relies on this mapping.
        AppState.getInstance().disableFavorites = disableFavs;
        AppState.getInstance().disableShare = disableShare;
        AppState.getInstance().disableDownload = disableDownload;
        AppState.getInstance().disableEdit = disableEdit;
        AppState.getInstance().disableOpenWith = disableOpenWith;
        // Same value as the early write above.
        AppState.getInstance().enforceLock = enforceLock;
        AppState.getInstance().enforceAuthentication = enforceAuthentication;
    }

    // When the MDM console enforces a lock, the app must have a passcode set;
    // otherwise a message is shown.
    private boolean ensurePasscodeLocked() {
        // IS_LOCKED in this preference file records whether a passcode is set; checkLockAndStart
        // reads the same flag. On false the message is shown and false is returned, so
        // startSession stops.
        PrefsWrapper prefs = new PrefsWrapper(this, this.getSharedPreferences("WEfewetgSecureBox", MODE_PRIVATE));
        boolean locked = prefs.getBoolean("IS_LOCKED", false);
        if (!locked) {
            SnackbarHelper.MessageBar.make(findViewById(android.R.id.content),
                0, getString(R.string.rmc_require_passcode)).show();
        }
        return locked;
    }

    /**
     * Runs from onResume after the configuration is applied. It copies IS_LOCKED into
     * AppState.locked. While the PIN screen opens with request code 0, the main fragment is not
     * shown in this call.
     */
    private void checkLockAndStart() {
        if (AppState.getInstance().lockCheckPending) {
            SharedPreferences prefs = new PrefsWrapper(this, this.getSharedPreferences("WEfewetgSecureBox", MODE_PRIVATE));
            AppState.getInstance().locked = prefs.getBoolean("IS_LOCKED", false);
            if (AppState.getInstance().locked) {
                // The next onPause, caused by the PIN screen, clears lockCheckPending instead of setting
                // it, so returning from that screen does not ask again.
                AppState.getInstance().expectedPause = true;
                startActivityForResult(EnterPinActivity.createIntent(this, false), 0);
            } else {
                showMainFragment();
            }
        } else {
            showMainFragment();
        }
    }

    private void loadScreenInfo() {
        // getScreenInfo's first three entries are stored as width, height and density, in that
        // order.
        String[] info = FileUtils.getScreenInfo(this);
        AppState.getInstance().screenWidth = info[0];
        AppState.getInstance().screenHeight = info[1];
        AppState.getInstance().screenDensity = info[2];
    }

    /**
     * Adds a configured account only when a server is given and it differs from the stored main
     * account's server. For example, if server A is stored and A is configured, nothing happens,
     * so later resumes do not log in again. An SSO account gets accounttype SSO and empty
     * ssocookies instead of a password, and its non-empty accounttype makes startSession log in
     * directly.
     */
    private void addAccountFromConfig(String account, String password, String server, boolean sso) {
        HashMap<String, String> mainAccount = getMainAccount();
        if (!PathUtils.isNullOrEmpty(server)) {
            if (mainAccount == null || !mainAccount.get("server").equals(server)) {
                AccountProperties properties = new AccountProperties();
                properties.put("account", account);
                properties.put("server", server);
                if (sso) {
                    properties.put("accounttype", "SSO");
                    properties.put("ssocookies", "");
                } else {
                    properties.put("password", password);
                }
                ServerAccount serverAccount = new ServerAccount(properties);
                // These fixed values apply to every account added from the managed configuration.
                serverAccount.setIsAdmin("0");
                serverAccount.setOs("TONIDO_CLOUD");
                saveAccountAndOpen(serverAccount);
                configSessionStarted = true;
            }
        }
    }

    /**
     * Shows the login form of the stored account and logs in with it,
     * or shows the server input when no account is stored.
     */
    private void showMainFragment() {
        // Only the server-input branch sets loginFragmentShown. The stored-account branch adds a
        // new form, and unless configSessionStarted is set it starts a session, each time it runs.
        if (loginFragmentShown) return;
        AccountProperties mainAccount = getMainAccount();
        if (mainAccount != null) {
            // A second read of the preferences, used only to fill the form fields.
            HashMap<String, String> stored = getMainAccount();
            FragmentManager manager = this.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.fragment_container,
                AccountInputFragment.newInstance(stored.get("server"), stored.get("account"), stored.get("password")));
            // commitAllowingStateLoss lets the transaction go through even after the activity
            // state was saved. The cost is that the change may be missing after a restore.
            transaction.commitAllowingStateLoss();
            if (configSessionStarted) return;
            this.startSession(mainAccount);
        } else {
            FragmentManager manager = this.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.fragment_container, ServerInputFragment.newInstance());
            transaction.addToBackStack(ServerInputFragment.class.getName());
            transaction.commitAllowingStateLoss();
            loginFragmentShown = true;
        }
    }

    private void checkPlayServices() {
        try {
            // Updates the security provider through Google Play services. A repairable failure
            // shows the resolution dialog with request code 9001, or the error text if the user
            // cannot resolve it. An unavailable Play services is only logged, so startup goes on.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
            int result = googleApi.isGooglePlayServicesAvailable(this);
            if (googleApi.isUserResolvableError(result)) {
                googleApi.showErrorDialogFragment(this, result, 9001);
            } else {
                SnackbarHelper.MessageBar.make(findViewById(android.R.id.content),
                        3, googleApi.getErrorString(result)).show();
            }
        } catch (GooglePlayServicesNotAvailableException e) {
            Timber.e("Google Play Services not available : %s", e.getMessage());
        }
    }

    // Currently shows nothing.
    private void showMessage(String message) {
    }

    @Override
    public void onResult(int msgKey, String server) {
        // msgKey is a string resource id. When server is non-null it fills the string's format
        // argument, for example a message naming the server it failed on.
        String message;

        if (server == null) {
            message = getString(msgKey);
        } else {
            message = getString(msgKey, server);
        }

        SnackbarHelper.MessageBar.make(findViewById(android.R.id.content), 3, message).show();
    }

    @Override
    public void onConfirm(String server, String user, boolean adminApproval) {
        // Opens the same add-account dialog, with the same tag, that startSession uses.
        new AddAccountDialog(adminApproval, user, server).show(this.getSupportFragmentManager(), "AddAccountDCACodeFragment");
    }

    @Override
    public void onLoginResult(boolean success, LoginController controller, boolean silent) {
        // The dialog from startSession is dismissed on both outcomes.
        progressDialog.dismiss();
        if (success) {
            Timber.e("Login succeeded");
            // Makes the pause caused by opening ServerActivity clear lockCheckPending, so coming back
            // here does not ask for the PIN.
            AppState.getInstance().expectedPause = true;
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Any receiver from an earlier login is unregistered before the new one is created, so
            // only one stays registered.
            if (networkReceiver != null) {
                this.unregisterReceiver(networkReceiver);
            }
            // The account that just logged in becomes the main account, so the next getMainAccount
            // and the next resume use it.
            saveAccountPref(new ServerAccount(account));
            AppState.getInstance().hostName = account.get("server");
            // currentAccount is the same map as account, so the displayname and email taken from
            // the controller's profile also land in this activity's account.
            AppState.getInstance().currentAccount = account;
            AppState.getInstance().currentAccount.put("displayname", controller.profile.get("displayname"));
            AppState.getInstance().currentAccount.put("email", controller.profile.get("email"));
            AppState.getInstance().useAltServer = false;
            networkReceiver = new NetworkChangeReceiver(this, account);
            this.registerReceiver(networkReceiver, filter);
            Intent intent = new Intent(this, ServerActivity.class);
            startActivity(intent);
        } else {
            Timber.e("Login failed.");
            // An expired SSO session leads back to the SSO page for a fresh login.
            if (controller.ssoFailed) {
                SnackbarHelper.MessageBar.make(findViewById(android.R.id.content),
                        3, getString(R.string.sso_login_expired)).show();
                showSsoFragment(controller.ssoServerUrl);
                return;
            }
            // A silent failure is only logged. Otherwise the controller's non-empty error text
            // replaces the generic message, and the stored account's form is added again when one
            // exists.
            if (!silent) {
                String loginFailedMsg = getString(R.string.inv_account_msg);
                if (controller.errorMessage != null && !controller.errorMessage.isEmpty()) {
                    loginFailedMsg = controller.errorMessage;
                }
                SnackbarHelper.MessageBar.make(findViewById(android.R.id.content),
                        3, loginFailedMsg).show();
                HashMap<String, String> stored = getMainAccount();
                if (stored != null) {
                    FragmentManager manager = this.getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.add(R.id.fragment_container,
                            AccountInputFragment.newInstance(stored.get("server"), stored.get("account"), stored.get("password")));
                    transaction.commitAllowingStateLoss();
                }
            }
        }
    }

    public void saveAccountAndOpen(ServerAccount serverAccount) {
        // The account is saved before the session starts. The roots URI of this package's
        // documents provider, whose authority is the package name plus .documents, is notified so
        // observers of those roots see the change.
        saveAccountPref(serverAccount);
        ContentResolver resolver = this.getContentResolver();
        Uri rootsUri = DocumentsContract.buildRootsUri(this.getPackageName() + ".documents");
        resolver.notifyChange(rootsUri, null);
        startSession(serverAccount.toAccountProperties());
    }

    public void openLocalBrowser() {
        AnalyticsEvents.logEvent("browse_local");
        // startSession sets localBrowsing back to false.
        AppState.getInstance().localBrowsing = true;
        Intent intent = new Intent(this, ServerActivity.class);
        startActivity(intent);
    }

    public void startSession(AccountProperties account) {
        this.account = account;
        // With a managed configuration, the reset already ran in applyManagedConfig, so the flags
        // written there are kept.
        if (!configApplied) {
            AppState.getInstance().reset();
        }
        // enforceLock holds enforce_lock. When it is set, the session stops here unless a
        // passcode exists.
        if (AppState.getInstance().enforceLock) {
            if (!ensurePasscodeLocked()) return;
        }
        AppState.getInstance().localBrowsing = false;
        AppState.getInstance().accountName = account.get("account");

        String password = this.account.get("password");
        String deviceCodeToken = this.account.get("devicecodetoken");
        String adminApprovalValue = this.account.get("adminapproval");
        String accountType = this.account.get("accounttype");

        // When password, devicecodetoken and accounttype are all empty, the add-account dialog is
        // shown instead of a login. An example is a configured non-SSO account with an empty
        // password.
        if (PathUtils.isNullOrEmpty(password) && PathUtils.isNullOrEmpty(deviceCodeToken) && PathUtils.isNullOrEmpty(accountType)) {
            // Any non-empty adminapproval value counts as true, including "0".
            boolean adminApproval = !(adminApprovalValue == null || adminApprovalValue.isEmpty());
            String host = this.account.get("server");
            String user = this.account.get("account");
            new AddAccountDialog(adminApproval, user, host).show(this.getSupportFragmentManager(), "AddAccountDCACodeFragment");
        } else {
            // The login answer arrives in onLoginResult, which dismisses this dialog.
            progressDialog = DialogFactory.instance.showProgressDialog(this);
            LoginController controller = new LoginController(this);
            controller.listener = this;
            controller.login(this.account);
        }
    }

    public void saveAccountPref(ServerAccount serverAccount) {
        PrefsWrapper prefs = new PrefsWrapper(this, this.getSharedPreferences("WexfgearqSecureBox", MODE_PRIVATE));
        // Overwrites the single stored main account, which getMainAccount reads from the same file
        // and key.
        prefs.edit().putString("MAIN_ACCOUNT_PREF_KEY", serverAccount.serialize()).apply();
    }

    public void showDcaInputDialog(String server) {
        new AccountRequestDialog(server, this).show(this.getSupportFragmentManager(), "AddAccountDCAInputFragment");
    }

    public void showSsoFragment(String url) {
        FragmentManager manager = this.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.fragment_container, SSOFragment.newInstance(url));
        // Placed on the back stack, so back removes it and returns to the screen below.
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = this.getSupportFragmentManager();
        // Back never leaves this screen from here. With one or no entries, the server input is
        // added again instead of calling super.
        if (manager.getBackStackEntryCount() > 1) {
            manager.popBackStack();
        } else {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.fragment_container, ServerInputFragment.newInstance());
            transaction.addToBackStack(ServerInputFragment.class.getName());
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_view);
        ButterKnife.bind(this);
        checkPlayServices();
        AppState.getInstance().packageName = getApplicationContext().getPackageName();
        AppState.getInstance().layoutType = getResources().getBoolean(R.bool.isTablet) ? LayoutType.TABLET_LAYOUT : LayoutType.PHONE_LAYOUT;
        Timber.e("Starting... %s", AppState.getInstance().packageName);
        // Set on every creation, so the first resume asks for the PIN when IS_LOCKED is true.
        AppState.getInstance().lockCheckPending = true;
        loadScreenInfo();
        loginFragmentShown = false;
        // All HTTP cookies go through the shared CookieStore's manager, whose store onResume
        // empties.
        CookieHandler.setDefault(CookieStore.getInstance().cookieManager);
        ServiceBinder.instance.init(this);
        requestStoragePermission();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (networkReceiver != null) {
            this.unregisterReceiver(networkReceiver);
        }
    }

    @Override
    public void onPause() {
        // expectedPause marks a pause caused by this app's own navigation. It clears lockCheckPending once
        // and is consumed. Any other pause sets lockCheckPending, so the next resume asks for the PIN.
        if (AppState.getInstance().expectedPause) {
            AppState.getInstance().lockCheckPending = false;
            AppState.getInstance().expectedPause = false;
        } else {
            AppState.getInstance().lockCheckPending = true;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as on a cancelled request, is handled the same as a denial.
        if (requestCode == 2 && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            showMessage(getString(R.string.main_activity_dialog_request_storage_permission_settings_message));
        }
    }

    @Override
    public void onResume() {
        // Order matters here. Cookies are cleared and the configuration is applied before
        // checkLockAndStart, so a session started from the configuration and configSessionStarted
        // are in place before showMainFragment runs.
        super.onResume();
        CookieStore.getInstance().cookieManager.getCookieStore().removeAll();
        RestrictionsManager manager = (RestrictionsManager) this.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle restrictions = manager.getApplicationRestrictions();
        applyManagedConfig(restrictions);
        // Turns off HTTP keep-alive for HttpURLConnection in this process.
        System.setProperty("http.keepAlive", "false");
        // Lets other code reach this activity through AppState.
        AppState.getInstance().mainActivity = this;
        checkLockAndStart();
        // Repeats the storage permission request when one is pending.
        if (permissionRequested) {
            permissionRequested = false;
            requestStoragePermission();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A restrictions change while started runs applyManagedConfig again, which can start a
        // session for a newly configured server.
        restrictionsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RestrictionsManager manager = (RestrictionsManager) MainActivity.this.getSystemService(Context.RESTRICTIONS_SERVICE);
                Bundle restrictions = manager.getApplicationRestrictions();
                applyManagedConfig(restrictions);
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        this.registerReceiver(restrictionsReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (restrictionsReceiver != null) {
            this.unregisterReceiver(restrictionsReceiver);
            restrictionsReceiver = null;
        }
    }
}
