/*
 * Shows the login screen for one server and starts a password login, a password reset or a
 * hand-off to other login methods. newInstance puts the server address, account and password into
 * the arguments; onCreate and onViewCreated read them back, fill the fields and load the server's
 * custom main image with Glide. AppState.enforceAuthentication decides which of the password, DCA
 * and SSO controls stay enabled. Logins are handed to MainActivity, and reset results come back
 * through a Retrofit callback as snackbars. A GetLocalFilesTask started with the view reveals the
 * offline files button once it reports a non-empty local list.
 */
package ch.penta.securebox.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import ch.penta.securebox.AccountProperties
import ch.penta.securebox.AppState
import ch.penta.securebox.FileListLoader
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.activity.MainActivity
import ch.penta.securebox.activity.SettingsActivity
import ch.penta.securebox.components.SnackbarHelper
import ch.penta.securebox.offline.GetLocalFilesTask
import ch.penta.securebox.retrofit.response.GenericCommandResponse
import ch.penta.securebox.util.DialogFactory
import ch.penta.securebox.util.ServiceRequests
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccountInputFragment : Fragment() {

    /**
     * Set in onCreate, before any view exists, so that onViewCreated and every click handler can
     * read it.
     */
    private lateinit var serverAddress: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Slide(Gravity.END) makes the fragment enter by sliding in from the end edge, which is
        // the right edge in left-to-right layouts.
        val slide = Slide(Gravity.END)
        enterTransition = slide
        serverAddress = arguments?.getString("SERVER_ADDRESS_EXTRA") ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_account_input, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Glide.with(this) ties the image request to this fragment's lifecycle; the image path is
        // appended directly to serverAddress.
        Glide.with(this)
            .load("$serverAddress/core/getcustomimage?type=main")
            .into(view.findViewById<ImageView>(ViewIds.logo))

        view.findViewById<TextView>(ViewIds.accountInputServer).text = serverAddress

        (view.findViewById<EditText>(ViewIds.accountInput)).setText(arguments?.getString("ACCOUNT_EXTRA") ?: "")
        (view.findViewById<EditText>(ViewIds.accountPassword)).setText(arguments?.getString("SERVER_PASSWORD_EXTRA") ?: "")

        // The null-safe cast means nothing happens if the fragment is no longer attached to an
        // activity.
        view.findViewById<ImageView>(ViewIds.backButton).setOnClickListener {
            (activity as AppCompatActivity?)?.onBackPressed()
        }

        view.findViewById<ImageView>(ViewIds.settingsButton).setOnClickListener {
            startActivity(Intent(context, SettingsActivity::class.java))
        }

        // The keyboard's Done key on the password field runs the same login as the login button.
        // Returning true consumes that action; any other action returns false and gets the default
        // handling.
        view.findViewById<EditText>(ViewIds.accountPassword).setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    login()
                    return@setOnEditorActionListener true
                }
                else -> return@setOnEditorActionListener false
            }
        }

        // restrict the available login methods to the one that is set
        val appState = AppState.getInstance()
        // For example, "code" disables the login button, both text fields and the SSO button, so
        // only the DCA button still works.
        val loginMethod = appState.enforceAuthentication
        // An unrecognised value leaves every login method enabled.
        if (!loginMethod.isNullOrBlank()) {
            when (loginMethod) {
                "password" -> {
                    // With "password", the fields and the login button stay active and only the
                    // alternative methods are switched off.
                    view.findViewById<MaterialButton>(ViewIds.dcaButton).isEnabled = false
                    view.findViewById<MaterialButton>(ViewIds.ssoButton).isEnabled = false

                }
                "code" -> {
                    view.findViewById<MaterialButton>(ViewIds.loginButton).isEnabled = false
                    view.findViewById<EditText>(ViewIds.accountInput).isEnabled = false
                    view.findViewById<EditText>(ViewIds.accountPassword).isEnabled = false

                    view.findViewById<MaterialButton>(ViewIds.ssoButton).isEnabled = false
                }
                "sso" -> {
                    // With "sso", only the SSO button stays usable.
                    view.findViewById<MaterialButton>(ViewIds.loginButton).isEnabled = false
                    view.findViewById<EditText>(ViewIds.accountInput).isEnabled = false
                    view.findViewById<EditText>(ViewIds.accountPassword).isEnabled = false

                    view.findViewById<MaterialButton>(ViewIds.dcaButton).isEnabled = false
                }
            }
        }

        view.findViewById<MaterialButton>(ViewIds.loginButton).setOnClickListener {
            login()
        }

        view.findViewById<TextView>(ViewIds.forgotPasswordText).setOnClickListener {
            requestPasswordReset()
        }

        // The SSO and DCA flows are run by MainActivity, which gets the same server address that
        // this screen shows.
        view.findViewById<MaterialButton>(ViewIds.ssoButton).setOnClickListener {
            (activity as MainActivity?)?.showSsoFragment(serverAddress)
        }

        view.findViewById<MaterialButton>(ViewIds.dcaButton).setOnClickListener {
            (activity as MainActivity?)?.showDcaInputDialog(serverAddress)
        }

        // The callback acts only when the load succeeded, the list is non-empty and the fragment
        // is still added. In every other case the offline button keeps the visibility it has in
        // the layout.
        val callback = object: FileListLoader.FileListCallback {
            override fun onFileListComplete(
                success: Boolean,
                fileListLoader: FileListLoader
            ) {
                if(success)  {
                    val localList = fileListLoader.fileList

                    if(localList.isNotEmpty()) {
                        // The task can finish after the fragment was removed, and requireView
                        // would throw in that case, so this is checked before any view is touched.
                        if(isAdded) {
                            val offlineFilesButton = requireView().findViewById<MaterialButton>(ViewIds.offlineFilesButton)
                            offlineFilesButton.visibility = View.VISIBLE
                            offlineFilesButton.setOnClickListener {
                                (activity as MainActivity?)?.openLocalBrowser()
                            }
                        }
                    }
                }
            }
        }

        // The scan starts on every view creation, so recreating the view runs a new local scan.
        val loader = GetLocalFilesTask(context!!, callback)
        loader.execute("")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun login() {

        // The keyboard is hidden first so that it does not cover the snackbar or the next screen.
        val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)

        val account = requireView().findViewById<EditText>(ViewIds.accountInput)
        val password = requireView().findViewById<EditText>(ViewIds.accountPassword)

        // isBlank treats whitespace-only input as missing, so nothing is sent and only the
        // snackbar appears.
        if (account.text.toString().isBlank() || password.text.toString().isBlank()) {
            val container = activity?.findViewById<ViewGroup>(android.R.id.content) ?: throw NullPointerException()
            val message = getString(R.string.incomplete_account_info)
            SnackbarHelper.builder.create(container, 1, message).show()
        }
        else {
            // kick off a new request to log in
            val accountProps = AccountProperties()
            accountProps.put("server", this.serverAddress)
            accountProps.put("account", account.text.toString())
            accountProps.put("password", password.text.toString())
            accountProps.put("OS", "TONIDO_CLOUD")

            val activity = activity as MainActivity?
            activity?.startSession(accountProps)

            return
        }
    }

    /**
     * Opens a profile dialog prefilled with the trimmed account text. When the dialog returns a
     * profile, the reset request is sent, and both of its callbacks are ignored once the fragment
     * is detached.
     */
    private fun requestPasswordReset() {

        val theActivity = context!!
        val accountView = requireView().findViewById<EditText>(ViewIds.accountInput)

        DialogFactory.showProfileInput(theActivity, accountView.text.toString().trim()) { profile ->
            ServiceRequests.resetPassword2(serverAddress, profile, object: Callback<GenericCommandResponse> {
                override fun onFailure(call: Call<GenericCommandResponse>, t: Throwable) {
                    // The screen may have been left before the answer came.
                    if (!isAdded) return
                    // Uses the throwable's message when it is non-blank and the generic reset
                    // error otherwise. Because onResponse forwards server errors here, the
                    // server's own message is shown whenever it sends one.
                    val message = if(t.message != null && t.message?.isNotBlank() == true) t.message ?: "" else getString(R.string.forgot_password_error)
                    val container = activity?.findViewById<ViewGroup>(android.R.id.content) ?: throw NullPointerException()
                    SnackbarHelper.builder.create(container, 0, message).show()
                }

                override fun onResponse(call: Call<GenericCommandResponse>, response: Response<GenericCommandResponse>) {
                    if (!isAdded) return
                    // Retrofit returns a null body for unsuccessful HTTP responses. The message
                    // passed on in that branch is then null, and onFailure falls back to the
                    // generic error.
                    if(response.isSuccessful) {
                        val body = response.body()

                        // any result other than 0 counts as accepted
                        if(body?.command?.result != 0) {

                            val container = activity?.findViewById<ViewGroup>(android.R.id.content) ?: throw NullPointerException()
                            val message = getString(R.string.forgot_password_confirmation)
                            SnackbarHelper.builder.create(container, 0, message).show()
                        } else {
                            // When the result is 0, the server's message is wrapped in a Throwable
                            // so that onFailure shows it, or the fallback if it is blank.
                            val msg = response.body()?.command?.message
                            onFailure(call, Throwable(msg))
                        }
                    } else {
                        val msg = response.body()?.command?.message
                        onFailure(call, Throwable(msg))
                    }
                }
            })
        }.show()
    }

    /**
     * Stores the three values under the keys that onCreate and onViewCreated read back; null
     * values are stored as is and become "" when read.
     */
    companion object Factory {
        @JvmStatic
        fun newInstance(serverAddress: String?, account: String?, password: String?): AccountInputFragment {
            val f = AccountInputFragment()
            val args = Bundle()
            args.putString("SERVER_ADDRESS_EXTRA", serverAddress)
            args.putString("ACCOUNT_EXTRA", account)
            args.putString("SERVER_PASSWORD_EXTRA", password)
            f.arguments = args
            return f
        }
    }
}
