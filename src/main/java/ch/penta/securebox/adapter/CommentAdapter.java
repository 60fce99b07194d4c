/*
 * Feeds a RecyclerView with comments, or with one placeholder row when there are none. The empty
 * flag is set once in the constructor for a null or empty list. It switches item count, view type
 * and binding together: view type 0 is the placeholder and 1 is a comment row. Each comment row
 * gets the click listener and a flag saying whether it is the last one.
 */
package ch.penta.securebox.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ch.penta.securebox.R;
import ch.penta.securebox.retrofit.model.Comment;
import ch.penta.securebox.viewholder.CommentViewHolder;
import ch.penta.securebox.viewholder.PlainViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter {

    /**
     * True when the constructor got no comments. The adapter then shows exactly one placeholder
     * row and ignores the comments list.
     */
    public boolean empty;
    public List<Comment> comments;
    private CommentClickListener clickListener;

    public interface CommentClickListener {
        void onCommentClick(Comment comment, int position);
    }

    public CommentAdapter(List<Comment> comments, CommentClickListener clickListener) {

        this.comments = comments;
        this.clickListener = clickListener;
        if(comments == null || comments.size() == 0) {
            this.comments = new ArrayList<>();
            this.empty = true;
        }
    }

    @Override
    public int getItemCount() {

        if(empty == true) return 1;
        else return comments.size();
    }

    @Override
    public int getItemViewType(int position) {

        if(this.empty == true) return 0;
        else return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The placeholder row has nothing to bind. A comment row's last flag is true only when
        // position equals size minus one, e.g. the row at position 4 of 5.
        if(empty == true) return;

        ((CommentViewHolder) holder).bind(position, comments.get(position), clickListener,position == comments.size() - 1);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if(viewType == 0) {
            return new PlainViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_comments_view_holder, parent, false));
        }

        return new CommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_view_holder, parent, false));
    }

}
