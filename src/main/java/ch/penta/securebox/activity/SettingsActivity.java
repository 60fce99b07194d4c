/*
 * Shows and edits app settings: the PIN lock, document-provider integration, media sync, automatic
 * offline sync, Wi-Fi only, the default download folder, log export and the about links. onCreate
 * binds the views and then runs one setup method per section. Each setup reads the stored values
 * and sets the widgets before attaching listeners; the listeners then write changes back. The lock
 * and integration flags are read through PrefsWrapper from one preferences file. The other
 * settings use a second, plain preferences file and are mostly stored as the strings "1" and "0".
 * PIN actions run as EnterPinActivity requests whose results are handled in onActivityResult: 1
 * enables the lock, 2 disables it, and 3 checks the current PIN before 5 takes the new one.
 */
package ch.penta.securebox.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import ch.penta.securebox.AppState;
import ch.penta.securebox.PrefsWrapper;
import ch.penta.securebox.R;
import ch.penta.securebox.ServerAccount;
import ch.penta.securebox.components.SnackbarHelper;
import ch.penta.securebox.fragment.MediaSyncStatusDialog;
import ch.penta.securebox.fragment.MediaSyncTargetDialog;
import ch.penta.securebox.util.FileUtils;
import ch.penta.securebox.util.PathUtils;

import timber.log.Timber;

/**
 * Settings screen. It shares lock state with other screens through the AppState flags
 * lockCheckPending and expectedPause, set in onPause and read in onResume.
 */
public class SettingsActivity
    extends AppCompatActivity {
  /**
   * ButterKnife.bind in onCreate assigns every field below, so none may be used before that call.
   */
  @BindView(R.id.settings_close_button)ImageView closeButton;

  @BindView(R.id.settings_enable_lock_switch)Switch enableLockSwitch;

  /**
   * Change-PIN cell; setLockViewsVisible shows or hides it together with the three integration
   * views.
   */
  @BindView(R.id.settings_change_lock)FrameLayout changeLockCell;

  @BindView(R.id.settings_enable_integration)TextView enableIntegrationText;

  @BindView(R.id.settings_enable_integration_hint)TextView enableIntegrationHint;

  /**
   * Integration switch, backed by INTEGRATION_ALLOWED in the wrapped preferences, which defaults
   * to true.
   */
  @BindView(R.id.settings_enable_integration_switch)Switch enableIntegrationSwitch;

  /**
   * Media sync switch, backed by the string "1" or "0" stored under MEDIA_SYNC_ENABLED.
   */
  @BindView(R.id.settings_enable_media_sync_switch)Switch enableMediaSyncSwitch;

  @BindView(R.id.settings_media_sync_source)LinearLayout mediaSyncSourceCell;

  @BindView(R.id.settings_media_sync_source_hint)TextView mediaSyncSourceHint;

  @BindView(R.id.settings_media_sync_server)LinearLayout mediaSyncServerCell;

  @BindView(R.id.settings_media_sync_server_hint)TextView mediaSyncServerHint;

  @BindView(R.id.settings_media_sync_destination_folder)TextView mediaSyncDestinationText;

  @BindView(R.id.settings_media_sync_destination_folder_hint)TextView mediaSyncDestinationHint;

  /**
   * Status cell, the last of the five views that setMediaSyncViewsVisible toggles; a tap opens
   * MediaSyncStatusDialog.
   */
  @BindView(R.id.settings_media_sync_status)FrameLayout syncStatusCell;

  @BindView(R.id.settings_enable_auto_offline_sync_switch)Switch enableAutoOfflineSyncSwitch;

  @BindView(R.id.settings_enable_wifi_only_switch)Switch enableWifiOnlySwitch;

  @BindView(R.id.settings_default_download_path)LinearLayout downloadPathCell;

  @BindView(R.id.settings_default_download_path_hint)TextView downloadPathHint;

  /**
   * Shown only while GLOBAL_DOWNLOADS_FOLDER holds a non-empty path; a tap clears that path.
   */
  @BindView(R.id.settings_default_download_path_remove)FrameLayout removeDownloadPathCell;

  @BindView(R.id.settings_troubleshooting_logs)FrameLayout saveLogsCell;

  @BindView(R.id.settings_about_version)TextView aboutVersion;

  @BindView(R.id.settings_about_copyright)TextView aboutCopyright;

  @BindView(R.id.settings_about_privacy)FrameLayout aboutPrivacy;

  @BindView(R.id.settings_about_tos)FrameLayout aboutTos;

  @BindView(R.id.settings_about_support)FrameLayout aboutSupport;

  /**
   * Set once the current PIN is confirmed (request 3). Cleared when the new PIN entry (request 5)
   * returns, whatever its result. While set, onResume skips the lock screen, so the resume between the
   * two PIN screens does not ask again.
   */
  private boolean lockCheckSuppressed;

  /**
   * Shows the status dialog through the framework fragment manager under a fixed tag.
   */
  private void showMediaSyncSettings(View source) {
    MediaSyncStatusDialog dialog = new MediaSyncStatusDialog();
    dialog.show(this.getFragmentManager(), "MediaSyncSettingsFragment");
  }

  /**
   * Turning the switch on starts request 1 (enter a new PIN); turning it off starts request 2
   * (check the current PIN). Example: with IS_LOCKED stored as true, the user turns the switch
   * off; false differs from true, so launchPinToDisableLock runs.
   */
  private void onLockSwitchChanged(CompoundButton compoundButton, boolean isChecked) {
    // The switch set back to the stored lock state (after a cancelled PIN screen) asks for nothing.
    if (isChecked == new PrefsWrapper(this, getSharedPreferences("WEfewetgSecureBox", MODE_PRIVATE)).getBoolean("IS_LOCKED", false)) {
      return;
    }
    if (isChecked) {
      this.launchPinEntry(true);
    } else {
      this.launchPinToDisableLock();
    }
  }

  /**
   * Starts request 3, which checks the current PIN before onActivityResult opens the new-PIN
   * screen.
   */
  private void onChangeLockClicked(View source) {
    this.launchPinToChangeLock();
  }

  /**
   * Writes the flag first, then notifies observers of the roots URI for the provider whose
   * authority is the package name plus .documents, so watchers of those roots reload them with the
   * new value.
   */
  private void onIntegrationSwitchChanged(SharedPreferences sharedPreferences, CompoundButton compoundButton, boolean isChecked) {
    sharedPreferences.edit().putBoolean("INTEGRATION_ALLOWED", isChecked).apply();
    Uri uri = DocumentsContract.buildRootsUri(getPackageName() + ".documents");
    getContentResolver().notifyChange(uri, null);
  }

  /**
   * Called from the folder picker: copies the temp log file into the chosen folder, then reports
   * this with a message bar on the content view.
   */
  private void onLogsFolderSelected(String tempFilepath, String path) {
    FileUtils.copyLogFile(tempFilepath, path);
    View rootView = getWindow().findViewById(android.R.id.content);
    SnackbarHelper.MessageBar bar = SnackbarHelper.MessageBar.make(rootView,
        2,
        getString(R.string.notification_folder_saved_in));
    bar.show();
  }

  /**
   * The log is read from logs.txt in AppState's filesDir. The callback captures that path, so the
   * copy runs only once a folder has been chosen.
   */
  private void onSaveLogsClicked(View source) {
    String tempFilepath = AppState.getInstance().filesDir + "/logs.txt";
    FileUtils.PathCallback callback = (path)-> this.onLogsFolderSelected(tempFilepath, path);
    FileUtils.showOfflineFolderPicker(this, callback);
  }

  /**
   * Goes through onBackPressed, so the close button also sets expectedPause before the screen is
   * left.
   */
  private void onCloseClicked(View source) {
    this.onBackPressed();
  }

  /**
   * Stores the new source folder and updates the hint. Media sync is stopped and started only
   * after the folder is saved, so the restart sees the new value.
   */
  private void onMediaSyncFolderPicked(SharedPreferences settings, String path) {
    Timber.e("Saving : %s", path);
    settings.edit().putString("MEDIA_SYNC_CAMERA_FOLDER", path).apply();
    mediaSyncSourceHint.setText(path);
    FileUtils.stopMediaSync();
    FileUtils.startMediaSync();
  }

  /**
   * Acts only when onPause armed lockCheckPending. expectedPause is set before the lock screen
   * opens, so the pause it causes does not arm the check again.
   */
  private void checkLockOnResume() {
    // IS_LOCKED is read fresh here rather than cached, and the value is copied into
    // AppState.locked.
    if (AppState.getInstance().lockCheckPending) {
      SharedPreferences sharedPreferences =
          new PrefsWrapper(this,getSharedPreferences("WEfewetgSecureBox", MODE_PRIVATE));
      AppState.getInstance().locked = sharedPreferences.getBoolean("IS_LOCKED", false);
      if (AppState.getInstance().locked) {
        AppState.getInstance().expectedPause = true;
        Intent intent = EnterPinActivity.createIntent(this, false);
        // Request code 0 has no case in onActivityResult, so its result falls to default and is
        // ignored.
        this.startActivityForResult(intent, 0);
      }
    }
  }

  private void showSyncTargetPicker() {
    // Stops media sync before the target dialog opens; this method does not start it again.
    FileUtils.stopMediaSync();
    MediaSyncTargetDialog dialog = new MediaSyncTargetDialog();
    dialog.show(this.getFragmentManager(), "SyncTargetFragment");
  }

  private void pickMediaSyncFolder() {
    // Unlike the lock settings, media sync values use the plain preferences file, not
    // PrefsWrapper.
    SharedPreferences settings = this.getSharedPreferences("WexfgearqSecureBox", MODE_PRIVATE);
    FileUtils.PathCallback callback = (path)-> this.onMediaSyncFolderPicked(settings, path);
    FileUtils.showOfflineFolderPicker(this, callback);
  }

  /**
   * Toggles the server cell, source cell, destination label and hint, and status cell together;
   * GONE also frees their layout space.
   */
  private void setMediaSyncViewsVisible(boolean isVisible) {
    if (isVisible) {
      mediaSyncServerCell.setVisibility(View.VISIBLE);
      mediaSyncSourceCell.setVisibility(View.VISIBLE);
      mediaSyncDestinationText.setVisibility(View.VISIBLE);
      mediaSyncDestinationHint.setVisibility(View.VISIBLE);
      syncStatusCell.setVisibility(View.VISIBLE);
    } else {
      mediaSyncServerCell.setVisibility(View.GONE);
      mediaSyncSourceCell.setVisibility(View.GONE);
      mediaSyncDestinationText.setVisibility(View.GONE);
      mediaSyncDestinationHint.setVisibility(View.GONE);
      syncStatusCell.setVisibility(View.GONE);
    }
  }

  /**
   * Showing the views also reloads the integration switch from stored state, default true. After
   * case 2 has reset the flag to true, the switch matches it when the views appear again.
   */
  private void setLockViewsVisible(boolean isVisible) {
    if (isVisible) {
      changeLockCell.setVisibility(View.VISIBLE);
      enableIntegrationText.setVisibility(View.VISIBLE);
      enableIntegrationHint.setVisibility(View.VISIBLE);
      enableIntegrationSwitch.setVisibility(View.VISIBLE);
      SharedPreferences sharedPreferences =
          new PrefsWrapper(this,getSharedPreferences("WEfewetgSecureBox", MODE_PRIVATE));
      // If the listener is already attached and the value differs, setChecked fires
      // onIntegrationSwitchChanged, which writes the same stored value back.
      enableIntegrationSwitch.setChecked(sharedPreferences.getBoolean("INTEGRATION_ALLOWED", true));
    } else {
      changeLockCell.setVisibility(View.GONE);
      enableIntegrationText.setVisibility(View.GONE);
      enableIntegrationHint.setVisibility(View.GONE);
      enableIntegrationSwitch.setVisibility(View.GONE);
    }
  }

  /**
   * Within this class createIntent gets true when a new PIN is entered and false when the current one
   * is checked. Request 1 follows enabling the lock; 5 follows a confirmed change (request 3).
   */
  private void launchPinEntry(boolean enablingLock) {
    // Example: launchPinEntry(false) from case 3 gives request 5, and launchPinEntry(true) from
    // the switch gives request 1.
    int requestCode;
    if (enablingLock) {
      requestCode = 1;
    } else {
      requestCode = 5;
    }

    // Set before the PIN screen starts, so the pause it causes clears the flag instead of arming
    // lockCheckPending.
    AppState.getInstance().expectedPause = true;
    Intent intent = EnterPinActivity.createIntent(this, true);
    this.startActivityForResult(intent, requestCode);
  }

  private void setupAboutSection() {
    // Builds "name (code)", for example 2.3 (45). If the package lookup fails, the text gets an
    // empty version.
    String version = "";
    try {
      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      version = version + " (" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + ")";
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    aboutVersion.setText(getString(R.string.app_version, version));
    aboutCopyright.setText(getString(R.string.settings_about_copyright, "Example Corp 2021"));

    aboutPrivacy.setOnClickListener(this::openPrivacyPolicy);
    aboutTos.setOnClickListener(this::openTerms);
    aboutSupport.setOnClickListener(this::openHelp);
  }

  private void setupWifiOnlySwitch() {
    // Stored as the string "1" or "0" with default "1", so Wi-Fi only is on when the setting has
    // never been written.
    SharedPreferences settings = this.getSharedPreferences("WexfgearqSecureBox", MODE_PRIVATE);
    boolean wifiOnly = settings.getString("MEDIA_SYNC_WIFI_ONLY", "1").equals("1");
    enableWifiOnlySwitch.setChecked(wifiOnly);
    enableWifiOnlySwitch.setOnCheckedChangeListener(
        (switchCompat, isChecked) -> {
          if (isChecked) {
            settings.edit().putString("MEDIA_SYNC_WIFI_ONLY", "1").apply();
          } else {
            settings.edit().putString("MEDIA_SYNC_WIFI_ONLY", "0").apply();
          }
        });
  }

  private void setupDownloadPath() {
    SharedPreferences settings = this.getSharedPreferences("WexfgearqSecureBox", MODE_PRIVATE);
    // An empty string means no folder. Only a non-empty path shows the remove cell and wires its
    // click.
    String downloadPath = settings.getString("GLOBAL_DOWNLOADS_FOLDER", "");
    if (!PathUtils.isNullOrEmpty(downloadPath)) {
      downloadPathHint.setText(downloadPath);
      removeDownloadPathCell.setVisibility(View.VISIBLE);
      removeDownloadPathCell.setOnClickListener(v-> onDownloadPathRemoved(settings, v));
    }
    // One callback serves every tap on the cell, and each pick overwrites the stored path.
    FileUtils.PathCallback callback = (path) -> onDownloadPathPicked(settings, path);
    downloadPathCell.setOnClickListener(v -> pickDownloadPath(callback, v));
  }

  private void setupAutoOfflineSync() {
    SharedPreferences settings = this.getSharedPreferences("WexfgearqSecureBox", MODE_PRIVATE);
    // Default "0", so auto offline sync stays off until it is turned on.
    boolean syncOffline = settings.getString("OFFLINE_SYNC_AUTO", "0").equals("1");
    enableAutoOfflineSyncSwitch.setChecked(syncOffline);
    enableAutoOfflineSyncSwitch.setOnCheckedChangeListener(
        (switchCompat,  isChecked) -> {
          if (isChecked) {
            settings.edit().putString("OFFLINE_SYNC_AUTO", "1").apply();
          } else {
            settings.edit().putString("OFFLINE_SYNC_AUTO", "0").apply();
          }
        });
  }

  private void setupLockSection() {
    SharedPreferences sharedPreferences =
        new PrefsWrapper(this,getSharedPreferences("WEfewetgSecureBox", MODE_PRIVATE));
    boolean isLocked = sharedPreferences.getBoolean("IS_LOCKED", false);
    boolean isIntegrationAllowed = sharedPreferences.getBoolean("INTEGRATION_ALLOWED", true);
    // The initial state is set before the listener is attached, so filling the switch does not
    // start a PIN flow.
    enableLockSwitch.setChecked(isLocked);
    enableLockSwitch.setOnCheckedChangeListener(
         (switchCompat, isChecked) -> onLockSwitchChanged(switchCompat, isChecked));

    // Lock views are made visible here only when locked; otherwise they keep the visibility the
    // layout gives them.
    if (isLocked) {
      setLockViewsVisible(true);
    }

    changeLockCell.setOnClickListener(v-> onChangeLockClicked(v));

    // Also set before its listener, so setup triggers no write and no provider notification.
    enableIntegrationSwitch.setChecked(isIntegrationAllowed);
    enableIntegrationSwitch.setOnCheckedChangeListener(
        (switchCompat, isChecked) -> onIntegrationSwitchChanged(sharedPreferences, switchCompat, isChecked));
  }

  private void setupSaveLogs() {
    saveLogsCell.setOnClickListener(this::onSaveLogsClicked);
  }

  private void launchPinToChangeLock() {
    // Request 3 checks the current PIN (createIntent false); a success leads on to request 5.
    AppState.getInstance().expectedPause = true;
    Intent intent = EnterPinActivity.createIntent(this, false);
    this.startActivityForResult(intent, 3);
  }

  private void launchPinToDisableLock() {
    // Request 2 checks the current PIN, and only a success in onActivityResult clears the stored
    // lock.
    AppState.getInstance().expectedPause = true;
    Intent intent = EnterPinActivity.createIntent(this, false);
    this.startActivityForResult(intent, 2);
  }

  private void openPrivacyPolicy(View source) {
    // Opens the page in whatever app handles ACTION_VIEW for the link.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/app/privacy"));
    this.startActivity(intent);
  }

  private void openTerms(View source) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/app/tos"));
    this.startActivity(intent);
  }

  private void openHelp(View source) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/app/help"));
    this.startActivity(intent);
  }

  private void onDownloadPathRemoved(SharedPreferences settings, View source) {
    // The empty string is the no-folder marker that setupDownloadPath tests for.
    settings.edit().putString("GLOBAL_DOWNLOADS_FOLDER", "").apply();
    downloadPathHint.setText(getString(R.string.settings_download_path_hint));
    removeDownloadPathCell.setVisibility(View.GONE);
  }

  private void onDownloadPathPicked(SharedPreferences settings, String path) {
    // Stores the path, shows it, and reveals the remove cell.
    settings.edit().putString("GLOBAL_DOWNLOADS_FOLDER", path).apply();
    downloadPathHint.setText(path);
    removeDownloadPathCell.setVisibility(View.VISIBLE);
  }

  private void pickDownloadPath(FileUtils.PathCallback callback, View source) {
    FileUtils.showOfflineFolderPicker(this, callback);
  }

  private void onMediaSyncToggled(SharedPreferences settings, CompoundButton compoundButton, boolean isChecked) {
    // Visibility follows the switch before the flag is written and sync is started or stopped.
    setMediaSyncViewsVisible(isChecked);
    if (isChecked) {
      Timber.e("Media sync enabled");
      settings.edit().putString("MEDIA_SYNC_ENABLED", "1").apply();
      FileUtils.startMediaSync();
    } else {
      Timber.e("Media sync disabled");
      settings.edit().putString("MEDIA_SYNC_ENABLED", "0").apply();
      FileUtils.stopMediaSync();
    }
  }

  private void onMediaSyncSourceClicked(View source) {
    pickMediaSyncFolder();
  }

  private void onMediaSyncServerClicked(View source) {
    showSyncTargetPicker();
  }

  public void setupMediaSync() {
    SharedPreferences settings = this.getSharedPreferences("WexfgearqSecureBox", MODE_PRIVATE);
    boolean isMediaSyncEnabled = settings.getString("MEDIA_SYNC_ENABLED", "0").equals("1");
    // Falls back to the mediasync_default string both when the key is missing and when it holds an
    // empty string.
    String currentMediaSyncFolder = settings.getString("MEDIA_SYNC_CAMERA_FOLDER", this.getString(R.string.mediasync_default));
    if (currentMediaSyncFolder.isEmpty()) {
      currentMediaSyncFolder = this.getString(R.string.mediasync_default);
    }

    // Only the enabled case touches the switch, and it does so before the listener exists, so
    // setup never starts sync.
    if (isMediaSyncEnabled) {
      enableMediaSyncSwitch.setChecked(true);
      setMediaSyncViewsVisible(true);
    }

    enableMediaSyncSwitch.setOnCheckedChangeListener(
        (switchCompat, isChecked) -> onMediaSyncToggled(settings, switchCompat, isChecked)
    );

    mediaSyncSourceHint.setText(currentMediaSyncFolder);
    mediaSyncSourceCell.setOnClickListener(v -> onMediaSyncSourceClicked(v));
    // MEDIA_SYNC_TARGET holds a string that ServerAccount parses. The hint shows only its server
    // part, and keeps its layout text when the value is empty.
    String storedServer = settings.getString("MEDIA_SYNC_TARGET", "");
    if (!PathUtils.isNullOrEmpty(storedServer)) {
      ServerAccount account = new ServerAccount(storedServer);
      mediaSyncServerHint.setText(account.getServer());
    }

    mediaSyncServerCell.setOnClickListener(v-> onMediaSyncServerClicked(v));
    // The destination hint comes from AppState.mediaSyncStorePath, not from preferences.
    if (!PathUtils.isNullOrEmpty(AppState.getInstance().mediaSyncStorePath)) {
      mediaSyncDestinationHint.setText(AppState.getInstance().mediaSyncStorePath);
    }
    syncStatusCell.setOnClickListener(this::showMediaSyncSettings);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    // Request codes: 0 is the lock check on resume, 1 a new PIN when enabling, 2 the current PIN
    // when disabling, 3 the current PIN before a change, and 5 the new PIN after it.
    switch (requestCode) {
      case 1:
        if (resultCode == RESULT_OK) {
          setLockViewsVisible(true);
          View rootView = getWindow().findViewById(android.R.id.content);
          SnackbarHelper.MessageBar bar = SnackbarHelper.MessageBar.make(
              rootView,
              2,
              this.getString(R.string.pinlock_create_success_toast));
          bar.show();
        } else {
          // Cancelled or failed: the switch goes back off. With IS_LOCKED still false, the
          // listener returns without opening a PIN screen.
          enableLockSwitch.setChecked(false);
        }
        break;

      case 2:
        if (resultCode == RESULT_OK) {
          // Clears the lock flag and the stored pattern, resets integration to allowed, then
          // notifies the provider roots just as the integration switch does.
          setLockViewsVisible(false);
          SharedPreferences sharedPreferences =
              new PrefsWrapper(this,getSharedPreferences("WEfewetgSecureBox", MODE_PRIVATE));
          sharedPreferences.edit().putBoolean("IS_LOCKED", false).apply();
          sharedPreferences.edit().putString("LOCK_PATTERN", "").apply();
          sharedPreferences.edit().putBoolean("INTEGRATION_ALLOWED", true).apply();
          View rootView = getWindow().findViewById(android.R.id.content);
          SnackbarHelper.MessageBar bar = SnackbarHelper.MessageBar.make(
              rootView,
              0,
              getString(R.string.lock_disabled));
          bar.show();

          Uri uri = DocumentsContract.buildRootsUri(getPackageName() + ".documents");
          getContentResolver().notifyChange(uri, null);
        }
        // A cancelled or failed check leaves the lock on, so the switch shows it on again.
        enableLockSwitch.setChecked(new PrefsWrapper(this, getSharedPreferences("WEfewetgSecureBox", MODE_PRIVATE)).getBoolean("IS_LOCKED", false));
        break;

      case 3:
        if (resultCode == RESULT_OK) {
          // Set before request 5 starts, so the resume in between skips checkLockOnResume.
          lockCheckSuppressed = true;
          launchPinEntry(false);
        }

        // A cancelled or failed check of the current PIN ends here, and nothing in this screen
        // changes.
        break;

      case 5:
        // Cleared first, so every result from the new-PIN screen ends the suppression.
        lockCheckSuppressed = false;
        if (resultCode == RESULT_OK) {
          lockCheckSuppressed = false;
          View rootView = this.getWindow().findViewById(android.R.id.content);
          SnackbarHelper.MessageBar bar = SnackbarHelper.MessageBar.make(
              rootView,
              2,
              this.getString(R.string.pinlock_change_success_toast));
          bar.show();
        } else if (resultCode == EnterPinActivity.RESULT_PIN_NOT_SET) {
          lockCheckSuppressed = false;
        }
        break;
      // Request 0 from checkLockOnResume, and any other code, ends here.
      default:
        break;
    }
  }

  @Override
  public void onBackPressed() {
    // Marks the pause caused by leaving this screen, so onPause leaves lockCheckPending false for
    // the screen shown next.
    AppState.getInstance().expectedPause = true;
    super.onBackPressed();
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings_activity);
    // Binding must come before the setup calls, since they all read the bound views.
    ButterKnife.bind(this);
    closeButton.setOnClickListener(this::onCloseClicked);
    setupLockSection();
    setupMediaSync();
    setupAutoOfflineSync();
    setupWifiOnlySwitch();
    setupDownloadPath();
    setupSaveLogs();
    setupAboutSection();
  }

  @Override
  public void onPause() {
    // expectedPause lets exactly one expected pause through and is cleared here. Every other
    // pause sets lockCheckPending, so the next resume checks the lock.
    if (AppState.getInstance().expectedPause) {
      AppState.getInstance().lockCheckPending = false;
      AppState.getInstance().expectedPause = false;
    } else {
      AppState.getInstance().lockCheckPending = true;
    }

    super.onPause();
  }

  @Override
  public void onResume() {
    // Skipped while lockCheckSuppressed is set between requests 3 and 5.
    super.onResume();
    if (!lockCheckSuppressed) {
      checkLockOnResume();
    }
  }
}
