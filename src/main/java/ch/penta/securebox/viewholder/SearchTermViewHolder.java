/*
 * Shows one search term as a text row and forwards taps on the whole row to the
 * SearchTermClickListener with that term.
 */
package ch.penta.securebox.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import ch.penta.securebox.adapter.SearchTermAdapter;
import ch.penta.securebox.R;

public class SearchTermViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.search_term_view_holder_container)
    ConstraintLayout container;

    @BindView(R.id.search_term_view_holder_image)
    ImageView icon;

    @BindView(R.id.search_term_view_holder_text)
    TextView name;

    public SearchTermViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void bind(String item, SearchTermAdapter.SearchTermClickListener clickListener) {
        // The listener is replaced on each bind, so a recycled row reports the term it currently
        // shows; the icon is left unchanged.
        container.setOnClickListener(view -> clickListener.onTermClick(item));

        name.setText(item);
    }
}
