/*
 * Shows and edits the metadata sets attached to one file entry: it fetches the sets for the
 * entry's path, flattens them into two parallel lists that the adapter renders, and reloads the
 * list after every successful add, remove or save. The entry arrives through the arguments bundle
 * written by create and is read in onCreate, so instances must be made through create.
 * onViewCreated starts the first load, and each MetadataCallback override sends a request through
 * ServiceRequests and reloads when the command result is 1. Each network callback checks isAdded
 * and isVisible before touching views, and errors end in a snackbar or the no-metadata text.
 */
package ch.penta.securebox.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import ch.penta.securebox.R
import ch.penta.securebox.adapter.MetadataAdapter
import ch.penta.securebox.filelist.MetadataCallback
import ch.penta.securebox.components.SnackbarHelper
import ch.penta.securebox.retrofit.model.Entry
import ch.penta.securebox.retrofit.model.MetadataAttribute
import ch.penta.securebox.retrofit.model.MetadataValue
import ch.penta.securebox.retrofit.response.GenericCommandResponse
import ch.penta.securebox.retrofit.response.GetMetadataValuesResponse
import ch.penta.securebox.util.DialogFactory
import ch.penta.securebox.util.ServiceRequests

import ch.penta.securebox.synthetic.fragment_metadata.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class MetadataFragment : Fragment(), MetadataCallback {

    /**
     * Sets from the last successful load; onAttributeAdded looks up sets here, and the next load
     * compares its size to detect a newly added set.
     */
    val values: ArrayList<MetadataValue> = ArrayList()
    /**
     * Starts with empty row lists and an empty path; onCreate sets the path, each load refills
     * viewTypes and attributeRows in place, and this fragment is handed in as the last constructor
     * argument.
     */
    val adapter: MetadataAdapter = MetadataAdapter(arrayListOf(), arrayListOf(), "", this)
    /**
     * Set in onCreate from the arguments; reading it before then throws because it is lateinit.
     */
    lateinit var entry: Entry


    companion object Factory {
        /**
         * Stores the entry as a Serializable under ENTRY_EXTRA, the key onCreate reads back.
         */
        fun create(entry: Entry): MetadataFragment = MetadataFragment().apply {
            arguments = Bundle().apply {
                putSerializable("ENTRY_EXTRA", entry)
            }
        }
    }

    // one header row, then per set a group row followed by one row per attribute
    private fun buildViewTypes(list : List<MetadataValue>): ArrayList<Int>{
        // For two sets with 2 and 1 attributes the result is 702, 700, 701, 701, 700, 701, six
        // entries in all.
        val viewTypes: ArrayList<Int> = ArrayList()
        viewTypes.add(702)


        for (metadataValue in list) {
            viewTypes.add(700)

            for (i in 0 until metadataValue.getTotalAttributes()) {
                viewTypes.add(701)
            }

        }

        return viewTypes
    }

    /**
     * Mirrors buildViewTypes but has no header entry: each set becomes a synthetic
     * MetadataAttribute carrying its name, description, type, write flag and id, followed by its
     * real attributes. The two sets above give five rows, so row n here lines up with view type
     * n+1.
     */
    private fun buildAttributeRows(list : List<MetadataValue>): ArrayList<MetadataAttribute>{
        val attributeRows: ArrayList<MetadataAttribute> = ArrayList()
        for (metadataValue in list) {
            val groupRow = MetadataAttribute(
                "",
                metadataValue.name,
                metadataValue.description,
                "",
                metadataValue.setType.toString(),
                "",
                metadataValue.write == 1,
                metadataValue.getId()
            )
            attributeRows.add(groupRow)
            attributeRows.addAll(metadataValue.getAttributes())
        }

        return attributeRows
    }

    private fun loadMetadata(showLoader: Boolean) {
        // Results arrive asynchronously, so the fragment may already be detached or hidden when
        // they are handled.
        ServiceRequests.getMetadataValues2(entry.path, object : Callback<GetMetadataValuesResponse> {
            override fun onFailure(call: Call<GetMetadataValuesResponse>, throwable: Throwable) {
                Timber.e(throwable)
                if (isAdded && isVisible) {
                    setLoaderVisible(false)
                    fragment_metadata_no_metadata.visibility = View.VISIBLE
                    fragment_metadata_no_metadata.text = resources.getString(R.string.info_metadata_fail)
                }
            }

            override fun onResponse(call: Call<GetMetadataValuesResponse>, response: Response<GetMetadataValuesResponse>) {
                // An unsuccessful response, or one that arrives while the fragment is not added
                // and visible, falls through to onFailure, which changes the failure text only if
                // the fragment is still visible.
                if (response.isSuccessful && isAdded && isVisible) {
                    setLoaderVisible(false)
                    fragment_metadata_recyclerview.visibility = View.VISIBLE
                    fragment_metadata_recyclerview.setItemViewCacheSize(100)
                    // A maximum of zero keeps rows of types 700 and 701 out of the shared pool,
                    // while the item view cache above holds up to 100 off-screen views.
                    fragment_metadata_recyclerview.recycledViewPool.setMaxRecycledViews(700, 0)
                    fragment_metadata_recyclerview.recycledViewPool.setMaxRecycledViews(701, 0)
                    // a set was added: scroll to the end once the list is updated
                    val scrollToEnd = fragment_metadata_recyclerview.adapter != null &&
                            (response.body()?.metadataValues?.size ?: 0) > values.size
                    // values must be cleared only after scrollToEnd has read its old size; for
                    // example, 2 sets before and 3 now triggers a scroll, while the first load
                    // never scrolls because no adapter is attached yet.
                    values.clear()
                    values.addAll(response.body()?.metadataValues ?: emptyList())
                    // The adapter's lists are cleared and refilled rather than replaced, so the
                    // adapter keeps the same list objects.
                    adapter.viewTypes.clear()
                    adapter.attributeRows.clear()
                    adapter.viewTypes.addAll(buildViewTypes(values))
                    adapter.attributeRows.addAll(buildAttributeRows(values))
                    // showLoader true reattaches the adapter so the RecyclerView rebinds from
                    // scratch, and false only notifies a change. The flag does not show the loader
                    // itself; only onViewCreated turns it on.
                    if (fragment_metadata_recyclerview.adapter != null && !showLoader) {
                        adapter.notifyDataSetChanged()
                    } else {
                        fragment_metadata_recyclerview.adapter = adapter
                    }
                    if (scrollToEnd) {
                        fragment_metadata_recyclerview.isNestedScrollingEnabled = false
                        // Targets the last row index, which is one less than the number of view
                        // types.
                        fragment_metadata_recyclerview.smoothScrollToPosition(adapter.viewTypes.size - 1)
                    }
                    return
                }
                // Reached on any unsuccessful or ignored response, and the message carrying the
                // path is logged by onFailure.
                onFailure(call, Throwable("GetMetadataValues failed for path :" + entry.path))
            }
        })
    }

    private fun setLoaderVisible(visible: Boolean) {
        if(visible){
            fragment_metadata_loader.visibility = View.VISIBLE
        }  else {
            fragment_metadata_loader.visibility = View.GONE
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads back the Entry stored by create; the adapter path is set here, before
        // onViewCreated starts the first load.
        entry = arguments?.get("ENTRY_EXTRA") as Entry
        adapter.path = entry.path
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
            = inflater.inflate(R.layout.fragment_metadata, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first load shows the loader and passes true, so the adapter is attached once the
        // data arrives.
        setLoaderVisible(true)
        loadMetadata(true)
    }

    override fun onRemoveSet(setId: String?) {

        // The removal request runs inside the dialog's callback, so nothing is sent until that
        // callback is invoked.
        DialogFactory.showMetadataDeleteConfirm(context!!) {

            ServiceRequests.removeSetFromObject2(entry.path, setId, object : Callback<GenericCommandResponse> {
                override fun onResponse(call: Call<GenericCommandResponse>, response: Response<GenericCommandResponse>) {
                    if (response.isSuccessful && isAdded && isVisible) {
                        val body = response.body()
                        // Only a command result of 1 counts as success; an HTTP success with any
                        // other result goes to onFailure with the server's message.
                        if (body != null && body.getCommand()?.result == 1) {
                            loadMetadata(true)
                            return
                        }
                    }
                    // error case
                    onFailure(call, Throwable(response.body()?.command?.message))
                }

                override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                    if (isAdded && isVisible) {
                        val message = t.message
                        // A null or blank message, such as one from a missing body, falls back to
                        // the generic error text.
                        val msg = if (message.isNullOrBlank()) getString(R.string.generic_error) else message
                        SnackbarHelper.create(activity?.findViewById<ViewGroup>(android.R.id.content)!!, 3, msg).show()
                        Timber.e("Delete metadata failed : $msg")
                    }
                }
            })
        }
    }

    override fun onAddSet(setId: String) {
        // Unlike onRemoveSet, no confirmation is asked; on success the list reloads with the
        // adapter reattached.
        ServiceRequests.addSetToFileObject2(entry.path, setId, object : Callback<GenericCommandResponse> {
            override fun onResponse(call: Call<GenericCommandResponse>, response: Response<GenericCommandResponse>) {
                if (response.isSuccessful && isAdded && isVisible) {
                    val body = response.body()
                    if (body != null && body.getCommand()?.result == 1) {
                        // refresh metadata list
                        loadMetadata(true)
                        return
                    }
                }
                // error case
                onFailure(call, Throwable(response.body()?.command?.message))
            }

            override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                if (isAdded && isVisible) {
                    val message = t.message
                    val msg = if (message.isNullOrBlank()) getString(R.string.generic_error) else message
                    SnackbarHelper.create(activity?.findViewById<ViewGroup>(android.R.id.content)!!, 3, msg).show()
                    Timber.e("Add metadata failed : $msg")
                }
            }
        })
    }

    override fun onAttributeAdded(metadataAttribute: MetadataAttribute) {

        // Finds the set by its id in the last loaded values. If it is not there, index is -1, a
        // generic snackbar is shown and no request is sent.
        var index = values.indexOfFirst { it.id == metadataAttribute.setId }

        if (index == -1) {
            SnackbarHelper.create(activity?.findViewById<ViewGroup>(android.R.id.content)!!, 3, getString(R.string.generic_error)).show()
            return
        }


        var metaValue = values[index]
        var parameter: MutableMap<String, String> = mutableMapOf()
        // Every attribute of the set is sent, keyed by its position, with attributes.size passed
        // as the count. For three attributes with the second one edited, the keys run from
        // attribute0 to attribute2, and only attribute1_value holds the new value.
        for (i in 0 until metaValue.attributes.size){
            if(metaValue.attributes[i].id == metadataAttribute.id){

                parameter["attribute${i}_attributeid"] = metadataAttribute.id
                // For type 9 only the second colon-separated part is sent; for example, "a:b"
                // sends "b" and "a:b:c" also sends "b".
                if (metadataAttribute.attributeType == "9"){
                    parameter["attribute${i}_value"] = metadataAttribute.value.split(":")[1]
                } else {
                    parameter["attribute${i}_value"] = metadataAttribute.value
                }
            } else {
                parameter["attribute${i}_attributeid"] = metaValue.attributes[i].id
                parameter["attribute${i}_value"] = metaValue.attributes[i].value
            }
        }


        ServiceRequests.saveMetadataValues2(entry.path, metadataAttribute.setId, metaValue.attributes.size, parameter, object : Callback<GenericCommandResponse> {
            override fun onResponse(call: Call<GenericCommandResponse>, response: Response<GenericCommandResponse>) {
                if (response.isSuccessful && isAdded && isVisible) {
                    val body = response.body()
                    if (body != null && body.getCommand()?.result == 1) {
                        SnackbarHelper.create(activity?.findViewById<ViewGroup>(android.R.id.content)!!, 2, getString(R.string.metadata_save_success)).show()

                        // false keeps the attached adapter and only notifies it; the set count is
                        // unchanged, so no scroll is triggered.
                        loadMetadata(false)
                        return
                    }
                }
                // error case
                onFailure(call, Throwable(response.body()?.command?.message))
            }

            override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                if (isAdded && isVisible) {
                    val message = t.message
                    val msg = if (message.isNullOrBlank()) getString(R.string.generic_error) else message
                    SnackbarHelper.create(activity?.findViewById<ViewGroup>(android.R.id.content)!!, 3, msg).show()
                    Timber.e("Save metadata failed : $msg")
                }
            }
        })

    }

    /**
     * Requests still in flight are not cancelled here; their callbacks skip view work through the
     * isAdded and isVisible checks.
     */
    override fun onDestroyView() {

        super.onDestroyView()
    }
}
