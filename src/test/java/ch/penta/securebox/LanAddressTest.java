/*
 * Puts an HTTPS relay with a freshly made self-signed certificate in front of the test server,
 * stores an account at the relay's address, then fakes a Wi-Fi connection to see the app switch to
 * the server's own address and, in the second test, back again. The redirect flag decides whether
 * the relay passes the root request through, which yields the move to the LAN address, or answers
 * it itself without a redirect. The second test reuses the first by setting thenOnLan before
 * calling it, so its steps run after the switch, inside the try block while the relay is still up.
 */
package ch.penta.securebox;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import ch.penta.securebox.activity.MainActivity;
import ch.penta.securebox.activity.ServerActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * J14: on Wi-Fi the app asks the server's public address for its root; the server sends it on to
 * its LAN address (plain http, so the https connection does not follow), and the app logs in there
 * and uses that address from then on. The public address is an https front (a relay with a
 * certificate made here) before the stand-in server, whose own address is the LAN address.
 */
public class LanAddressTest extends SessionTestBase {

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // A null stream, as getErrorStream gives when there is no body, reads as an empty array
        // instead of failing.
        for (int n; in != null && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Whether the server's root sends the app on to its LAN address, as on the server's own Wi-Fi. */
    private volatile boolean redirect = true;

    /** Runs once the app uses the LAN address, with the launched screen and the public address. */
    private java.util.function.BiConsumer<MainActivity, String> thenOnLan = (main, publicUrl) -> { };

    /** The public front passes each request to the server as it is, redirects included. */
    private void relay(HttpExchange ex) throws IOException {
        // With redirect off, the root gets an empty 200 from the relay itself, so the app sees no
        // redirect and keeps the public address.
        if (!redirect && ex.getRequestURI().getPath().equals("/")) {
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        HttpURLConnection to = (HttpURLConnection) new URL(server.url() + ex.getRequestURI()).openConnection();
        // Redirects are not followed here, so a Location header from the server travels back to
        // the app unchanged.
        to.setInstanceFollowRedirects(false);
        to.setRequestMethod(ex.getRequestMethod());
        for (String name : new String[]{"Cookie", "Content-Type"})
            if (ex.getRequestHeaders().containsKey(name)) to.setRequestProperty(name, ex.getRequestHeaders().getFirst(name));
        // Output is enabled only when there is a body, so bodiless requests such as GET go out as
        // they came.
        byte[] body = read(ex.getRequestBody());
        if (body.length > 0) {
            to.setDoOutput(true);
            to.getOutputStream().write(body);
        }
        int code = to.getResponseCode();
        for (String name : new String[]{"Location", "Set-Cookie", "Content-Type"})
            if (to.getHeaderField(name) != null) ex.getResponseHeaders().add(name, to.getHeaderField(name));
        // Statuses of 400 and above keep their body in the error stream, where getInputStream
        // would throw instead.
        byte[] reply = read(code >= 400 ? to.getErrorStream() : to.getInputStream());
        // A length of -1 tells HttpExchange that no body follows, which an empty reply needs.
        ex.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    private SSLContext certificate() throws Exception {
        File store = new File(temp.getRoot(), "front.p12");
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "front",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, "secret".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store feeds the trust managers, so a client using this context trusts the
        // certificate the relay serves.
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    @Test
    public void j14_onWifiTheAppLogsInAtTheLanAddressAndUsesIt() throws Exception {
        SSLContext tls = certificate();
        // Port 0 lets the system pick a free port, read back below for the public URL.
        HttpsServer front = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front.setHttpsConfigurator(new HttpsConfigurator(tls));
        front.createContext("/", this::relay);
        front.start();
        SSLSocketFactory usual = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Swapping the default socket factory makes HttpsURLConnection connections without a
        // factory of their own trust the relay; the finally block puts the usual one back so later
        // tests are unaffected.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            String publicUrl = "https://127.0.0.1:" + front.getAddress().getPort();
            AccountProperties alice = new AccountProperties();
            alice.put("account", "alice");
            alice.put("server", publicUrl);
            alice.put("password", "alice123");
            accountPrefs().edit().putString("MAIN_ACCOUNT_PREF_KEY", new ServerAccount(alice).serialize()).commit();
            MainActivity main = launch();
            started(main, ServerActivity.class);
            // Before any network change the session runs on the public address stored in the
            // account.
            assertEquals(publicUrl, AppState.getInstance().getActiveServerUrl());

            ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // Wi-Fi is set as the active network and announced with the connectivity broadcast,
            // after which the app must end up on the LAN address the root redirect points to.
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitFor("LAN address in use", () -> server.url().equals(AppState.getInstance().getActiveServerUrl()));
            thenOnLan.accept(main, publicUrl);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(usual);
            front.stop(0);
        }
    }

    @Test
    public void onAWifiWithoutRedirectThePublicAddressIsUsedAgain() throws Exception {
        thenOnLan = (main, publicUrl) -> {
            // Turning the redirect off before the next broadcast makes the relay's root answer
            // without a Location, and the app must fall back to the public address.
            redirect = false;
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitFor("public address in use", () -> publicUrl.equals(AppState.getInstance().getActiveServerUrl()));
        };
        j14_onWifiTheAppLogsInAtTheLanAddressAndUsesIt();
    }
}
