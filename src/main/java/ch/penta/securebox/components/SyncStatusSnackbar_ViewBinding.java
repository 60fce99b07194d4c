/*
 * Binds each view field of SyncStatusSnackbar to its view in the inflated bar layout.
 * ButterKnife.bind(snackbar, content) in SyncStatusSnackbar.create finds this class by its name
 * convention and runs the constructor once, before any listener or update method reads a field.
 */
package ch.penta.securebox.components;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ch.penta.securebox.R;

public class SyncStatusSnackbar_ViewBinding implements Unbinder {
  @UiThread
  public SyncStatusSnackbar_ViewBinding(SyncStatusSnackbar target, View source) {
    // Each lookup searches source by id and checks the view's type. A missing id or a wrong type
    // throws an exception that names the field, rather than leaving the field null. After this
    // constructor returns, every bound field in the snackbar is non-null.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.offline_sync_snack_progressbar, "field 'progressBar'", ProgressBar.class);
    target.syncIcon = Utils.findRequiredViewAsType(source, R.id.offline_sync_snack_icon, "field 'syncIcon'", ImageView.class);
    target.statusTitle = Utils.findRequiredViewAsType(source, R.id.offline_sync_snack_status_title, "field 'statusTitle'", TextView.class);
    target.statusView = Utils.findRequiredViewAsType(source, R.id.offline_sync_snack_status, "field 'statusView'", ConstraintLayout.class);
    target.hideButton = Utils.findRequiredViewAsType(source, R.id.offline_sync_snack_status_hide, "field 'hideButton'", Button.class);
    target.currentOpTitle = Utils.findRequiredViewAsType(source, R.id.offline_sync_snack_status_current_op_title, "field 'currentOpTitle'", TextView.class);
    target.currentOpText = Utils.findRequiredViewAsType(source, R.id.offline_sync_snack_status_current_op, "field 'currentOpText'", TextView.class);
    target.progressTitle = Utils.findRequiredViewAsType(source, R.id.offline_sync_snack_status_progress_title, "field 'progressTitle'", TextView.class);
    target.progressText = Utils.findRequiredViewAsType(source, R.id.offline_sync_snack_status_progress, "field 'progressText'", TextView.class);
    target.progressSizeText = Utils.findRequiredViewAsType(source, R.id.offline_sync_snack_status_progress_size, "field 'progressSizeText'", TextView.class);
    target.issuesTitle = Utils.findRequiredViewAsType(source, R.id.offline_sync_snack_status_issues_title, "field 'issuesTitle'", TextView.class);
    target.issuesText = Utils.findRequiredViewAsType(source, R.id.offline_sync_snack_status_issues, "field 'issuesText'", TextView.class);
  }

  /**
   * Leaves the target's fields set and releases nothing.
   */
  @Override
  public void unbind() {
  }
}
