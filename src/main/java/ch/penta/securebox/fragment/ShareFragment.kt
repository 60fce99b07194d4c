/*
 * Manages the sharing screen for one file or folder. It loads the server share for the entry's
 * path and creates one through quickShare when none exists. The user can switch between a private
 * share with assigned users and groups and a public link with download, upload and password
 * options. Every server call goes through ServiceRequests with a Retrofit callback; most show the
 * loader first and then hide it or show a failure snackbar. The fields isPrivate,
 * isPasswordProtected, password, canDownload, canUpload and isPublicOnly hold the screen state,
 * which getPermissionFlags turns into the four public flags and buildShareItems or getDefaultItems
 * into the adapter's item list. share is replaced with each server answer, so later calls use the
 * newest shareId and shareUrl.
 */
package ch.penta.securebox.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.bottomsheets.setPeekHeight
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView

import ch.penta.securebox.AccountProperties
import ch.penta.securebox.AppState
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.activity.ServerActivity
import ch.penta.securebox.adapter.GroupAdapter
import ch.penta.securebox.adapter.SharePermissionsAdapter
import ch.penta.securebox.filelist.ShareCallback
import ch.penta.securebox.retrofit.model.Group
import ch.penta.securebox.retrofit.model.Share
import ch.penta.securebox.retrofit.model.User
import ch.penta.securebox.retrofit.response.GenericCommandResponse
import ch.penta.securebox.retrofit.response.GetEmailSubjectResponse
import ch.penta.securebox.retrofit.response.SearchGroupsResponse
import ch.penta.securebox.retrofit.response.ShareGroupsResponse
import ch.penta.securebox.retrofit.response.ShareListResponse
import ch.penta.securebox.retrofit.response.ShareUsersResponse
import ch.penta.securebox.util.DialogFactory
import ch.penta.securebox.util.ServiceRequests
import ch.penta.securebox.viewholder.SharePasswordFieldViewHolder

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * Passes itself to the adapters it creates and to the assignee listeners, which lets them call
 * back into the ShareCallback overrides below.
 */
class ShareFragment : Fragment(), ShareCallback {

    /**
     * Opens a bottom sheet with a text field. Typing queries profiles through AssigneeTextWatcher,
     * and the send key submits the address through AssigneeEditorListener. noAutoDismiss keeps the
     * sheet open until onUserAdded dismisses it after a successful add.
     */
    override fun onAddUserClicked() {
        val dialog = MaterialDialog(context!!, BottomSheet(LayoutMode.WRAP_CONTENT))
        dialog.customView(R.layout.share_add_assignee_dialog, noVerticalPadding = true, dialogWrapContent = true)
        dialog.noAutoDismiss()

        val dialogView = dialog.getCustomView()
        dialogView.findViewById<EditText>(ViewIds.share_add_assignee_dialog_text).addTextChangedListener(
            AssigneeTextWatcher(dialog, this)
        )
        dialogView.findViewById<EditText>(ViewIds.share_add_assignee_dialog_text).setOnEditorActionListener(
            AssigneeEditorListener(dialog, this)
        )

        // measure(0, 0) passes unspecified size specs, so measuredHeight is the view's natural
        // height. That height becomes the peek height, so the whole sheet shows when it opens.
        dialogView.measure(0, 0)
        dialog.setPeekHeight(literal = dialogView.measuredHeight)
        dialog.show()

        // onUserAdded dismisses this dialog after a user is added, so it must be assigned
        // before any add can succeed.
        newUserDialog = dialog
        newUserDialog.show()
    }

    /**
     * Opens the permissions dialog prefilled with the group's current download, upload, share and
     * sync flags; the chosen values go to setGroupAccess.
     */
    override fun onGroupClicked(group: Group) {

        DialogFactory.showSharePermissions(
            context!!,
            group.groupName,
            group.download,
            group.upload,
            group.share,
            group.sync,
            isDirectory,
            true) { accessDownload, accessUpload, accessShare, accessSync ->

            setGroupAccess(group, accessDownload, accessUpload, accessShare, accessSync)
        }.show()
    }

    /**
     * Adds a group picked in the add-group sheet to the share. On result 1 the group gets view and
     * download only and is inserted at the top of adapter.groups, and newGroupDialog (set by
     * onAddGroupClicked) is dismissed. Any other outcome, including a missing body or command,
     * falls through to onFailure.
     */
    override fun onGroupAdded(group: Group) {
        showLoader(true)
        ServiceRequests.addGroupToShare2(
            group.groupId,
            share.shareId,
            object : Callback<GenericCommandResponse> {

                override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                    // Failure paths return early when the fragment is no longer added, because
                    // getString and the view lookups need an attached fragment.
                    if (!isAdded) return
                    Timber.e(t)
                    showLoader(false)
                    showMessage(getString(R.string.share_failure))
                }

                override fun onResponse(
                    call: Call<GenericCommandResponse>,
                    response: Response<GenericCommandResponse>
                ) {

                    if (response.isSuccessful) {
                        response.body()?.let {
                            it.command?.let { command ->
                                if (command.result == 1) {
                                    group.view = true
                                    group.download = true
                                    group.upload = false
                                    group.share = false
                                    group.sync = false
                                    adapter.groups.add(0, group)
                                    newGroupDialog.dismiss()
                                    showLoader(false)
                                    // indexOf gives the position of item type 106 in entries, for
                                    // example 1 in the private list [105, 106], and that row is
                                    // redrawn with the changed groups.
                                    adapter.notifyItemChanged(adapter.entries.indexOf(106))
                                    return
                                }
                            }
                        }
                    }

                    onFailure(call, Throwable("AddGroupToShare failed for groupid  : " + group.groupId))
                }
            })
    }

    /**
     * Same permissions dialog as for groups, prefilled from the user; the result goes to
     * setUserAccess.
     */
    override fun onUserClicked(user: User) {

        DialogFactory.showSharePermissions(
            context!!,
            user.name,
            user.download,
            user.upload,
            user.share,
            user.sync,
            isDirectory, false) { accessDownload, accessUpload, accessShare, accessSync ->

            setUserAccess(user, accessDownload, accessUpload, accessShare, accessSync)
        }.show()
    }

    /**
     * Removes a user from the share by name. Only a result of 1 removes it from adapter.users and
     * refreshes the type-106 row. Otherwise the failure message shows and the list is unchanged.
     */
    override fun onUserRemoved(user: User) {
        showLoader(true)
        ServiceRequests.deleteUserFromShare2(
            share.shareId,
            user.name,
            object : Callback<GenericCommandResponse> {

                override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                    if (!isAdded) return
                    Timber.e(t)
                    showLoader(false)
                    showMessage(getString(R.string.share_failure))
                }

                override fun onResponse(
                    call: Call<GenericCommandResponse>,
                    response: Response<GenericCommandResponse>
                ) {

                    if (response.isSuccessful) {
                        response.body()?.let {
                            it.command?.let { command ->
                                if (command.result == 1) {
                                    showLoader(false)
                                    adapter.users.remove(user)
                                    adapter.notifyItemChanged(adapter.entries.indexOf(106))
                                    return
                                }
                            }
                        }
                    }

                    onFailure(
                        call,
                        Throwable("DeleteUserFromShare failed for userid : " + user.name))
                }
            })
    }

    /**
     * Group counterpart of onUserRemoved: keyed by groupId on the server, and removed from
     * adapter.groups by equals.
     */
    override fun onGroupRemoved(group: Group) {
        showLoader(true)
        ServiceRequests.deleteGroupFromShare2(
            share.shareId,
            group.groupId,
            object : Callback<GenericCommandResponse> {

                override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                    if (!isAdded) return
                    Timber.e(t)
                    showLoader(false)
                    showMessage(getString(R.string.share_failure))
                }

                override fun onResponse(
                    call: Call<GenericCommandResponse>,
                    response: Response<GenericCommandResponse>
                ) {

                    if (response.isSuccessful) {
                        response.body()?.let {
                            it.command?.let { command ->
                                if (command.result == 1) {
                                    showLoader(false)
                                    adapter.groups.remove(group)
                                    adapter.notifyItemChanged(adapter.entries.indexOf(106))
                                    return
                                }
                            }
                        }
                    }

                    onFailure(
                        call,
                        Throwable("DeleteGroupFromShare failed for groupId : " + group.groupId))
                }
            })
    }

    /**
     * Fetches every group the server offers, then opens a bottom sheet listing only those not yet
     * on the share. A missing or empty group list counts as failure, so no sheet opens when the
     * server returns no groups.
     */
    override fun onAddGroupClicked() {
        showLoader(true)
        ServiceRequests.searchGroups2(object : Callback<SearchGroupsResponse> {

            override fun onFailure(call: Call<SearchGroupsResponse>, t: Throwable) {
                if (!isAdded) return
                Timber.e(t)
                showLoader(false)
                showMessage(getString(R.string.share_failure))
            }

            override fun onResponse(
                call: Call<SearchGroupsResponse>,
                response: Response<SearchGroupsResponse>
            ) {
                if (!isAdded) return

                if (response.isSuccessful &&
                    response.body()?.groups != null &&
                    !response.body()!!.groups!!.isEmpty()
                ) {
                    val groupNameList = ArrayList<String>()
                    response.body()?.groups?.forEach {
                        groupNameList.add(it.groupName)
                    }

                    showLoader(false)
                    val dialog = MaterialDialog(context!!, BottomSheet(LayoutMode.WRAP_CONTENT))
                    dialog.customView(R.layout.share_add_group_dialog, noVerticalPadding = true, dialogWrapContent = true)
                    dialog.noAutoDismiss()

                    val groupadapter = GroupAdapter(ArrayList(), this@ShareFragment)

                    // Offer only the groups that are not assigned to the share yet
                    response.body()?.groups?.forEach {

                        // Matching is by groupId. For example, if the share already has group id
                        // 7, a server group with id 7 is left out.
                        val potentialPosition = adapter.groups.indexOfFirst { existing ->
                            existing.groupId == it.groupId
                        }
                        if (potentialPosition == -1) {
                            groupadapter.entries.add(it)
                        }
                    }

                    val recyclerView = dialog.getCustomView().findViewById<RecyclerView>(ViewIds.share_add_group_recyclerview)
                    recyclerView.adapter = groupadapter
                    // Same natural-height measuring as in onAddUserClicked, done after the adapter
                    // is set.
                    dialog.getCustomView().measure(0, 0)
                    dialog.setPeekHeight(literal = dialog.getCustomView().measuredHeight)
                    dialog.show()
                    // Stored so onGroupAdded can dismiss this sheet once the server confirms the
                    // add.
                    newGroupDialog = dialog
                    newGroupDialog.show()
                    return
                }

                onFailure(call, Throwable("SearchGroups failed"))
            }

        })
    }

    /**
     * Adds a user by email address; AssigneeEditorListener calls it with fromProfileList false. It
     * hides the keyboard and then posts the add. On result 1 the user is inserted at the top of
     * adapter.users, the type-106 row is refreshed and newUserDialog is dismissed.
     */
    override fun onUserAdded(email: String, fromProfileList: Boolean) {
        showLoader(true)

        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val loader = requireView().findViewById<FrameLayout>(ViewIds.share_loader)
        imm.hideSoftInputFromWindow(loader.windowToken, 0)

        ServiceRequests.addUserToShare2(email, share.shareId, object : Callback<GenericCommandResponse> {

            override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                if (!isAdded) return
                Timber.e(t)
                showLoader(false)
                showMessage(getString(R.string.share_failure))
            }

            override fun onResponse(
                call: Call<GenericCommandResponse>,
                response: Response<GenericCommandResponse>
            ) {

                if (response.isSuccessful) {
                    response.body()?.let {
                        it.command?.let { command ->
                            if (command.result == 1) {
                                val user = User(email, true, false, false, false, true, false, false)

                                adapter.users.add(0, user)
                                showLoader(false)

                                // For a typed address, not one picked from the profile list, the
                                // template, subject and send requests run one after another. Each runs only if the previous
                                // one succeeded.
                                if (!fromProfileList) {
                                    sendEmailTemplate(email)
                                }

                                // The sheet closes while the email chain started above may still
                                // be running. That chain only reports failures and never touches
                                // the list.
                                newUserDialog.dismiss()
                                adapter.notifyItemChanged(adapter.entries.indexOf(106))

                                return
                            }
                        }
                    }
                }

                onFailure(
                    call,
                    Throwable("AddUserToShare failed for emailid  : " + email))
            }
        })
    }

    /**
     * Set in onCreateView when the entry's type is "dir". It adds item 101 and a leading slash in
     * the title, and it sends quickShare's answer through setAllowPublicAccess.
     */
    private var isDirectory = false
    /**
     * True only while the path has no share yet: loadShare sets it and quickShare clears it. While
     * it is true, setupRecyclerView replaces share with an empty Share.
     */
    private var isNewShare = false
    /**
     * Whether the public link uses a password. buildShareItems adds item 104 for it, and
     * updateShare sends password only when it is true.
     */
    private var isPasswordProtected = false
    /**
     * Third input of getPermissionFlags. It is set from the permissions row and reset to false on
     * the public tab.
     */
    private var isPublicOnly = false
    /**
     * When true, getPermissionFlags returns all zeros and the list uses getDefaultItems.
     */
    private var isPrivate = false
    /**
     * Assigned when the add-user sheet opens; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var newUserDialog: MaterialDialog
    lateinit var newGroupDialog: MaterialDialog

    /**
     * Typed through onPasswordChanged, generated by generateRandomPassword or fetched by
     * requestSharePassword; cleared when protection is turned off.
     */
    private var password = ""
    /**
     * Both start on, matching the reset that onTabChanged applies on the public tab.
     */
    private var canDownload = true
    private var canUpload = true

    /**
     * The file or folder being shared, read from the arguments under ENTRY_PARAM; its path, name
     * and type keys are used.
     */
    private lateinit var entry: AccountProperties

    /**
     * The server's share for the path, replaced by each load, quickShare or updateShare answer.
     * Its shareId keys every later request.
     */
    private lateinit var share: Share
    /**
     * Internal so AssigneeTextWatcher can read adapter.users to skip profiles that are already
     * assigned. A new instance is built by every setupRecyclerView call.
     */
    internal lateinit var adapter: SharePermissionsAdapter
    /**
     * loadShareUsers and loadGroups append to these lists before setupRecyclerView hands them to
     * the adapter.
     */
    private var users: ArrayList<User> = ArrayList()
    private var groups: ArrayList<Group> = ArrayList()

    /**
     * Called as the password field is edited. It only stores the text and shows the update button;
     * nothing is sent until that button passes the length check in setupButtons.
     */
    override fun onPasswordChanged(password: String) {
        val button = requireView().findViewById<TextView>(ViewIds.fragment_share_update_button)
        button.visibility = View.VISIBLE
        this.password = password
    }

    /**
     * newInstance puts the entry under ENTRY_PARAM, the same key onCreateView reads back.
     */
    companion object Factory {
        @JvmStatic
        fun newInstance(entry: AccountProperties): ShareFragment {
            val fragment = ShareFragment()
            val args = Bundle()
            args.putSerializable("ENTRY_PARAM", entry)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Turning protection on appends item 104 and fetches a generated password, which
     * generateRandomPassword then saves. Turning it off clears password before calling
     * updateShare, so the request carries an empty password even though isPasswordProtected stays
     * true until the last line.
     */
    override fun onPasswordProtectedChanged(isProtected: Boolean) {
        if (isProtected) {
            adapter.entries.add(104)
            adapter.notifyItemInserted(adapter.entries.size - 1)
            generateRandomPassword()
        } else {
            password = ""
            adapter.entries.remove(104)
            // After 104 is removed, the list size equals its old position. For example, [105, 101,
            // 103, 104] shrinks to size 3, and index 3 is where the removed row was.
            adapter.notifyItemRemoved(adapter.entries.size)

            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity?.window?.decorView?.windowToken, 0)

            showLoader(true)
            updateShare()
        }

        isPasswordProtected = isProtected
    }

    /**
     * Stores the three choices and sends them at once; getPermissionFlags maps them to the four
     * flags.
     */
    override fun onPermissionsChanged(accessDownload: Boolean, accessUpload: Boolean, accessViewOnly: Boolean) {
        canDownload = accessDownload
        canUpload = accessUpload
        isPublicOnly = accessViewOnly

        showLoader(true)
        setAllowPublicAccess()
    }

    /**
     * Reads the entry before anything else, because onViewCreated and every request use it.
     * ADJUST_PAN is set here and switched back to ADJUST_RESIZE in onDestroyView.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val data = arguments
        if (data != null) {
            entry = data.getSerializable("ENTRY_PARAM") as AccountProperties
        }

        if (entry["type"] == "dir") {
            isDirectory = true
        }

        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        return inflater.inflate(R.layout.fragment_share, container, false)
    }

    override fun onTabChanged(id: Int) {
        // 9001: the public tab was selected
        if (id == 9001) {
            showLoader(true)
            share.isPrivate = false
            isPrivate = false
            canDownload = true
            canUpload = true
            isPublicOnly = false
            // The list is rebuilt before the request because isPrivate has just changed, and that
            // decides which items appear; the share shows the public flags that are sent.
            getPermissionFlags().let { share.isPublicAccessAllowed = it[0]; share.isPublicUploadAllowed = it[1]; share.isPublicViewOnlyAllowed = it[2]; share.isPublicUploadOnlyAllowed = it[3] }
            setupRecyclerView()
            setAllowPublicAccess()
            // A protected link with no password yet gets a generated one, which
            // generateRandomPassword saves through updateShare.
            if (isPasswordProtected && password.isBlank()) {
                generateRandomPassword()
            }
        } else {

            // Private tab: the list shrinks to the default rows. A share not yet created goes
            // through quickShare, and an existing one gets all-zero flags from
            // setAllowPublicAccess.
            isPrivate = true
            adapter.entries.clear()
            adapter.entries.addAll(getDefaultItems())
            // notifyDataSetChanged is used because the whole item list of the current adapter was
            // replaced in place.
            adapter.notifyDataSetChanged()
            if (isNewShare) {
                quickShare()
            } else {
                showLoader(true)
                setAllowPublicAccess()
            }
        }
    }

    /**
     * The title and buttons need the inflated view, so they are set up here. loadShare then starts
     * the request chain that builds the list.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as ServerActivity?)?.setAppBarVisible(false)

        setupButtons()
        loadShare()
    }

    /**
     * Restores the window's soft-input mode and the app bar that this screen changed.
     */
    override fun onDestroyView() {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        (activity as ServerActivity?)?.setAppBarVisible(true)
        super.onDestroyView()
    }

    /**
     * Loads the share for the entry's path and picks the next step from the answer. All four
     * public flags at 0 mean a private share, whose users and groups are loaded before the list is
     * built. isPublicSecure 1 means a protected link, whose password is fetched first. Any other
     * share is shown at once. An empty list means no share exists, so one is created by
     * quickShare.
     */
    private fun loadShare() {
        showLoader(true)
        ServiceRequests.getShareForPath2(entry["path"] as String, object : Callback<ShareListResponse> {
            override fun onFailure(call: Call<ShareListResponse>, t: Throwable) {
                if (!isAdded) return
                Timber.e(t)
                showLoader(false)
                showMessage(getString(R.string.share_failure))
            }

            override fun onResponse(call: Call<ShareListResponse>, response: Response<ShareListResponse>) {
                if (!isAdded) return
                if (!response.isSuccessful) {
                    onFailure(call, Throwable("GetShareForPath failed for path : " + entry["path"] as String))
                    return
                }

                if (response.body()?.shares != null &&
                    !response.body()!!.shares!!.isEmpty()
                ) {

                    // Only the first share in the answer is used.
                    share = response.body()!!.shares!![0]
                    if (share.isPublicAccessAllowed == 0 &&
                        share.isPublicUploadAllowed == 0 &&
                        share.isPublicUploadOnlyAllowed == 0 &&
                        share.isPublicViewOnlyAllowed == 0) {

                        isPrivate = true
                        share.isPrivate = true

                        loadShareUsers()
                        return
                    }

                    if (share.isPublicSecure == 1) {
                        requestSharePassword()
                    } else {
                        showLoader(false)
                        setupRecyclerView()
                        setupLinkViews()
                    }

                    return
                }

                // setupRecyclerView runs while isNewShare is already true, so the list is built
                // for an empty Share; quickShare's answer then replaces it.
                share = Share()
                isNewShare = true
                setupRecyclerView()
                quickShare()
            }
        })
    }

    /**
     * First of two chained loads for a private share. On success it continues with loadGroups,
     * which ends the chain by hiding the loader and building the list.
     */
    private fun loadShareUsers() {
        ServiceRequests.getUsersForShare2(
            share.shareId,
            object : Callback<ShareUsersResponse> {

                override fun onFailure(call: Call<ShareUsersResponse>, t: Throwable) {
                    if (!isAdded) return
                    Timber.e(t)
                    showLoader(false)
                    showMessage(getString(R.string.share_failure))
                }

                override fun onResponse(call: Call<ShareUsersResponse>, response: Response<ShareUsersResponse>) {
                    if (!response.isSuccessful) {
                        onFailure(call, Throwable("GetUsersForShare failed for shareId : " + share.shareId))
                        return
                    }

                    // Appends to the users field, which setupRecyclerView later hands to the
                    // adapter.
                    if (response.body()!!.users!!.isNotEmpty()) {
                        users.addAll(response.body()!!.users!!)
                    }

                    loadGroups()
                }
            })

    }

    private fun loadGroups() {
        ServiceRequests.getGroupsForShare2(share.shareId, object : Callback<ShareGroupsResponse> {
            override fun onFailure(call: Call<ShareGroupsResponse>, t: Throwable) {
                if (!isAdded) return
                Timber.e(t)
                showLoader(false)
                showMessage(getString(R.string.share_failure))
            }

            override fun onResponse(call: Call<ShareGroupsResponse>, response: Response<ShareGroupsResponse>) {
                if (!isAdded) return
                if (!response.isSuccessful) {
                    onFailure(call, Throwable("GetGroupsForShare failed for shareId : " + share.shareId))
                    return
                }

                if (response.body()!!.groups!!.isNotEmpty()) {
                    groups.addAll(response.body()!!.groups!!)
                }
                showLoader(false)

                setupRecyclerView()
                setupLinkViews()
            }
        })
    }

    /**
     * The title shows the entry's name, with a leading slash for folders; for example, a folder
     * named docs is inserted into share_title as /docs.
     */
    private fun setupButtons() {
        val title = requireView().findViewById<TextView>(ViewIds.fragment_share_title)
        if (isDirectory) {
            title.text =
                    resources.getString(R.string.share_title, "/" + (entry["name"] as String))
        } else {
            title.text =
                    resources.getString(R.string.share_title, entry["name"])
        }

        requireView().findViewById<ImageView>(ViewIds.share_back_button).setOnClickListener { activity?.onBackPressed() }

        // Deletion runs only from the confirmation dialog's callback.
        requireView().findViewById<ImageView>(ViewIds.share_delete_button).setOnClickListener {
            DialogFactory.showShareDeleteConfirm(context!!) {
                deleteShare()
            }
        }

        // Saves a typed password. A password shorter than 8 characters, for example 7, shows a
        // snackbar and sends nothing. One of 8 or more shows the loader and calls updateShare.
        requireView().findViewById<TextView>(ViewIds.fragment_share_update_button).setOnClickListener {
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val loader = requireView().findViewById<FrameLayout>(ViewIds.share_loader)
            imm.hideSoftInputFromWindow(loader.windowToken, 0)

            if (password.length < 8) {
                (activity as ServerActivity?)?.showSnackbar(getString(R.string.share_password_length), 0)
                return@setOnClickListener
            }

            showLoader(true)
            updateShare()
        }
    }

    /**
     * Returns early when the fragment is not added, since callbacks can arrive after it is
     * detached and requireView would then throw.
     */
    private fun showLoader(visible: Boolean) {
        if (!isAdded) return

        if (visible) {
            requireView().findViewById<FrameLayout>(ViewIds.share_loader).visibility = View.VISIBLE
        } else {
            requireView().findViewById<FrameLayout>(ViewIds.share_loader).visibility = View.GONE
        }
    }

    /**
     * The non-null cast requires the host activity to be a ServerActivity.
     */
    internal fun showMessage(message: String) {
        (activity as ServerActivity).showSnackbar(message, 3)
    }

    /**
     * Builds a new adapter from the current state each time: private shares get getDefaultItems
     * and public ones get buildShareItems. Because the adapter is replaced, callers that change
     * isPrivate, isNewShare or isPasswordProtected call this to show the change.
     */
    private fun setupRecyclerView() {
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.share_recyclerview)
        recyclerView.itemAnimator = DefaultItemAnimator()

        val shareItems: ArrayList<Int>
        if (isPrivate) {
            shareItems = getDefaultItems()
        } else {
            shareItems = buildShareItems()
        }

        // A share not yet created is replaced with an empty Share, which the adapter gets until
        // quickShare returns the real one.
        if (isNewShare) {
            share = Share()
        }

        adapter = SharePermissionsAdapter(
            shareItems,
            users,
            groups,
            isNewShare,
            isDirectory,
            share,
            this)

        requireView().findViewById<RecyclerView>(ViewIds.share_recyclerview).adapter = adapter
    }

    // Item types of the share adapter shown for a private share
    private fun getDefaultItems(): ArrayList<Int> {
        val shareItems: ArrayList<Int> = ArrayList()
        shareItems.add(105)
        shareItems.add(106)

        return shareItems
    }

    // Item types of the share adapter shown for a public share; 104 is the password item
    private fun buildShareItems(): ArrayList<Int> {
        // Order matters: 105, then 101 for directories, then 103, and 104 last.
        // onPasswordProtectedChanged relies on 104 being the last entry.
        val shareItems: ArrayList<Int> = ArrayList()
        shareItems.add(105)

        if (isDirectory) {
            shareItems.add(101)
        }

        shareItems.add(103)
        // An existing share with isPublicSecure 1 gets 104 regardless of isPasswordProtected;
        // otherwise 104 follows that flag. For example, an existing, unsecured file share with
        // protection off yields [105, 103].
        if (!isNewShare) {
            if (share.isPublicSecure == 1) {
                shareItems.add(104)
                return shareItems
            }
        }

        if (isPasswordProtected) {
            shareItems.add(104)
        }

        return shareItems
    }

    /**
     * Shows share.shareUrl and wires the copy and send buttons. The click listeners read share and
     * password when clicked, and this method is called again after each change of share to refresh
     * the text.
     */
    private fun setupLinkViews() {
        requireView().findViewById<TextView>(ViewIds.share_link_textview).text = share.shareUrl

        requireView().findViewById<ImageView>(ViewIds.share_link_copy).setOnClickListener {
            val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Share link", share.shareUrl)
            clipboard.setPrimaryClip(clip)

            Toast.makeText(activity, getString(R.string.share_link_copied), Toast.LENGTH_SHORT).show()
        }

        requireView().findViewById<ImageView>(ViewIds.share_link_share).setOnClickListener {
            var text = share.shareUrl
            // With protection on, the password is appended below the link in the shared text.
            if (isPasswordProtected) {
                text += "\n\n " + getString(R.string.mdm_password_title) + " : " + password
            }

            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, text)
                type = "text/plain"
            }
            startActivity(sendIntent)
        }
    }

    /**
     * Any successful HTTP response leaves the screen through onBackPressed.
     */
    private fun deleteShare() {
        showLoader(true)
        ServiceRequests.deleteShare2(share.shareId, object : Callback<GenericCommandResponse> {
            override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                if (!isAdded) return
                Timber.e(t)
                showLoader(false)
                showMessage(getString(R.string.share_failure))
            }

            override fun onResponse(call: Call<GenericCommandResponse>, response: Response<GenericCommandResponse>) {

                if (response.isSuccessful) {
                    activity?.onBackPressed()
                    return
                }

                onFailure(call, Throwable("DeleteShare failed for path : " + entry["path"] as String))
            }
        })
    }

    /**
     * Saves the share's current settings, with the password only when protection is on and an
     * empty string otherwise. On an answer with shares, share is replaced by the server's copy,
     * the link is refreshed and the update button is hidden. An empty share list counts as
     * failure.
     */
    private fun updateShare() {
        ServiceRequests.updateShare2(
            share.shareId,
            share.shareName,
            share.shareLocation,
            share.validityPeriod,
            share.shareSizeLimit,
            share.maxDownloads,
            share.isNotificationHidden,
            if (isPasswordProtected) password else "",
            object : Callback<ShareListResponse> {

                override fun onFailure(call: Call<ShareListResponse>, t: Throwable) {
                    if (!isAdded) return
                    Timber.e(t)
                    showLoader(false)
                    showMessage(getString(R.string.share_failure))
                }

                override fun onResponse(call: Call<ShareListResponse>, response: Response<ShareListResponse>) {
                    if (!isAdded) return
                    if (response.isSuccessful && !response.body()?.shares.isNullOrEmpty()) {

                        this@ShareFragment.share = response.body()!!.shares!![0]

                        setupLinkViews()
                        requireView().findViewById<TextView>(ViewIds.fragment_share_update_button).visibility = View.GONE
                        showLoader(false)
                        return
                    }

                    onFailure(
                        call,
                        Throwable("UpdateShare failed for path : " + entry["path"] as String))
                }
            })
    }

    /**
     * Creates or refreshes the share for the path and then routes by state. A first answer with
     * all flags at 0 becomes private, and one with isPublicSecure 1 loads its password. Otherwise,
     * private shares and folders push the flags with setAllowPublicAccess, protected links save
     * the password with updateShare, and the rest just show the link.
     */
    private fun quickShare() {
        // A public, protected link with no password yet is not sent; the user sees a warning
        // instead.
        if (!isPrivate && isPasswordProtected && password.isBlank()) {
            showMessage(getString(R.string.share_password_warning))
            return
        }

        showLoader(true)
        ServiceRequests.quickShare2(entry["path"] as String, object : Callback<ShareListResponse> {
            override fun onFailure(call: Call<ShareListResponse>, t: Throwable) {
                if (!isAdded) return
                Timber.e(t)
                showLoader(false)
                showMessage(getString(R.string.share_failure))
            }

            override fun onResponse(
                call: Call<ShareListResponse>,
                response: Response<ShareListResponse>
            ) {
                if (response.isSuccessful && !response.body()?.shares.isNullOrEmpty()) {

                    share = response.body()!!.shares!![0]

                    // isNewShare is cleared on the first successful answer, so the private and
                    // secure checks below run only for a share just created.
                    if (isNewShare) {
                        isNewShare = false

                        if (share.isPublicAccessAllowed == 0 &&
                            share.isPublicUploadAllowed == 0 &&
                            share.isPublicViewOnlyAllowed == 0 &&
                            share.isPublicUploadOnlyAllowed == 0) {

                            isPrivate = true
                            share.isPrivate = true

                            if (!isAdded) return
                            setupRecyclerView()
                            setupLinkViews()
                            showLoader(false)
                            return
                        }

                        if (share.isPublicSecure == 1) {
                            requestSharePassword()
                            return
                        }
                    }

                    if (isPrivate) {
                        setAllowPublicAccess()
                        return
                    }

                    if (isDirectory) {
                        setAllowPublicAccess()
                        return
                    }

                    if (isPasswordProtected) {
                        updateShare()
                        return
                    }

                    if (!isAdded) return
                    showLoader(false)
                    setupLinkViews()
                    return
                }

                onFailure(
                    call,
                    Throwable("QuickShare failed for path : " + entry["path"] as String))
            }
        })
    }

    /**
     * Sends the four flags from getPermissionFlags for share.shareId. On success, a protected
     * public link continues with updateShare, which also refreshes the link. Every other case
     * reloads the share by path to show the new link.
     */
    private fun setAllowPublicAccess() {
        val permissionFlags = getPermissionFlags()
        ServiceRequests.setAllowPublicAccess2(
            share.shareId,
            permissionFlags[0],
            permissionFlags[1],
            permissionFlags[2],
            permissionFlags[3],
            object : Callback<GenericCommandResponse> {
                override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                    if (!isAdded) return
                    Timber.e(t)
                    showLoader(false)
                    showMessage(getString(R.string.share_failure))
                }

                override fun onResponse(call: Call<GenericCommandResponse>, response: Response<GenericCommandResponse>) {
                    if (response.isSuccessful) {
                        if (isPasswordProtected && !isPrivate) {
                            updateShare()
                            return
                        }

                        // The link depends on the flags, so it is shown as the server now gives it.
                        ServiceRequests.getShareForPath2(entry["path"] as String, object : Callback<ShareListResponse> {
                            override fun onFailure(call: Call<ShareListResponse>, t: Throwable) {
                                if (!isAdded) return
                                Timber.e(t)
                                showLoader(false)
                                showMessage(getString(R.string.share_failure))
                            }

                            override fun onResponse(call: Call<ShareListResponse>, response: Response<ShareListResponse>) {
                                if (!isAdded) return
                                // firstOrNull keeps the current share when the answer has none.
                                response.body()?.shares?.firstOrNull()?.let { share = it }
                                showLoader(false)
                                setupLinkViews()
                            }
                        })
                        return
                    }

                    onFailure(
                        call, Throwable(
                        "SetAllowPublicAccess failed for path : " + entry["path"] as String))
                }
            }
        )
    }

    /**
     * Maps state to four flags, sent and stored in the order isPublicAccessAllowed,
     * isPublicUploadAllowed, isPublicViewOnlyAllowed, isPublicUploadOnlyAllowed. Private gives all
     * zeros. For example, download on, upload off and isPublicOnly off match the fourth branch and
     * give [1, 0, 1, 0]. Any state with download off reaches the last branch, [1, 0, 0, 1].
     */
    private fun getPermissionFlags(): IntArray {
        if (isPrivate) {
            return intArrayOf(0, 0, 0, 0)
        }

        return if (canDownload && canUpload && isPublicOnly) {
            intArrayOf(1, 1, 0, 0)
        } else if (canDownload && canUpload && !isPublicOnly) {
            intArrayOf(1, 0, 0, 0)
        } else if (canDownload && !canUpload && isPublicOnly) {
            intArrayOf(1, 1, 1, 0)
        } else if (canDownload && !canUpload && !isPublicOnly) {
            intArrayOf(1, 0, 1, 0)
        } else {
            intArrayOf(1, 0, 0, 1)
        }
    }

    /**
     * Asks the server for a password. On result 1 its message becomes password, which is written
     * into the password row if that row's holder is bound and then saved through updateShare. A
     * null holder skips only the display step.
     */
    private fun generateRandomPassword() {
        showLoader(true)
        ServiceRequests.getRandomPassword2(object : Callback<GenericCommandResponse> {
            override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                if (!isAdded) return
                showLoader(false)
                Timber.e(t)
                showMessage(getString(R.string.share_failure))
            }

            override fun onResponse(
                call: Call<GenericCommandResponse>,
                response: Response<GenericCommandResponse>
            ) {

                if (response.isSuccessful) {
                    response.body()?.let {
                        it.command?.let { command ->
                            if (command.result == 1) {
                                // A missing message yields an empty password.
                                password = command.message ?: ""
                                val position =
                                    adapter.entries.indexOf(104)
                                val holder = view?.findViewById<RecyclerView>(ViewIds.share_recyclerview)?.findViewHolderForAdapterPosition(position) as SharePasswordFieldViewHolder?

                                if (holder != null) {
                                    holder.showPassword(response.body()!!.command!!.message)
                                }

                                updateShare()
                                return
                            }
                        }
                    }
                }

                onFailure(
                    call,
                    Throwable("GetRandomPassword failed"))
            }
        })
    }

    /**
     * Fetches the existing password of a secure link. It marks the state protected and copies the
     * password into both share and the password field before building the list, so the link's
     * share text includes it. A missing message gives an empty password.
     */
    private fun requestSharePassword() {
        ServiceRequests.getSharePassword2(
            share.shareId,
            object : Callback<GenericCommandResponse> {
                override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                    if (!isAdded) return
                    Timber.e(t)
                    showLoader(false)
                    showMessage(getString(R.string.share_failure))
                }

                override fun onResponse(call: Call<GenericCommandResponse>, response: Response<GenericCommandResponse>) {
                    if (!isAdded) return

                    if (response.isSuccessful) {
                        share.password = response.body()?.command?.message ?: ""
                        isPasswordProtected = true
                        password = share.password
                        showLoader(false)
                        setupRecyclerView()
                        setupLinkViews()
                        return
                    }

                    onFailure(
                        call,
                        Throwable("GetSharePassword failed for shareId : " + share.shareId))
                }
            })
    }

    /**
     * Sends the user's four new flags. Only after result 1 are they copied into the matching entry
     * of adapter.users, found with indexOf and so by equals, and the type-106 row refreshed. A
     * failed call leaves the local flags unchanged.
     */
    private fun setUserAccess(
        user: User,
        accessDownload: Boolean,
        accessUpload: Boolean,
        accessShare: Boolean,
        accessSync: Boolean
    ) {
        showLoader(true)
        ServiceRequests.setUserAccessForShare2(
            share.shareId,
            user.name,
            accessDownload,
            accessUpload,
            accessShare,
            accessSync,
            object : Callback<GenericCommandResponse> {

                override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                    if (!isAdded) return
                    Timber.e(t)
                    showLoader(false)
                    showMessage(getString(R.string.share_failure))
                }

                override fun onResponse(
                    call: Call<GenericCommandResponse>,
                    response: Response<GenericCommandResponse>
                ) {

                    if (response.isSuccessful) {
                        response.body()?.let {
                            it.command?.let { command ->
                                if (command.result == 1) {
                                    showLoader(false)
                                    adapter.users[adapter.users.indexOf(user)].download =
                                            accessDownload
                                    adapter.users[adapter.users.indexOf(user)].upload =
                                            accessUpload
                                    adapter.users[adapter.users.indexOf(user)].share =
                                            accessShare
                                    adapter.users[adapter.users.indexOf(user)].sync = accessSync

                                    adapter.notifyItemChanged(adapter.entries.indexOf(106))
                                    return
                                }
                            }
                        }
                    }

                    onFailure(
                        call,
                        Throwable("SetUserAccess failed for userid : " + user.name))
                }
            })
    }

    /**
     * Group counterpart of setUserAccess, keyed by groupId.
     */
    private fun setGroupAccess(
        group: Group,
        accessDownload: Boolean,
        accessUpload: Boolean,
        accessShare: Boolean,
        accessSync: Boolean
    ) {
        showLoader(true)
        ServiceRequests.setGroupAccessForShare2(
            share.shareId,
            group.groupId,
            accessDownload,
            accessUpload,
            accessShare,
            accessSync,
            object : Callback<GenericCommandResponse> {

                override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                    if (!isAdded) return
                    Timber.e(t)
                    showLoader(false)
                    showMessage(getString(R.string.share_failure))
                }

                override fun onResponse(
                    call: Call<GenericCommandResponse>,
                    response: Response<GenericCommandResponse>
                ) {

                    if (response.isSuccessful) {
                        response.body()?.let {
                            it.command?.let { command ->
                                if (command.result == 1) {
                                    showLoader(false)
                                    adapter.groups[adapter.groups.indexOf(group)].download =
                                            accessDownload
                                    adapter.groups[adapter.groups.indexOf(group)].upload =
                                            accessUpload
                                    adapter.groups[adapter.groups.indexOf(group)].share =
                                            accessShare
                                    adapter.groups[adapter.groups.indexOf(group)].sync = accessSync

                                    adapter.notifyItemChanged(adapter.entries.indexOf(106))
                                    return
                                }
                            }
                        }
                    }

                    onFailure(
                        call,
                        Throwable("SetGroupAccess failed for userid : " + group.groupId))
                }
            })
    }

    /**
     * First step of the invitation email. It fetches the named template filled with the share's
     * object name, link and recipient, and passes the raw body text on. A failure at this or a
     * later step only shows a message, and the user stays added.
     */
    private fun sendEmailTemplate(email: String) {
        ServiceRequests.getEmailTemplate2(
            "CUSTOMIZATION_TEMPLATE_addnewusertoshare_body_tmpl.txt",
            share.sharedObjName,
            share.shareUrl,
            email,
            object : Callback<ResponseBody> {

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    if (!isAdded) return
                    Timber.e(t)
                    showMessage(getString(R.string.share_failure))
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {

                    if (response.isSuccessful) {
                        // string() reads the whole body at once, and the text becomes the email
                        // body.
                        val responseBody = response.body()!!.string()
                        sendEmailWithSubject(responseBody, email)
                        return
                    }

                    onFailure(
                        call,
                        Throwable(
                            "GetEmailTemplate failed for share " +
                                    share.shareUrl +
                                    " and user " +
                                    email
                        )
                    )
                }
            })
    }

    /**
     * Fetches the subject. A null or blank subject counts as failure, so no email is sent without
     * one.
     */
    private fun sendEmailWithSubject(body: String, email: String) {
        ServiceRequests.getEmailSubject2(
            "CUSTOMIZATION_EMAIL_SUBJECT_addnewusertoshare",
            email,
            object : Callback<GetEmailSubjectResponse> {
                override fun onFailure(call: Call<GetEmailSubjectResponse>, t: Throwable) {
                    if (!isAdded) return
                    Timber.e(t)
                    showMessage(getString(R.string.share_failure))
                }

                override fun onResponse(
                    call: Call<GetEmailSubjectResponse>,
                    response: Response<GetEmailSubjectResponse>
                ) {

                    if (response.isSuccessful &&
                        response.body()?.subject?.value != null &&
                        !response.body()!!.subject!!.value.isNullOrBlank()
                    ) {

                        sendShareEmail(body, response.body()!!.subject!!.value!!, email)
                        return
                    }

                    onFailure(
                        call, Throwable("GetEmailSubject failed for email " + email))
                }
            }
        )
    }

    /**
     * Sends from the current account's displayname and email. A successful response ends the chain
     * without a message.
     */
    private fun sendShareEmail(body: String, subject: String, email: String) {

        val account = AppState.getInstance().currentAccount
        ServiceRequests.sendEmail2(
            account["displayname"], account["email"], email, body, subject, share.shareId,
            object : Callback<ResponseBody> {

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    if (!isAdded) return
                    Timber.e(t)
                    showMessage(getString(R.string.share_failure))
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {

                    if (response.isSuccessful) {
                        return
                    }

                    onFailure(
                        call,
                        Throwable(
                            "SendEmail failed for share " +
                                    share.shareUrl +
                                    " and user " +
                                    email
                        )
                    )
                }
            })
    }
}
