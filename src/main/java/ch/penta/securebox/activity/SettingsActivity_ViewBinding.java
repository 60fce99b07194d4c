/*
 * Fills the view fields of a SettingsActivity from its inflated layout in one pass in the
 * constructor. Each field is found by its layout id and cast to its declared type. A missing id or
 * a view of another class makes the lookup throw, with the quoted field name in the message. The
 * lookups follow the screen's sections in order: close button, lock and integration, media sync,
 * offline sync and Wi-Fi, download folder, logs and about.
 */
package ch.penta.securebox.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ch.penta.securebox.R;

/**
 * Keeps no state; every result goes into the target's package-private fields.
 */
public class SettingsActivity_ViewBinding implements Unbinder {
  /**
   * Call on the UI thread with a source that already contains the settings layout. A failed lookup
   * stops the constructor, leaving later fields unassigned.
   */
  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
    target.closeButton = Utils.findRequiredViewAsType(source, R.id.settings_close_button, "field 'closeButton'", ImageView.class);
    // Lock controls; the activity sets this switch's initial state before attaching its listener.
    target.enableLockSwitch = Utils.findRequiredViewAsType(source, R.id.settings_enable_lock_switch, "field 'enableLockSwitch'", Switch.class);
    target.changeLockCell = Utils.findRequiredViewAsType(source, R.id.settings_change_lock, "field 'changeLockCell'", FrameLayout.class);
    target.enableIntegrationText = Utils.findRequiredViewAsType(source, R.id.settings_enable_integration, "field 'enableIntegrationText'", TextView.class);
    target.enableIntegrationHint = Utils.findRequiredViewAsType(source, R.id.settings_enable_integration_hint, "field 'enableIntegrationHint'", TextView.class);
    target.enableIntegrationSwitch = Utils.findRequiredViewAsType(source, R.id.settings_enable_integration_switch, "field 'enableIntegrationSwitch'", Switch.class);
    // The switches are the framework android.widget.Switch, so the layout must declare that class
    // or a subclass for each id.
    target.enableMediaSyncSwitch = Utils.findRequiredViewAsType(source, R.id.settings_enable_media_sync_switch, "field 'enableMediaSyncSwitch'", Switch.class);
    target.mediaSyncSourceCell = Utils.findRequiredViewAsType(source, R.id.settings_media_sync_source, "field 'mediaSyncSourceCell'", LinearLayout.class);
    target.mediaSyncSourceHint = Utils.findRequiredViewAsType(source, R.id.settings_media_sync_source_hint, "field 'mediaSyncSourceHint'", TextView.class);
    target.mediaSyncServerCell = Utils.findRequiredViewAsType(source, R.id.settings_media_sync_server, "field 'mediaSyncServerCell'", LinearLayout.class);
    target.mediaSyncServerHint = Utils.findRequiredViewAsType(source, R.id.settings_media_sync_server_hint, "field 'mediaSyncServerHint'", TextView.class);
    target.mediaSyncDestinationText = Utils.findRequiredViewAsType(source, R.id.settings_media_sync_destination_folder, "field 'mediaSyncDestinationText'", TextView.class);
    target.mediaSyncDestinationHint = Utils.findRequiredViewAsType(source, R.id.settings_media_sync_destination_folder_hint, "field 'mediaSyncDestinationHint'", TextView.class);
    // The status cell is a FrameLayout, while the source and server cells are LinearLayouts; each
    // type here must match the class the layout uses for that id.
    target.syncStatusCell = Utils.findRequiredViewAsType(source, R.id.settings_media_sync_status, "field 'syncStatusCell'", FrameLayout.class);
    target.enableAutoOfflineSyncSwitch = Utils.findRequiredViewAsType(source, R.id.settings_enable_auto_offline_sync_switch, "field 'enableAutoOfflineSyncSwitch'", Switch.class);
    target.enableWifiOnlySwitch = Utils.findRequiredViewAsType(source, R.id.settings_enable_wifi_only_switch, "field 'enableWifiOnlySwitch'", Switch.class);
    target.downloadPathCell = Utils.findRequiredViewAsType(source, R.id.settings_default_download_path, "field 'downloadPathCell'", LinearLayout.class);
    target.downloadPathHint = Utils.findRequiredViewAsType(source, R.id.settings_default_download_path_hint, "field 'downloadPathHint'", TextView.class);
    // The remove cell for the download folder is bound here even though the activity shows or
    // hides it at run time.
    target.removeDownloadPathCell = Utils.findRequiredViewAsType(source, R.id.settings_default_download_path_remove, "field 'removeDownloadPathCell'", FrameLayout.class);
    target.saveLogsCell = Utils.findRequiredViewAsType(source, R.id.settings_troubleshooting_logs, "field 'saveLogsCell'", FrameLayout.class);
    target.aboutVersion = Utils.findRequiredViewAsType(source, R.id.settings_about_version, "field 'aboutVersion'", TextView.class);
    target.aboutCopyright = Utils.findRequiredViewAsType(source, R.id.settings_about_copyright, "field 'aboutCopyright'", TextView.class);
    target.aboutPrivacy = Utils.findRequiredViewAsType(source, R.id.settings_about_privacy, "field 'aboutPrivacy'", FrameLayout.class);
    target.aboutTos = Utils.findRequiredViewAsType(source, R.id.settings_about_tos, "field 'aboutTos'", FrameLayout.class);
    target.aboutSupport = Utils.findRequiredViewAsType(source, R.id.settings_about_support, "field 'aboutSupport'", FrameLayout.class);
  }

  /**
   * Empty, so the fields keep their views after unbind is called.
   */
  @Override
  public void unbind() {}
}
