/*
 * Lists one folder, or one favorites list, as a grid of entries, taken from the server through
 * Retrofit or, while browsing local files, from GetLocalFilesTask. create stores path and
 * isFavorites as arguments that onCreate reads back; onAttach builds the adapter, and
 * onViewCreated wires up refresh and the utility bar, shows a one-row loading placeholder and
 * starts the load. Every load path ends in showEntries, which rebuilds adapter.types and
 * adapter.files and reapplies the filter. The utility bar passes sort, view-type and edit-mode
 * taps to the host ItemMenuCallback, while typing in the filter box filters the adapter here.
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
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ch.penta.securebox.AccountList
import ch.penta.securebox.AppState
import ch.penta.securebox.FileListLoader
import ch.penta.securebox.LayoutType
import ch.penta.securebox.R
import ch.penta.securebox.SortMode
import ch.penta.securebox.SortOrder
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.activity.ServerActivity
import ch.penta.securebox.adapter.GridFileAdapter
import ch.penta.securebox.components.SnackbarHelper
import ch.penta.securebox.filelist.FileBrowserCallbacks
import ch.penta.securebox.filelist.ItemMenuCallback
import ch.penta.securebox.filelist.ToggleCallback
import ch.penta.securebox.offline.GetLocalFilesTask
import ch.penta.securebox.retrofit.model.Entry
import ch.penta.securebox.retrofit.response.GetFavoritesListResponse
import ch.penta.securebox.retrofit.response.GetFileListResponse
import ch.penta.securebox.util.FileUtils
import ch.penta.securebox.util.ServiceRequests
import com.google.android.material.appbar.AppBarLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * onCheckedChange serves ToggleCallback, and onFileListComplete receives local listings as the
 * FileListCallback.
 */
class EntryGridFragment : Fragment(), FileBrowserCallbacks, ToggleCallback, FileListLoader.FileListCallback {

    companion object {
        @JvmStatic
        fun newInstance(path: String, isFavorites: Boolean): EntryGridFragment {
            return EntryGridFragment.create(path, isFavorites)
        }

        /**
         * Path and the favorites flag travel in the arguments bundle, which the framework restores
         * when it recreates the fragment.
         */
        fun create(path: String, isFavorites: Boolean): EntryGridFragment {
            val fragment = EntryGridFragment()
            val args = Bundle()
            // These keys must match the ones read in onCreate.
            args.putString("PATH_EXTRA", path)
            args.putBoolean("IS_FAV_EXTRA", isFavorites)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Read from arguments in onCreate; it is the folder sent to getFileList2, the list name for
     * favorites, the folder given to GetLocalFilesTask, and the input to updateHeaderColor.
     */
    lateinit var path: String
    /**
     * Selects the favorites request only together with a path of "recent" or "default".
     */
    private var isFavorites: Boolean = false

    /**
     * Built in onAttach; showEntries and showLoadingState rewrite its types and files as a whole.
     */
    lateinit var adapter: GridFileAdapter
    /**
     * The host activity as an ItemMenuCallback; it receives the utility bar actions and is handed
     * to the adapter.
     */
    lateinit var callback: ItemMenuCallback

    /**
     * Called only from onViewCreated, so the strip colour follows path and the AppState values at
     * that moment.
     */
    private fun updateHeaderColor() {
        // While browsing local files, the header is hidden and no colour is chosen.
        if (AppState.getInstance().localBrowsing) {
            // requireView() throws without a view; this method runs from onViewCreated, where the
            // view exists.
            val header: View = requireView().findViewById(ViewIds.fileListStorageTypeView)
            header.visibility = View.GONE
            return
        }
        val result = path.split("/")
        // The path is expected to start with "/", so split leaves an empty first element and
        // result[1] is the first segment; "/SHARED/x/docs" gives ["", "SHARED", "x", "docs"]. A
        // path with fewer than two elements, such as "", leaves the background unchanged.
        if (result.size >= 3 && result[1] == "SHARED" && result[2] == AppState.getInstance().teamFolderAccount) {
            // The team-folder test needs at least three elements, as in "/SHARED/x", and comes
            // before the account test.
            requireView().findViewById<View>(ViewIds.fileListStorageTypeView).setBackgroundResource(R.color.team_folders_blue)
        } else if (result.size >= 2) {
            // For example, "/home/docs" with an account value of "Home" gets the my-files colour,
            // and "/EXTERNAL/x" gets the network-folder colour.
            val account = AppState.getInstance().currentAccount
            // Compared ignoring case. With no current account, this branch is skipped and the path
            // is tested for "EXTERNAL", then falls to green.
            if (account != null && result[1].equals(account["account"], true)) {
                requireView().findViewById<View>(ViewIds.fileListStorageTypeView).setBackgroundResource(R.color.my_files_blue)
            } else if (result[1] == "EXTERNAL") {
                requireView().findViewById<View>(ViewIds.fileListStorageTypeView).setBackgroundResource(R.color.network_folders_purple)
            } else {
                requireView().findViewById<View>(ViewIds.fileListStorageTypeView).setBackgroundResource(R.color.shared_with_me_green)
            }
        }
    }

    private fun setupUtilityBar() {
        // The view-type icon always shows the list icon, and tapping it calls callback.onLoadMore.
        requireView().findViewById<ImageView>(ViewIds.utilityBarViewType).setImageResource(R.drawable.ic_list)
        requireView().findViewById<ImageView>(ViewIds.utilityBarViewType).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                callback.onLoadMore()
            }
        })
        requireView().findViewById<EditText>(ViewIds.utilityBarFilter).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                setFilter(s.toString())
            }
        })
        // Any sort mode other than alpha or size is labelled as date.
        val textResource: Int = when (AppState.getInstance().sortMode) {
            SortMode.SORT_ALPHA -> R.string.sort_alpha
            SortMode.SORT_SIZE -> R.string.sort_size
            else -> R.string.sort_date
        }
        requireView().findViewById<TextView>(ViewIds.utilityBarSortType).setText(textResource)
        requireView().findViewById<TextView>(ViewIds.utilityBarSortType).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                callback.onSortModeClicked()
            }
        })
        // The arrow is turned 180 degrees for descending order.
        if (AppState.getInstance().sortOrder == SortOrder.DESCENDING) {
            requireView().findViewById<ImageView>(ViewIds.utilityBarSortOrder).setRotation(180f)
        } else {
            requireView().findViewById<ImageView>(ViewIds.utilityBarSortOrder).setRotation(0f)
        }
        requireView().findViewById<ImageView>(ViewIds.utilityBarSortOrder).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                callback.onSortOrderClicked()
            }
        })
        requireView().findViewById<CheckBox>(ViewIds.utilityBarCheckbox).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                // Checking enables via the callback; unchecking triggers back navigation instead.
                if (isChecked) {
                    callback.onEditModeRequested(true)
                    return
                }
                // getActivity() is null once the fragment is detached, and the back press is then
                // skipped.
                val activity: ComponentActivity? = getActivity()
                if (activity != null) {
                    activity.onBackPressed()
                }
            }
        })
    }

    /**
     * Sends path as the favorites list name, so onReloadList and onViewCreated call it only for
     * "recent" or "default".
     */
    private fun loadFavorites() {
        val baseUrl: String = AppState.getInstance().getActiveServerUrl()
        ServiceRequests.getFavoritesList2(baseUrl, path, object : Callback<GetFavoritesListResponse> {
            override fun onFailure(call: Call<GetFavoritesListResponse>, t: Throwable) {
                Timber.e("GetFileList FAILED %s", t.message)
                // Retrofit callbacks can arrive after the fragment has left its activity;
                // requireView() would throw then.
                if (!isAdded) {
                    return
                }
                val refreshLayout: SwipeRefreshLayout = requireView().findViewById(ViewIds.fileListRefresh)
                refreshLayout.isRefreshing = false
                val message: String? = t.message
                // A null or blank message falls back to the generic error string.
                val error: String = if (message == null || message.isBlank()) getString(R.string.generic_error) else message
                // isAdded was checked above, so the activity is present for the !! here.
                SnackbarHelper.create(getActivity()?.findViewById<ViewGroup>(android.R.id.content)!!, 3, error).show()
                (getActivity() as ServerActivity?)?.updateFab(true)
                // Every failure path passes true to the host's updateFab and every success path
                // passes false; here an empty list with error set leaves one type-7 row.
                showEntries(emptyList(), true)
            }

            override fun onResponse(call: Call<GetFavoritesListResponse>, response: Response<GetFavoritesListResponse>) {
                if (!response.isSuccessful) {
                    // Throwable() has a null message, so onFailure shows the generic error string.
                    onFailure(call, Throwable())
                    return
                }
                // Checked after the success test, because onFailure makes its own isAdded check.
                if (!isAdded) {
                    return
                }
                (getActivity() as ServerActivity?)?.updateFab(false)
                val refreshLayout: SwipeRefreshLayout = requireView().findViewById(ViewIds.fileListRefresh)
                refreshLayout.isRefreshing = false
                // A missing body is treated as an empty listing and shows the empty state, not the
                // error state.
                val entries: List<Entry> = response.body()?.entries ?: emptyList()
                showEntries(entries, false)
            }
        })
    }

    /**
     * localBrowsing is read on each call, so a reload follows the current mode. In local mode,
     * context!! needs the fragment attached, and this fragment is passed to GetLocalFilesTask as
     * its FileListLoader.FileListCallback, whose onFileListComplete builds entries from
     * loader.fileList.
     */
    private fun loadFiles() {
        if (AppState.getInstance().localBrowsing) {
            // While browsing local files, the listing comes from GetLocalFilesTask and no server request is
            // made.
            GetLocalFilesTask(context!!, this).execute(path)
            return
        }

        val baseUrl = AppState.getInstance().getActiveServerUrl()
        // Lists the folder at path, whereas the dashboard asks with an empty path.
        ServiceRequests.getFileList2(baseUrl, path, object : Callback<GetFileListResponse> {
            override fun onFailure(call: Call<GetFileListResponse>, t: Throwable) {
                Timber.e("GetFileList FAILED %s", t.message)
                if (!isAdded) {
                    return
                }
                val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh)
                refreshLayout.isRefreshing = false
                val message: String? = t.message
                val error: String = if (message == null || message.isBlank()) {
                    getString(R.string.generic_error)
                } else {
                    message
                }
                SnackbarHelper.create(getActivity()?.findViewById<ViewGroup>(android.R.id.content)!!, 3, error).show()

                (getActivity() as ServerActivity?)?.updateFab(true)
                showEntries(emptyList(), true)
            }

            override fun onResponse(call: Call<GetFileListResponse>, response: Response<GetFileListResponse>) {
                // a meta result of "0" marks a failed listing
                if (!response.isSuccessful || response.body()?.meta?.result == "0") {
                    // The meta message may be null, in which case the generic error text is shown.
                    onFailure(call, Throwable(response.body()?.meta?.message))
                    return
                }

                if (!isAdded) {
                    return
                }

                (getActivity() as ServerActivity?)?.updateFab(false)

                val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh)
                refreshLayout.isRefreshing = false

                val entries: List<Entry> = response.body()?.entries ?: emptyList()

                showEntries(entries, false)
            }
        })
    }

    /**
     * Called with the final result of every load; it leaves the refresh spinner alone, since each
     * caller stops it itself.
     */
    private fun showEntries(entries: List<Entry>, error: Boolean) {
        // types holds one view type per row. For the error and empty states it holds a single type
        // and files stays empty, because callers pass an empty list with error=true.
        adapter.files.clear()
        adapter.types.clear()

        // adapter view types: 7 = error, 5 = empty list, 6 = one per entry
        if (error) {
            adapter.types.add(7)
        } else if (entries.isEmpty()) {
            adapter.types.add(5)
        } else {
            // Only a non-empty listing switches to two columns. This replaces any layout manager
            // set earlier, including the three-column one from onCheckedChange.
            requireView().findViewById<RecyclerView>(ViewIds.fileListRecyclerview).setLayoutManager(
                GridLayoutManager(
                    context,
                    2
                )
            )
            // For example, three entries give types [6, 6, 6], shown in two columns.
            for (i in entries.indices) {
                adapter.types.add(6)
            }
        }
        // Files are added only after types are rebuilt, and applyFilter runs last over them.
        adapter.files.addAll(entries)
        adapter.applyFilter()
    }

    /**
     * Shown before each load, from onViewCreated and onReloadList, and replaced by whatever
     * showEntries sets later.
     */
    private fun showLoadingState() {
        adapter.files.clear()
        adapter.types.clear()
        // view type 2 = loading placeholder
        adapter.types.add(2)
        // One column, so the single placeholder spans the full width.
        requireView().findViewById<RecyclerView>(ViewIds.fileListRecyclerview)
            .setLayoutManager(GridLayoutManager(context, 1))
        // The adapter lists were changed directly, so the RecyclerView must be told to rebind.
        adapter.notifyDataSetChanged()
    }

    override fun onFolderChanged() {

    }

    override fun onReloadList() {
        // The placeholder replaces stale rows before the request is sent.
        showLoadingState()
        // Only "recent" and "default" use the favorites request. Any other path falls through to
        // loadFiles even when isFavorites is true.
        if (isFavorites) {
            if (path == "recent") {
                loadFavorites()
                return
            } else if (path == "default") {
                loadFavorites()
                return
            }
        }
        loadFiles()
    }

    override fun onSearchCleared() {
        // Only rebinds; the query itself is changed through setFilter.
        adapter.notifyDataSetChanged()
    }

    /**
     * Called by the filter box watcher on every edit; the query stays on the adapter, and
     * showEntries reapplies it after each reload.
     */
    fun setFilter(filter: String?) {
        // A null filter is treated as an empty query.
        adapter.query = filter ?: ""
        adapter.applyFilter()
    }

    override fun getFileItems(): AccountList {
        val files = AccountList()
        // Only entries that pass the current filter are included.
        for (filtered in adapter.filtered) {
            files.add(FileUtils.entryToFileItem(filtered))
        }
        return files
    }

    override fun onSortChanged() {
        // Re-running setup refreshes the sort label and the arrow rotation from AppState.
        setupUtilityBar()
        adapter.applyFilter()
    }

    override fun onCheckedChange(checked: Boolean) {
        // Checked gives one column; otherwise tablet layouts get 3 and others 2.
        val columns = if (checked) 1 else if (AppState.getInstance().layoutType === LayoutType.TABLET_LAYOUT) 3 else 2
        requireView().findViewById<RecyclerView>(ViewIds.fileListRecyclerview).setLayoutManager(
            GridLayoutManager(
                context,
                columns
            )
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as ServerActivity).setAppBarExpanded(true)
        // The app bar was expanded just above, where the dashboard collapses it; these casts throw
        // unless the host is a ServerActivity that also implements
        // AppBarLayout.OnOffsetChangedListener and ItemMenuCallback.
        val appBarLayout: AppBarLayout? = (context as Activity).findViewById<AppBarLayout>(ViewIds.main_appbar_layout)
        appBarLayout?.addOnOffsetChangedListener(context as AppBarLayout.OnOffsetChangedListener)
        callback = context as ItemMenuCallback
        // The adapter is built here so it exists before onViewCreated attaches it and
        // showLoadingState fills it.
        adapter = GridFileAdapter(ArrayList<Int>(), ArrayList<Entry>(), this, callback)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments give an empty path and isFavorites false, so the plain file list is
        // requested.
        path = arguments?.getString("PATH_EXTRA") ?: ""
        isFavorites = arguments?.getBoolean("IS_FAV_EXTRA") ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_file_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The spinner uses the same fc_blue as the dashboard.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh)
            .setColorSchemeResources(R.color.fc_blue)
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // A pull calls onReloadList, which swaps the rows for the loading row before
                    // requesting again.
                    onReloadList()
                }
            })

        // One column suits the single loading placeholder shown next.
        requireView().findViewById<RecyclerView>(ViewIds.fileListRecyclerview)
            .setLayoutManager(GridLayoutManager(context, 1))
        // The adapter must be attached before showLoadingState calls notifyDataSetChanged.
        requireView().findViewById<RecyclerView>(ViewIds.fileListRecyclerview).setAdapter(adapter)

        // Both read AppState and path, so they rely on onCreate having set path and on the view
        // existing.
        setupUtilityBar()
        updateHeaderColor()

        showLoadingState()

        // Picks the request the same way onReloadList does; the loading row was already shown just
        // above.
        if (isFavorites) {
            if (path == "recent") {
                loadFavorites()
                return
            } else if (path == "default") {
                loadFavorites()
                return
            }
        }

        loadFiles()
    }

    /**
     * Only loader.fileList decides the rows: the success flag isn't read, and with no list the
     * empty row (type 5) is shown, never the error row.
     */
    override fun onFileListComplete(success: Boolean, loader: FileListLoader?) {
        if (!isAdded) return
        (getActivity() as ServerActivity?)?.updateFab(false)
        val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh)
        refreshLayout.isRefreshing = false

        val entries: MutableList<Entry> = ArrayList()

        // A null loader or file list produces an empty listing, shown as the empty state.
        val fileList = loader?.fileList
        if (fileList != null) {
            for (file in fileList) {
                // FileUtils.toEntry turns each local file into an Entry, so local and server
                // listings share the same adapter rows.
                entries.add(FileUtils.toEntry(file))
            }
        }

        showEntries(entries, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
