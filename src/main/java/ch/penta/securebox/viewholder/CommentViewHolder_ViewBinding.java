package ch.penta.securebox.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.b.a;

import ch.penta.securebox.R;

public class CommentViewHolder_ViewBinding implements Unbinder {
    @UiThread
    public CommentViewHolder_ViewBinding(CommentViewHolder target, View source) {
        target.commentSeparator = a.b(source, R.id.comment_separator, "field 'commentSeparator'");
        target.commentText = a.c(source, R.id.comment_text, "field 'commentText'", TextView.class);
        target.commentWhen = a.c(source, R.id.comment_when, "field 'commentWhen'", TextView.class);
        target.commentWho = a.c(source, R.id.comment_who, "field 'commentWho'", TextView.class);
        target.profilePicture = a.c(source, R.id.comment_profile_picture, "field 'profilePicture'", ImageView.class);
        target.deleteButton = a.c(source, R.id.comment_delete, "field 'deleteButton'", ImageView.class);
    }
}
