package ch.penta.securebox.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.b.a;

import ch.penta.securebox.R;

public class SearchTermViewHolder_ViewBinding implements Unbinder {
    @UiThread
    public SearchTermViewHolder_ViewBinding(SearchTermViewHolder target, View source) {
        // Binds the container, icon and label of a search term row by resource id.
        target.container = a.c(source, R.id.search_term_view_holder_container, "field 'container'", ConstraintLayout.class);
        target.icon = a.c(source, R.id.search_term_view_holder_image, "field 'icon'", ImageView.class);
        target.name = a.c(source, R.id.search_term_view_holder_text, "field 'name'", TextView.class);
    }
}
