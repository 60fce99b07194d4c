/*
 * Fetches administrator commands from the server, acknowledges them, then runs them one at a time,
 * and finally reports whether any of them blocks the account. fetchCommands posts the device
 * status. onResult stores the parsed list in the shared AppState.remoteCommands and calls
 * sendAcks, whose response returns to onResult and starts processNextCommand. That method takes
 * the head of the list, applies it and calls itself until the list is empty, then clears the list
 * and notifies the ProcessedListener with blockEnabled. Permission commands only set flags on
 * AppState; the others show a message, delete app files or upload logs.
 */
package ch.penta.securebox.rmc;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.AppState;
import ch.penta.securebox.HttpMethod;
import ch.penta.securebox.PrefsWrapper;
import ch.penta.securebox.R;
import ch.penta.securebox.ResponseParser;
import ch.penta.securebox.activity.MainActivity;
import ch.penta.securebox.components.SnackbarHelper;
import ch.penta.securebox.net.FileUploadTask;
import ch.penta.securebox.net.HttpRequestTask;
import ch.penta.securebox.util.FileUtils;
import ch.penta.securebox.util.OfflineSyncManager;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import timber.log.Timber;

/**
 * Processes the different types of remote commands called by the administrator
 *
 * Also sends ACK back to server to indicate what commands have been run
 */

public class RemoteCommandHandler implements HttpRequestTask.ResultListener {
    /**
     * Each request this handler sends replaces the previous one here; both kinds report back to
     * onResult, which tells them apart by their message tag.
     */
    private HttpRequestTask mRequest;
    /**
     * Set by every command that locks the user out and never reset, so one blocking command
     * anywhere in a batch makes the final callback report true.
     */
    private boolean blockEnabled = false;
    private Context mContext;
    private AccountProperties mSettings;
    private ProcessedListener mListener;

    /**
     * Called once the command list has been worked through; accountBlocked is the accumulated
     * blockEnabled value.
     */
    public interface ProcessedListener {
        void onCommandsProcessed(boolean accountBlocked);
    }

    /**
     * Commands that show a message cast the context to AppCompatActivity, so the handler needs an
     * activity context whenever such commands can arrive.
     */
    public RemoteCommandHandler(Context context, AccountProperties currentSettings, ProcessedListener listener) {
        mContext = context;
        mSettings = currentSettings;
        mListener = listener;
    }

    private void sendAcks() {
        // With an empty list nothing is acknowledged, and processNextCommand goes straight to
        // clearing the list and notifying the listener.
        if(AppState.getInstance().remoteCommands.size()>0) {
            String urlStr = mSettings.get("server") + "/core/ackrmccommands";
            mRequest = new HttpRequestTask(urlStr, HttpMethod.POST, this);
            StringBuilder commandRids = new StringBuilder();
            // Joins the rid of each queued command with '#' separators and no trailing one, e.g.
            // rids 5, 7 and 9 become "5#7#9".
            for(int i=0; i<AppState.getInstance().remoteCommands.size(); i++) {
                commandRids.append(AppState.getInstance().remoteCommands.get(i).get("rid"));
                if (i != AppState.getInstance().remoteCommands.size() - 1) {
                    commandRids.append("#");
                }
            }
            Timber.e("Command Rids = %s", commandRids.toString());
            mRequest.addParam("remote_client_id", AppState.getInstance().remoteClientId);
            mRequest.addParam("command_rids", commandRids.toString());
            // This tag routes the response to the acknowledgement branch of onResult, which is
            // what starts command processing.
            mRequest.message = "ACK_RMC_COMMANDS_TAG";
            mRequest.execute();
        }
        else {
            processNextCommand();
        }
    }

    /**
     * Dismisses progress bar dialog if it is being shown
     */
    private void dismissProgress() {
        // Only a MainActivity carries the progress dialog; for any other context this does
        // nothing.
        if (mContext instanceof MainActivity) {
            if (((MainActivity) mContext).progressDialog != null) {
                ((MainActivity) mContext).progressDialog.dismiss();
            }
        }
    }

    /**
     * Build status message from device status attributes
     * @return -> status message
     */
    private String buildStatusMessage() {
        // Each attribute is written as label*value and attributes are joined by commas, so the
        // text begins with Password enabled* and the locked value, then ,Device type*Phone; any
        // layout type other than PHONE_LAYOUT is reported as Tablet.
        String status = "Password enabled*" + AppState.getInstance().locked + "," +
                "Device type*" + (AppState.getInstance().layoutType == ch.penta.securebox.LayoutType.PHONE_LAYOUT?"Phone" : "Tablet") + "," +
                "Screen density*" + AppState.getInstance().screenDensity + "," +
                "Screen width*" + AppState.getInstance().screenWidth + "," +
                "Screen height*" + AppState.getInstance().screenHeight;
        return status;
    }

    /**
     * Process next command...base on ID
     */
    private void processNextCommand() {
        // The head is removed before it is handled, so each recursive call below sees only the
        // commands still waiting.
        if(AppState.getInstance().remoteCommands!=null && AppState.getInstance().remoteCommands.size()>0) {
            HashMap<String, String> accountItem = AppState.getInstance().remoteCommands.get(0);
            AppState.getInstance().remoteCommands.remove(0);
            String remoteCommandId = accountItem.get("remote_command_id");
            // The id is read from the command's string map, so the cases compare strings, not
            // numbers.
            switch(remoteCommandId) {
                // Message
                case "10000":
                    Timber.e("RMC MESSAGE: %s", accountItem.get("message"));
                    dismissProgress();
                    // The message bar is attached to the activity's root content view and shows
                    // the command's own message field.
                    SnackbarHelper.MessageBar.make((ViewGroup) ((AppCompatActivity) mContext).findViewById(android.R.id.content), 0, accountItem.get("message")).show();
                    processNextCommand();
                    break;
                // Remote Wipe
                case "10001":
                    Timber.e("RMC REMOTE WIPE RECEIVED");
                    dismissProgress();
                    SnackbarHelper.MessageBar.make((ViewGroup) ((AppCompatActivity) mContext).findViewById(android.R.id.content), 0, mContext.getString(R.string.rmc_remote_wipe)).show();
                    blockEnabled = true;
                    // Local app files are deleted before the cache refresh starts, and
                    // blockEnabled makes the final callback report the account as blocked.
                    FileUtils.deleteAppFiles(mContext);
                    OfflineSyncManager.startCacheRefresh(mContext);
                    processNextCommand();
                    break;
                // Block Login
                case "10002":
                    Timber.e("ADMIN BLOCKED LOGIN");
                    dismissProgress();
                    SnackbarHelper.MessageBar.make((ViewGroup) ((AppCompatActivity) mContext).findViewById(android.R.id.content), 0, mContext.getString(R.string.rmc_block)).show();
                    blockEnabled = true;
                    processNextCommand();
                    break;
                // Disable Mobile Login
                case "10004":
                    Timber.e("ADMIN BLOCKED MOBILE LOGINS");
                    dismissProgress();
                    SnackbarHelper.MessageBar.make((ViewGroup) ((AppCompatActivity) mContext).findViewById(android.R.id.content), 0, mContext.getString(R.string.rmc_mobile_block)).show();
                    blockEnabled = true;
                    processNextCommand();
                    break;
                // Hide Favorites
                case "10005":
                    Timber.e("ADMIN HIDE FAV OPTION");
                    // These permission commands only set a flag on the shared AppState and show no
                    // message.
                    AppState.getInstance().disableFavorites= true;
                    processNextCommand();
                    break;
                // Hide Print
                case "10006":
                    Timber.e("ADMIN HIDE PRINT OPTION");
                    processNextCommand();
                    break;
                // Hide Download
                case "10007":
                    Timber.e("ADMIN HIDE DOWNLOAD OPTION");
                    AppState.getInstance().disableDownload=true;
                    processNextCommand();
                    break;
                // Hide Open With
                case "10008":
                    Timber.e("ADMIN HIDE OPEN WITH");
                    AppState.getInstance().disableOpenWith=true;
                    processNextCommand();
                    break;
                // Hide Share
                case "10009":
                    Timber.e("ADMIN HIDE SHARE");
                    AppState.getInstance().disableShare=true;
                    processNextCommand();
                    break;
                // Require Passcode
                case "10010":
                    Timber.e("ADMIN REQUIRES PASSCODE");
                    // Lock state is read from the app's preferences through PrefsWrapper; the user
                    // is blocked only when IS_LOCKED is false or absent, and otherwise the command
                    // is skipped.
                    SharedPreferences sp = mContext.getSharedPreferences("WEfewetgSecureBox", Context.MODE_PRIVATE);
                    PrefsWrapper prefs = new PrefsWrapper(mContext, sp);
                    if(prefs.getBoolean("IS_LOCKED", false) == false) {
                        dismissProgress();
                        SnackbarHelper.MessageBar.make((ViewGroup) ((AppCompatActivity) mContext).findViewById(android.R.id.content), 0, mContext.getString(R.string.rmc_require_passcode)).show();
                        blockEnabled = true;
                        processNextCommand();
                    }
                    else {
                        processNextCommand();
                    }
                    break;
                // Disable Edit
                case "10011":
                    Timber.e("ADMIN DISABLE EDIT");
                    AppState.getInstance().disableEdit = true;
                    processNextCommand();
                    break;
                // Send Logs
                case "10012":
                    Timber.e("ADMIN SEND LOGS");
                    String payload = accountItem.get("payload");
                    // The log file is copied into the cache directory and that copy is uploaded
                    // with the command's payload; the upload runs on its own and processing
                    // continues without waiting for it.
                    String tempPath = FileUtils.copyLogFile(AppState.getInstance().filesDir + "/logs.txt", AppState.getInstance().cacheDir);
                    FileUploadTask zipTask = new FileUploadTask(null, tempPath, payload, mSettings.get("server"), true, null);
                    zipTask.execute();
                    processNextCommand();
                    break;
                default:
                    Timber.e("Unknown ID: %s", remoteCommandId);
                    processNextCommand();
                    break;
            }
        }
        else {
            // After the last command the shared list is nulled, and the listener, if one was
            // given, learns whether any command set blockEnabled.
            AppState.getInstance().remoteCommands = null;
            if(mListener!=null) {
                mListener.onCommandsProcessed(blockEnabled);
            }
        }
    }

    /**
     * Fetch commands
     */
    public void fetchCommands() {
        // Without account settings no server address is known, so nothing is sent and the listener
        // is never called.
        if(mSettings==null) {
            return;
        }
        String urlStr = mSettings.get("server") + "/core/getrmccommands";
        mRequest = new HttpRequestTask(urlStr, HttpMethod.POST, this);

        mRequest.addParam("remote_client_id", AppState.getInstance().remoteClientId);
        mRequest.addParam("remote_client_status", "0");
        String status = buildStatusMessage();
        mRequest.addParam("remote_client_status_message", status);
        mRequest.message = "GET_RMC_COMMANDS_TAG";
        mRequest.execute();
    }

    @Override
    public void onResult(boolean result, HttpRequestTask source) {
        // Responses are told apart by the tag set on their request, compared ignoring case; the
        // result flag is not consulted here.
        if(source.message.equalsIgnoreCase("GET_RMC_COMMANDS_TAG"))
        {
            ResponseParser rp = new ResponseParser();
            try {
                // The whole response body is parsed with the rmc_command key, and the resulting
                // list replaces whatever AppState held.
                ByteArrayInputStream is = new ByteArrayInputStream(source.responseBody.toByteArray());
                rp.parse(is, "rmc_command");
                AppState.getInstance().remoteCommands = rp.commands;
                sendAcks();
            } catch (Exception e) {
                Timber.e("Unknown Response. Exception %s", e.toString());
            }
        }
        else if(source.message.equalsIgnoreCase("ACK_RMC_COMMANDS_TAG"))
        {
          try {
              // A rejected acknowledgement is only logged; the commands are still executed.
              if (!FileUtils.parseResultOk(source)) {
                  Timber.e("RMC Command Ack Failed!");
              }
              processNextCommand();
          }
          catch(Exception e)
          {
              Timber.e("Unknown Response. Exception %s", e.toString());
          }

        }
    }
}
