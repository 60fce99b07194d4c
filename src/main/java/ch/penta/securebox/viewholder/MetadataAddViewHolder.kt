/*
 * Loads the metadata sets available for a path and lets the user pick one to add.
 * `loadMetadataSets` first hides everything but the progress bar, then asks `ServiceRequests` for
 * the sets. On success it fills `metadataValues` and a spinner with the writable sets' names. On
 * failure it shows an error text instead. The add button reports the chosen set's id through
 * `MetadataCallback.onAddSet` and then disables itself until the next load.
 */
package ch.penta.securebox.viewholder

import android.view.View
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.filelist.MetadataCallback
import ch.penta.securebox.retrofit.model.MetadataValue
import ch.penta.securebox.retrofit.response.GetMetadataSetsResponse
import ch.penta.securebox.util.ServiceRequests

import com.google.android.material.button.MaterialButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MetadataAddViewHolder(
    val view: View,
    val callback: MetadataCallback
) : RecyclerView.ViewHolder(view) {

    /**
     * Holds every set from the last successful response, writable or not; the button handler
     * filters it again so the indexes match the spinner.
     */
    val metadataValues = ArrayList<MetadataValue>()

    /**
     * Each call replaces the spinner adapter and button listener, so it can be repeated to refresh
     * the list.
     */
    fun loadMetadataSets(path: String) {
        view.findViewById<ProgressBar>(ViewIds.metadata_add_progressbar).visibility = View.VISIBLE
        view.findViewById<MaterialButton>(ViewIds.metadata_add_button).visibility = View.GONE
        view.findViewById<Spinner>(ViewIds.metadata_add_spinner).visibility = View.GONE
        view.findViewById<TextView>(ViewIds.metadata_add_empty).visibility = View.GONE

        ServiceRequests.getAvailableMetadataSets2(path, object : Callback<GetMetadataSetsResponse> {
            override fun onResponse(
                call: Call<GetMetadataSetsResponse>,
                response: Response<GetMetadataSetsResponse>
            ) {
                // If the progress bar can no longer be found in this view, the result is dropped
                // without touching any views.
                if (view.findViewById<ProgressBar>(ViewIds.metadata_add_progressbar) == null) {
                    return
                }

                // A non-success HTTP status goes through `onFailure` with an empty `Throwable`, so
                // it shows the same generic error text.
                if (!response.isSuccessful) {
                    onFailure(call, Throwable())
                    return
                }

                view.findViewById<ProgressBar>(ViewIds.metadata_add_progressbar).visibility = View.GONE

                // Only an explicit total of 0 shows the empty text; a null body or null meta fails
                // this test and continues with an empty list.
                if (response.body()?.meta?.total == 0) {
                    view.findViewById<TextView>(ViewIds.metadata_add_empty).visibility = View.VISIBLE
                    view.findViewById<TextView>(ViewIds.metadata_add_empty).text = itemView.context.getString(R.string.metadata_add_empty)
                    return
                }
                view.findViewById<Spinner>(ViewIds.metadata_add_spinner).visibility = View.VISIBLE
                view.findViewById<MaterialButton>(ViewIds.metadata_add_button).visibility = View.VISIBLE
                // Enabled again, as a press before this load disabled it.
                view.findViewById<MaterialButton>(ViewIds.metadata_add_button).isEnabled = true
                metadataValues.clear()
                metadataValues.addAll(response.body()?.metadataSets ?: emptyList())
                val names = ArrayList<String>()

                response.body()?.metadataSets?.let {
                    for (metadataValue in it) {
                        // Sets whose `write` is not 1 are left out; for sets with write values 1,
                        // 0, 1, spinner position 1 maps to the third set.
                        if (metadataValue.write != 1) {
                            continue
                        }
                        names.add(metadataValue.name)
                    }
                }
                val adapter: ArrayAdapter<String> = ArrayAdapter<String>(itemView.context, R.layout.spinner_default_item, names)
                adapter.setDropDownViewResource(R.layout.spinner_default_dropdown_item)
                itemView.findViewById<Spinner>(ViewIds.metadata_add_spinner).adapter = adapter
                // Passing false selects the first entry without animation.
                itemView.findViewById<Spinner>(ViewIds.metadata_add_spinner).setSelection(0, false)
                itemView.findViewById<MaterialButton>(ViewIds.metadata_add_button).setOnClickListener {
                    // The spinner lists only writable sets, so its position indexes into those
                    // An empty spinner (no writable set) selects nothing, and then nothing is added.
                    callback.onAddSet((metadataValues.filter { it.write == 1 }.getOrNull(itemView.findViewById<Spinner>(ViewIds.metadata_add_spinner).selectedItemPosition) ?: return@setOnClickListener).id)
                    // Disabling the button after a press blocks repeated adds of the same set.
                    itemView.findViewById<MaterialButton>(ViewIds.metadata_add_button).isEnabled = false
                }
            }

            // The button and spinner stay hidden here, so nothing can be added after a failed
            // load.
            override fun onFailure(call: Call<GetMetadataSetsResponse>, t: Throwable) {
                if (view.findViewById<ProgressBar>(ViewIds.metadata_add_progressbar) == null) {
                    return
                }
                view.findViewById<ProgressBar>(ViewIds.metadata_add_progressbar).visibility = View.GONE
                view.findViewById<TextView>(ViewIds.metadata_add_empty).visibility = View.VISIBLE
                view.findViewById<TextView>(ViewIds.metadata_add_empty).text = itemView.context.getString(R.string.generic_error)
            }
        })
    }

}
