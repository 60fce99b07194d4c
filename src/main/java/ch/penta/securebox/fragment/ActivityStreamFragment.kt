/*
 * Lists the activity records for one Entry. newInstance passes the entry in as a Serializable
 * argument, and creating the view requests ServiceRequests.getActivityStream2 for the entry's
 * path. A successful response with records hides the progress bar and attaches the filled adapter
 * to the RecyclerView, while an empty answer shows the no-activities text. An HTTP error, a
 * network failure or a hidden fragment goes through onFailure, which logs the error and shows the
 * failure text only while the fragment is still visible.
 */
package ch.penta.securebox.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.adapter.ActivityStreamAdapter
import ch.penta.securebox.retrofit.model.ActivityStreamRecord
import ch.penta.securebox.retrofit.model.Entry
import ch.penta.securebox.retrofit.response.GetActivityStreamResponse
import ch.penta.securebox.util.ServiceRequests
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class ActivityStreamFragment : Fragment() {

    /**
     * Assigned in onCreate with a non-nullable cast, so a fragment created without ENTRY_EXTRA
     * fails there.
     */
    lateinit var entry: Entry

    /**
     * One adapter is kept for the fragment's whole life, and populateAdapter replaces its records.
     */
    private val adapter =
        ActivityStreamAdapter(arrayListOf())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        entry = arguments?.get("ENTRY_EXTRA") as Entry

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_activity, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The load runs on every view creation, so coming back to this screen fetches the stream
        // again.
        loadActivities()

    }

    private fun loadActivities() {
        ServiceRequests.getActivityStream2(entry.path, object: Callback<GetActivityStreamResponse> {
            override fun onFailure(call: Call<GetActivityStreamResponse>, throwable: Throwable) {

                Timber.e("GetActivityStream failed for path ${entry.path} : ${throwable.message}")

                // The answer can arrive after the view is gone or hidden, and requireView would
                // throw without a view.
                if(isAdded && isVisible) {

                    // dismiss pgb
                    requireView().findViewById<ProgressBar>(ViewIds.activityLoader).visibility = View.GONE

                    // show 'no activities' message
                    val noActivities = requireView().findViewById<TextView>(ViewIds.noActivityText)
                    noActivities.visibility = View.VISIBLE
                    noActivities.text = resources.getString(R.string.more_info_fail_activity)
                }

            }

            override fun onResponse(call: Call<GetActivityStreamResponse>, response: Response<GetActivityStreamResponse>) {
                // A successful response that arrives while the fragment is hidden also takes the
                // else branch. onFailure then logs a failure and skips the UI because isVisible is
                // false.
                if(response.isSuccessful && isAdded && isVisible) {

                    // dismiss pgb
                    requireView().findViewById<ProgressBar>(ViewIds.activityLoader).visibility = View.GONE

                    // A null body and a null or empty list all count as no activities. The text
                    // keeps its layout wording here, whereas the failure path sets the failure
                    // string.
                    if(response.body()?.activities.isNullOrEmpty()) {

                        // show 'no activities' message
                        val noActivities = requireView().findViewById<TextView>(ViewIds.noActivityText)
                        noActivities.visibility = View.VISIBLE

                    } else {
                        populateAdapter(response.body()?.activities ?: emptyList())
                    }
                } else {
                    onFailure(call, Throwable("GetActivityStream failed for path ${entry.path}"))
                }
            }
        })
    }

    private fun populateAdapter(activities: List<ActivityStreamRecord>) {
        // Clearing before adding makes each load replace the shown records instead of appending to
        // them.
        adapter.records.clear()
        adapter.records.addAll(activities)
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter
    }

    companion object Factory {
        /**
         * The entry is stored as a Serializable under ENTRY_EXTRA, the key that onCreate reads
         * back.
         */
        fun newInstance(entry: Entry): ActivityStreamFragment {
            val f = ActivityStreamFragment()
            val args = Bundle()
            args.putSerializable("ENTRY_EXTRA", entry)
            f.arguments = args
            return f
        }
    }
}
