/*
 * Shows the media sync state as five fixed label and value rows, read live from AppState on every
 * getView: status or exception, files left to check, the file being sent, the last upload attempt
 * and progress. The adapter stores no items. The fixed count and the position branches together
 * decide what each row shows, so adding a row means changing both. The values only refresh when
 * the list is redrawn after AppState changes. Each row's view tag marks whether it is the
 * exception row.
 */
package ch.penta.securebox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.penta.securebox.AppState;
import ch.penta.securebox.R;
import ch.penta.securebox.util.FileUtils;
import ch.penta.securebox.util.PathUtils;

public class MediaSyncStatusAdapter extends ArrayAdapter<String> {

    /**
     * Context used to resolve the label and state strings.
     */
    private Context context;

    public MediaSyncStatusAdapter(Context context) {

        super(context, R.layout.image_with_two_row_thin);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.image_with_two_row_thin, parent, false);
        }

        // The tag is reset to IGNORE on every bind because rows are recycled. Only row 0 showing
        // an exception overwrites it with EXCEPTION.
        convertView.setTag("IGNORE");

        TextView rightText = (TextView) convertView.findViewById(R.id.righttext);
        TextView topText = (TextView) convertView.findViewById(R.id.toptext);
        ImageView fileActions = (ImageView) convertView.findViewById(R.id.file_actions);
        LinearLayout righttextcontainer = (LinearLayout) convertView.findViewById(R.id.righttextcontainer);

        // All right-hand parts are made visible first, since a recycled layout may have them
        // hidden. The action icon is hidden again below and shown only for the exception row.
        fileActions.setVisibility(View.VISIBLE);
        righttextcontainer.setVisibility(View.VISIBLE);
        rightText.setVisibility(View.VISIBLE);

        FileUtils.centerTextView(topText);
        fileActions.setVisibility(View.GONE);

        // A non-empty mediaSyncExceptionLong turns row 0 into the exception row with the action icon.
        // Otherwise row 0 shows running or idle, following mediaSyncRunning.
        if(position == 0) {

            if(!PathUtils.isNullOrEmpty(AppState.getInstance().mediaSyncExceptionLong)) {

                fileActions.setVisibility(View.VISIBLE);
                convertView.setTag("EXCEPTION");
                topText.setText(context.getString(R.string.mediasync_exception));
                // The short exception text goes on the right, while the long one only decides
                // whether this branch is taken.
                rightText.setText(AppState.getInstance().mediaSyncExceptionShort);
            }
            else {

                topText.setText(context.getString(R.string.mediasync_status));
                fileActions.setVisibility(View.GONE);

                if(AppState.getInstance().mediaSyncRunning) {

                    rightText.setText(context.getString(R.string.mediasync_running));
                }
                else {

                    rightText.setText(context.getString(R.string.mediasync_idle));
                }
            }
        }
        else if(position == 1) {

            topText.setText(context.getString(R.string.mediasync_checking));
            // mediaSyncFilesLeft is shown as a plain number, e.g. 12 gives "12".
            rightText.setText(AppState.getInstance().mediaSyncFilesLeft + "");
            fileActions.setVisibility(View.GONE);
        }
        else if(position == 2) {

            topText.setText("Sending:");

            // A null or empty file name shows a dash placeholder instead of a blank value.
            if(!PathUtils.isNullOrEmpty(AppState.getInstance().mediaSyncFileName)) {

                rightText.setText(AppState.getInstance().mediaSyncFileName);
            }
            else {

                rightText.setText("--");
            }
            fileActions.setVisibility(View.GONE);
        }
        else if(position == 3) {

            topText.setText(context.getString(R.string.mediasync_last_attempt));
            rightText.setText(FileUtils.getMediaSyncLastUpload(context));
            fileActions.setVisibility(View.GONE);
        }
        else if(position == 4) {

            topText.setText(context.getString(R.string.mediasync_progress));
            // mediaSyncPercent is shown as a percentage, e.g. 40 gives "40 %".
            rightText.setText(AppState.getInstance().mediaSyncPercent + " %");
            fileActions.setVisibility(View.GONE);
        }

        return convertView;
    }

    // The adapter holds no data, so the number of
    // status rows is fixed
    @Override
    public int getCount() {

        return 5;
    }
}
