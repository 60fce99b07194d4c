/*
 * Binds PhotoViewerActivity's close button and title to their fields by view id. Butter Knife's
 * required-view lookup fails when either view is missing or of another type. unbind does nothing,
 * so the fields keep their views.
 */
package ch.penta.securebox.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ch.penta.securebox.R;

public class PhotoViewerActivity_ViewBinding implements Unbinder {

  @UiThread
  public PhotoViewerActivity_ViewBinding(PhotoViewerActivity activity, View view) {
    activity.closeButton = Utils.findRequiredViewAsType(view, R.id.photo_preview_close_button, "field 'closeButton'", ImageView.class);
    activity.toolbarTitle = Utils.findRequiredViewAsType(view, R.id.photo_preview_title, "field 'toolbarTitle'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}
