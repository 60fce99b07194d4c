/*
 * Fills each view field of ShareDisplayActivity from its layout ID in the constructor.
 * Utils.findRequiredViewAsType is given the field name in its message, for the error raised when a
 * view is missing or has another type. unbind resets nothing, so the activity keeps its view
 * references after it is called.
 */
package ch.penta.securebox.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ch.penta.securebox.R;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.textfield.TextInputLayout;

/**
 * ButterKnife.bind in the activity creates one instance per call. The activity's annotated fields
 * must stay non-private, because this class assigns them directly.
 */
public class ShareDisplayActivity_ViewBinding implements Unbinder {
  @UiThread
  public ShareDisplayActivity_ViewBinding(ShareDisplayActivity shareDisplayActivity, View view) {
    shareDisplayActivity.loader = Utils.findRequiredViewAsType(view, R.id.share_display_loader, "field 'loader'", ProgressBar.class);
    shareDisplayActivity.retryButton = Utils.findRequiredViewAsType(view, R.id.share_display_retry, "field 'retryButton'", Button.class);
    shareDisplayActivity.preparingLabel = Utils.findRequiredViewAsType(view, R.id.share_display_file_preparing, "field 'preparingLabel'", TextView.class);
    shareDisplayActivity.photoView = Utils.findRequiredViewAsType(view, R.id.share_display_photo_view, "field 'photoView'", PhotoView.class);
    shareDisplayActivity.fragmentContainer = Utils.findRequiredViewAsType(view, R.id.share_display_fragment_container, "field 'fragmentContainer'", FrameLayout.class);
    shareDisplayActivity.passwordInputContainer = Utils.findRequiredViewAsType(view, R.id.share_display_password_container, "field 'passwordInputContainer'", TextInputLayout.class);
    shareDisplayActivity.passwordInput = Utils.findRequiredViewAsType(view, R.id.share_display_password_input, "field 'passwordInput'", EditText.class);
    shareDisplayActivity.passwordOkButton = Utils.findRequiredViewAsType(view, R.id.share_display_password_button, "field 'passwordOkButton'", Button.class);
    shareDisplayActivity.fileIcon = Utils.findRequiredViewAsType(view, R.id.share_display_file_icon, "field 'fileIcon'", ImageView.class);
    shareDisplayActivity.fileName = Utils.findRequiredViewAsType(view, R.id.share_display_file_name, "field 'fileName'", TextView.class);
    shareDisplayActivity.fileSize = Utils.findRequiredViewAsType(view, R.id.share_display_file_size, "field 'fileSize'", TextView.class);
    shareDisplayActivity.downloadButton = Utils.findRequiredViewAsType(view, R.id.share_display_file_download, "field 'downloadButton'", Button.class);
    shareDisplayActivity.openWithButton = Utils.findRequiredViewAsType(view, R.id.share_display_file_open_with, "field 'openWithButton'", Button.class);
    shareDisplayActivity.toolbarOpenWithButton = Utils.findRequiredViewAsType(view, R.id.share_display_open_with_button, "field 'toolbarOpenWithButton'", ImageView.class);
    shareDisplayActivity.toolbarDownload = Utils.findRequiredViewAsType(view, R.id.share_display_download_button, "field 'toolbarDownload'", ImageView.class);
    shareDisplayActivity.toolbarClose = Utils.findRequiredViewAsType(view, R.id.share_display_close_button, "field 'toolbarClose'", ImageView.class);
    shareDisplayActivity.toolbarTitle = Utils.findRequiredViewAsType(view, R.id.share_display_title, "field 'toolbarTitle'", TextView.class);
  }

  /**
   * Neither the fields nor any listeners are cleared here, so calling it changes nothing.
   */
  @Override
  @CallSuper
  public void unbind() {
  }
}
