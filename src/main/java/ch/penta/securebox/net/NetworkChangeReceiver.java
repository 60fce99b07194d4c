/*
 * Decides whether the app should use an alternate local server after a connectivity change. On
 * Wi-Fi it sends a GET to the account's server URL. onResult treats a 302 reply as being on the
 * local network: it derives a local base URL from the Location header and starts a local login.
 * onLoginResult turns useAltServer on when that login succeeds, while a mobile or other network
 * turns it off at once.
 */
package ch.penta.securebox.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ch.penta.securebox.HttpMethod;
import ch.penta.securebox.AppState;
import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.rmc.LoginController;

import javax.net.ssl.HttpsURLConnection;

import static timber.log.Timber.e;

public class NetworkChangeReceiver extends BroadcastReceiver implements
        HttpRequestTask.ResultListener, LoginController.LoginListener {

    private Context context;
    private AccountProperties settings;
    private HttpRequestTask task;
    private LoginController loginTask;
    /**
     * Local base URL taken from the last redirect; empty when the device is not on the local
     * network.
     */
    String localUrl;

    public NetworkChangeReceiver(Context context, AccountProperties settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public void onLoginResult(boolean result, LoginController connector, boolean success) {
        if (result) {
            e("Local Login succeeded");
            AppState.getInstance().localServerUrl = this.localUrl;
            AppState.getInstance().useAltServer = true;
        }
    }

    public void fetchFromServer() {
        String url = settings.get("server");
        task = new HttpRequestTask(url, HttpMethod.GET, this);
        task.execute();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        // With no active network nothing changes, so useAltServer keeps its previous value.
        if (mWifi != null){
            if (mWifi.getType() == ConnectivityManager.TYPE_WIFI){
                fetchFromServer();
            }
            else if (mWifi.getType() == ConnectivityManager.TYPE_MOBILE){
                e("Phone network Connected");
                AppState.getInstance().useAltServer = false;
            }
            else
            {
                e("No network available");
                AppState.getInstance().useAltServer = false;
            }
        }
    }

    @Override
    public void onResult(boolean success, HttpRequestTask connector) {
        try {
            localUrl = "";
            // Only a successful local login below turns the alternate server on again.
            AppState.getInstance().useAltServer = false;
            e("Network receiver: RC=" + connector.responseCode);
            // A Location ending in /ui/core/index.html is cut back to the part before that suffix.
            // A 302 without a Location header throws here and is only logged by the catch below.
            if (connector.responseCode == HttpsURLConnection.HTTP_MOVED_TEMP) //302
            {
                localUrl = connector.location.replace("/ui/core/index.html", "");
                e("Local URL=" + localUrl);
                if (localUrl.length() > 0) {
                    // localServerUrl is set before the login runs, but useAltServer stays false
                    // until onLoginResult reports success. The login uses the context given to the
                    // constructor.
                    AppState.getInstance().localServerUrl = this.localUrl;
                    loginTask = new LoginController(context);
                    loginTask.listener = this;
                    loginTask.localLogin(settings);
                    } else {
                    e("Not in local LAN");
                    AppState.getInstance().useAltServer = false;
                }
            }
        }
        catch (Exception e){
            e("Exception " + e.toString());
        }
    }

}
