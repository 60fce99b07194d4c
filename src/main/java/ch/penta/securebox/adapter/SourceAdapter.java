/*
 * Offers three fixed upload sources (photo library, video library and file system) as rows with an
 * upload icon and one centered label.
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
import ch.penta.securebox.R;
import ch.penta.securebox.util.FileUtils;

public class SourceAdapter extends ArrayAdapter<AccountProperties> {

    public SourceAdapter(Context context) {

        // getView inflates image_with_two_row itself, so the layout passed here is not the one
        // getView shows.
        super(context, R.layout.xfer_cell);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.image_with_two_row, parent, false);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
        TextView toptext = (TextView) convertView.findViewById(R.id.toptext);
        ImageView fileActions = (ImageView) convertView.findViewById(R.id.file_actions);

        // The action icon is hidden and the upload drawable is set for every row alike, so only
        // the label tells the rows apart.
        fileActions.setVisibility(View.GONE);
        FileUtils.centerTextView(toptext);

        // The label depends only on the position, so the fixed count of three and this mapping
        // have to change together.
        if(position == 0) toptext.setText(R.string.photo_library);
        if(position == 1) toptext.setText(R.string.video_library);
        if(position == 2) toptext.setText(R.string.filesystem);

        imageView.setImageResource(R.drawable.ic_upload);

        return convertView;
    }

    @Override
    public int getCount() {

        return 3;
    }

}
