/*
 * Shows offline sync status in a bottom bar: a title and icon, the current operation, progress
 * text and size, and any issues. create inflates the layout, binds the views, wires the tap and
 * hide listeners, and makes the bar indefinite and transparent. OfflineSyncManager then pushes
 * text through setCurrentOperation, updateProgress and addIssue, and ends with showFinalStatus,
 * which picks completed or aborted by whether any issue text was recorded. Tapping the content
 * toggles the detail section, and the hide button dismisses the bar and sets
 * AppState.syncStatusHidden.
 */
package ch.penta.securebox.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import ch.penta.securebox.AppState;
import ch.penta.securebox.R;
import ch.penta.securebox.util.PathUtils;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

public class SyncStatusSnackbar extends BaseTransientBottomBar<SyncStatusSnackbar> {

  /**
   * The view fields are package-private so ButterKnife.bind in create can fill them; before that
   * they are null, which the null checks in addIssue, updateProgress and setCurrentOperation allow
   * for.
   */
  @BindView(R.id.offline_sync_snack_status)
  ConstraintLayout statusView;
  @BindView(R.id.offline_sync_snack_status_hide)
  Button hideButton;
  @BindView(R.id.offline_sync_snack_icon)
  ImageView syncIcon;
  @BindView(R.id.offline_sync_snack_status_title)
  TextView statusTitle;
  @BindView(R.id.offline_sync_snack_status_current_op)
  TextView currentOpText;
  @BindView(R.id.offline_sync_snack_status_progress)
  TextView progressText;
  @BindView(R.id.offline_sync_snack_status_progress_size)
  TextView progressSizeText;
  @BindView(R.id.offline_sync_snack_status_issues)
  TextView issuesText;
  @BindView(R.id.offline_sync_snack_status_current_op_title)
  TextView currentOpTitle;
  @BindView(R.id.offline_sync_snack_status_progress_title)
  TextView progressTitle;
  @BindView(R.id.offline_sync_snack_status_issues_title)
  TextView issuesTitle;
  @BindView(R.id.offline_sync_snack_progressbar)
  ProgressBar progressBar;


  /**
   * Only GONE counts as collapsed, so any other visibility, including INVISIBLE, collapses the
   * section on the next tap.
   */
  private void onExpand(View v) {
    if (this.statusView.getVisibility() == View.GONE) {
      this.statusView.setVisibility(View.VISIBLE);
    } else {
      this.statusView.setVisibility(View.GONE);
    }
  }

  /**
   * syncStatusHidden keeps showSyncStatus from showing a new bar until startSync resets it.
   */
  private void onHideClicked(View v) {
    AppState.getInstance().syncStatusHidden = true;
    this.dismiss();
  }

  /**
   * These no-argument wrappers exist so addIssue and updateProgress can post them to runOnUiThread
   * as method references.
   */
  private void showIssues() {
    this.setIssuesVisible(true);
  }

  private void showProgress() {
    this.setProgressVisible(true);
  }

  /**
   * Private, so instances come only from create, which also binds the views.
   */
  private SyncStatusSnackbar(ViewGroup parent, View content, BaseTransientBottomBar.ContentViewCallback callback) {
    super(parent, content, callback);
  }

  public static SyncStatusSnackbar create(@NonNull ViewGroup parent) {
    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // Inflated with attachToRoot false because the superclass places the content inside its own
    // bar view.
    final View content = inflater.inflate(R.layout.offline_sync_snackbar, parent, false);
    final SyncSnackbarCallback callback = new SyncSnackbarCallback(content);
    final SyncStatusSnackbar snackbar = new SyncStatusSnackbar(parent, content, callback);
    // Binding must come before setClickListeners, which reads hideButton.
    ButterKnife.bind(snackbar, content);
    snackbar.setClickListeners(content);
    // LENGTH_INDEFINITE keeps the bar up until the hide button, the timer in showFinalStatus, or
    // startSync dismisses it.
    snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
    // Padding and background are cleared so only the inflated layout is drawn.
    snackbar.getView().setPadding(0, 0, 0, 0);
    snackbar.view.setBackgroundResource(R.color.transparent);
    return snackbar;
  }

  /**
   * The title and its text always change together, and GONE also frees their layout space.
   */
  private void setIssuesVisible(boolean visible) {
    int v = visible ? View.VISIBLE : View.GONE;
    this.issuesTitle.setVisibility(v);
    this.issuesText.setVisibility(v);
  }

  private void setProgressVisible(boolean visible) {
    int v = visible ? View.VISIBLE : View.GONE;
    this.progressTitle.setVisibility(v);
    this.progressText.setVisibility(v);
  }

  public void showFinalStatus() {
    // Only addIssue writes issuesText, so empty text means no issue arrived since create and the
    // sync counts as completed.
    boolean completed = PathUtils.isNullOrEmpty(this.issuesText.getText().toString());
    this.progressBar.setVisibility(View.GONE);
    if (completed) {
      this.statusTitle.setText(R.string.offline_files_status_completed);
      // The icon shrinks to zero over 300 ms, swaps drawables at the end, and grows back over 300
      // ms; setListener(null) keeps the second animation from firing this listener again.
      syncIcon.animate().scaleX(0f).scaleY(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          syncIcon.setImageDrawable(getContext().getDrawable(R.drawable.ic_complete));
          syncIcon.animate().scaleX(1f).scaleY(1f).setDuration(300).setListener(null).start();
        }
      }).start();
      // One-shot 3-second timer: the interval equals the total, so onTick has nothing to do.
      // onFinish acts on AppState.syncSnackbar as it stands at that moment, and only if that bar
      // is still shown.
      new CountDownTimer(3000, 3000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
          if (AppState.getInstance().syncSnackbar != null && AppState.getInstance().syncSnackbar.isShown()) {
            AppState.getInstance().syncSnackbar.dismiss();
          }
        }

      }.start();
    } else {
      // On the aborted path the bar stays on screen; only the icon changes to the error drawable.
      this.statusTitle.setText(R.string.offline_files_status_aborted);
      syncIcon.animate().scaleX(0f).scaleY(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          syncIcon.setImageDrawable(getContext().getDrawable(R.drawable.ic_error_red));
          syncIcon.animate().scaleX(1f).scaleY(1f).setDuration(300).setListener(null).start();
        }
      }).start();
    }
  }

  /**
   * The first issue reveals the issue rows; later ones are appended. Only the visibility change is
   * posted to the UI thread, and the text is set on the caller's thread. The context must be an
   * Activity.
   */
  public void addIssue(String issue) {
    if (this.issuesText != null) {
      if (PathUtils.isNullOrEmpty(this.issuesText.getText().toString())) {
        ((Activity) getContext()).runOnUiThread(this::showIssues);
        this.issuesText.setText(issue);
      } else {
        // Issues "A" then "B" give "A" and "B" on separate lines, joined by the platform line
        // separator.
        String curr = this.issuesText.getText() + java.lang.System.lineSeparator() + issue;
        this.issuesText.setText(curr);
      }
    }
  }

  public void updateProgress(String progress, String progressSize) {
    // The progress rows are revealed while progressText is still empty; if the first progress is
    // null, the text stays empty and later calls post showProgress again.
    if (this.progressText != null && PathUtils.isNullOrEmpty(this.progressText.getText().toString())) {
      ((Activity) getContext()).runOnUiThread(this::showProgress);
    }

    if (progress != null && this.progressText != null) {
      this.progressText.setText(progress);
    }
    if (progressSize != null && this.progressSizeText != null) {
      // The size row appears on the first non-null size and is never hidden again here.
      if (this.progressSizeText.getVisibility() == View.GONE) {
        this.progressSizeText.setVisibility(View.VISIBLE);
      }
      this.progressSizeText.setText(progressSize);
    }
  }

  public void setCurrentOperation(String currentOperation) {
    if (this.currentOpText != null) {
      this.currentOpText.setText(currentOperation);
    }
  }

  /**
   * Aliases: each forwards unchanged to setCurrentOperation, updateProgress or addIssue, with the
   * same null handling and threading.
   */
  public void setStatus(String status) { setCurrentOperation(status); }
  public void showStatus(String status) { setCurrentOperation(status); }
  public void showMessage(String message) { setCurrentOperation(message); }
  public void setProgress(String progress, String progressSize) { updateProgress(progress, progressSize); }
  public void showProgress(String progress, String progressSize) { updateProgress(progress, progressSize); }
  public void showProgressMessage(String progress, String progressSize) { updateProgress(progress, progressSize); }
  public void showSyncStatus(String progress, String progressSize) { updateProgress(progress, progressSize); }
  public void showError(String issue) { addIssue(issue); }
  public void showErrorMessage(String issue) { addIssue(issue); }
  public void showSyncError(String issue) { addIssue(issue); }

  private void setClickListeners(View content) {
    // Any tap on the content toggles the details; the hide button dismisses the bar and suppresses
    // later bars.
    content.setOnClickListener(v -> onExpand(v));
    this.hideButton.setOnClickListener(v -> onHideClicked(v));
  }

  /**
   * Fades the bar's content in and out while the bar slides.
   */
  private static class SyncSnackbarCallback implements BaseTransientBottomBar.ContentViewCallback {
    private final View content;

    SyncSnackbarCallback(View content) {
      this.content = content;
    }

    @Override
    public void animateContentIn(int delay, int duration) {
      // Alpha is set first so each fade starts from a known value even if an earlier fade was cut
      // short.
      content.setAlpha(0f);
      content.animate().alpha(1f).setDuration(duration).setStartDelay(delay).start();
    }

    @Override
    public void animateContentOut(int delay, int duration) {
      content.setAlpha(1f);
      content.animate().alpha(0f).setDuration(duration).setStartDelay(delay).start();
    }
  }
}
