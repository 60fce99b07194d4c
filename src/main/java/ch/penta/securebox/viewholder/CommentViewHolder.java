/*
 * Shows one comment in a list: the author's round profile picture, the decoded text with mentions
 * shortened and highlighted, the author or a "you" label, a relative time, and a delete button
 * only on the user's own comments. ButterKnife.bind fills the view fields through
 * CommentViewHolder_ViewBinding, and bind runs again for each comment a recycled row shows.
 */
package ch.penta.securebox.viewholder;

import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import ch.penta.securebox.AppState;
import ch.penta.securebox.R;
import ch.penta.securebox.adapter.CommentAdapter;
import ch.penta.securebox.retrofit.model.Comment;
import ch.penta.securebox.util.TimeFormatter;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.comment_separator)
    View commentSeparator;

    @BindView(R.id.comment_text)
    TextView commentText;

    @BindView(R.id.comment_when)
    TextView commentWhen;

    @BindView(R.id.comment_who)
    TextView commentWho;

    @BindView(R.id.comment_profile_picture)
    ImageView profilePicture;

    @BindView(R.id.comment_delete)
    ImageView deleteButton;

    public CommentViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void bind(int position, Comment comment, CommentAdapter.CommentClickListener clickListener, boolean isLast) {
        // The separator line is hidden under the last comment only.
        if (isLast) {
            commentSeparator.setVisibility(View.GONE);
        } else {
            commentSeparator.setVisibility(View.VISIBLE);
        }

        // The picture is requested from the active server by the author's username; the
        // placeholder shows until it loads or if loading fails.
        String photoUrl = AppState.getInstance().getActiveServerUrl() + "/core/getprofileimage?username=" + comment.getWho();

        Glide.with(itemView.getContext())
                .load(photoUrl)
                .circleCrop()
                .placeholder(R.drawable.ic_default_profile)
                .into(profilePicture);

        // The stored text is URL-encoded and is decoded before mentions are searched.
        String commentTextStr = Uri.decode(comment.getText());
        // A mention has the form @[a||b||c]; the reluctant quantifiers keep two neighbouring
        // mentions from merging into one match.
        Pattern pattern = Pattern.compile("@\\[.+?\\|\\|.+?\\|\\|.+?]");
        Matcher mat = pattern.matcher(commentTextStr);
        HashMap<String, String> map = new HashMap<>();
        while (mat.find()) {
            String match = mat.group(0);
            // The key is the whole mention and the value its first field without the leading "@[",
            // e.g. "@[user1||x||y]" maps to "user1"; a repeated mention yields a single entry.
            map.put(match, match.split("\\|\\|")[0].substring(2));
        }

        for (Map.Entry<String, String> entry : map.entrySet()) {
            // replace swaps every occurrence, so each mention in the text becomes its display
            // name.
            commentTextStr = commentTextStr.replace(entry.getKey(), entry.getValue());
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder(commentTextStr);

        ForegroundColorSpan fcs;
        StyleSpan bss;

        for (String entry : map.values()) {
            // indexOf finds only the first occurrence, so when a name appears more than once only
            // that first one is coloured and bolded.
            int index = commentTextStr.indexOf(entry);
            fcs = new ForegroundColorSpan(itemView.getContext().getResources().getColor(R.color.holo_blue_light));
            bss = new StyleSpan(Typeface.BOLD);
            ssb.setSpan(fcs, index, index + entry.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(bss, index, index + entry.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        commentText.setText(ssb);

        // A comment is the user's own when its author equals the current account name; that
        // decides both the label and the delete button.
        boolean isYourComment = comment.getWho().equals(AppState.getInstance().currentAccount.get("account"));

        String who = isYourComment ? itemView.getContext().getString(R.string.comments_you) : comment.getWho();
        commentWho.setText(who);

        // Without a timestamp the comment is labelled as just updated.
        if (comment.getWhenTs() != null) {
            commentWhen.setText(TimeFormatter.formatRelativeTime(itemView.getContext(), comment.getWhenTs().longValue()));
        } else {
            commentWhen.setText(itemView.getContext().getString(R.string.last_updated_now));
        }

        if (isYourComment) {
            deleteButton.setVisibility(View.VISIBLE);
            // The click reports the comment together with the position captured at bind time.
            deleteButton.setOnClickListener(view -> clickListener.onCommentClick(comment, position));
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }
}
