/*
 * Assigns the container, icon and text views of a search term row to a SearchTermViewHolder by
 * resource id, for ButterKnife.bind in its constructor.
 */
package ch.penta.securebox.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ch.penta.securebox.R;

public class SearchTermViewHolder_ViewBinding implements Unbinder {
    @UiThread
    public SearchTermViewHolder_ViewBinding(SearchTermViewHolder target, View source) {
        // A missing id or a view of another type makes the lookup throw an exception naming the
        // field.
        target.container = Utils.findRequiredViewAsType(source, R.id.search_term_view_holder_container, "field 'container'", ConstraintLayout.class);
        target.icon = Utils.findRequiredViewAsType(source, R.id.search_term_view_holder_image, "field 'icon'", ImageView.class);
        target.name = Utils.findRequiredViewAsType(source, R.id.search_term_view_holder_text, "field 'name'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
