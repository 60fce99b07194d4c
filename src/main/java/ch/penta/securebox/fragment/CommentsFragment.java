/*
 * Shows the comments of one account item, lets the user add a comment and, after a confirm dialog,
 * delete one. The item comes in through the arguments set by newInstance and is read in onCreate,
 * so every request below depends on onCreate running before onCreateView. onCreateView binds the
 * views and starts the list request with this fragment as callback, and onResponse builds the
 * adapter. The add and delete callbacks then change that adapter's comments list and empty flag
 * directly, and both requests share one spinner and the send button while they run.
 */
package ch.penta.securebox.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.R;
import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.adapter.CommentAdapter;
import ch.penta.securebox.components.SnackbarHelper;
import ch.penta.securebox.retrofit.model.Comment;
import ch.penta.securebox.retrofit.response.CommentsResponse;
import ch.penta.securebox.retrofit.response.GenericCommandResponse;
import ch.penta.securebox.util.AnalyticsEvents;
import ch.penta.securebox.util.ServiceRequests;
import ch.penta.securebox.util.DialogFactory;
import ch.penta.securebox.util.PathUtils;

import timber.log.Timber;

import kotlin.Unit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentsFragment extends Fragment implements Callback<CommentsResponse>, CommentAdapter.CommentClickListener {

    /**
     * Set only by readArguments; its "path" and "type" values drive every request.
     */
    private AccountProperties entry;
    @BindView(R.id.comments_layout_progress_bar)
    ProgressBar progressBar;
    @BindView(R.id.comments_layout_add_progress_bar)
    ProgressBar addProgressBar;
    @BindView(R.id.comments_layout_recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.comments_layout_add_comment_separator)
    View separator;
    @BindView(R.id.comments_layout_add_comment_input)
    EditText commentInput;
    @BindView(R.id.comments_layout_add_comment_button)
    Button addCommentButton;

    /**
     * Null until the first list response succeeds; the add and delete callbacks use it without a
     * check.
     */
    private CommentAdapter adapter;

    /**
     * Putting the item in the arguments bundle lets it survive recreation, since Android rebuilds
     * fragments with the no-arg constructor and restores their arguments.
     */
    public static CommentsFragment newInstance(AccountProperties entry) {

        CommentsFragment f = new CommentsFragment();

        Bundle args = new Bundle();
        args.putSerializable("DATA_ENTRY_PARAM", entry);
        f.setArguments(args);
        return f;
    }

    private void readArguments() {
        entry = (AccountProperties) getArguments().getSerializable("DATA_ENTRY_PARAM");
    }

    private void onSendClicked(View view) {
        sendComment();
    }

    /**
     * Returns Unit so that the lambda handed to the confirm dialog can return its result; only the
     * comment's id goes to the server, while position picks the adapter row.
     */
    private Unit deleteCommentAt(int position, Comment comment) {


        return deleteComment(position, comment.getId());
    }

    private void sendComment() {
        String message = commentInput.getText().toString();
        // An empty field only shows a toast and sends nothing; whitespace-only text still passes,
        // because isEmpty checks length alone.
        if (message.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.comments_add_no_input), Toast.LENGTH_SHORT).show();
        } else {
            AnalyticsEvents.logEvent("add_comment");
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);

            // A type of "dir", in any letter case, marks a directory. It decides how the parent
            // path is computed and whether "1" or "0" is sent.
            boolean isDirectory = entry.get("type").equalsIgnoreCase("dir");

            String parentPath = isDirectory
                    ? PathUtils.getParentPath(entry.get("path"))
                    : PathUtils.getParentDirectoryPath(entry.get("path"));
            // The spinner replaces the button until either callback restores them, which also
            // prevents a second send in the meantime.
            addProgressBar.setVisibility(View.VISIBLE);
            addCommentButton.setVisibility(View.GONE);
            ServiceRequests.addCommentForItem(entry.get("path"), parentPath, isDirectory ? "1" : "0", message, new Callback<CommentsResponse>() {
                @Override
                public void onResponse(Call<CommentsResponse> call, Response<CommentsResponse> response) {
                    if (!response.isSuccessful()) {
                        // A non-2xx reply is treated like a network failure, and null is passed so
                        // no exception is logged.
                        onFailure(call, null);
                        return;
                    }

                    commentInput.clearFocus();
                    commentInput.setText("");
                    addProgressBar.setVisibility(View.GONE);
                    addCommentButton.setVisibility(View.VISIBLE);

                    // A successful reply without a body resets the input but leaves the list
                    // unchanged.
                    if (response.body() == null)
                        return;
                    if (response.body().getComments() == null) {
                        onFailure(call, null);
                        return;
                    }

                    // Only the first returned comment is appended, at the end. The empty flag is
                    // cleared because the list now holds at least one item.
                    adapter.comments.add(response.body().getComments().get(0));
                    adapter.empty = false;
                    adapter.notifyDataSetChanged();

                    //Scroll down
                    recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                }

                @Override
                public void onFailure(Call<CommentsResponse> call, Throwable t) {
                    if (t != null) {
                        Timber.e(t.getMessage());
                    }
                    commentInput.clearFocus();
                    commentInput.setText("");
                    addProgressBar.setVisibility(View.GONE);
                    addCommentButton.setVisibility(View.VISIBLE);

                    // The views are reset before this check, but getString and getActivity need
                    // the fragment to be attached, so the snackbar is skipped once it is detached.
                    if (!isAdded()) return;
                    String msg = getString(R.string.comments_add_fail);
                    SnackbarHelper.make(getActivity().findViewById(android.R.id.content), 3, msg).show();
                }
            });
        }
    }

    private Unit deleteComment(final int position, String commentID) {
        AnalyticsEvents.logEvent("delete_comment");
        addProgressBar.setVisibility(View.VISIBLE);
        addCommentButton.setVisibility(View.GONE);
        // The path and comment id name what to remove; position is the row captured at click time
        // and is used only after the server replies.
        ServiceRequests.removeCommentForItem2(entry.get("path"), commentID, new Callback<GenericCommandResponse>() {
            @Override
            public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response) {
                if (!response.isSuccessful()) {
                    onFailure(call, null);
                    return;
                }
                addProgressBar.setVisibility(View.GONE);
                addCommentButton.setVisibility(View.VISIBLE);

                if (response.body() == null)
                    return;


                // Removes by the index captured at the click, so with [a, b, c] and a click on b,
                // position 1 removes b. Removing the last comment sets empty again.
                adapter.comments.remove(position);
                if (adapter.comments.size() == 0)
                    adapter.empty = true;

                adapter.notifyDataSetChanged();

            }

            @Override
            public void onFailure(Call<GenericCommandResponse> call, Throwable t) {
                if (t != null) {
                    Timber.e(t.getMessage());
                }
                addProgressBar.setVisibility(View.GONE);
                addCommentButton.setVisibility(View.VISIBLE);

                if (!isAdded()) return;
                String msg = getString(R.string.comments_delete_fail);
                SnackbarHelper.make(getActivity().findViewById(android.R.id.content), 3, msg).show();
            }
        });
        return Unit.INSTANCE;
    }

    /**
     * true hides the spinner and shows the list, separator, input and button, and false does the
     * reverse. It is called only with true, once comments arrive.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(loading ? View.VISIBLE : View.GONE);
        separator.setVisibility(loading ? View.VISIBLE : View.GONE);
        commentInput.setVisibility(loading ? View.VISIBLE : View.GONE);
        addCommentButton.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_comments_layout, container, false);
        ButterKnife.bind(this, v);

        // Runs on every view creation, so coming back from the back stack fetches the list again;
        // the result lands in onResponse or onFailure.
        ServiceRequests.getCommentsForItem2(entry.get("path"), this);

        addCommentButton.setOnClickListener(v1 -> {
            onSendClicked(v1);
        });

        return v;
    }

    @Override
    public void onResponse(Call<CommentsResponse> call, Response<CommentsResponse> response) {
        if (!response.isSuccessful()) {
            onFailure(call, null);
            return;
        }
        setLoading(true);
        // A new adapter replaces any earlier one and holds the body's comments list, which later
        // adds and deletes edit in place.
        adapter = new CommentAdapter(response.body().getComments(), this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onFailure(Call<CommentsResponse> call, Throwable t) {
        // Only the spinner is hidden here; setLoading is not called, so the list and input stay
        // hidden.
        progressBar.setVisibility(View.GONE);
        if (t != null) {
            Timber.e(t.getMessage());
        }

        // A failure that arrives after the screen has closed has nowhere to show.
        if (!isAdded()) return;
        // The message names the folder label taken from the item's path.
        String msg = getString(R.string.comments_fail, PathUtils.getFolderLabel(entry.get("path")));
        SnackbarHelper.make(getActivity().findViewById(android.R.id.content), 3, msg).show();
    }

    @Override
    public void onDestroyView() {
        ((ServerActivity) getActivity()).updateTitle(null);
        super.onDestroyView();
    }

    @Override
    public void onCommentClick(Comment comment, int position) {
        // Deletion runs only if the dialog invokes its action; the lambda captures both the
        // comment and its row position.
        DialogFactory.instance.createConfirmDialog(getContext(), () -> deleteCommentAt(position, comment)).show();
    }
}
