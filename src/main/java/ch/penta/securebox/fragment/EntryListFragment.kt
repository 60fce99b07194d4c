/*
 * Shows one folder's entries in a RecyclerView, loaded from the server file list, the server
 * favourites list or local storage, under a utility bar for filtering, sorting and edit mode that
 * gives way to breadcrumbs in paste mode. onAttach builds the adapter and takes the host as
 * ItemMenuCallback, onCreate reads the path and favourites flag that newInstance wrote, and
 * onViewCreated wires the views, shows a loading row and starts the first load. Each load ends in
 * populateAdapter, which refills the adapter's files and types lists and reapplies the filter.
 * Reloads and mode changes arrive from the host through FileBrowserCallbacks, and settings come
 * from AppState.
 */
package ch.penta.securebox.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import ch.penta.securebox.AccountList
import ch.penta.securebox.AppState
import ch.penta.securebox.FileAction
import ch.penta.securebox.FileListLoader
import ch.penta.securebox.R
import ch.penta.securebox.SortMode
import ch.penta.securebox.SortOrder
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.activity.ServerActivity
import ch.penta.securebox.adapter.FilteredFileAdapter
import ch.penta.securebox.components.SnackbarHelper
import ch.penta.securebox.filelist.FileBrowserCallbacks
import ch.penta.securebox.filelist.ItemMenuCallback
import ch.penta.securebox.offline.GetLocalFilesTask
import ch.penta.securebox.retrofit.model.Entry
import ch.penta.securebox.retrofit.response.GetFavoritesListResponse
import ch.penta.securebox.retrofit.response.GetFileListResponse
import ch.penta.securebox.util.FileUtils
import ch.penta.securebox.util.PathUtils
import ch.penta.securebox.util.ServiceRequests

import com.google.android.material.appbar.AppBarLayout

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * The host calls the FileBrowserCallbacks methods on this fragment, and GetLocalFilesTask reports
 * a local listing back through the FileListCallback method onFileListComplete.
 */
class EntryListFragment : Fragment(), FileBrowserCallbacks, FileListLoader.FileListCallback {

    /**
     * Set once in onCreate from IS_FAV_EXTRA; only together with a path of "recent" or "default"
     * does it send loads to the favourites request.
     */
    private var isFavorites = false
    /**
     * The folder this fragment lists, fixed in onCreate. It is passed unchanged to the server
     * request or to GetLocalFilesTask, compared with "recent" and "default" for favourites, and
     * split on "/" to choose the strip colour.
     */
    lateinit var path: String
    /**
     * Created anew in every onAttach. populateAdapter and resetAdapter clear and rewrite its files
     * and types lists in one step, so after each of them both lists describe the same result.
     */
    lateinit var adapter: FilteredFileAdapter
    /**
     * The host activity, cast in onAttach. Most utility bar clicks and every breadcrumb click are
     * forwarded to it rather than handled here.
     */
    lateinit var callback: ItemMenuCallback

    /**
     * Called only from onViewCreated, so the strip keeps the colour chosen for this fragment's
     * path and the account active at that time. Example: with current account "alice", path
     * "/Alice/docs" splits to ["", "Alice", "docs"]; split[1] is not SHARED, it matches the
     * account ignoring case, and the strip becomes my_files_blue. "/EXTERNAL/nas" instead reaches
     * the EXTERNAL branch and turns network_folders_purple, unless the account itself is named
     * EXTERNAL.
     */
    private fun updateBackground() {
        if (AppState.getInstance().localBrowsing) {
            // Local browsing hides the strip outright, so none of the colour rules apply.
            requireView().findViewById<View>(ViewIds.fileListStorageTypeView).visibility = View.GONE
            return
        }
        // A leading "/" makes split[0] empty, so "/SHARED/<teamFolderAccount>/x" gives ["", "SHARED",
        // teamFolderAccount, "x"]. A path with fewer than two segments leaves the background unchanged.
        val split = path.split("/")
        // Order matters here. The SHARED-with-version check runs before the account match, and the
        // account match runs before EXTERNAL. Anything else at level 1 is coloured as
        // shared-with-me.
        if (split.size >= 3 && split[1] == "SHARED" && split[2] == AppState.getInstance().teamFolderAccount) {
            requireView().findViewById<View>(ViewIds.fileListStorageTypeView)
                .setBackgroundResource(R.color.team_folders_blue)
        } else if (split.size >= 2) {
            // With no current account this match is skipped, and the path falls through to the
            // EXTERNAL check or the shared-with-me colour.
            if (AppState.getInstance().currentAccount != null &&
                split[1].equals(AppState.getInstance().currentAccount["account"], ignoreCase = true)) {
                requireView().findViewById<View>(ViewIds.fileListStorageTypeView)
                    .setBackgroundResource(R.color.my_files_blue)
            } else if (split[1] == "EXTERNAL") {
                requireView().findViewById<View>(ViewIds.fileListStorageTypeView)
                    .setBackgroundResource(R.color.network_folders_purple)
            } else {
                requireView().findViewById<View>(ViewIds.fileListStorageTypeView)
                    .setBackgroundResource(R.color.shared_with_me_green)
            }
        }
    }

    // ── Utility bar ──────────────────────────────────────────────────────────

    private fun setupUtilityBar() {
        // setupUtilityBar runs from onViewCreated and again from onSortChanged, so the sort label
        // and arrow are read from AppState each time. The view-type icon always shows the grid
        // drawable, and its click reaches the host as onLoadMore.
        val vtIcon = requireView().findViewById<ImageView>(ViewIds.utilityBarViewType)
        vtIcon.setImageResource(R.drawable.ic_grid)
        vtIcon.setOnClickListener { callback.onLoadMore() }

        requireView().findViewById<EditText>(ViewIds.utilityBarFilter)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Runs after every edit, including one that clears the field, so the list is
                // refiltered on each keystroke with the whole field text.
                override fun afterTextChanged(s: Editable?) { this@EntryListFragment.setFilter(s.toString()) }
            })

        val sortType = requireView().findViewById<TextView>(ViewIds.utilityBarSortType)
        // Any sort mode other than alpha or size is labelled as date.
        sortType.setText(when (AppState.getInstance().sortMode) {
            SortMode.SORT_ALPHA -> R.string.sort_alpha
            SortMode.SORT_SIZE  -> R.string.sort_size
            else                -> R.string.sort_date
        })
        // The click only tells the host; this label changes when setupUtilityBar runs again, as it
        // does from onSortChanged.
        sortType.setOnClickListener { callback.onSortModeClicked() }

        val sortOrder = requireView().findViewById<ImageView>(ViewIds.utilityBarSortOrder)
        // The same arrow icon serves both orders; it is rotated 180° for descending.
        if (AppState.getInstance().sortOrder == SortOrder.DESCENDING)
            sortOrder.rotation = 180f
        else
            sortOrder.rotation = 0f
        sortOrder.setOnClickListener { callback.onSortOrderClicked() }

        val cb = requireView().findViewById<CheckBox>(ViewIds.utilityBarCheckbox)
        // Unchecking does not call a callback. It goes back through the activity instead.
        cb.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) callback.onEditModeRequested(true)
            else activity?.onBackPressed()
        }
    }

    // ── Data loading ─────────────────────────────────────────────────────────

    private fun loadFavorites() {
        // Fetches the favourites listing for path from the active server. A successful HTTP reply
        // is used as is, without the meta.result check that loadFileList applies, and a missing
        // body or entries list gives the empty-list row.
        val baseUrl = AppState.getInstance().getActiveServerUrl()
        ServiceRequests.getFavoritesList2(baseUrl, path, object : Callback<GetFavoritesListResponse> {
            override fun onFailure(call: Call<GetFavoritesListResponse>, t: Throwable) {
                Timber.e("GetFileList FAILED %s", t.message)
                // The response can arrive after the fragment is detached. Without this check,
                // requireView() and getString() would throw.
                if (!isAdded) return
                val swipe = requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh)
                swipe.isRefreshing = false
                val message = t.message.orEmpty().ifBlank { getString(R.string.generic_error) }
                SnackbarHelper.MessageBar.make(
                    activity?.findViewById<ViewGroup>(android.R.id.content)!!,
                    3, message
                ).show()
                (activity as ServerActivity?)?.updateFab(true)
                // A failure leaves no files and a single error row, replacing the loading row that
                // resetAdapter put there.
                populateAdapter(emptyList(), true)
            }

            override fun onResponse(call: Call<GetFavoritesListResponse>, response: Response<GetFavoritesListResponse>) {
                // The Throwable() here has a null message, so onFailure shows the generic error.
                if (!response.isSuccessful) { onFailure(call, Throwable()); return }
                // The isSuccessful check comes first, so a failed reply that arrives after detach
                // still goes to onFailure, which then stops at its own isAdded check.
                if (!isAdded) return
                (activity as ServerActivity?)?.updateFab(false)
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh).isRefreshing = false
                val entries = response.body()?.entries.orEmpty()
                populateAdapter(entries, false)
            }
        })
    }

    /**
     * Both the local and the server branch finish in populateAdapter, which replaces the loading
     * row that both callers set with resetAdapter beforehand.
     */
    private fun loadFileList() {
        if (AppState.getInstance().localBrowsing) {
            // While browsing local files, the listing comes from local storage. The task reports back
            // through onFileListComplete.
            GetLocalFilesTask(requireContext(), this).execute(path)
            return
        }
        val baseUrl = AppState.getInstance().getActiveServerUrl()
        ServiceRequests.getFileList2(baseUrl, path, object : Callback<GetFileListResponse> {
            override fun onFailure(call: Call<GetFileListResponse>, t: Throwable) {
                Timber.e("GetFileList FAILED %s", t.message)
                // The response can arrive after the fragment is detached. Without this check,
                // requireView() and getString() would throw.
                if (!isAdded) return
                val swipe = requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh)
                swipe.isRefreshing = false
                // A null or blank message, such as the one from Throwable(), falls back to the
                // generic error string.
                val message = t.message.orEmpty().ifBlank { getString(R.string.generic_error) }
                SnackbarHelper.MessageBar.make(
                    activity?.findViewById<ViewGroup>(android.R.id.content)!!,
                    3, message
                ).show()
                (activity as ServerActivity?)?.updateFab(true)
                populateAdapter(emptyList(), true)
            }

            override fun onResponse(call: Call<GetFileListResponse>, response: Response<GetFileListResponse>) {
                // A successful HTTP response whose meta.result is "0" still counts as a failure.
                // meta.message becomes the shown text, and if it is null the generic error is
                // shown.
                if (!response.isSuccessful || response.body()?.meta?.result == "0") {
                    onFailure(call, Throwable(response.body()?.meta?.message))
                    return
                }
                if (!isAdded) return
                (activity as ServerActivity?)?.updateFab(false)
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh).isRefreshing = false
                // A missing body or entries list becomes an empty list, so the empty-list row
                // (type 5) is shown instead of nothing.
                val entries = response.body()?.entries.orEmpty()
                populateAdapter(entries, false)
            }
        })
    }

    // Row type codes: 7 = error, 5 = empty list, 6 = one entry row, 2 = loading
    private fun populateAdapter(entries: List<Entry>, isError: Boolean) {
        // Both lists are cleared first, so each call replaces the rows instead of adding to them.
        // For three entries types becomes [6, 6, 6] beside three files; on error types is [7] and
        // files stays empty, because both error callers pass emptyList().
        adapter.files.clear()
        adapter.types.clear()
        when {
            isError           -> adapter.types.add(7)
            entries.isEmpty() -> adapter.types.add(5)
            else              -> for (i in entries.indices)
                adapter.types.add(6)
        }
        adapter.files.addAll(entries)
        // applyFilter is called instead of a plain notify, so the current query is applied to the
        // new entries.
        adapter.applyFilter()
    }

    /**
     * Leaves exactly one loading row (type 2) and no files until a load calls populateAdapter.
     */
    private fun resetAdapter() {
        adapter.files.clear()
        adapter.types.clear()
        adapter.types.add(2)
        adapter.notifyDataSetChanged()
    }

    /**
     * Called from onViewCreated, onReloadList and onSearchCleared, each time with fileOperation !=
     * PASTE, so the bar is put back in line with the current mode whenever one of them runs.
     */
    private fun setUtilityBarVisible(visible: Boolean) {
        // Hidden means paste mode, given the callers. In that mode only the breadcrumbs show, and
        // they are rebuilt each time.
        if (!visible) {
            requireView().findViewById<CheckBox>(ViewIds.utilityBarCheckbox).visibility       = View.GONE
            requireView().findViewById<TextView>(ViewIds.utilityBarSortType).visibility        = View.GONE
            requireView().findViewById<ImageView>(ViewIds.utilityBarSortOrder).visibility     = View.GONE
            requireView().findViewById<EditText>(ViewIds.utilityBarFilter).visibility          = View.GONE
            requireView().findViewById<ImageView>(ViewIds.utilityBarViewType).visibility      = View.GONE
            requireView().findViewById<HorizontalScrollView>(ViewIds.utilityBarBreadcrumbs).visibility = View.VISIBLE
            // The crumbs are rebuilt on every hide from the host's current path stack, not from
            // this fragment's path.
            buildBreadcrumbs()
        } else {
            requireView().findViewById<CheckBox>(ViewIds.utilityBarCheckbox).visibility       = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.utilityBarSortType).visibility        = View.VISIBLE
            requireView().findViewById<ImageView>(ViewIds.utilityBarSortOrder).visibility     = View.VISIBLE
            requireView().findViewById<EditText>(ViewIds.utilityBarFilter).visibility          = View.VISIBLE
            requireView().findViewById<ImageView>(ViewIds.utilityBarViewType).visibility      = View.VISIBLE
            requireView().findViewById<HorizontalScrollView>(ViewIds.utilityBarBreadcrumbs).visibility = View.GONE
        }
    }

    /**
     * Adds one TextView per path-stack level after the root, reading the stack from the host
     * ServerActivity. Positions sent to onIndex are 1-based: home sends 1 for stack index 0, and
     * the crumb for stack index i sends i + 1.
     */
    private fun buildBreadcrumbs() {
        // Density is truncated to a whole number, so at 1.5 px per dp, 8 * px gives 8 pixels, not
        // 12.
        val px        = (resources.displayMetrics.density).toInt()
        val homeTV    = requireView().findViewById<LinearLayout>(ViewIds.utilityBarHome)
        homeTV.setOnClickListener { callback.onIndex(1) }

        val crumbLayout = requireView().findViewById<LinearLayout>(ViewIds.utilityBarBreadcrumbsContainer)
        // Removes every child except index 0, so the crumbs are rebuilt from scratch and the first
        // child stays.
        crumbLayout.removeViews(1, crumbLayout.childCount - 1)

        // Stack index 0 is skipped here because the home view, with onIndex(1), stands for it.
        val size = (context as ServerActivity).currentPathStack().size
        // A stack of size 0 or 1 adds no crumbs, leaving only the home view.
        for (i in 1 until size) {
            val tv = TextView(context)
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.gravity       = android.view.Gravity.CENTER
            tv.layoutParams  = lp
            tv.isClickable   = true
            tv.maxLines      = 1
            tv.gravity       = android.view.Gravity.CENTER
            // The tag is the child count before this crumb is added. Child 0 is kept, so the crumb
            // for stack index i gets tag i and its click sends i + 1. For a stack of 4, the crumbs
            // are tagged 1..3 and send 2..4.
            tv.tag           = crumbLayout.childCount
            // Labels come from the stack entries through PathUtils.getFolderLabel.
            tv.text          = PathUtils.getFolderLabel((context as ServerActivity).currentPathStack()[i])
            tv.setPadding(8 * px, 0, 0, 0)
            // The last crumb is the current folder. It gets the plain colour and no chevron; every
            // earlier crumb is a link.
            if (i == (context as ServerActivity).currentPathStack().size - 1) {
                tv.setTextColor(resources.getColor(R.color.default_icon_color))
            } else {
                tv.setTextColor(resources.getColor(R.color.fc_blue))
                // The chevron sits at the end edge, between this crumb and the next; the relative
                // variant puts it on the proper side in right-to-left layouts.
                tv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_right, 0)
                tv.compoundDrawablePadding = 8 * px
            }
            tv.typeface = ResourcesCompat.getFont(context as ServerActivity, R.font.inter_medium)
            tv.setOnClickListener { callback.onIndex(tv.tag as Int + 1) }
            crumbLayout.addView(tv)
        }
        val scroll = requireView().findViewById<HorizontalScrollView>(ViewIds.utilityBarBreadcrumbs)
        // Posted so the scroll runs after the new crumbs are laid out, which keeps the current
        // folder in view.
        scroll.post { scroll.fullScroll(View.FOCUS_RIGHT) }
    }

    // ── FileBrowserCallbacks ─────────────────────────────────────────────────

    override fun onReloadList() {
        // Only NORMAL mode reloads. In any other mode this only stops the refresh spinner, and the
        // current rows stay.
        setUtilityBarVisible(AppState.getInstance().fileOperation != FileAction.PASTE)
        // A mode that is neither NORMAL nor PASTE also skips the reload, but keeps the full
        // utility bar visible.
        if (AppState.getInstance().fileOperation == FileAction.NORMAL) {
            // The current rows give way to the loading row right away, before the request is sent.
            resetAdapter()
            // Only the "recent" and "default" favourites paths use the favourites endpoint. Any
            // other path, favourite or not, loads as a normal folder.
            if (isFavorites && path == "recent") { loadFavorites(); return }
            if (isFavorites && path == "default") { loadFavorites(); return }
            loadFileList()
        } else {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh).isRefreshing = false
        }
    }

    /**
     * Brings the refresh control and the utility bar back in line with the current mode after a
     * search, and only redraws the rows already in the adapter; nothing is loaded.
     */
    override fun onSearchCleared() {
        if (!isAdded) return
        // Pull-to-refresh is enabled only while no file operation is in progress.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh)
            .isEnabled = AppState.getInstance().fileOperation == FileAction.NORMAL
        setUtilityBarVisible(AppState.getInstance().fileOperation != FileAction.PASTE)
        adapter.notifyDataSetChanged()
    }

    /**
     * Also called by the filter field's watcher. The query is stored before applyFilter runs, so
     * the filter sees the new value.
     */
    fun setFilter(string: String?) {
        // A null filter is treated as an empty query.
        adapter.query = string ?: ""
        adapter.applyFilter()
    }

    override fun getFileItems(): AccountList {
        val fileList = AccountList()
        // Built from filteredFiles, so only entries that pass the current query are included.
        for (file in adapter.filteredFiles) fileList.add(FileUtils.entryToFileItem(file))
        return fileList
    }

    override fun onSortChanged() {
        // Re-run so the sort label and arrow rotation reflect the new AppState values.
        setupUtilityBar()
        adapter.applyFilter()
    }

    /**
     * Runs before onCreate and onViewCreated, so callback and adapter are set before the
     * RecyclerView is bound to the adapter.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as ServerActivity).setAppBarExpanded(true)
        (context as Activity).findViewById<AppBarLayout>(ViewIds.main_appbar_layout)?.addOnOffsetChangedListener(context as AppBarLayout.OnOffsetChangedListener?)

        // The host must implement ItemMenuCallback and be a ServerActivity; otherwise these casts
        // throw.
        callback = context as ItemMenuCallback
        // The adapter is built on every attach, so it always starts with empty lists before
        // onViewCreated binds it.
        adapter  = FilteredFileAdapter(
            ArrayList(),
            ArrayList(),
            callback
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing PATH_EXTRA yields an empty path. The keys must match those written in
        // newInstance.
        path       = arguments?.getString("PATH_EXTRA").orEmpty()
        isFavorites = arguments?.getBoolean("IS_FAV_EXTRA") ?: false
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_file_list, container, false)

    /**
     * The RecyclerView is bound to the adapter before resetAdapter and the first load, so the rows
     * they set are the ones the list shows.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh).run {
            setColorSchemeResources(R.color.fc_blue)
            // A pull goes through onReloadList, the same path as a reload requested by the host.
            setOnRefreshListener { onReloadList() }
        }

        requireView().findViewById<RecyclerView>(ViewIds.fileListRecyclerview).run {
            layoutManager    = LinearLayoutManager(this@EntryListFragment.context)
            adapter          = this@EntryListFragment.adapter
        }

        setUtilityBarVisible(AppState.getInstance().fileOperation != FileAction.PASTE)
        setupUtilityBar()
        updateBackground()
        // A loading row is shown before the request starts, and populateAdapter replaces it.
        resetAdapter()

        // The same favourites routing as in onReloadList, but this first load runs without the
        // fileOperation check that onReloadList makes.
        if (isFavorites && path == "recent") { loadFavorites(); return }
        if (isFavorites && path == "default") { loadFavorites(); return }
        loadFileList()
    }

    override fun onFolderChanged() {
        // The adapter is created in onAttach, so this can be called before it exists.
        if (!::adapter.isInitialized) return
        // Replaces the shared list with the entries currently shown, in display order.
        AppState.getInstance().fileEntries.clear()
        for (file in adapter.filteredFiles) {
            AppState.getInstance().fileEntries.add(FileUtils.entryToFileItem(file))
        }
        // The host is told only after fileEntries has been refilled, so at that call the shared
        // list matches the filtered rows.
        callback.onEditSelectionChanged()
    }

    /**
     * Each file from the loader is converted with FileUtils.toEntry, and the rows are always
     * filled as a non-error result.
     */
    override fun onFileListComplete(success: Boolean, loader: FileListLoader?) {
        if (!isAdded) return
        (activity as ServerActivity?)?.updateFab(false)
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh).isRefreshing = false

        val entries = mutableListOf<Entry>()
        // A null loader or file list yields an empty list, which shows the empty-list row.
        loader?.fileList?.forEach { file -> entries.add(FileUtils.toEntry(file)) }
        populateAdapter(entries, false)
    }

    companion object {
        /**
         * Writes PATH_EXTRA and IS_FAV_EXTRA, the keys onCreate reads; a fragment built without
         * these arguments lists an empty path with isFavorites false.
         */
        @JvmStatic
        fun newInstance(path: String, isFavorites: Boolean): EntryListFragment {
            val fragment = EntryListFragment()
            val bundle = Bundle()
            bundle.putString("PATH_EXTRA", path)
            bundle.putBoolean("IS_FAV_EXTRA", isFavorites)
            fragment.arguments = bundle
            return fragment
        }
    }
}
