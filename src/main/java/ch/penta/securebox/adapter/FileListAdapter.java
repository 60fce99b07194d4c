/*
 * Binds each Entry of a folder to a FileRowViewHolder, along with its position and the shared
 * action listener. All rows use one layout and one view type.
 */
package ch.penta.securebox.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ch.penta.securebox.R;
import ch.penta.securebox.filelist.FileActionListener;
import ch.penta.securebox.retrofit.model.Entry;
import ch.penta.securebox.viewholder.FileRowViewHolder;

import java.util.List;

/**
 * Rows for the entries of one folder; the same serverUrl is handed to every row.
 */
public class FileListAdapter extends RecyclerView.Adapter {

    private List<Entry> entries;
    private FileActionListener rowListener;
    private String serverUrl;

    public FileListAdapter(String serverUrl, List<Entry> entries, FileActionListener rowListener) {

        this.serverUrl = serverUrl;
        this.entries = entries;
        this.rowListener = rowListener;
    }

    /**
     * Replaces the backing list without notifying the RecyclerView, so the caller has to signal
     * the change before the rows redraw. A null list shows no rows.
     */
    public void setEntries(List<Entry> entries) {

        this.entries = entries;
    }

    @Override
    public int getItemCount() {

        // A null list counts as zero rows, so the adapter can be built before any entries arrive.
        if(entries == null) return 0;
        else return entries.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ((FileRowViewHolder) holder).bindFile(serverUrl, entries.get(position), position, rowListener);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return new FileRowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.file_row_view_holder, parent, false));
    }

}
