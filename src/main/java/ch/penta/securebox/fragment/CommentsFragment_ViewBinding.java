/*
 * Connects the six view fields of CommentsFragment to the views of an inflated layout by id, so
 * the fragment can use them as soon as ButterKnife.bind returns in onCreateView. The constructor
 * does all the lookups at once, and unbind leaves the fields as they are.
 */
package ch.penta.securebox.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ch.penta.securebox.R;

public class CommentsFragment_ViewBinding implements Unbinder {
    @UiThread
    public CommentsFragment_ViewBinding(CommentsFragment target, View source) {
        // Each lookup throws, naming the field, if the id is absent or the view has another type,
        // so layout mismatches show up at bind time.
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.comments_layout_progress_bar, "field 'progressBar'", ProgressBar.class);
        target.addProgressBar = Utils.findRequiredViewAsType(source, R.id.comments_layout_add_progress_bar, "field 'addProgressBar'", ProgressBar.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.comments_layout_recycler_view, "field 'recyclerView'", RecyclerView.class);
        // separator is a plain View, so only its presence is checked, not its type.
        target.separator = Utils.findRequiredView(source, R.id.comments_layout_add_comment_separator, "field 'separator'");
        target.commentInput = Utils.findRequiredViewAsType(source, R.id.comments_layout_add_comment_input, "field 'commentInput'", EditText.class);
        target.addCommentButton = Utils.findRequiredViewAsType(source, R.id.comments_layout_add_comment_button, "field 'addCommentButton'", Button.class);
    }

    @Override
    public void unbind() {
    }
}
