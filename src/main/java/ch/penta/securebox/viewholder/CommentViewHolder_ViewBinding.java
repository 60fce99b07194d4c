/*
 * Fills the view fields of a CommentViewHolder from its item view by resource id; ButterKnife.bind
 * in the holder's constructor runs this constructor.
 */
package ch.penta.securebox.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ch.penta.securebox.R;

public class CommentViewHolder_ViewBinding implements Unbinder {
    @UiThread
    public CommentViewHolder_ViewBinding(CommentViewHolder target, View source) {
        // Each lookup throws an exception naming the field when the id is missing from the layout
        // or the view has another type; the separator is kept as a plain View.
        target.commentSeparator = Utils.findRequiredView(source, R.id.comment_separator, "field 'commentSeparator'");
        target.commentText = Utils.findRequiredViewAsType(source, R.id.comment_text, "field 'commentText'", TextView.class);
        target.commentWhen = Utils.findRequiredViewAsType(source, R.id.comment_when, "field 'commentWhen'", TextView.class);
        target.commentWho = Utils.findRequiredViewAsType(source, R.id.comment_who, "field 'commentWho'", TextView.class);
        target.profilePicture = Utils.findRequiredViewAsType(source, R.id.comment_profile_picture, "field 'profilePicture'", ImageView.class);
        target.deleteButton = Utils.findRequiredViewAsType(source, R.id.comment_delete, "field 'deleteButton'", ImageView.class);
    }

    @Override
    public void unbind() {
    }
}
