/*
 * Shows a plain dialog listing upload sources from SourceAdapter and passes the chosen row to the
 * host activity. newInstance stores the destination path in the arguments. On a tap, a
 * ShareDisplayActivity host gets the position and that path through onUploadSourceChosen; any
 * other host is cast to ServerActivity, where rows 0, 1 and 2 start image, video and file uploads.
 * The dialog is cancelled after every tap.
 */
package ch.penta.securebox.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import ch.penta.securebox.R;
import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.activity.ShareDisplayActivity;
import ch.penta.securebox.adapter.SourceAdapter;

public class UploadOptionsDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    ListView optionsList;
    public UploadOptionsDialog() {
        super();
    }
    /**
     * The path lives in the arguments so it survives recreation; onItemClick's
     * ShareDisplayActivity branch reads it from there, so create the dialog through this method.
     */
    public static UploadOptionsDialog newInstance(String destinationPath) {

        Bundle args = new Bundle();
        args.putString(DESTINATION_PATH_PARAM, destinationPath);
        UploadOptionsDialog fragment = new UploadOptionsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SourceAdapter sourceAdapter = new SourceAdapter(getActivity());
        // onCreateDialog has already set optionsList by this point.
        optionsList.setAdapter(sourceAdapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View xferView = inflater.inflate(R.layout.dialog_upload_options, null);
        // The list's click listener is this fragment, so taps arrive in onItemClick.
        optionsList = xferView.findViewById(R.id.xferList);
        optionsList.setOnItemClickListener(this);

        Dialog optionsDialog = new Dialog(getActivity());
        optionsDialog.setContentView(xferView);

        return optionsDialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (getActivity() instanceof ShareDisplayActivity) {
            ShareDisplayActivity activity = (ShareDisplayActivity) getActivity();
            activity.onUploadSourceChosen(position, this.getArguments().getString(DESTINATION_PATH_PARAM));
        } else {
            // Positions beyond 2 start nothing, but the dialog is still cancelled below.
            if (position == 0) {
                ((ServerActivity) getActivity()).uploadImages();
            } else if (position == 1) {
                ((ServerActivity) getActivity()).uploadVideos();
            } else if (position == 2) {
                ((ServerActivity) getActivity()).uploadFiles();
            }
        }
        // Runs after each tap, including taps that start no upload.
        getDialog().cancel();
    }

    /**
     * The one key shared by newInstance and onItemClick.
     */
    private static final String DESTINATION_PATH_PARAM = "DESTINATION_PATH_PARAM";
}
