/*
 * Shows a list of media sync statuses from MediaSyncStatusAdapter and keeps it current while the
 * dialog is attached. onActivityCreated attaches the adapter and starts StatusPollTask, which
 * wakes once a second on a pool thread and asks the main thread to redraw the list. The volatile
 * syncDone flag is cleared in onAttach and set in onDetach, and that flag alone ends the loop.
 * Tapping the first row when its tag is "EXCEPTION" shows the long exception text kept in AppState
 * in a message bar.
 */
package ch.penta.securebox.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.penta.securebox.R;
import ch.penta.securebox.AppState;
import ch.penta.securebox.adapter.MediaSyncStatusAdapter;
import ch.penta.securebox.components.SnackbarHelper;
import ch.penta.securebox.util.DialogFactory;

public class MediaSyncStatusDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    private ListView statusList;
    private MediaSyncStatusAdapter statusAdapter;
    /**
     * Volatile because the main thread writes it in onAttach and onDetach while the poll loop
     * reads it on a pool thread.
     */
    private volatile boolean syncDone;
	public MediaSyncStatusDialog() {
		super();
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateDialog has already run at this point, so statusList is set.
        statusAdapter = new MediaSyncStatusAdapter(getActivity());
        statusList.setAdapter(statusAdapter);
        // Uses the thread pool because this loop runs until detach and would otherwise hold up
        // tasks on AsyncTask's default serial executor.
        new StatusPollTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        syncDone = false;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Ends the poll once the dialog is gone; a reattached dialog polls again.
        syncDone = true;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the dialog created below supplies the window.
        View view = inflater.inflate(R.layout.dialog_media_sync, null);
        statusList = view.findViewById(R.id.media_sync_view_status);
        statusList.setOnItemClickListener(this);
        return DialogFactory.instance.createCustomDialog(getActivity(), view);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the first row reacts; its tag must be a String set by the adapter, or the cast
		// fails.
		if (position == 0) {
			String state = (String) view.getTag();
			if (state.equalsIgnoreCase("EXCEPTION")) {
				ViewGroup vg = getActivity().getWindow().findViewById(android.R.id.content);
				SnackbarHelper.MessageBar.make(vg, 1, AppState.getInstance().mediaSyncExceptionLong).show();
			}
		}
	}

    // Refreshes the status list once a second until syncDone is set, when the dialog detaches.
    private class StatusPollTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... ignore) {
            // The flag is checked once per second, so after detach the loop ends within one sleep.
            while (!syncDone) {
                try {
                    Thread.sleep(1000);
                    // Causes onProgressUpdate to run on the main thread, where the adapter may be
                    // touched.
                    publishProgress();
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop keeps going until syncDone is set.
                    e.printStackTrace();
                }
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Void... ignore) {
            statusAdapter.notifyDataSetChanged();
        }
    }
}
