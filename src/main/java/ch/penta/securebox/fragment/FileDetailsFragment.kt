/*
 * Shows the details of one file-server entry: its name, size and date, an icon or server
 * thumbnail, a breadcrumb trail of its folder, its effective retention policy and, for anything
 * but a folder, its version list. The entry is stored in the argument bundle by newInstance and
 * read back in onCreate, so every later step depends on that order. onViewCreated starts the
 * versions and retention requests. Their Retrofit callbacks fill or hide view sections only while
 * the fragment is still added and visible. Version rows call back into the delete, promote and
 * download handlers; delete and promote reset the adapter and reload the list after the server
 * replies.
 */
package ch.penta.securebox.fragment

import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import ch.penta.securebox.AppState
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.adapter.VersionAdapter
import ch.penta.securebox.components.MessageBar
import ch.penta.securebox.filelist.NameCallback
import ch.penta.securebox.filelist.PathListener
import ch.penta.securebox.retrofit.model.Entry
import ch.penta.securebox.retrofit.model.RetentionPolicy
import ch.penta.securebox.retrofit.model.Version
import ch.penta.securebox.retrofit.response.GenericCommandResponse
import ch.penta.securebox.retrofit.response.GetVersionsResponse
import ch.penta.securebox.retrofit.response.RetentionPoliciesResponse
import ch.penta.securebox.util.DialogFactory
import ch.penta.securebox.util.FileUtils
import ch.penta.securebox.util.ServiceRequests
import ch.penta.securebox.util.TransferManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class FileDetailsFragment : Fragment(), PathListener, NameCallback {

    /**
     * Adapter rows are described by two parallel lists: entries holds one integer per row and
     * versions holds the Version data. It starts with the single value 2 and no versions, and the
     * list shows that state until the first reload fills it.
     */
    private val versionsAdapter: VersionAdapter = VersionAdapter(entries = arrayListOf(2),
        versions = ArrayList<Version>(), callback = this)

    /**
     * Set in onCreate from the arguments; reading it before then throws because it is lateinit.
     */
    lateinit var entry: Entry

    /**
     * Replaces both lists together so that entries and versions keep the same length, with one 9
     * per version; three versions give entries [9, 9, 9]. notifyDataSetChanged rebinds every row
     * because no per-item change is tracked.
     */
    private fun updateVersions(versions: MutableList<Version>) {
        versionsAdapter.entries.clear()
        versionsAdapter.versions.clear()
        for( i in 0 until versions.size) {
            versionsAdapter.entries.add(9)
        }
        versionsAdapter.versions.addAll(versions)
        versionsAdapter.notifyDataSetChanged()
    }

    /**
     * Shows a message bar over the activity's content root with style value 2; the failure variant
     * below uses 3, the value every error bar in this class uses. The activity must be attached,
     * or the !! throws.
     */
    override fun onDownloadFinished(path: String) {
        val activity = getActivity()!!
        val wrapper = activity.findViewById<ViewGroup>(android.R.id.content)
        val message = getString(R.string.download_completed)
        MessageBar.make(wrapper, 2, message).show()
    }

    override fun onDownloadFailed(path: String) {
        val activity = getActivity()!!
        val wrapper = activity.findViewById<ViewGroup>(android.R.id.content)
        val message = getString(R.string.download_failed)
        MessageBar.make(wrapper, 3, message).show()
    }

    companion object {
        /**
         * The entry is stored as a Serializable under "ENTRY_EXTRA", so it is kept with the
         * arguments bundle when the fragment is recreated.
         */
        fun newInstance(entry: Entry): FileDetailsFragment {
            val f = FileDetailsFragment()
            val b = Bundle().apply {
                putSerializable("ENTRY_EXTRA", entry)
            }
            f.setArguments(b)
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast is to a non-null Entry, so a fragment created without that argument fails here
        // with an exception rather than later.
        this.entry = arguments?.get("ENTRY_EXTRA") as Entry
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Folders get no versions section and no versions request. For files the adapter is
        // attached before the request, so the starting row shows at once.
        if(entry.type == "dir") {
            requireView().findViewById<View>(ViewIds.separator2).visibility = View.GONE
            requireView().findViewById<RecyclerView>(ViewIds.versionsRecyclerview).visibility = View.GONE
            requireView().findViewById<TextView>(ViewIds.versionsTitle).visibility = View.GONE

        } else {
            val versionsRecyclerView = requireView().findViewById<RecyclerView>(ViewIds.versionsRecyclerview)
            versionsRecyclerView.adapter = this.versionsAdapter

            reloadVersions()
        }
        bindFileDetails()
        buildBreadcrumbs()
        loadRetentionPolicies()
    }

    private fun loadRetentionPolicies() {
        ServiceRequests.getRetentionPoliciesForFileObject2(entry.path, object: Callback<RetentionPoliciesResponse> {
            override fun onFailure(call: Call<RetentionPoliciesResponse>, throwable: Throwable) {
                Timber.e(throwable)
                // The reply may arrive after the view is gone, so views are touched only while the
                // fragment is added and visible; otherwise the error is only logged.
                if(isAdded && isVisible) {
                    requireView().findViewById<ProgressBar>(ViewIds.retentionLoader).visibility = View.GONE
                    requireView().findViewById<TextView>(ViewIds.noRetention).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ViewIds.noRetention).text = resources.getString(R.string.info_retention_policy_fetch_fail)
                }
            }

            override fun onResponse(call: Call<RetentionPoliciesResponse>, response: Response<RetentionPoliciesResponse>) {
                // A reply that is unsuccessful, or that arrives when the fragment is no longer
                // shown, goes to onFailure above, which logs it and updates the views only if the
                // fragment is still shown.
                if (response.isSuccessful && isAdded && isVisible) {
                    requireView().findViewById<ProgressBar>(ViewIds.retentionLoader).visibility = View.GONE
                    // A missing body or an empty list shows the no-retention text with its layout
                    // default; only failures replace that text with the fetch-failed message.
                    if(response.body()?.policies.isNullOrEmpty()) {
                        requireView().findViewById<TextView>(ViewIds.noRetention).visibility = View.VISIBLE
                    } else {
                        var policyShown = false
                        // Every policy with is_effective equal to 1 is drawn into the same set of
                        // views. With two effective policies the name shown is the second one's,
                        // while description and expiry keep the last non-blank value.
                        response.body()?.policies?.forEach { it ->
                            if(it.is_effective == 1) {
                                policyShown = true
                                showRetentionPolicy(it)
                            }
                        }
                        if(!policyShown) {
                            requireView().findViewById<TextView>(ViewIds.noRetention).visibility =
                                View.VISIBLE
                        }
                    }
                } else {
                    onFailure(call, Throwable("GetRetentionPoliciesFOrObject failed for path :" + entry.path))
                }
            }
        })
    }

    private fun showRetentionPolicy(policy: RetentionPolicy) {
        requireView().findViewById<TextView>(ViewIds.retentionPolicyNameTitle).visibility = View.VISIBLE
        val name = requireView().findViewById<TextView>(ViewIds.retentionPolicyName)
        name.visibility = View.VISIBLE
        name.text = policy.name

        // A blank description or expiry leaves the matching title and value views untouched, so
        // they stay hidden unless an earlier policy showed them.
        if(!policy.description.isBlank()) {
            requireView().findViewById<TextView>(ViewIds.retentionPolicyDescriptionTitle).visibility = View.VISIBLE
            val description = requireView().findViewById<TextView>(ViewIds.retentionPolicyDescription)
            description.visibility = View.VISIBLE
            description.text = policy.description
        }

        if(!policy.expiry_date_local.isBlank()) {
            requireView().findViewById<TextView>(ViewIds.retentionPolicyExpiryTitle).visibility = View.VISIBLE
            val expiry = requireView().findViewById<TextView>(ViewIds.retentionPolicyExpiry)
            expiry.visibility = View.VISIBLE
            expiry.text = policy.expiry_date_local
        }
    }

    private fun buildBreadcrumbs() {
        if(entry.dirPath.isNullOrBlank()) {
            return
        }
        // Density is truncated to an integer, so at 2.625 both spacings use 2: 24 px left padding
        // and 16 px between the text and its chevron. Below 1.0 the factor is 0 and no spacing is
        // applied.
        val scale = resources.displayMetrics.density.toInt()
        val pixelSpaceFromLeft = 12
        val space = 8 * scale
        val paddingLeftPx = pixelSpaceFromLeft * scale
        // The first and last pieces of the split are skipped, which drops the empty strings of a
        // path with leading and trailing slashes: "/a/b/c/" splits into five pieces and shows a, b
        // and c.
        val parts = entry.dirPath!!.split("/")
        for(i in 1 until parts.size - 1 ) {
            val tv = TextView(context)
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.CENTER
            tv.layoutParams = params
            tv.isClickable = true
            tv.maxLines = 1
            tv.gravity = Gravity.CENTER
            val v = requireView().findViewById<LinearLayout>(ViewIds.breadcrumbsContainer)
            // The tag is the crumb's index in the container, taken before it is added, so crumbs
            // are numbered 0, 1, 2 in order.
            tv.tag =  v.childCount
            tv.text = parts[i]
            tv.textSize = 16f
            tv.setPadding(paddingLeftPx, 0, 0, 0)
            // Every crumb except the last gets the link color and a trailing chevron; the last,
            // the innermost folder, is drawn in the plain icon color.
            if( i != parts.size - 2) {
                tv.setTextColor(resources.getColor(R.color.fc_blue))
                tv.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_chevron_right,
                    0
                )
                tv.compoundDrawablePadding = space
            } else {
                tv.setTextColor(resources.getColor(R.color.default_icon_color))
            }
            tv.typeface = ResourcesCompat.getFont(context!!, R.font.inter_medium)
            v.addView(tv)
        }
        // The scroll is posted so that it runs after the new crumbs have been laid out; scrolling
        // fully right keeps the innermost folder in sight on long paths.
        requireView().findViewById<HorizontalScrollView>(ViewIds.breadcrumbsScroll).post(object: Runnable {
            override fun run() {
                requireView().findViewById<HorizontalScrollView>(ViewIds.breadcrumbsScroll).fullScroll(View.FOCUS_RIGHT)
            }
        })
    }

    private fun reloadVersions() {
        ServiceRequests.getVersions2(entry.name, entry.dirPath, object : Callback<GetVersionsResponse> {
            override fun onFailure(call: Call<GetVersionsResponse>, throwable: Throwable) {
                Timber.e(throwable)
                // On failure the versions section is hidden as it is for folders, and a generic
                // error bar is shown, both only while the fragment is still shown.
                if(isAdded && isVisible) {
                    requireView().findViewById<View>(ViewIds.separator2).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(ViewIds.versionsRecyclerview).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(ViewIds.versionsTitle).visibility = View.GONE

                    val activity = getActivity()!!
                    val wrapper = activity.findViewById<ViewGroup>(android.R.id.content)
                    val message = getString(R.string.generic_error)
                    MessageBar.make(wrapper, 3, message).show()
                }
            }

            override fun onResponse(call: Call<GetVersionsResponse>, response: Response<GetVersionsResponse>) {
                if (response.isSuccessful && isAdded && isVisible) {
                    // An empty list hides the whole section instead of leaving the starting row in
                    // place.
                    if(response.body()?.versions.isNullOrEmpty()) {
                        requireView().findViewById<View>(ViewIds.separator2).visibility = View.GONE
                        requireView().findViewById<RecyclerView>(ViewIds.versionsRecyclerview).visibility = View.GONE
                        requireView().findViewById<TextView>(ViewIds.versionsTitle).visibility = View.GONE
                    } else {
                        // isNullOrEmpty returned false, so the list is non-null here and the !!
                        // cannot throw.
                        updateVersions(response.body()?.versions!!)
                    }
                } else {
                    onFailure(call, Throwable("GetVersions failed for path :" + entry.path))
                }
            }
        })
    }

    private fun bindFileDetails() {
        requireView().findViewById<TextView>(ViewIds.fileName).text = entry.name
        // Folders overwrite this text with the modified value alone below.
        requireView().findViewById<TextView>(ViewIds.fileDetails).text = "${entry.size} - ${entry.modified}"
        if(entry.type == "dir") {
            requireView().findViewById<ImageView>(ViewIds.icon).setImageResource(R.drawable.ic_folder)
            requireView().findViewById<TextView>(ViewIds.fileDetails).text = entry.modified
        } else {
            if (FileUtils.isImageExtension(entry.ext)) {
                // Uri.encode also encodes slashes, so the path "/a/b.jpg" is sent as
                // "%2Fa%2Fb.jpg". The server URL is read from the active server at bind time.
                val thumbUrl =
                    AppState.getInstance().getActiveServerUrl() + "/core/getfsthumbimage?redirect=1&name=" + Uri.encode(
                        entry.path
                    ) + "&width=600&height=600"
                // Glide ties the load to this fragment's lifecycle and shows the generic image
                // icon until the thumbnail arrives.
                Glide.with(this)
                    .load(thumbUrl)
                    .apply(RequestOptions().placeholder(R.drawable.ic_image))
                    .into(requireView().findViewById<ImageView>(ViewIds.icon))
            } else {
                requireView().findViewById<ImageView>(ViewIds.icon)
                    .setImageResource(FileUtils.getIconForExtension(entry.ext))
            }
        }
    }

    /**
     * Nothing happens until the user confirms in the dialog. fileId may be null and is passed on
     * to the request unchanged.
     */
    override fun onDeleteVersion(fileId: String?) {
        DialogFactory.showVersionDeleteConfirm(requireContext()) {
            // The adapter goes back to its single starting item before the request. The real rows
            // return when reloadVersions runs after the delete, whether it succeeded or failed.
            versionsAdapter.entries.clear()
            versionsAdapter.versions.clear()
            versionsAdapter.entries.add(2)
            versionsAdapter.notifyDataSetChanged()
            ServiceRequests.deleteVersion2(
                entry.name,
                entry.dirPath,
                fileId,
                object : Callback<GenericCommandResponse> {
                    // The list is reloaded even on failure, so it leaves its reset state and shows
                    // whatever the server now holds.
                    override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                        Timber.e(t)
                        if(isAdded && isVisible) {
                            val activity = getActivity()!!
                            val wrapper = activity.findViewById<ViewGroup>(android.R.id.content)
                            val message = getString(R.string.generic_error)
                            MessageBar.make(wrapper, 3, message).show()
                            reloadVersions()
                        }
                    }

                    override fun onResponse(
                        call: Call<GenericCommandResponse>,
                        response: Response<GenericCommandResponse>
                    ) {
                        // A reply that arrives after the fragment has left the screen goes to
                        // onFailure, which logs it and skips both the error bar and the reload.
                        if (response.isSuccessful && isAdded && isVisible) {
                            reloadVersions()
                        } else {
                            onFailure(
                                call,
                                Throwable("DeleteVersion failed for path :" + entry.path)
                            )
                        }
                    }
                })
        }.show()
    }

    /**
     * Follows the same flow as deletion, with the makeVersionLive request: the adapter is reset to
     * its starting row, and the list is reloaded after any reply received while the fragment is
     * still shown.
     */
    override fun onPromoteVersion(fileId: String) {
        DialogFactory.showVersionPromoteConfirm(requireContext()) {
            versionsAdapter.entries.clear()
            versionsAdapter.versions.clear()
            versionsAdapter.entries.add(2)
            versionsAdapter.notifyDataSetChanged()

            ServiceRequests.makeVersionLive(
                entry.name,
                entry.dirPath,
                fileId,
                object: Callback<GenericCommandResponse> {
                    override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                        Timber.e(t)
                        if(isAdded && isVisible) {
                            val activity = getActivity()!!
                            val wrapper = activity.findViewById<ViewGroup>(android.R.id.content)
                            val message = getString(R.string.generic_error)
                            MessageBar.make(wrapper, 3, message).show()
                            reloadVersions()
                        }
                    }

                    override fun onResponse(
                        call: Call<GenericCommandResponse>,
                        response: Response<GenericCommandResponse>
                    ) {
                        if (response.isSuccessful && isAdded && isVisible) {
                           reloadVersions()
                        } else {
                            onFailure(
                                call,
                                Throwable("MakeVersionLive failed for path :" + entry.path)
                            )
                        }
                    }
                })
        }.show()
    }

    override fun onDownloadVersion(fileId: String) {
        // Passes this fragment along with the version id and the entry; its onDownloadFinished and
        // onDownloadFailed report the outcome. The activity must be attached, or the !! throws.
        TransferManager.downloadVersionedEntry(activity!!, fileId, entry, this)
    }

    /**
     * No view references are kept in fields, since every view access goes through requireView, so
     * nothing needs releasing here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
