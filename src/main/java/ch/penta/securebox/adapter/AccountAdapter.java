/*
 * Lists sync target accounts for MediaSyncTargetDialog, one row each with an account icon, the
 * account name on top and the server below. The rows and their count come from the dialog's
 * syncTargets list, not from the ArrayAdapter's own storage. The dialog owns the data, and the
 * adapter reads it again on every call.
 */
package ch.penta.securebox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.AppState;
import ch.penta.securebox.R;
import ch.penta.securebox.fragment.MediaSyncTargetDialog;
import ch.penta.securebox.util.FileUtils;

public class AccountAdapter extends ArrayAdapter<AccountProperties> {

    /**
     * Dialog whose syncTargets list backs every row. Changes to that list show up on the next
     * getCount or getView.
     */
    private MediaSyncTargetDialog fragment;

    public AccountAdapter(MediaSyncTargetDialog fragment) {

        super(AppState.getInstance().mainActivity, R.layout.image_with_two_row);
        this.fragment = fragment;
    }

    @Override
    public int getCount() {

        // The count follows syncTargets so that it matches the lookup by position in getView.
        return fragment.syncTargets.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.image_with_two_row, null);
        }

        AccountProperties props = fragment.syncTargets.get(position);

        // A null entry leaves a recycled row showing whatever text it had before.
        if(props != null) {

            TextView topText = (TextView) convertView.findViewById(R.id.toptext);
            TextView bottomText = (TextView) convertView.findViewById(R.id.bottomtext);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
            ImageView fileActions = (ImageView) convertView.findViewById(R.id.file_actions);

            fileActions.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.ic_accounts);

            // Values are read by the keys "account" and "server".
            topText.setText(props.get("account"));
            bottomText.setText(props.get("server"));

            FileUtils.applyTwoLineLayout(topText, bottomText);
        }

        return convertView;
    }
}
