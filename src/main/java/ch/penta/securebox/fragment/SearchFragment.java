/*
 * Lets the user search a folder on the server. The view opens with the keyboard shown and a list
 * of recent search terms from the server, filtered as the user types. A search, started by the
 * button, the keyboard's search key, a term tap or refresh, hides the input and calls doSearch2.
 * Each INPROGRESS reply triggers another doSearch2 through handleSearchResults until COMPLETE
 * arrives. The result entries then replace the term list in the same RecyclerView. searchId
 * remembers which search is running, and tapped results go to the host ServerActivity.
 */
package ch.penta.securebox.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import ch.penta.securebox.R;
import ch.penta.securebox.activity.ServerActivity;
import ch.penta.securebox.adapter.SearchResultAdapter;
import ch.penta.securebox.adapter.SearchTermAdapter;
import ch.penta.securebox.retrofit.model.Entry;
import ch.penta.securebox.retrofit.response.DoSearchResponse;
import ch.penta.securebox.retrofit.response.SearchTermResponse;
import ch.penta.securebox.util.AnalyticsEvents;
import ch.penta.securebox.util.PathUtils;
import ch.penta.securebox.util.ServiceRequests;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import timber.log.Timber;

public class SearchFragment extends Fragment
    implements TextWatcher, TextView.OnEditorActionListener,
    SearchTermAdapter.SearchTermClickListener,
    SearchResultAdapter.SearchResultClickListener {

    private static final String PATH_PARAM = "PATH_PARAM";

    @BindView(R.id.fragment_search_title) TextView toolbarTitle;
    @BindView(R.id.fragment_search_refresh_button) ImageView toolbarRefresh;
    @BindView(R.id.fragment_search_close_button) ImageView toolbarClose;
    @BindView(R.id.fragment_search_field) EditText searchField;
    @BindView(R.id.search_button) Button searchButton;
    @BindView(R.id.search_container) ConstraintLayout container;
    @BindView(R.id.search_recycler_view) RecyclerView recyclerView;
    @BindView(R.id.search_progress_bar) ProgressBar progressBar;

    /** Search text term */
    private String query;
    /** Path to search on */
    private String path;
    /** Search id returned from server */
    private String searchId;
    /** Adapter used for search results  */
    private SearchResultAdapter resultAdapter;
    /** Adapter used for search terms */
    private SearchTermAdapter termAdapter;

    /**
     * Begin a new search
     * @param view Search button view
     */
    private void onSearchClicked(View view) {
        // Passes false as the refresh flag, whereas the refresh button passes true for the same
        // query.
        startSearch(false);
    }

    /**
     * Search again using latest query
     * @param view Refresh button view
     */
    private void onRefreshClicked(View view) {
        // Reruns the current query with refresh set, asking doSearch2 for a fresh result instead
        // of a cached one.
        startSearch(true);
    }

    /**
     * Return to previous screen
     * @param view Close button view
     */
    private void onCloseClicked(View view) {
        getActivity().onBackPressed();
    }

    /**
     * Initialise a new instance of this class with the passed in params
     * @param path Path to search on
     * @return New instance
     */
    public static SearchFragment newInstance(String path) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(PATH_PARAM, path);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Handle response from doSearch2 api
     * Recursive until search has completed
     * @param response search response
     */
    private void handleSearchResults(Response<DoSearchResponse> response) {
        // Ignore this response if fragment has been removed
        if (!isAdded()) return;

        // Every branch except COMPLETE leaves the progress bar running. A matching COMPLETE hides
        // it, and so does an error.
        if (!response.isSuccessful()) {
            showError(null, getString(R.string.search_fail));
        } else {
            // A successful response is assumed to carry a body; only a missing meta is handled.
            DoSearchResponse.Meta meta = response.body().getMeta();

            if (meta == null) {
                showError(null, getString(R.string.search_fail));
                return;
            }

            final String status = meta.getStatus();
            if (status.equals("INPROGRESS")) {
                // Only the first INPROGRESS reply records the id; later replies keep it even if
                // they carry another.
                if (PathUtils.isNullOrEmpty(searchId)) {
                    searchId = meta.getId();
                }

                // Polls again straight away with refresh false; this code adds no delay between
                // polls.
                ServiceRequests.doSearch2(query, path, false, new Callback<DoSearchResponse>() {
                    @Override
                    public void onResponse(Call<DoSearchResponse> call,
                                  Response<DoSearchResponse> response) {
                        handleSearchResults(response);
                    }

                    @Override
                    public void onFailure(Call<DoSearchResponse> call, Throwable t) {
                        if (!isAdded()) return;
                        showError(t, getString(R.string.search_fail));
                    }
                });
            } else if (status.equals("COMPLETE")) {
                // If search has completed ensure the call is the latest
                // we've made as user can start another search before current is done
                if (PathUtils.isNullOrEmpty(searchId) || meta.getId().equals(searchId)) {
                    progressBar.setVisibility(View.GONE);
                    searchId = "";
                    toolbarTitle.setText(getString(R.string.search_results, query));
                    ((ServerActivity)getActivity())
                            .showSnackbar(PathUtils.formatTimeAgo(getResources(),
                                    response.body().getMeta()
                                            .getCompletedTime()),
                                    0);
                    // The result adapter replaces the term adapter in the same RecyclerView;
                    // termAdapter is kept and still receives filter calls.
                    resultAdapter = new SearchResultAdapter(response.body().getEntries(), this);
                    recyclerView.setVisibility(View.VISIBLE);
                    recyclerView.setAdapter(resultAdapter);
                }
            }
        }
    }

    /**
     * Hide loader and show error in snackbar
     * @param t error thrown from failed request
     * @param message error message
     */
    private void showError(Throwable t, String message) {
        // t is null when the server answered with an error status, so only request failures are
        // logged.
        progressBar.setVisibility(View.GONE);
        if (t != null) {
            Timber.e(t.getMessage());
        }
        ((ServerActivity)getActivity()).showSnackbar(message, 3);
    }

    /**
     * Handle response for searchTerm2 API call
     * @param response search term response
     */
    private void handleSearchTerms(Response<SearchTermResponse> response) {
        // Ignore this response if fragment has been removed
        if (!isAdded()) return;
        // On success the term list becomes the RecyclerView content and is filtered by
        // afterTextChanged.
        if (!response.isSuccessful()) {
            showError(null, getString(R.string.search_term_fail));
        } else {
            progressBar.setVisibility(View.GONE);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            termAdapter = new SearchTermAdapter(response.body().getSearchTerms(), this);
            recyclerView.setAdapter(termAdapter);
        }
    }

    /**
     * Start a server search
     * @param refresh Whether last search should be fetched from server
     */
    private void startSearch(boolean refresh) {
        // An empty or missing query only shows a toast; no request is sent and the views stay as
        // they are.
        if (PathUtils.isNullOrEmpty(query)) {
            Toast.makeText(getActivity(), getString(R.string.search_term_missing),
                Toast.LENGTH_SHORT).show();
        } else {
            AnalyticsEvents.logEvent("search");

            // Hide keyboard here as user is now only concerned
            // about the search result so we can get more real estate
            // for the recyclerview
            InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

            // The input field and button are hidden here, and nothing in this class shows them
            // again.
            recyclerView.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            searchField.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            toolbarTitle.setVisibility(View.VISIBLE);
            toolbarTitle.setText(getString(R.string.searching));

            ServiceRequests.doSearch2(query, path, refresh, new Callback<DoSearchResponse>() {
                @Override
                public void onResponse(Call<DoSearchResponse> call, Response<DoSearchResponse> response) {
                    handleSearchResults(response);
                }

                @Override
                public void onFailure(Call<DoSearchResponse> call, Throwable t) {
                    if (!isAdded()) return;
                    showError(t, getString(R.string.search_fail));
                }
            });
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing to do here
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The trimmed text is the query used by startSearch, so "  cat " searches for "cat".
        query = s.toString().trim();
        if (termAdapter != null) {
            termAdapter.getFilter().filter(query);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing to do here
    }

    @Override
    public void onTermClick(String term) {
        AnalyticsEvents.logEvent("search_from_previous");
        // A null term becomes "", which startSearch rejects with the missing-term toast. The term
        // is not copied into the search field.
        query = PathUtils.isNullOrEmpty(term) ? "" : term.trim();
        startSearch(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path may be null or empty; onViewCreated then leaves the default hint.
        path = getArguments().getString(PATH_PARAM);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_search_layout, container, false);
        ButterKnife.bind(this, rootView);

        // Fetch most recent searches from server
        ServiceRequests.searchTerm2(new Callback<SearchTermResponse>() {
            @Override
            public void onResponse(Call<SearchTermResponse> call,
                          Response<SearchTermResponse> response) {
                // handleSearchTerms itself ignores the reply if the fragment was removed while the
                // request ran.
                handleSearchTerms(response);
            }

            @Override
            public void onFailure(Call<SearchTermResponse> call, Throwable t) {
                if (!isAdded()) return;
                showError(t, getString(R.string.search_term_fail));
            }
        });

        // Only the button is wired here; the keyboard action and text listeners are attached in
        // onViewCreated.
        searchButton.setOnClickListener(view -> onSearchClicked(view));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard and restores the app bar that onViewCreated hid, so the keyboard does
        // not outlive the screen.
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        ((ServerActivity)getActivity()).setAppBarVisible(true);
        super.onDestroyView();
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        // Only the search action is consumed; returning false for other actions leaves them to the
        // default handling.
        boolean result = false;
        // Start search when enter has been pressed
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            startSearch(false);
            result = true;
        }
        return result;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ServerActivity)getActivity()).setAppBarVisible(false);

        if (!PathUtils.isNullOrEmpty(path)) {
            // The hint names the folder being searched, using the label PathUtils.getFolderLabel
            // derives from path.
            searchField.setHint(getString(R.string.search_in, PathUtils.getFolderLabel(path)));
        }

        // Focus the search field and show the keyboard
        searchField.requestFocus();
        searchField.setOnEditorActionListener(this);
        searchField.addTextChangedListener(this);
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard even though focus was only requested by code rather than
        // by a tap.
        imm.showSoftInput(searchField, InputMethodManager.SHOW_FORCED);
        toolbarRefresh.setOnClickListener(v -> onRefreshClicked(v));
        toolbarClose.setOnClickListener(v -> onCloseClicked(v));
    }

    /**
     * Opening the entry is delegated to the host, which must be a ServerActivity.
     */
    @Override
    public void onResultClick(Entry entry) {
        ((ServerActivity)getActivity()).onOpen(entry);
    }
}
