/*
 * Lists suggested search terms and narrows them as the user types, through the Filter returned by
 * getFilter. allTerms keeps the full list, while filteredTerms is what the RecyclerView shows. The
 * filter computes a new list, and publishResults swaps it into filteredTerms and redraws. Clicking
 * a row passes its term string to the listener.
 */
package ch.penta.securebox.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ch.penta.securebox.R;
import ch.penta.securebox.retrofit.response.SearchTermResponse.SearchTerm;
import ch.penta.securebox.viewholder.SearchTermViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SearchTermAdapter extends RecyclerView.Adapter implements Filterable {

    private List<SearchTerm> allTerms;
    /**
     * Starts as the very same list as allTerms, so all terms show until a filter runs.
     */
    private List<SearchTerm> filteredTerms;

    private SearchTermClickListener clickListener;

    public interface SearchTermClickListener {
        void onTermClick(String term);
    }

    public SearchTermAdapter(List<SearchTerm> terms, SearchTermClickListener clickListener) {

        // A null list is replaced by an empty one, so both lists are non-null from the start.
        if(terms == null) {

            terms = new ArrayList<>();
        }

        this.allTerms = terms;
        this.filteredTerms = terms;
        this.clickListener = clickListener;
    }

    @Override
    public Filter getFilter() {

        // A new Filter is created on each call. As with Android's Filter, performFiltering runs on
        // a worker thread and reads allTerms there.
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                String charString = charSequence.toString();
                FilterResults results = new FilterResults();

                // An empty query restores the full list instead of filtering.
                if(charString.isEmpty()) {

                    results.values = allTerms;
                }
                else {

                    List<SearchTerm> filteredList = new ArrayList<>();

                    for(SearchTerm term : allTerms) {

                        // Matching is a case-insensitive substring test, e.g. the query "Rep"
                        // keeps the term "annual report".
                        if(term.getTerm().toLowerCase().contains(charString.toLowerCase())) {

                            filteredList.add(term);
                        }
                    }
                    results.values = filteredList;
                }

                // The result is handed over in FilterResults, and publishResults swaps it in on the
                // UI thread, where the list is read.
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                filteredTerms = (List<SearchTerm>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {

        return filteredTerms.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ((SearchTermViewHolder) holder).bind(filteredTerms.get(position).getTerm(), clickListener);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return new SearchTermViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_term_view_holder, parent, false));
    }


}
