/*
 * Assigns the seven views of a search result row to a SearchResultViewHolder by resource id; it
 * runs through ButterKnife.bind in that holder's constructor.
 */
package ch.penta.securebox.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ch.penta.securebox.R;

public class SearchResultViewHolder_ViewBinding implements Unbinder {
    @UiThread
    public SearchResultViewHolder_ViewBinding(SearchResultViewHolder target, View source) {
        // Each id must exist in the row layout and, where a class is given, have that type;
        // otherwise the lookup throws an exception naming the field.
        target.container = Utils.findRequiredViewAsType(source, R.id.search_result_view_holder_container, "field 'container'", ConstraintLayout.class);
        target.icon = Utils.findRequiredViewAsType(source, R.id.search_result_icon, "field 'icon'", ImageView.class);
        target.fileName = Utils.findRequiredViewAsType(source, R.id.search_result_filename, "field 'fileName'", TextView.class);
        target.fileContent = Utils.findRequiredViewAsType(source, R.id.search_result_content, "field 'fileContent'", TextView.class);
        target.fileDetails = Utils.findRequiredViewAsType(source, R.id.search_result_details, "field 'fileDetails'", TextView.class);
        // The separator is only shown or hidden, so a plain View is enough.
        target.separator = Utils.findRequiredView(source, R.id.search_result_separator, "field 'separator'");
        // This is the breadcrumb row whose first child SearchResultViewHolder.bindPath keeps.
        target.pathContainer = Utils.findRequiredViewAsType(source, R.id.search_result_path_container, "field 'pathContainer'", LinearLayout.class);
    }

    @Override
    public void unbind() {
    }
}
