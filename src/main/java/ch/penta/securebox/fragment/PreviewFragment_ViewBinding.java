/*
 * Assigns the preview layout's seven views to PreviewFragment's package-visible fields when
 * ButterKnife.bind runs in that fragment's onCreateView. Each lookup is required: if an id is
 * absent from the inflated layout or its view has another type, Utils.findRequiredViewAsType
 * throws, and the quoted field text names the field in the message.
 */
package ch.penta.securebox.fragment;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ch.penta.securebox.R;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class PreviewFragment_ViewBinding implements Unbinder {
    @UiThread
    public PreviewFragment_ViewBinding(PreviewFragment target, View source) {
        // The target fields are package-private so this class, in the same package, can assign
        // them directly; making them private would break binding.
        target.webView = Utils.findRequiredViewAsType(source, R.id.fragment_preview_webview,
                "field 'webView'", WebView.class);
        target.pdfView = Utils.findRequiredViewAsType(source,
                R.id.fragment_preview_pdfView, "field 'pdfView'", PDFView.class);
        target.loader = Utils.findRequiredViewAsType(source,
                R.id.fragment_preview_loader, "field 'loader'", ProgressBar.class);
        target.fabRight = Utils.findRequiredViewAsType(source,
                R.id.fragment_preview_fab_right, "field 'fabRight'", FloatingActionButton.class);
        target.fabLeft = Utils.findRequiredViewAsType(source,
                R.id.fragment_preview_fab_left, "field 'fabLeft'", FloatingActionButton.class);
        target.toolbarTitle = Utils.findRequiredViewAsType(source,
                R.id.fragment_preview_title, "field 'toolbarTitle'", TextView.class);
        target.closeButton = Utils.findRequiredViewAsType(source,
                R.id.fragment_preview_close_button, "field 'closeButton'", ImageView.class);
    }

    @Override
    public void unbind() {
    }
}
