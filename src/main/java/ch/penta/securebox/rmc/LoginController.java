/*
 * Drives a login against a server and reports the outcome through LoginListener. login chooses
 * either SSO (stored cookies plus an RMC registration call) or a loginguest POST; localLogin posts
 * to the local server instead. Every HttpRequestTask uses this object as its listener and carries
 * a tag in its message field, which onResult switches on. A login result of "1" goes on to
 * getsystemstatus, "2" answers a security question, "3" prompts for a two-factor code, and
 * anything else fails. The status reply fills AppState and the profile, then either reports
 * success or hands over to RemoteCommandHandler, whose onCommandsProcessed gives the final result.
 */
package ch.penta.securebox.rmc;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.AppState;
import ch.penta.securebox.CookieStore;
import ch.penta.securebox.HttpMethod;
import ch.penta.securebox.R;
import ch.penta.securebox.ResponseParser;
import ch.penta.securebox.net.HttpRequestTask;
import ch.penta.securebox.retrofit.response.GenericCommandResponse;
import ch.penta.securebox.util.AnalyticsEvents;
import ch.penta.securebox.util.DialogFactory;
import ch.penta.securebox.util.FileUtils;
import ch.penta.securebox.util.PathUtils;
import ch.penta.securebox.util.ServiceRequests;

import kotlin.Unit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.ByteArrayInputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.UUID;

import timber.log.Timber;

public class LoginController implements HttpRequestTask.ResultListener, RemoteCommandHandler.ProcessedListener {

    public interface LoginListener {
        void onLoginResult(boolean result, LoginController controller, boolean appLogin);
    }

    /**
     * Set together with ssoFailed when an SSO login fails, holding that profile's server.
     */
    public String ssoServerUrl;

    public boolean ssoFailed;

    // Client code to handle remote commands
    RemoteCommandHandler remoteClientHandler = null;
    /**
     * Receives (result, controller, appLogin); appLogin is true only when onCommandsProcessed
     * reports status true.
     */
    public LoginListener listener;
    /**
     * Read by the listener after a failure; set to "" for unexpected errors. Some failure paths
     * leave it unchanged.
     */
    public String errorMessage;
    /**
     * The most recent request; each new step replaces it.
     */
    private HttpRequestTask activeRequest;

    public AccountProperties profile;

    /**
     * User id saved by login and localLogin, and sent again with the two-factor code.
     */
    private String account;
    /**
     * The message of a result "3" login reply, sent back with the two-factor code.
     */
    private String token;

    private Context context;

    public LoginController(Context context){
        this.context = context;
    }

    /**
     * Returns Unit because it is passed as a Kotlin function to the security code dialog, where it
     * runs as the cancel action.
     */
    private Unit notifyFailure() {
        if (this.listener != null) {
            listener.onLoginResult(false, this,  false);
        }
        return Unit.INSTANCE;
    }

    /**
     * Adds the client identification parameters and returns the same task, so callers can chain
     * execute.
     */
    private HttpRequestTask addDeviceHeaders(HttpRequestTask httpRequestTask) {

        String deviceId = Settings.Secure.getString(AppState.getInstance().contentResolver, Settings.Secure.ANDROID_ID);
        // The ANDROID_ID hash fills the high 64 bits and the low bits are 0, so one device always
        // gets the same id; e.g. a hash of 1 gives "00000000-0000-0001-0000-000000000000", and a
        // hash of -1 sign-extends to "ffffffff-ffff-ffff-0000-000000000000".
        UUID uuid = new UUID(deviceId.hashCode(), 0);
        AppState.getInstance().remoteClientId = uuid.toString();
        httpRequestTask.addParam("remote_client_id", uuid.toString());
        httpRequestTask.addParam("remote_client_api_level", "4");

        String deviceDisplayName = "Android-" + Build.BRAND + "-" + Build.MODEL;
        Timber.e("RMC DISPLAYNAME = " + deviceDisplayName);
        httpRequestTask.addParam("remote_client_disp_name", deviceDisplayName);

        httpRequestTask.addParam("remote_client_os_type", "Android");
        // An exception here reports a failed login to the listener; the task is still returned to
        // the caller.
        try {
            httpRequestTask.addParam("remote_client_app_version", AppState.getInstance().appVersionCode);
        } catch (Exception e) {
            Timber.e("Exception " + e.toString());
            errorMessage = "";
            if (this.listener != null) {
                listener.onLoginResult(false, this,  false);
            }
        }
        httpRequestTask.addParam("remote_client_os_version", "" + Build.VERSION.RELEASE);

        return httpRequestTask;
    }

    /**
     * Asks the profile's server for its status; the tag sends the reply to the status branch of
     * onResult.
     */
    private void requestSystemStatus() {
        String serverUrl = profile.get("server");
        String url = serverUrl + "/core/getsystemstatus";
        activeRequest = new HttpRequestTask(url, HttpMethod.GET, LoginController.this);
        activeRequest.message = "GET_SYSTEM_STATUS_TAG";
        activeRequest.execute();
    }

    /**
     * Returns Unit because it is passed as the dialog's submit action. It sends userid, the
     * entered code and the saved token, plus device parameters.
     */
    private Unit submitTwoFactorCode(String twoFactorCode) {
            try {
            String serverUrl = profile.get("server");
            String url = serverUrl + "/core/2falogin";
            activeRequest = new HttpRequestTask(url, HttpMethod.POST, LoginController.this);
            activeRequest.message = "AUTH_2FA_TAG";
            activeRequest.addParam("userid", account);
            activeRequest.addParam("code", twoFactorCode);
            activeRequest.addParam("token", token);
            addDeviceHeaders(activeRequest).execute();
        } catch (Exception e) {
            Timber.e("Exception " + e.toString());
        }
        return Unit.INSTANCE;
    }

    /**
     * Answers the server's security question: the password is sent as the SHA-1 hex of the stored
     * password, the question is URL-encoded, and the answer comes from remoteans.
     */
    private void authenticateProfile(String question) {
        try {
            String serverUrl = profile.get("server");
            String url = serverUrl + "/core/authenticateprofile";
            activeRequest = new HttpRequestTask(url, HttpMethod.POST, LoginController.this);
            activeRequest.message = "AUTH_PROFILE_TAG";
            activeRequest.addParam("password", FileUtils.sha1Hex(profile.get("password")));
            activeRequest.addParam("secretqn", Uri.encode(question));
            activeRequest.addParam("secretans", profile.get("remoteans"));
            activeRequest.execute();

        } catch (Exception e) {
            Timber.e("Exception " + e.toString());
        }
    }

    private void loginSso(AccountProperties profile){

        AnalyticsEvents.logLogin("sso");
        String ssoCookies = profile.get("ssocookies");
        // The cookie string is split on ';', then each part is split once on '='; e.g. "a=1;
        // b=x=y" gives cookie "a" with value "1" and cookie "b" with value "x=y", with only the
        // key trimmed.
        String[] cookieList = ssoCookies.split(";");

        for(String cookies : cookieList){

            if(PathUtils.isNullOrEmpty(cookies)){
                continue;
            }

            String[] cookieValues = cookies.split("=");

            // Parts without a value are skipped; "b=" splits to a single element because trailing
            // empty strings are dropped.
            if(cookieValues.length < 2){
                continue;
            }

            String key = cookies.split("=", 2)[0].trim();
            String value = cookies.split("=", 2)[1];

            HttpCookie cookie = new HttpCookie(key, value);
            // Version 0 cookies on path "/" are sent with every request to that server.
            cookie.setVersion(0);
            cookie.setPath("/");

            try {
                // Stored in the shared cookie store under the server's URI; a malformed server URI
                // is only logged, and the loop continues.
                CookieStore.getInstance().cookieManager.getCookieStore().add(new URI(profile.get("server")), cookie);
            } catch (URISyntaxException e) {
                Timber.e(e.getMessage());
            }
        }

        // The result of this registration call decides the SSO outcome; no loginguest request is
        // made on this path.
        ServiceRequests.registerClientForRmc2(profile.get("server"), profile.get("ssocookies"), profile.get("account"), new Callback<GenericCommandResponse>() {
            @Override
            public void onFailure(Call<GenericCommandResponse> call, Throwable t) {
                Timber.e("SSO login failed : %s", t.getMessage());
                ssoFailed = true;
                ssoServerUrl = profile.get("server");
                listener.onLoginResult(false,LoginController.this,  false);
            }

            @Override
            public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response) {
                if(response.code() == 404){
                    // server not have the new api
                    errorMessage = context.getString(R.string.sso_server_incompatible);
                    if (listener != null) {
                        listener.onLoginResult(false, LoginController.this,  false);
                    }

                } else if(response.isSuccessful() || response.code() == 307){
                    // success
                    if(response.code() == 307 ||
                            response.body().getCommand().getType().equals("AuthenticationFailed") ||
                            response.body().getCommand().getType().equals("Authentication Failed")){

                        ssoFailed = true;
                        ssoServerUrl = profile.get("server");
                        listener.onLoginResult(false, LoginController.this,  false);
                    } else {
                        requestSystemStatus();
                    }
                }else {
                    // unknown error
                    Timber.e("SSO login failed : %s", response.errorBody() == null ? "" : response.errorBody().toString());
                    ssoFailed = true;
                    ssoServerUrl = profile.get("server");
                    listener.onLoginResult(false,LoginController.this,  false);
                }

            }
        });



    }


    private void promptTwoFactor() {


        // Submitting calls submitTwoFactorCode; cancelling calls notifyFailure.
        DialogFactory.instance.showSecurityCodeInput(context,this::submitTwoFactorCode,this::notifyFailure);


    }

    /**
     * Logs in against AppState.localServerUrl. It always returns true, so the outcome arrives only
     * through the listener.
     */
    public boolean localLogin(AccountProperties profile) {

        Timber.e("Logging in...");
        this.profile = profile;
        try {
            boolean isProfileLogin = true;
            // A missing local server URL reports failure to the listener.
            if (AppState.getInstance().localServerUrl == null) {
                errorMessage = "";
                if (this.listener != null) {
                    listener.onLoginResult(false, this, false);
                }
            }
            String url = AppState.getInstance().localServerUrl + "/core/loginprofile"; // profile login
            // Only "0" selects a user login with userid and URL-encoded password; any other value,
            // or none, keeps the profile login with a SHA-1 password.
            if ("0".equalsIgnoreCase(profile.get("isadmin"))) {
                url = AppState.getInstance().localServerUrl + "/core/loginguest"; // user login
                isProfileLogin = false;
            }

            activeRequest = new HttpRequestTask(url, HttpMethod.POST, LoginController.this);
            activeRequest.message = "LOCAL_LOGIN_COMMAND_TAG";

            account = profile.get("account");
            if (isProfileLogin) {
                activeRequest.addParam("profile", profile.get("account"));
                activeRequest.addParam("password", FileUtils.sha1Hex(profile.get("password")));
            } else {
                activeRequest.addParam("userid", account);
                activeRequest.addParam("password", Uri.encode(profile.get("password")));
            }

            activeRequest.addParam("safemode", "0"); // 0 == no
            activeRequest.addParam("autologin", "0"); // 0 == no

            activeRequest.execute();
        } catch (Exception e) {
            Timber.e("Exception " + e.toString());
            errorMessage = "";
            if (this.listener != null) {
                listener.onLoginResult(false, this, false);
            }

            return true;
        }
        return true;
    }

    public void login(AccountProperties profile) {

        this.profile = profile;

        // this is an important paramater to determine whether its a sso login or not
        String serverAccountType = profile.get("accounttype");

        // Only an account type of exactly "SSO" takes the cookie path.
        if(!PathUtils.isNullOrEmpty(serverAccountType) && serverAccountType.equals("SSO")){
            loginSso(profile);
            return;
        }

        // no sso , login the regular way
        try {

            account = profile.get("account");

            String serverUrl = profile.get("server");
            String url = serverUrl + "/core/loginguest";
            activeRequest = new HttpRequestTask(url, HttpMethod.POST, LoginController.this);
            activeRequest.message = "LOGIN_COMMAND_TAG";

            activeRequest.addParam("userid", profile.get("account"));

            // A non-empty device code token replaces the password entirely.
            if(!PathUtils.isNullOrEmpty(profile.get("devicecodetoken"))){
                // a device code token is sent instead of the password
                AnalyticsEvents.logLogin("dca");
                activeRequest.addParam("dsc", profile.get("devicecodetoken"));
            }else{
                AnalyticsEvents.logLogin("password");
                activeRequest.addParam("password", Uri.encode(profile.get("password")));
            }

            activeRequest.addParam("safemode", "0"); // 0 == no
            activeRequest.addParam("autologin", "0"); // 0 == no
            addDeviceHeaders(activeRequest).execute();

        } catch (Exception e) {
            Timber.e("Exception " + e.toString());
            errorMessage = "";
            if (this.listener != null) {
                listener.onLoginResult(false,this,  false);
            }
        }
    }

    @Override
    public void onResult(boolean result, HttpRequestTask task) {
        if (result) {
            if (task.message.equalsIgnoreCase("LOCAL_LOGIN_COMMAND_TAG") || task.message.equalsIgnoreCase("LOGIN_COMMAND_TAG")) {
                ResponseParser parser = new ResponseParser();
                try {
                    parser.parse(new ByteArrayInputStream(task.responseBody.toByteArray()), "command");
                    AccountProperties command = parser.results.get(0);
                    // Result "1" is success, "2" means a security question, "3" means a two-factor
                    // code is needed, and any other value fails with the server's message.
                    if (command.get("result").equalsIgnoreCase("1")) {
                        if (task.message.equalsIgnoreCase("LOCAL_LOGIN_COMMAND_TAG")) {
                            // Only a successful local login switches the app to the alternate
                            // server.
                            AppState.getInstance().useAltServer = true;
                        }

                        // Without a listener, the chain stops here and no status request is sent.
                        if (this.listener != null) {
                            requestSystemStatus();
                        }

                    } else {
                        if (command.get("result").equalsIgnoreCase("2")) {
                            // When a stored answer exists, the question in the reply's message is
                            // answered without asking the user.
                            if (!PathUtils.isNullOrEmpty(profile.get("remoteans"))) { // if
                                // stored
                                // answer
                                // exists
                                authenticateProfile(command.get("message"));
                            } else {
                                Timber.e("Remote answer for question required : " + command.get("message"));
                                errorMessage = "Remote answer for question [" + command.get("message") + "] needed!";
                                if (this.listener != null) {
                                    listener.onLoginResult(false, this, false);
                                }
                            }
                        } else {
                            if (command.get("result").equalsIgnoreCase("3")) {
                                // The message carries the token that submitTwoFactorCode must send
                                // back.
                                token = command.get("message");
                                promptTwoFactor();
                            } else {
                                errorMessage = command.get("message");
                                if (this.listener != null) {
                                    listener.onLoginResult(false,this,  false);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Timber.e("LoginHandler: Unknown Response for Tag: " + task.message + " Exception " + e.toString());
                    if (this.listener != null) {
                        listener.onLoginResult(false, this, false);
                    }
                }
            }
            if (task.message.equalsIgnoreCase("AUTH_PROFILE_TAG")) {
                ResponseParser parser = new ResponseParser();
                try {
                    parser.parse(new ByteArrayInputStream(task.responseBody.toByteArray()), "command");

                    if (parser.results.get(0).get("result").equalsIgnoreCase("1")) {
                        if (this.listener != null) {

                            requestSystemStatus();
                        }
                    } else {
                        errorMessage = "Incorrect code supplied!";
                        if (this.listener != null) {
                            listener.onLoginResult(false, this,  false);
                        }
                    }
                } catch (Exception e) {
                    Timber.e("Unknown Response. Exception " + e.toString());
                    if (this.listener != null) {
                        listener.onLoginResult(false, this, false);
                    }
                }
            }

            if (task.message.equalsIgnoreCase("AUTH_2FA_TAG")) {
                ResponseParser parser = new ResponseParser();
                try {
                    Timber.e(task.responseBody.toString());
                    parser.parse(new ByteArrayInputStream(task.responseBody.toByteArray()), "command");

                    if (parser.results.get(0).get("result").equalsIgnoreCase("1")) {
                        if (this.listener != null) {
                            requestSystemStatus();
                        }
                    } else {
                        // The listener is cast to Context to show the toast, so on this path it
                        // must be one.
                        Toast.makeText((Context) this.listener, ((Context) this.listener).getString(R.string.incorrect_2fa_code), Toast.LENGTH_SHORT).show();
                        // A wrong code shows the dialog again instead of failing the login.
                        promptTwoFactor();
                    }
                } catch (Exception e) {
                    Timber.e("Unknown Response. Exception " + e.toString());
                    if (this.listener != null) {
                        listener.onLoginResult(false, this, false);
                    }
                }
            }

            if (task.message.equalsIgnoreCase("GET_SYSTEM_STATUS_TAG")) {
                ResponseParser parser = new ResponseParser();
                String command = "status";

                try {
                    // Status replies are parsed from "status" elements rather than "command".
                    parser.parse(new ByteArrayInputStream(task.responseBody.toByteArray()), command);
                    ArrayList<AccountProperties> statusList = parser.results;

                    // A missing needsupdate is stored as "0".
                    if (statusList.get(0).get("needsupdate") != null) {
                        AppState.getInstance().serverNeedsUpdate = statusList.get(0).get("needsupdate");
                    } else {
                        AppState.getInstance().serverNeedsUpdate = "0";
                    }

                    AppState.getInstance().serverAppVersion = statusList.get(0).get("appversion");
                    profile.put("displayname", statusList.get(0).get("displayname"));
                    profile.put("email", statusList.get(0).get("email"));
                    // When the server reports rmclevel, the result is deferred:
                    // RemoteCommandHandler fetches commands and answers through
                    // onCommandsProcessed. Otherwise success is reported at once.
                    if (statusList.get(0).get("rmclevel") != null) { // RMC


                        AppState.getInstance().rmcEnabled = true;
                        remoteClientHandler = new RemoteCommandHandler(context, profile, LoginController.this);
                        remoteClientHandler.fetchCommands();

                    } else {

                        AppState.getInstance().rmcEnabled = false;
                        this.listener.onLoginResult(true, this,  false);
                    }
                    // These are assigned after the listener may already have been told of success
                    // above, so a listener reading them synchronously sees the earlier values.
                    AppState.getInstance().teamFolderName = statusList.get(0).get("teamfoldername");
                    AppState.getInstance().teamFolderAccount = statusList.get(0).get("teamfolderaccount");
                    AppState.getInstance().networkFolderName = statusList.get(0).get("networkfoldername");

                } catch (Exception e) {

                    Timber.e("Unknown Response. Exception " + e.toString());
                    if (this.listener != null) {
                        listener.onLoginResult(false, this, false);
                    }
                }
            }

        } else {
            Timber.e("Server connection failed");
            errorMessage = context.getString(R.string.failed_contacting_server);
            if (this.listener != null) {
                listener.onLoginResult(false, this, false);
            }
        }

    }

    @Override
    public void onCommandsProcessed(boolean status) {
        // status false reports success with appLogin false; status true reports result false with
        // appLogin true.
        if (!status) {
            if (this.listener != null) {
                listener.onLoginResult(true, this, false);
            }
        } else {
            if (this.listener != null) {
                listener.onLoginResult(false, this,  true);
            }
        }
    }
}
