/*
 * Finds which configured servers can receive media sync and lets the user pick one.
 * onActivityCreated queues the main account from preferences, if any, in pendingServers, and
 * servers are handled one at a time from the head of that queue. checkServer logs in with
 * LoginController; on success requestSystemStatus fetches the server's system status, and onResult
 * adds the account to syncTargets when media sync is enabled with a store path. Each handled
 * server advances the progress bar and calls checkNextServer, which shows a message if the queue
 * ends with no targets. Tapping a target saves it under MEDIA_SYNC_TARGET in preferences and
 * starts media sync.
 */
package ch.penta.securebox.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ch.penta.securebox.R;
import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.activity.SettingsActivity;
import ch.penta.securebox.AccountList;
import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.AppState;
import ch.penta.securebox.HttpMethod;
import ch.penta.securebox.PrefsWrapper;
import ch.penta.securebox.ResponseParser;
import ch.penta.securebox.ServerAccount;
import ch.penta.securebox.adapter.AccountAdapter;
import ch.penta.securebox.components.SnackbarHelper;
import ch.penta.securebox.net.HttpRequestTask;
import ch.penta.securebox.rmc.LoginController;
import ch.penta.securebox.util.DialogFactory;
import ch.penta.securebox.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import timber.log.Timber;

public class MediaSyncTargetDialog extends DialogFragment implements HttpRequestTask.ResultListener, LoginController.LoginListener, AdapterView.OnItemClickListener {
	private ListView targetList;
	/**
	 * Created in onCreateDialog; onItemClick maps a tapped row position straight to an index here.
	 */
	public AccountList syncTargets;
	/**
	 * The head entry is the server being checked; it is removed after a failed login or when the
	 * status request completes.
	 */
	private AccountList pendingServers;
	private HttpRequestTask statusRequest;
	private AccountAdapter targetAdapter;
    private ProgressBar progressBar;
    private LoginController accountValidator;

	public MediaSyncTargetDialog() {
		super();
	}
    private void requestSystemStatus() {
        AccountProperties props = pendingServers.get(0);
        String url = props.get("server") + "/core/getsystemstatus";
        Timber.e(url);
        statusRequest = new HttpRequestTask(url, HttpMethod.GET, this);
        // The tag lets onResult recognize the response as a system status reply.
        statusRequest.message = "GET_SYSTEM_STATUS_TAG";
        statusRequest.execute();
    }
    @Override
    public void onLoginResult(boolean loggedin, LoginController loginController, boolean isAdmin) {
        Timber.e("Login status  %s", loggedin);
        if (loggedin) {
            requestSystemStatus();
        } else {
            pendingServers.remove(0);
	        progressBar.setProgress(progressBar.getProgress() + 1);
            checkNextServer();
        }
    }
    /**
     * With an empty queue and no targets, the message goes to the activity's content view, or as a
     * toast through the list's context when no activity is attached.
     */
    void checkNextServer() {
        if (pendingServers.size() > 0) {
            checkServer();
        } else {
            if (syncTargets.size() == 0) {
                if (getActivity() != null) {
                    ViewGroup vg = getActivity().getWindow().findViewById(android.R.id.content);
                    SnackbarHelper.MessageBar.make(vg, 1, getString(R.string.mediasync_no_server_available)).show();
                } else if (targetList.getContext() != null) {
                    Toast.makeText(targetList.getContext(), targetList.getContext().getString(R.string.mediasync_no_server_available), Toast.LENGTH_LONG).show();
                }

            }
        }
    }
    public void checkServer() {
        // Reads the head without removing it; the login and status callbacks remove it.
        AccountProperties props = pendingServers.get(0);
	    Timber.e("Checking server %s", props.get("server"));
        accountValidator = new LoginController(AppState.getInstance().mainActivity);
        // The listener is set before login so onLoginResult reaches this dialog.
        accountValidator.listener = this;
        accountValidator.login(props);
    }
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		targetAdapter = new AccountAdapter(this);
		targetList.setAdapter(targetAdapter);
        pendingServers = new AccountList();
        // The same private preferences file that onItemClick writes the chosen target to.
        SharedPreferences settings = getActivity().getSharedPreferences("WexfgearqSecureBox", Context.MODE_PRIVATE);
	    PrefsWrapper prefsWrapper = new PrefsWrapper(getActivity(), settings);
        String mainAccountString = prefsWrapper.getString("MAIN_ACCOUNT_PREF_KEY", null);
        if (mainAccountString != null) {
            ServerAccount mainAccount = new ServerAccount(mainAccountString);
            // Only the stored main account is queued, so the queue starts with zero or one entry.
            pendingServers.add(mainAccount.toAccountProperties());
        }
        progressBar.setProgress(0);
        // The maximum is the number of queued servers, and each handled server adds 1; with one
        // server the bar goes from 0 to 1.
        progressBar.setMax(pendingServers.size());
        // With nothing to check, the same no-server message is shown and no login starts; only the
        // way the content view is found differs for ServerActivity.
        if (pendingServers.size() == 0) {
	        if (getActivity() instanceof ServerActivity) {
		        ViewGroup vg = getActivity().findViewById(android.R.id.content);
		        SnackbarHelper.MessageBar.make(vg, 1, getString(R.string.mediasync_noserver_long)).show();

	        } else {
		        ViewGroup vg = getActivity().getWindow().findViewById(android.R.id.content);
		        SnackbarHelper.MessageBar.make(vg, 1, getString(R.string.mediasync_noserver_long)).show();
	        }
        } else {
            checkNextServer();
        }
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_media_sync_target, null);
		targetList = view.findViewById(R.id.media_sync_target_list);
		targetList.setOnItemClickListener(this);
		progressBar = view.findViewById(R.id.synctargetprogressbar);
		// syncTargets is created here, before onActivityCreated attaches the adapter and begins
		// checking.
		syncTargets = new AccountList();
		return DialogFactory.instance.createCustomDialog(getActivity(), view);
	}

	@SuppressLint("ApplySharedPref")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows follow syncTargets order, so the position picks the matching account.
		AccountProperties props = syncTargets.get(position);
		ServerAccount acc = new ServerAccount(props);
		SharedPreferences settings = getActivity().getSharedPreferences("WexfgearqSecureBox", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("MEDIA_SYNC_TARGET", acc.serialize());
		editor.apply();

		dismiss();
		((SettingsActivity)getActivity()).setupMediaSync();
		FileUtils.startMediaSync();
	}

	@Override
	public void onResult(boolean bSuccess, HttpRequestTask req) {
		// The head is removed and progress advanced whether or not the request succeeded.
		AccountProperties props = pendingServers.remove(0);
        progressBar.setProgress(progressBar.getProgress() + 1);
		if (bSuccess) {
			String tag = req.message;
			if (tag.equalsIgnoreCase("GET_SYSTEM_STATUS_TAG")) {
				ResponseParser parser = new ResponseParser();
				try {
                    Timber.e(req.responseBody.toString());
					InputStream in = new ByteArrayInputStream(req.responseBody.toByteArray());
					// Parses "status" entries and reads the first; for example mediasync "1" with
					// a non-empty store path adds the server, while "0" skips it.
					parser.parse(in, "status");
                    AccountProperties sysStatus = parser.results.get(0);
                    String sync = sysStatus.get("mediasync");
					if (sync != null) {
						int intSync = Integer.parseInt(sync);
						if (intSync > 0) {
							String path = sysStatus.get("mediasyncstorepath");
							if (path.length() > 0) {
								syncTargets.add(props);
								targetAdapter.notifyDataSetChanged();
							}
						}
					}
				} catch (Exception ex) {
                    Timber.e("AccountValidator: onNetworkCallComplete: Tag= " + tag + ": Exception " + ex.toString());
                }
			}
		}
        // Always moves on, so one bad server does not stop the rest of the queue.
        checkNextServer();
	}
}
