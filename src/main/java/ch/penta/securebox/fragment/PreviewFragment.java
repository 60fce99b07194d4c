/*
 * Shows a stored file inside the fragment, choosing one of three viewers from the mime type or
 * extension string in the arguments. Text files go to a WebView with JavaScript off, and Word,
 * Excel and PowerPoint files go to a JavaScript page bundled in the app's assets. Everything else
 * goes to the PDF view. Arguments are read in onCreate, so fileType and localPath are already set
 * when onCreateView picks a viewer. For office files the whole file is base64-encoded into a data
 * URI and handed to the page through a JavaScript bridge. The page reports sheet names or a slide
 * count back to this fragment, its own SelectionCallback, which turns them into left and right
 * buttons that call goToPage in the page.
 */
package ch.penta.securebox.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.R;
import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.filelist.SelectionCallback;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import timber.log.Timber;

/**
 * Both sheet and slide navigation drive the same two floating buttons, so whichever callback
 * arrives last owns their click listeners.
 */
public class PreviewFragment extends Fragment implements SelectionCallback {

    /**
     * Bundle keys shared by newInstance, which writes them, and readArguments, which reads them
     * back; renaming one side breaks the other.
     */
    private static final String DATA_ENTRY_PARAM = "DATA_ENTRY_PARAM";
    private static final String FILE_TYPE_PARAM = "FILE_TYPE_PARAM";
    private static final String SHOW_MENU_PARAM = "SHOW_MENU_PARAM";
    private static final String LOCAL_PATH_PARAM = "LOCAL_PATH_PARAM";

    @BindView(R.id.fragment_preview_webview) WebView webView;
    @BindView(R.id.fragment_preview_pdfView) PDFView pdfView;
    @BindView(R.id.fragment_preview_loader) ProgressBar loader;
    @BindView(R.id.fragment_preview_fab_right) FloatingActionButton fabRight;
    @BindView(R.id.fragment_preview_fab_left) FloatingActionButton fabLeft;
    @BindView(R.id.fragment_preview_title) TextView toolbarTitle;
    @BindView(R.id.fragment_preview_close_button) ImageView closeButton;

    /** Path to local file  */
    private String localPath;
    /** Data entry of the file */
    private AccountProperties fileEntry;
    /** File mime type */
    private String fileType;
    /** Sheet Data for Excel file  */
    private List<String> sheetData;
    /** Index of the sheet being viewed  */
    private int sheetIndex = 0;
    /** Index of the slide being viewed  */
    private int slideIndex = 0;
    /** Whether the menu is shown  */
    private boolean showMenu;

    /**
     * Setup viewer for office type documents
     */
    private void showOfficeViewer() {
        // The WebView is made visible only in onPageFinished, so the loader is the only thing
        // shown while the page and the encoded document load.
        pdfView.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
        WebSettings webSettings = webView.getSettings();
        // The document reaches the page through the bridge, so the page needs no other local file.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // JavaScript must be on here because the viewer page pulls the document through the bridge
        // and reports sheets or slides back through it.
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loader.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        // Building the bridge calls buildDataUri, which reads and encodes the entire file on the
        // calling thread before the page starts loading. The page reaches these methods under the
        // name "Android", and passing this fragment as listener routes its reports to
        // onSelectionChanged and onCountChanged.
        webView.addJavascriptInterface(new JavascriptBridge(getActivity(), this, buildDataUri()),
                "Android");
        webView.loadUrl("file:///android_asset/viewer/index.html");
    }

    /**
     * Setup viewer for PDF documents
     */
    private void showPdfViewer() {
        // The PDF view reads straight from localPath, and this method changes no visibility
        // itself, unlike the two WebView viewers.
        PDFView.Configurator configurator = pdfView.fromFile(new File(localPath));
        configurator.enableSwipe(true);
        configurator.enableDoubletap(true);
        configurator.enableAnnotationRendering(true);
        configurator.enableAntialiasing(true);
        configurator.spacing(5);
        configurator.scrollHandle(new DefaultScrollHandle(getActivity()));
        configurator.load();
    }

    /**
     * Setup viewer for text files
     */
    private void showTextViewer() {
        // JavaScript stays off because the text file is shown directly and needs no bridge; the
        // URL is simply the file scheme prefix joined to the stored path.
        pdfView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setJavaScriptEnabled(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl("file:///" + localPath);
    }

    /**
     * Constructs a data uri using the filetype and base64 encoded data
     * @return Data Uri
     */
    private String buildDataUri() {
        // The buffer is sized from file.length() cast to int, so the whole file is held in memory
        // twice: once as bytes and once as base64 text.
        File file = new File(localPath);
        byte[] data = new byte[(int)file.length()];

        // On an IOException the error is only logged and the buffer is still encoded, keeping
        // whatever bytes were read, with zeros for the rest.
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.readFully(data);
        } catch (IOException e) {
            Timber.e("Failed to get data Uri : %s", e.getMessage());
        }

        // NO_WRAP keeps the base64 on one line, so the URI has no line breaks; every 3 input bytes
        // become 4 characters. An empty file yields an empty payload rather than a call to encode.
        String base64 = data.length > 0 ? Base64.encodeToString(data, Base64.NO_WRAP) : "";
        // fileType is inserted as stored, so an argument of "docx" gives "data:docx;base64,..."
        // rather than a full mime type.
        return "data:" + fileType + ";base64," + base64;
    }

    /**
     * Reads the fragment arguments
     */
    private void readArguments() {
        // When showMenu is false the path comes from its own argument; otherwise it is the entry's
        // "path" value. Any exception, such as missing arguments or a failed cast, is caught and a
        // generic snackbar is shown when the host is a ServerActivity. The fields it failed to set
        // stay null, yet onCreateView and onViewCreated use fileType and fileEntry.
        Bundle bundle = getArguments();

        try {
            fileEntry = (AccountProperties) bundle.getSerializable(DATA_ENTRY_PARAM);
            fileType = bundle.getString(FILE_TYPE_PARAM);
            showMenu = bundle.getBoolean(SHOW_MENU_PARAM);

            if (!showMenu) {
                localPath = bundle.getString(LOCAL_PATH_PARAM);
            } else {
                localPath = fileEntry.get("path");
            }
        } catch (Exception e) {
            if (getActivity() != null && getActivity() instanceof ServerActivity) {
                ((ServerActivity)getActivity()).showSnackbar(getString(R.string.generic_error), 1);
            }
        }
    }

    /**
     * Makes sheet navigation button visible. Shows right trigger as default
     * @param sheetData Sheet names
     */
    private void showSheetNavigation(List sheetData) {
        // A single sheet shows no button, and the left button is left untouched here.
        if (sheetData.size() > 1) {
            fabRight.show();
        }
    }

    /**
     * Scrolls to next sheet when next button is clicked
     * Hides right trigger when last sheet is reached
     * @param sheetData Sheet names
     * @param view Right trigger
     */
    private void onSheetNextClicked(List sheetData, View view) {
        // sheetIndex is zero-based but goToPage gets it plus one. With 3 sheets, a click from
        // index 0 sends goToPage(2); a second click reaches index 2, sends goToPage(3) and hides
        // the right button. Bounds are kept only by hiding the buttons at the ends.
        fabLeft.show();
        sheetIndex++;
        webView.evaluateJavascript("javascript:goToPage(" + (sheetIndex + 1) + ");", null);

        if (sheetIndex == sheetData.size() - 1) {
            fabRight.hide();
        }
    }

    /**
     * Goes to previous sheet when prev button is clicked
     * Hides left trigger when first sheet is reached
     * @param view Left trigger
     */
    private void onSheetPrevClicked(View view) {
        // Mirrors the next handler: from index 1 a click sends goToPage(1), reaches index 0 and
        // hides the left button.
        fabRight.show();
        sheetIndex--;
        webView.evaluateJavascript("javascript:goToPage(" + (sheetIndex + 1) + ");", null);

        if (sheetIndex == 0) {
            fabLeft.hide();
        }
    }

    /**
     * Makes slide navigation visible. Shows right trigger as default
     * @param count Slide count
     */
    private void showSlideNavigation(int count) {
        // A count of 0 or 1 shows no button.
        if (count > 1) {
            fabRight.show();
        }
    }

    /**
     * Goes to next slide when next button is clicked
     * Hides right trigger when last slide is reached
     * @param count Slide count
     * @param view Right trigger
     */
    private void onSlideNextClicked(int count, View view) {
        // Unlike sheets, slides send slideIndex itself to goToPage. With count 3, clicks send
        // goToPage(1) and then goToPage(2), and the right button hides once the index reaches 2.
        fabLeft.show();
        slideIndex++;
        webView.evaluateJavascript("javascript:goToPage(" + slideIndex + ");", null);

        if (slideIndex == count - 1) {
            fabRight.hide();
        }
    }

    /**
     * Goes to previous slide when prev button is clicked
     * Hides left trigger when first slide is reached
     * @param view Left trigger
     */
    private void onSlidePrevClicked(View view) {
        fabRight.show();
        slideIndex--;
        // Sends the decremented index unchanged, so returning to the first slide sends
        // goToPage(0).
        webView.evaluateJavascript("javascript:goToPage(" + slideIndex + ");", null);

        if (slideIndex == 0) {
            fabLeft.hide();
        }
    }

    /**
     * Return to previous activity
     * @param view Close button
     */
    private void onBackClicked(View view) {
        // Assumes the fragment is still attached; getActivity() is not checked for null.
        getActivity().onBackPressed();
    }

    /**
     * Initialise a new instance of this class with the passed in params
     * @param fileEntry File entry
     * @param fileType File mime type
     * @param showMenu Whether to show the menu
     * @param localPath Path to file
     * @return New instance
     */
    public static PreviewFragment newInstance(AccountProperties fileEntry,
                                              String fileType, boolean showMenu,
                                              @Nullable String localPath) {
        // localPath may be null; readArguments reads it only when showMenu is false.
        PreviewFragment fragment = new PreviewFragment();
        Bundle args = new Bundle();
        args.putSerializable(DATA_ENTRY_PARAM, fileEntry);
        args.putString(FILE_TYPE_PARAM, fileType);
        args.putBoolean(SHOW_MENU_PARAM, showMenu);
        args.putString(LOCAL_PATH_PARAM, localPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCountChanged(int count) {
        // Called by the bridge from the page, which is not the UI thread, so showing the button is
        // posted with runOnUiThread. The listeners are set directly on the calling thread. The
        // lambdas capture count, so later calls replace the listeners with the new bounds; counts
        // of zero or below are ignored.
        if (count > 0) {
            getActivity().runOnUiThread(() -> showSlideNavigation(count));
            fabRight.setOnClickListener(view -> onSlideNextClicked(count, view));
            fabLeft.setOnClickListener(view -> onSlidePrevClicked(view));
        }
    }

    @Override
    public void onSelectionChanged(@NonNull List<String> val) {
        // The list is captured by the click lambdas, so a later call replaces both the bounds and
        // the listeners. An empty list only updates the field.
        sheetData = val;
        if (!val.isEmpty()) {
            getActivity().runOnUiThread(() -> showSheetNavigation(val));
            fabRight.setOnClickListener(view -> onSheetNextClicked(val, view));
            fabLeft.setOnClickListener(view -> onSheetPrevClicked(view));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading arguments here rather than in onCreateView guarantees fileType and localPath are
        // set before a viewer is chosen.
        readArguments();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_preview_layout, container, false);
        ButterKnife.bind(this, rootView);
        // Accepts either a mime type or a bare extension, matching whatever form the caller passed
        // as fileType.
        boolean isTextFile = fileType.equals("text/plain") || fileType.equals("txt");
        boolean isOfficeFile =
            fileType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") ||
            fileType.equals("xlsx") ||
            fileType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation") ||
            fileType.equals("pptx") ||
            fileType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document") ||
            fileType.equals("docx");

        // Any type not matched as text or office, including an unknown one, falls through to the
        // PDF viewer.
        if (isTextFile) {
            showTextViewer();
        } else if(isOfficeFile) {
            showOfficeViewer();
        } else {
            showPdfViewer();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Restores the app bar that onViewCreated hid, so the two must stay paired.
        if (getActivity() instanceof ServerActivity) {
            ((ServerActivity)getActivity()).setAppBarVisible(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof ServerActivity) {
            ((ServerActivity)getActivity()).setAppBarVisible(false);
        }
        closeButton.setOnClickListener(v -> onBackClicked(v));
        // Needs fileEntry set by readArguments; the title is the entry's "name" value.
        toolbarTitle.setText(fileEntry.get("name"));
    }


    /**
     * WebView bridge for calling native android functions
     */
    public class JavascriptBridge {
        /** Activity context */
        private Context context;
        /** Data Uri of the file */
        private String contentUri;
        /** Callback for sheet and slide data */
        private SelectionCallback listener;

        /**
         * The data URI is computed once when the bridge is created and then returned unchanged on
         * every call.
         */
        public JavascriptBridge(Context context, SelectionCallback listener, String contentUri) {
            this.context = context;
            this.listener = listener;
            this.contentUri = contentUri;
        }

        /**
         * The page calls this to fetch the whole document as a data URI.
         */
        @JavascriptInterface
        public String getContentUri() {
            return contentUri;
        }

        /**
         * Called from javascript with the sheet names
         * @param values Names of all sheets
         */
        @JavascriptInterface
        public void setSheetData(String values) {
            List<String> list = new ArrayList<>();
            // The page sends sheet names joined by the literal "@0@" delimiter, so "A@0@B" becomes
            // [A, B]. Trailing empty pieces are dropped by split, so a string made only of
            // delimiters yields an empty list. The copy into an ArrayList makes the result
            // modifiable.
            list.addAll(Arrays.asList(values.split("@0@")));
            listener.onSelectionChanged(list);
        }

        /**
         * Called from javascript with the slide count
         * @param count Slide count
         */
        @JavascriptInterface
        public void setSlideData(int count) {
            // The count is passed on unchanged; range checking happens in onCountChanged.
            listener.onCountChanged(count);
        }

        @JavascriptInterface
        public void showToast(String toast) {
            // Lets the page show a short native toast using the activity context passed at
            // construction.
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }
    }

}
