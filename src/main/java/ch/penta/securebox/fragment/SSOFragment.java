/*
 * Runs a single sign-on login in a WebView: it loads the server's SAML page for the URL from the
 * arguments and inspects that page's cookies each time a page finishes loading. Once the
 * login-user, login-seed and login-hash cookies are all present, they are packed into a
 * ServerAccount, handed to the host MainActivity, and the WebView is reset to a blank page.
 * serverUrl is read in onCreate so that onCreateView can start the load; an empty URL leaves the
 * WebView unloaded.
 */
package ch.penta.securebox.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import ch.penta.securebox.R;
import ch.penta.securebox.ServerAccount;
import ch.penta.securebox.activity.MainActivity;
import ch.penta.securebox.util.PathUtils;

public class SSOFragment extends Fragment {

    private static final String SERVER_URL_PARAM = "SERVER_URL_PARAM";

    /** Url to server that SSO will login with */
    private String serverUrl;

    @BindView(R.id.sso_webview) WebView webView;
    @BindView(R.id.sso_loader) ProgressBar loader;
    @BindView(R.id.sso_close_button) ImageView closeButton;


    /**
     * Creates a ServerAccount from the passed in url and cookies
     * @param serverUrl Url to server
     * @param cookies Server cookies with format:
     *              [name]=[value];[name]=[value];...
     * @return ServerAccount
     */
    private ServerAccount buildSsoSession(String serverUrl, String cookies) {
        // Splitting on ";" keeps any space after it, and each piece is re-appended with ";". So
        // "a=1; b=2" is stored as "a=1; b=2;". The username stays "SSO" unless a piece mentions
        // the login-user cookie; then everything after its first "=" is kept, so "x=jo=1" gives
        // "jo=1".
        String[] cookieArray = cookies.split(";");
        StringBuilder sb = new StringBuilder();
        String username = "SSO";

        for (String cookie : cookieArray) {
            if (cookie.contains("tonido-login-user")) {
                username = cookie.split("=", 2)[1];
            }
            sb.append(cookie)
                    .append(";");
        }

        // The account is marked as an SSO account and as the default, with the cookie string
        // standing in for credentials.
        ServerAccount account = new ServerAccount();
        account.setServer(serverUrl);
        account.setAccount(username);
        account.setSsoCookies(sb.toString());
        account.setOs("TONIDO_CLOUD");
        account.setAccountType("SSO");
        account.setIsDefault("1");

        return account;
    }

    /**
     * Loads the auth page
     * @param serverUrl Url to server
     */
    private void loadSsoPage(String serverUrl) {
        // onPageFinished fires for every page along the sign-on redirects, so the cookie check
        // runs after each one.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loader.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);

                // Cookies are read for the URL that just finished, so the three login cookies must
                // be set for that URL's domain.
                String cookies = CookieManager.getInstance().getCookie(url);
                // All three login cookies are needed before saving, and the null activity check
                // skips a detached fragment. The cast requires the host to be MainActivity.
                if (!PathUtils.isNullOrEmpty(cookies) && cookies.contains("tonido-login-user") &&
                        cookies.contains("tonido-login-seed") &&
                        cookies.contains("tonido-login-hash") && getActivity() != null) {
                    ((MainActivity)getActivity())
                            .saveAccountAndOpen(buildSsoSession(serverUrl, cookies));
                    // Reset the page
                    webView.loadUrl("about:blank");
                }

                super.onPageFinished(view, url);
            }
        });

        WebSettings webSettings = webView.getSettings();
        // The sign-on pages need JavaScript to run the login flow.
        webSettings.setJavaScriptEnabled(true);
        // The path is appended as given, so a server URL ending in a slash produces a double slash
        // before "auth".
        webView.loadUrl(serverUrl + "/auth/samlsso.php");
        // The loader stays visible until the first onPageFinished hides it and reveals the
        // WebView.
        loader.setVisibility(View.VISIBLE);
    }

    /**
     * Return to previous activity
     * @param view Close button
     */
    private void onCloseClicked(View view) {
        getActivity().onBackPressed();
    }

    /**
     * Initialise a new instance of this class with the passed in params
     * @param serverUrl url to server where sso will login
     * @return New instance
     */
    public static SSOFragment newInstance(String serverUrl) {
        SSOFragment fragment = new SSOFragment();
        Bundle args = new Bundle();
        args.putString(SERVER_URL_PARAM, serverUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Requires arguments from newInstance; getArguments() is not checked for null.
        serverUrl = getArguments().getString(SERVER_URL_PARAM);

        // Set up actionbar
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.sso_login_title);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_sso_layout, container, false);
        ButterKnife.bind(this, rootView);

        // The load starts from onCreateView because the WebView exists only after binding.
        if (!PathUtils.isNullOrEmpty(serverUrl)) {
            loadSsoPage(serverUrl);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        closeButton.setOnClickListener(v -> onCloseClicked(v));
    }
}
