/*
 * Searches profiles on every edit of the add-assignee field and fills the dialog's list with the
 * profiles that can still be added. afterTextChanged sends the search. Its callback checks the
 * HTTP status and drops the results once the dialog is closed. It then filters them against the
 * fragment's adapter.users and the current account's email, and installs a new ProfileAdapter.
 * Failures are logged and shown as share_add_user_fail through the fragment.
 */
package ch.penta.securebox.fragment

import android.text.Editable
import android.text.TextWatcher

import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView

import ch.penta.securebox.AppState
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.adapter.ProfileAdapter
import ch.penta.securebox.retrofit.response.SearchProfilesResponse
import ch.penta.securebox.util.ServiceRequests

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class AssigneeTextWatcher(private val dialog: MaterialDialog, private val fragment: ShareFragment) : TextWatcher {
    /**
     * Fires on every change, including deleting down to an empty string. Each answer replaces the
     * list with its own adapter, so the list shows whichever answer arrives last.
     */
    override fun afterTextChanged(editable: Editable?) {
        ServiceRequests.searchProfiles2(editable.toString(), object : Callback<SearchProfilesResponse> {
            override fun onFailure(call: Call<SearchProfilesResponse>, t: Throwable) {
                Timber.e(t)
                fragment.showMessage(fragment.getString(R.string.share_add_user_fail))
            }

            override fun onResponse(
                call: Call<SearchProfilesResponse>,
                response: Response<SearchProfilesResponse>
            ) {

                if (!response.isSuccessful) {
                    onFailure(
                        call, Throwable(
                        "SearchProfiles failed for filter : " + editable.toString()))
                    return
                }

                // The sheet may have closed during the request, and then the results are dropped.
                if (!dialog.isShowing) {
                    return
                }

                val adapter = ProfileAdapter(ArrayList(), fragment)

                // Skip profiles already assigned to the share and the current account
                response.body()?.profiles?.forEach {
                    val pos =
                        fragment.adapter.users.indexOfFirst { user ->
                            user.name == it.emailId
                        }
                    // Matching is exact string equality, so a profile is hidden only when its
                    // emailId equals an assigned user's name character for character.
                    if (pos == -1 && it.emailId != AppState.getInstance().currentAccount["email"]) {
                        adapter.entries.add(it)
                    }
                }

                val recyclerView = dialog.getCustomView().findViewById<RecyclerView>(ViewIds.share_add_assignee_recyclerview)
                recyclerView.adapter = adapter
            }
        })
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }
}
