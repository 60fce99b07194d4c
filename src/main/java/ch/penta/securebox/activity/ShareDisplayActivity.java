/*
 * Opens a share link carried in the launching intent's data URI and shows what it points to.
 * parseShareUrl splits the link into a base URL, a file path and the secure, public and upload
 * flags, then loadContent picks the password prompt, the embedded file list or a file-info
 * request. A successful password login stores the returned session cookies for the base URL,
 * clears secureMode and moves on to the list or the file info. File info leads to a download and
 * preview for pdf and txt, an image loaded through Glide, or a panel with name, size and buttons.
 * Download callbacks from PathListener branch on publicMode and openWithPending, and picker
 * results are handed to TransferManager as uploads to the chosen target.
 */
package ch.penta.securebox.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import ch.penta.securebox.AppState;
import ch.penta.securebox.CookieStore;
import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.R;
import ch.penta.securebox.fragment.FileListViewFragment;
import ch.penta.securebox.fragment.PreviewFragment;
import ch.penta.securebox.filelist.PathListener;
import ch.penta.securebox.retrofit.model.Entry;
import ch.penta.securebox.retrofit.response.FileInfoResponse;
import ch.penta.securebox.retrofit.response.GenericCommandResponse;
import ch.penta.securebox.util.FileUtils;
import ch.penta.securebox.util.ServiceRequests;
import ch.penta.securebox.util.TransferManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import timber.log.Timber;

/**
 * Parsed link state lives in plain fields set by parseShareUrl and read by every later request.
 * All view fields are filled by ButterKnife.bind in onCreate, so none may be touched before that
 * call.
 */
public class ShareDisplayActivity extends AppCompatActivity implements PathListener {
    @BindView(R.id.share_display_loader)
    ProgressBar loader;
    @BindView(R.id.share_display_retry)
    Button retryButton;

    @BindView(R.id.share_display_file_preparing)
    TextView preparingLabel;
    @BindView(R.id.share_display_photo_view)
    PhotoView photoView;

    @BindView(R.id.share_display_fragment_container)
    FrameLayout fragmentContainer;
    @BindView(R.id.share_display_password_container)
    TextInputLayout passwordInputContainer;
    @BindView(R.id.share_display_password_input)
    EditText passwordInput;
    @BindView(R.id.share_display_password_button)
    Button passwordOkButton;

    @BindView(R.id.share_display_file_icon)
    ImageView fileIcon;
    @BindView(R.id.share_display_file_name)
    TextView fileName;
    @BindView(R.id.share_display_file_size)
    TextView fileSize;
    @BindView(R.id.share_display_file_download)
    Button downloadButton;
    @BindView(R.id.share_display_file_open_with)
    Button openWithButton;

    @BindView(R.id.share_display_open_with_button)
    ImageView toolbarOpenWithButton;
    @BindView(R.id.share_display_download_button)
    ImageView toolbarDownload;
    @BindView(R.id.share_display_close_button)
    public ImageView toolbarClose;
    @BindView(R.id.share_display_title)
    public TextView toolbarTitle;

    /**
     * Full share link rebuilt from the intent URI, fragment included; loginWithPassword reads its
     * query and fragment again.
     */
    private URL url;
    /**
     * Set by a secure=1 pair and cleared after a successful login, so a later loadContent no
     * longer prompts.
     */
    private boolean secureMode;
    /**
     * Set for both mode=public and mode=upload; it selects the file list, switches the download
     * callbacks to queue handling and makes the close button do nothing.
     */
    private boolean publicMode;
    private boolean uploadMode;
    /**
     * Records whether parseShareUrl succeeded, so a retry parses the link again only when it
     * failed before.
     */
    private boolean linkParsed;
    /**
     * Tells onDownloadFinished to hand the file to FileUtils.openFile instead of showing a
     * PreviewFragment.
     */
    private boolean openWithPending;
    private String baseUrl;
    private String filePath;
    /**
     * Set by onUploadSourceChosen before a picker opens and read when the picker result arrives in
     * onActivityResult.
     */
    private String uploadTarget;
    /**
     * Stays null until fetchFileInfo gets a response; the download and open-with handlers pass it
     * on as it is.
     */
    private Entry entry;

    /**
     * Created on the first picker result and never cleared in this class, so gallery selections
     * pile up across results.
     */
    public Stack<String> pendingUploads;


    /**
     * Bound to retryButton, which shows after a failed parse in onCreate or a failed
     * fetchFileInfo; in the second case linkParsed is already true and only the loading restarts.
     */
    private void onRetryClick(View v) {
        // A link that could not be parsed is parsed again, and nothing loads until it parses.
        if (!linkParsed && !(linkParsed = parseShareUrl(getIntent().getData()))) {
            return;
        }
        retryButton.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
        loadContent();
    }

    /**
     * Hides the keyboard opened by the password prompt before going back.
     */
    private void onCloseClick(View v) {
        if(!publicMode) {
            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
            super.onBackPressed();
        }
    }

    /**
     * The flag makes the finished download open in another app rather than in a preview. This
     * activity is passed as the listener for the download.
     */
    private void onOpenWithClick(View v) {
        Toast.makeText(this, getString(R.string.preparing_msg), Toast.LENGTH_LONG).show();
        openWithPending = true;
        FileUtils.downloadEntryFile(this, baseUrl, entry,  this);
    }

    private void onDownloadClick(View v) {
        TransferManager.downloadEntry(this, baseUrl, entry, this);
    }

    /**
     * Secure is checked first, so a protected public link asks for the password before any list
     * appears.
     */
    private void loadContent() {
        if(secureMode) {
            showPasswordPrompt();
        } else if(publicMode) {
            showFileList();
        } else {
            fetchFileInfo();
        }
    }

    private void bindToolbarListeners() {
        toolbarClose.setOnClickListener((v) -> { onCloseClick(v); });
        toolbarOpenWithButton.setOnClickListener((v) -> { onOpenWithClick(v); });
        toolbarDownload.setOnClickListener((v) -> { onDownloadClick(v); });
    }

    private void setFileViewsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        fileIcon.setVisibility(visibility);
        fileName.setVisibility(visibility);
        fileSize.setVisibility(visibility);
        downloadButton.setVisibility(visibility);
        openWithButton.setVisibility(visibility);
    }

    private void loginWithPassword() {
        // Drops the secure=1 pair so the login call gets only the share parameters, e.g.
        // a=b&secure=1 becomes a=b. Public links also need the fragment, which is appended back
        // after a #.
        String query = url.getQuery().replace("&secure=1", "").replace("secure=1", "");
        if(publicMode)
            query = query + "#" + url.getRef();

        ServiceRequests.loginProtectedShare2(baseUrl, query, passwordInput.getText().toString(), filePath, new Callback<GenericCommandResponse>() {
            @Override
            public void onFailure(Call<GenericCommandResponse> call, Throwable t) {
                // t is null when onResponse forwards an unsuccessful HTTP reply, so it is logged
                // only when present.
                if(t != null)
                    Timber.e("LoginProtectedShare FAILED : %s", t.getMessage());
                // Brings back the prompt that submitPassword hid and forces the keyboard up, so
                // the user can type again at once.
                loader.setVisibility(View.GONE);
                passwordInputContainer.setVisibility(View.VISIBLE);
                passwordOkButton.setVisibility(View.VISIBLE);
                passwordInput.clearComposingText();
                passwordInput.requestFocus();

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                Snackbar snackbar = Snackbar.make(getWindow().findViewById(android.R.id.content), R.string.login_failure, Snackbar.LENGTH_LONG);
                snackbar.setAction("OK", (v) -> { });
                snackbar.setActionTextColor(Color.RED);
                snackbar.show();
            }

            @Override
            public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response) {
                if(response.isSuccessful() && response.body() != null) {
                    // A command result of 0 counts as a rejected password and gets the same prompt
                    // and message as a transport failure.
                    if (response.body().getCommand().getResult() == 0) {
                        loader.setVisibility(View.GONE);
                        passwordInputContainer.setVisibility(View.VISIBLE);
                        passwordOkButton.setVisibility(View.VISIBLE);
                        passwordInput.clearComposingText();
                        passwordInput.requestFocus();

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                        Snackbar snackbar = Snackbar.make(getWindow().findViewById(android.R.id.content), R.string.login_failure, Snackbar.LENGTH_LONG);
                        snackbar.setAction("OK", (v) -> { });
                        snackbar.setActionTextColor(Color.RED);
                        snackbar.show();
                    } else {
                        // Clearing the flag lets a later loadContent, e.g. from retry, skip the
                        // prompt.
                        secureMode = false;

                        // keep the session cookies of the unlocked share
                        List<String> cookies = response.headers().values("Set-Cookie");
                        // Each header is cut at the first semicolon to drop its attributes, then
                        // split at the first = into name and value; e.g. sid=abc=1; Path=/ gives
                        // name sid and value abc=1. Cookies whose value is deleted are skipped.
                        for (String cs : cookies) {
                            cs = cs.split(";")[0];
                            String name = cs.split("=")[0];
                            String value = cs.split("=", 2)[1];
                            if (value.equals("deleted"))
                                continue;
                            HttpCookie cookie = new HttpCookie(name, value);
                            // Version 0 makes HttpCookie treat the cookie as an original
                            // Netscape-style cookie, matching the bare name=value pair kept above.
                            cookie.setVersion(0);
                            try {
                                // Stored under baseUrl in the cookie store held by the CookieStore
                                // singleton.
                                CookieStore.getInstance().cookieManager.getCookieStore().add(new URI(baseUrl), cookie);
                            } catch (URISyntaxException e) {
                                Timber.e(e.getMessage());
                            }
                        }

                        if (publicMode)
                            showFileList();
                        else
                            fetchFileInfo();
                    }
                } else {
                    Timber.e("LoginProtectedShare FAILED");
                    // A null throwable sends HTTP errors and empty bodies down the same path as a
                    // transport failure.
                    onFailure(call, null);
                }
            }
        });
    }

    /**
     * Empty input only shows a message and leaves the prompt open. Otherwise the prompt is hidden
     * behind the loader until the login callback shows either the prompt or the content.
     */
    private void submitPassword() {
        if(passwordInput.getText().length() == 0) {
            Snackbar snackbar = Snackbar.make(getWindow().findViewById(android.R.id.content), R.string.share_display_empty_password_toast, Snackbar.LENGTH_LONG);
            snackbar.setAction("OK", (v) -> { });
            snackbar.setActionTextColor(Color.RED);
            snackbar.show();
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
            loader.setVisibility(View.VISIBLE);
            passwordInputContainer.setVisibility(View.GONE);
            passwordOkButton.setVisibility(View.GONE);
            loginWithPassword();
        }
    }

    private void showFileList() {
        // This runs from network callbacks, so the guard skips fragment work once the activity is
        // going away. commitAllowingStateLoss lets the commit go through even after state was
        // saved.
        if(isFinishing() || isDestroyed())
            return;
        loader.setVisibility(View.GONE);
        fragmentContainer.setVisibility(View.VISIBLE);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment is added, not replaced, and tagged with its class name.
        ft.add(fragmentContainer.getId(), FileListViewFragment.newInstance(baseUrl, filePath, uploadMode), FileListViewFragment.class.getName());
        ft.commitAllowingStateLoss();
    }

    /**
     * Reached for files that are neither pdf nor txt nor images; the two buttons get their
     * handlers here.
     */
    private void showFileDetails() {
        loader.setVisibility(View.GONE);
        setFileViewsVisible(true);
        fileName.setText(entry.getName());
        fileSize.setText(entry.getSize());
        downloadButton.setOnClickListener((v) -> { onFileDownloadClick(v); });
        openWithButton.setOnClickListener((v) -> { onFileOpenWithClick(v); });
    }

    private void showImagePreview() {
        // Asks the server for a rendered image no larger than 3840x2160, with the path fully
        // encoded, e.g. /a b.jpg becomes %2Fa%20b.jpg.
        String url = baseUrl + "/core/getfsslideimage?redirect=1&name=" +
                Uri.encode(filePath) +
                "&width=3840&height=2160";
        photoView.setVisibility(View.VISIBLE);
        RequestBuilder<Drawable> request = Glide.with(this).load(url);
        request.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                Snackbar snackbar = Snackbar.make(getWindow().findViewById(android.R.id.content), R.string.share_display_image_download_fail, Snackbar.LENGTH_LONG);
                snackbar.setAction("OK", (v) -> { });
                snackbar.setActionTextColor(Color.RED);
                snackbar.show();
                // Returning false leaves Glide's own handling of the failed load in place.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                loader.setVisibility(View.GONE);
                // Returning false lets Glide still set the drawable on photoView; only the loader
                // is hidden here.
                return false;
            }
        });
        request.into(photoView);
    }

    private void showPasswordPrompt() {
        loader.setVisibility(View.GONE);
        passwordInputContainer.setVisibility(View.VISIBLE);
        passwordOkButton.setVisibility(View.VISIBLE);
        passwordInput.requestFocus();
        // The editor and button listeners are attached each time the prompt is shown, and both
        // lead to submitPassword.
        passwordInput.setOnEditorActionListener((v, actionId, event) -> { return onPasswordEditorAction(v, actionId, event); });

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        passwordOkButton.setOnClickListener((v) -> { onPasswordOkClick(v); });
    }

    private boolean parseShareUrl(Uri shareUrl) {
        try {
            url = new URL(shareUrl.getSchemeSpecificPart()+(shareUrl.getFragment() == null ? "" : "#"+shareUrl.getFragment()));
        } catch (MalformedURLException e) {
            Timber.e("Malformed share URL");
            return false;
        }
        baseUrl = url.getProtocol() + "://" + url.getAuthority();

        // The host is published to AppState before the query is checked, so it is set even when
        // the method returns false.
        AppState.getInstance().hostName = baseUrl;

        // A link without a query names no share.
        if (url.getQuery() == null)
            return false;
        // Pairs without a value are skipped. Only the text between the first and second = is taken
        // as the value, e.g. path=a=b yields a.
        String[] queryParts = url.getQuery().split("&");
        for(String part : queryParts) {
            String[] kv = part.split("=");
            if(kv.length < 2)
                continue;

            String name = part.split("=")[0];
            String value = part.split("=")[1];

            if(name.equals("secure") && value.equals("1"))
                secureMode = true;

            if(name.equals("mode")) {
                if(value.equals("public")) {
                    publicMode = true;

                    // Public and upload links take the file path from the text after the first #;
                    // a link without a fragment fails the whole parse.
                    String[] bits = url.toString().split("#");
                    if(bits.length < 2)
                        return false;
                    filePath = url.toString().split("#")[1];
                    // Every expl-tabl. in the path is removed, e.g. expl-tabl./docs becomes /docs.
                    filePath = filePath.replace("expl-tabl.", "");
                } else if(value.equals("upload")) {
                    publicMode = true;
                    uploadMode = true;

                    String[] bits = url.toString().split("#");
                    if(bits.length < 2)
                        return false;
                    filePath = url.toString().split("#")[1];
                }
            }

            // Pairs are handled in order, so whichever of path or mode comes last in the query
            // decides filePath.
            if(name.equals("path"))
                filePath = value;
        }
        // Success only means the link has a usable query; filePath may still be null and no flag
        // need be set.
        return true;
    }

    private void fetchFileInfo() {
        // Loads the metadata for filePath, and its callback decides how the file is shown.
        ServiceRequests.fileInfo2(baseUrl, filePath, new Callback<FileInfoResponse>() {
            @Override
            public void onFailure(Call<FileInfoResponse> call, Throwable t) {
                if(t != null)
                    Timber.e(t.getMessage());

                loader.setVisibility(View.GONE);
                // The retry button leads back to loadContent through onRetryClick.
                retryButton.setVisibility(View.VISIBLE);

                Snackbar snackbar = Snackbar.make(getWindow().findViewById(android.R.id.content), R.string.share_display_fileinfo_fail, Snackbar.LENGTH_LONG);
                snackbar.setAction("OK", (v) -> { });
                snackbar.setActionTextColor(Color.RED);
                snackbar.show();
            }

            @Override
            public void onResponse(Call<FileInfoResponse> call, Response<FileInfoResponse> response) {
                if(!response.isSuccessful() || response.body() == null) {
                    onFailure(call, null);
                    return;
                }
                entry = response.body().getEntry();
                // The entry passed to downloads and to the preview carries the path from the link.
                entry.setPath(filePath);

                toolbarTitle.setText(entry.getName());

                // The toolbar download and open-with actions appear only for image and document
                // types.
                if (entry != null && (FileUtils.isImageExtension(entry.getExt()) || FileUtils.isDocumentType(entry.getExt()))) {
                    toolbarOpenWithButton.setVisibility(View.VISIBLE);
                    toolbarDownload.setVisibility(View.VISIBLE);
                }

                // Comparison is exact, so e.g. PDF falls to the later branches. Clearing
                // openWithPending makes onDownloadFinished show the PreviewFragment.
                if(entry.getExt().equals("pdf") || entry.getExt().equals("txt")) {
                    openWithPending = false;
                    FileUtils.downloadEntryFile(ShareDisplayActivity.this, baseUrl, entry,  ShareDisplayActivity.this);
                } else if(FileUtils.isImageExtension(entry.getExt())) {
                    showImagePreview();
                } else {
                    showFileDetails();
                }
            }
        });
    }

    private void onFileDownloadClick(View v) {
        TransferManager.downloadEntry(this, baseUrl, entry, this);
    }
    /**
     * Hides the details panel and shows the loader and preparing label until onDownloadFinished
     * restores them.
     */
    private void onFileOpenWithClick(View v) {
        loader.setVisibility(View.VISIBLE);
        preparingLabel.setVisibility(View.VISIBLE);
        setFileViewsVisible(false);
        openWithPending = true;
        FileUtils.downloadEntryFile(this, baseUrl, entry, this);
    }

    /**
     * Submits for any editor action, whatever actionId is, and returning true consumes the event.
     */
    private boolean onPasswordEditorAction(TextView v, int actionId, KeyEvent event) {
        submitPassword();
        return true;
    }

    private void onPasswordOkClick(View v) {
        submitPassword();
    }

    @Override
    public void onDownloadFinished(String path) {
        // Public-mode downloads come from the file list and run as a queue. Each finished file
        // pops the next entry from TransferManager.downloadStack and starts it, until the stack is
        // empty or the download was cancelled.
        if(publicMode) {
            if(TransferManager.isDownloadCancelled())
                return;

            TransferManager.showDownloadNotification(this);
            if(!TransferManager.downloadStack.isEmpty())
                TransferManager.startDownload(this, baseUrl, TransferManager.downloadStack.pop(), this);
        } else if(openWithPending) {
            // Restores the views hidden by onFileOpenWithClick; for image and document types they
            // are left as they are.
            if(!FileUtils.isDocumentType(entry.getExt()) && !FileUtils.isImageExtension(entry.getExt())) {
                loader.setVisibility(View.GONE);
                preparingLabel.setVisibility(View.GONE);
                setFileViewsVisible(true);
            }

            // Builds the property map that FileUtils.openFile receives, pointing at the downloaded
            // local path, not the share path.
            AccountProperties item = new AccountProperties();
            item.put("name", entry.getName());
            item.put("path", path);
            item.put("ext", entry.getExt());
            FileUtils.openFile(item, this);
        } else {
            // With no open-with request this is the pdf or txt download started by fetchFileInfo.
            showPreview(path, entry);
        }
    }

    @Override
    public void onDownloadFailed(String path)
    {
        Timber.e("Download file failed for file %s", path);
        // A cancelled public download gets no notification. Outside open-with, a failed preview
        // download is only logged.
        if(publicMode && !TransferManager.isDownloadCancelled()) {
            TransferManager.showDownloadFailedNotification(this);
        } else if(openWithPending) {
            Snackbar snackbar = Snackbar.make(getWindow().findViewById(android.R.id.content), R.string.failed_open_with, Snackbar.LENGTH_LONG);
            snackbar.setAction("OK", (v) -> {
            });
            snackbar.setActionTextColor(Color.RED);
            snackbar.show();
        }
    }

    public void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        // The result comes back in onActivityResult, where any request code other than 58 takes
        // the URI branch.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // request code 59: system picker, 58: gallery selection
        startActivityForResult(Intent.createChooser(intent, this.getString(R.string.share_display_upload_picker)), 59);
    }

    public void openImageGallery() {
        Intent intent = new Intent(this, CustomGalleryActivity.class);
        Bundle b = new Bundle();
        // Mode 1 picks images and mode 2 in openVideoGallery picks videos; both use request code
        // 58 and return a string list under RESULT_DATA.
        b.putInt("SELECT_MODE", 1);
        b.putBoolean("IS_STARTED_FOR_RESULT", true);
        intent.putExtras(b);
        startActivityForResult(intent, 58);
    }

    public void openVideoGallery() {
        Intent intent = new Intent(this, CustomGalleryActivity.class);
        Bundle b = new Bundle();
        b.putInt("SELECT_MODE", 2);
        b.putBoolean("IS_STARTED_FOR_RESULT", true);
        intent.putExtras(b);
        startActivityForResult(intent, 58);
    }

    public void onUploadSourceChosen(int source, String type) {
        // The target must be kept because the picker's result arrives later in onActivityResult. A
        // source other than 0 to 2 opens nothing but still sets the target.
        uploadTarget = type;

        switch(source) {
            case 0:
                openImageGallery();
                break;
            case 1:
                openVideoGallery();
                break;
            case 2:
                openFilePicker();
                break;
        }
    }

    public void showPreview(String originPath, Entry entry) {
        // Adds the preview on top of the container and to the back stack, so going back removes
        // the preview first. It uses the same guard and state-loss commit as showFileList.
        if(isFinishing() || isDestroyed())
            return;
        loader.setVisibility(View.GONE);
        fragmentContainer.setVisibility(View.VISIBLE);

        AccountProperties item = FileUtils.entryToFileItem(entry);
        String ext = entry.getExt();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(fragmentContainer.getId(), PreviewFragment.newInstance(item, ext, false, originPath), PreviewFragment.class.getName());
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A cancelled picker returns before anything is created or uploaded.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if(pendingUploads == null)
            pendingUploads = new Stack<>();

        // Gallery results are pushed onto the shared pendingUploads stack, and the whole stack is
        // handed to the upload.
        if(requestCode == 58) {
            ArrayList<String> result = data.getStringArrayListExtra("RESULT_DATA");
            pendingUploads.addAll(result);
            TransferManager.uploadFiles(this, baseUrl, uploadTarget, pendingUploads);
        } else {
            // The system picker returns a single URI in getData or several in ClipData. They pass
            // through FileUtils.copyUrisToCache, and its result is uploaded.
            ArrayList<Uri> result = new ArrayList<>();
            if (data.getData() != null) {
                result.add(data.getData());
            } else if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    result.add(data.getClipData().getItemAt(i).getUri());
                }
            }

            TransferManager.uploadFiles(this, baseUrl, uploadTarget, FileUtils.copyUrisToCache(result, this));
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_display_activity_layout);
        // Every view field is null until bind runs, so it must come before any listener or
        // visibility call.
        ButterKnife.bind(this);

        retryButton.setOnClickListener((v) -> { onRetryClick(v); });

        Intent intent = getIntent();
        Uri uri = intent.getData();
        // The assignment keeps the parse result for onRetryClick. A failed parse shows retry
        // instead of loading anything.
        if(!(linkParsed = parseShareUrl(uri))) {
            retryButton.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
        }

        else loadContent();

        // Toolbar listeners are bound last, after loading has already been started.
        bindToolbarListeners();
    }
}
