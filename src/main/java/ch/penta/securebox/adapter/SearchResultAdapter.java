/*
 * Shows search result entries in a RecyclerView, or one placeholder row when no result list was
 * given. The empty flag is set only in the constructor. It drives item count, view type and
 * binding together, with type 0 for the placeholder and 1 for a result row.
 */
package ch.penta.securebox.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ch.penta.securebox.R;
import ch.penta.securebox.retrofit.model.Entry;
import ch.penta.securebox.viewholder.PlainViewHolder;
import ch.penta.securebox.viewholder.SearchResultViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter {

    private boolean empty;
    private List<Entry> entries;

    private SearchResultClickListener clickListener;

    public interface SearchResultClickListener {
        void onResultClick(Entry entry);
    }

    public SearchResultAdapter(List<Entry> entries, SearchResultClickListener clickListener) {

        this.entries = entries;
        this.clickListener = clickListener;

        // Only a null list counts as empty. An empty but non-null list gives zero rows and no
        // placeholder.
        if(entries == null) {

            this.entries = new ArrayList<>();
            this.empty = true;
        }
    }

    @Override
    public int getItemCount() {

        if(empty == true) return 1;
        else return entries.size();
    }

    @Override
    public int getItemViewType(int position) {

        if(this.empty == true) return 0;
        else return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The placeholder binds nothing. Real rows are told whether they are first, e.g. position
        // 0 gets true and every other position gets false.
        if(empty == true) return;

        ((SearchResultViewHolder) holder).bind(entries.get(position), position == 0, clickListener);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if(viewType == 0) {
            return new PlainViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_search_result_view_holder, parent, false));
        }

        return new SearchResultViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_view_holder, parent, false));
    }
}
