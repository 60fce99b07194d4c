/*
 * Builds a dashboard from three independent Retrofit requests to the active server: the top-level
 * file list, the "recent" favorites list and the "default" favorites list, whose entries fill
 * adapter.allFiles, adapter.recents and adapter.starred. resetAdapter puts a placeholder layout in
 * place, loadData sends the requests without waiting, and each reply hands its entries to an add
 * method that rewrites only its own section. Replies come back in any order, so each section finds
 * its own rows: the file row at index 1, recents just after index 2, and starred after the type-4
 * header. Swipe-to-refresh and onReloadList repeat the same reset, then load.
 */
package ch.penta.securebox.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ch.penta.securebox.AccountList
import ch.penta.securebox.AppState
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.activity.ServerActivity
import ch.penta.securebox.adapter.DashboardAdapter
import ch.penta.securebox.components.SnackbarHelper
import ch.penta.securebox.filelist.FileBrowserCallbacks
import ch.penta.securebox.filelist.ItemMenuCallback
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
 * Dashboard of files, recent and starred entries; adapter.types holds one view type per row, and
 * the load callbacks rewrite rows at fixed positions.
 */
class DashboardFragment: Fragment(), FileBrowserCallbacks {

    companion object {
        @JvmStatic
        fun newInstance(): DashboardFragment {
            return DashboardFragment()
        }
    }

    /**
     * Rebuilt in onAttach with empty lists; the three load callbacks write into it, and
     * getFileItems reads from it.
     */
    lateinit var adapter: DashboardAdapter
    /**
     * The host activity seen as an ItemMenuCallback, handed to the adapter.
     */
    lateinit var callback: ItemMenuCallback

    /**
     * Must run before loadData: the add*Entries methods assume the six-row layout set up here, and
     * each replaces its list, so a reply to an earlier load can't add its entries twice.
     */
    private fun resetAdapter() {
        adapter.types.clear()
        adapter.allFiles.clear()
        adapter.recents.clear()
        adapter.starred.clear()
        // headers 0, 3 and 4, each followed by a placeholder row that is replaced once its list loads
        adapter.types.add(0)
        adapter.types.add(8)
        adapter.types.add(3)
        adapter.types.add(2)
        adapter.types.add(4)
        adapter.types.add(2)
        adapter.notifyDataSetChanged()
    }

    /**
     * Sends all three requests at once; none waits on another, and their replies meet only in the
     * shared adapter lists.
     */
    private fun loadData() {
        // The file list is requested with an empty path, and the two favorites lists by the names
        // "recent" and "default".
        val state = AppState.getInstance()
        // Load File list
        ServiceRequests.getFileList2(
            state.getActiveServerUrl(),
            "",
            object: Callback<GetFileListResponse> {
                override fun onFailure(call: Call<GetFileListResponse>, t: Throwable) {
                    // A response can arrive after the fragment is detached, when getString, view
                    // and activity are no longer usable.
                    if (!isAdded)
                        return
                    Timber.e("GetFileList FAILED %s", t.message)
                    val srl = view?.findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh)
                    // Only the file-list reply stops the spinner, on either outcome; the favorites
                    // replies leave it alone.
                    srl!!.isRefreshing = false
                    // A blank or missing message falls back to the generic error text.
                    val msg = if (t.message.isNullOrBlank()) getString(R.string.generic_error) else t.message!!
                    SnackbarHelper.make(activity?.findViewById<ViewGroup>(android.R.id.content)!!, 3, msg).show()
                    // Still called on failure, so the placeholder row becomes the failed state
                    // (type 7) instead of waiting forever.
                    addFileEntries(listOf(), true)
                }
                override fun onResponse(call: Call<GetFileListResponse>, response: Response<GetFileListResponse>) {
                    if (!isAdded)
                        return
                    // A result of "0" counts as an error and goes to onFailure with the server's
                    // message; a missing body or meta compares unequal to "0" and is taken as
                    // success with no entries.
                    if (response.isSuccessful && response.body()?.meta?.result != "0") {
                        // load entries
                        val srl = view?.findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh)
                        srl!!.isRefreshing = false
                        val entries = response.body()?.entries ?: listOf()
                        addFileEntries(entries, false)
                    } else {
                        // A null meta message makes onFailure show the generic error, and either
                        // way the file row turns into the failed row (type 7).
                        onFailure(call, Throwable(response.body()?.meta?.message))
                    }
                }
            }
        )
        // Load FavoriteLists
        ServiceRequests.getFavoritesList2(state.getActiveServerUrl(),
            "recent",
            object : Callback<GetFavoritesListResponse> {
                // A failure of this list only logs and shows the section's empty row (type 5); no
                // snackbar is shown.
                override fun onFailure(call: Call<GetFavoritesListResponse>, t: Throwable) {
                    Timber.e("GetFavoriteList (recent) FAILED %s", t.message)
                    addRecentEntries(listOf())
                }

                override fun onResponse(
                    call: Call<GetFavoritesListResponse>,
                    response: Response<GetFavoritesListResponse>
                ) {
                    if (!this@DashboardFragment.isAdded)
                        return
                    if (!response.isSuccessful) {
                        // Throwable() has no message, so the log line shows null.
                        onFailure(call, Throwable())
                        return
                    }
                    // A missing body is shown as an empty section, not as a failure.
                    val entries = response.body()?.entries ?: listOf()
                    addRecentEntries(entries)
                }
            }
        )
        // Starred entries come from the list named "default" and fill the section after the type-4
        // header.
        ServiceRequests.getFavoritesList2(
            state.getActiveServerUrl(),
            "default",
            object: Callback<GetFavoritesListResponse> {
                override fun onFailure(call: Call<GetFavoritesListResponse>, t: Throwable) {
                    Timber.e("GetFavoriteList (default) FAILED %s", t.message)
                    addDefaultEntries(listOf())
                }
                override fun onResponse(call: Call<GetFavoritesListResponse>, response: Response<GetFavoritesListResponse>) {
                    if (!this@DashboardFragment.isAdded)
                        return
                    if (!response.isSuccessful) {
                        onFailure(call, Throwable())
                        return
                    }
                    val entries = response.body()?.entries ?: listOf()
                    addDefaultEntries(entries)
                }
            }
        )
    }

    /**
     * Replaces the placeholder at row 1 with the loaded row (type 1) or, when can is true as only
     * onFailure passes it, the failed row (type 7). The row count stays the same, so
     * notifyItemChanged(1) is enough.
     */
    private fun addFileEntries(list: List<Entry>, can: Boolean) {
        adapter.allFiles.clear()
        adapter.allFiles.addAll(list)
        // update adapter
        adapter.types.removeAt(1)
        if (can) {
            adapter.types.add(1, 7)     // load failed
        } else
            adapter.types.add(1, 1)     // loaded
        adapter.notifyItemChanged(1)
    }

    private fun addRecentEntries(list: List<Entry>) {
        adapter.recents.clear()
        adapter.recents.addAll(list)
        // remove old items
        val idx = adapter.types.indexOf(4)
        adapter.types.subList(3, idx).clear()
        // At most three rows are shown; for example, five entries give types [0, 1, 3, 6, 6, 6, 4,
        // ...], and none gives a single type-5 row.
        val max = if (list.size > 3) 3 else list.size
        if (max > 0) {
            for (i in 0 until max) {
                // Inserting each row at index 3 keeps the header at index 2 in front and pushes
                // the type-4 header and the starred rows further down.
                adapter.types.add(3, 6)
            }
        }
        else
            adapter.types.add(3, 5)
        // The row count can change here, so all rows are rebound.
        adapter.notifyDataSetChanged()
    }

    private fun addDefaultEntries(list: List<Entry>) {
        adapter.starred.clear()
        adapter.starred.addAll(list)
        // remove old items
        val idx = adapter.types.indexOf(4) + 1
        adapter.types.subList(idx, adapter.types.size).clear()
        // Same limit of three rows as for recents; no entries leaves one type-5 row after the
        // header.
        val max = if (list.size > 3) 3 else list.size
        if (max > 0) {
            for (i in 0 until max) {
                adapter.types.add(idx, 6)
            }
        }
        else
            adapter.types.add(idx, 5)
        adapter.notifyDataSetChanged()
    }

    override fun onSearchCleared() {
        // view!! throws if there is no view; only a rebind is done, since this fragment keeps no
        // query of its own.
        val rv = view!!.findViewById<RecyclerView>(ViewIds.fileListRecyclerview)
        rv.adapter?.notifyDataSetChanged()
    }

    /**
     * Reset must come first, as in onViewCreated, so the new replies find the placeholder layout.
     */
    override fun onReloadList() {
        resetAdapter()
        loadData()
    }

    /**
     * The dashboard ignores sort and folder changes; both overrides are empty.
     */
    override fun onSortChanged() {
    }

    override fun onFolderChanged() {
    }

    /**
     * Includes every recent and starred entry in that order, not only the three rows shown of
     * each.
     */
    override fun getFileItems(): AccountList {
        // Return the recent and starred entries
        val list = AccountList()
        for (e in adapter.recents)
            list.add(FileUtils.entryToFileItem(e))
        for (e in adapter.starred)
            list.add(FileUtils.entryToFileItem(e))
        return list
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a ServerActivity that is also an AppBarLayout.OnOffsetChangedListener
        // and an ItemMenuCallback; otherwise these casts throw.
        val activity = context as ServerActivity
        activity.findViewById<AppBarLayout?>(ViewIds.main_appbar_layout)?.addOnOffsetChangedListener(context as AppBarLayout.OnOffsetChangedListener)
        // The dashboard collapses the app bar, while EntryGridFragment expands it on attach.
        activity.setAppBarExpanded(false)
        callback = context as ItemMenuCallback
        // A fresh adapter with empty lists is built on each attach; resetAdapter fills in the row
        // layout once the view exists.
        adapter = DashboardAdapter(ArrayList(), ArrayList(), ArrayList(), ArrayList(), callback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_dashboard,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setup refresh
        view.findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh).setColorSchemeResources(R.color.fc_blue)
        view.findViewById<SwipeRefreshLayout>(ViewIds.fileListRefresh).setOnRefreshListener(object:
            SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A pull reruns onReloadList; the spinner stops when the file-list reply arrives.
                this@DashboardFragment.onReloadList()
            }
        })
        // attach adapter
        view.findViewById<RecyclerView>(ViewIds.fileListRecyclerview).adapter = adapter
        // With nested scrolling off, the list passes no nested scroll events to parents such as
        // the app bar.
        view.findViewById<RecyclerView>(ViewIds.fileListRecyclerview).isNestedScrollingEnabled = false
        // Reset comes before loading because the callbacks edit rows by position.
        resetAdapter()
        loadData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
