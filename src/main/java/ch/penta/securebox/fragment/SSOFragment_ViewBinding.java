/*
 * Assigns the SSO layout's WebView, loader and close button to SSOFragment's fields when
 * ButterKnife.bind runs; any missing id or mismatched view type makes the lookup throw.
 */
package ch.penta.securebox.fragment;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ch.penta.securebox.R;

public class SSOFragment_ViewBinding implements Unbinder {
    @UiThread
    public SSOFragment_ViewBinding(SSOFragment target, View source) {
        target.webView = Utils.findRequiredViewAsType(source, R.id.sso_webview, "field 'webView'", WebView.class);
        target.loader = Utils.findRequiredViewAsType(source, R.id.sso_loader, "field 'loader'", ProgressBar.class);
        target.closeButton =
                Utils.findRequiredViewAsType(source, R.id.sso_close_button, "field 'closeButton'", ImageView.class);
    }

    @Override
    public void unbind() {
    }
}
