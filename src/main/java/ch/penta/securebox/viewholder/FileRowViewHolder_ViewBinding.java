/*
 * Looks up the four row views by resource id and assigns them to a FileRowViewHolder; it runs
 * through ButterKnife.bind in that holder's constructor.
 */
package ch.penta.securebox.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ch.penta.securebox.R;

public class FileRowViewHolder_ViewBinding implements Unbinder {
    @UiThread
    public FileRowViewHolder_ViewBinding(FileRowViewHolder target, View source) {
        // Each lookup throws an exception naming the field if the id is absent or the view has
        // another type.
        target.icon = Utils.findRequiredViewAsType(source, R.id.file_row_view_holder_icon, "field 'icon'", ImageView.class);
        target.topTextView = Utils.findRequiredViewAsType(source, R.id.file_row_view_holder_toptext, "field 'topTextView'", TextView.class);
        target.bottomTextView = Utils.findRequiredViewAsType(source, R.id.file_row_view_holder_bottomtext, "field 'bottomTextView'", TextView.class);
        target.fileActions = Utils.findRequiredViewAsType(source, R.id.file_row_view_holder_file_actions, "field 'fileActions'", ImageView.class);
    }

    /**
     * Leaves the assigned fields in place.
     */
    @Override
    public void unbind() {
    }
}
