package ch.penta.securebox.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import ch.penta.securebox.adapter.SearchTermAdapter;

public class SearchTermViewHolder extends RecyclerView.ViewHolder {
    @BindView
    ConstraintLayout container;

    @BindView
    ImageView icon;

    @BindView
    TextView name;

    public SearchTermViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    /**
     * Shows the term, and a tap anywhere on the row reports the same term. The icon is bound but
     * not set here.
     */
    public void bind(String item, SearchTermAdapter.SearchTermClickListener clickListener) {
        container.setOnClickListener(view -> clickListener.onTermClick(item));

        name.setText(item);
    }
}
