/*
 * Takes a server address typed by the user, normalizes it into a base URL, and asks that server
 * for its system status before moving on. A successful response replaces this screen with
 * AccountInputFragment, which receives the normalized URL, and the switch is kept on the back
 * stack. Any failure re-enables the Next button and shows an error snackbar. Separately,
 * onViewCreated starts a scan for local files and reveals a button that opens the local browser
 * once that scan reports at least one file.
 */
package ch.penta.securebox.fragment

import android.content.Context
import android.os.Bundle
import android.transition.Fade
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.activity.MainActivity
import ch.penta.securebox.components.SnackbarHelper
import ch.penta.securebox.offline.GetLocalFilesTask
import ch.penta.securebox.FileListLoader
import ch.penta.securebox.util.ServiceRequests
import okhttp3.ResponseBody

class ServerInputFragment : Fragment() {

    /**
     * Reached from both the Next button and the keyboard's Next action, so both paths share the
     * same validation and request.
     */
    private fun submitServerUrl(url: String) {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)

        // Blank input stops here with a snackbar and no request; the button has not been touched
        // yet, so it stays enabled.
        if (url.isBlank()) {
            SnackbarHelper
                .make(
                    requireActivity().findViewById(android.R.id.content),
                    0,
                    getString(R.string.server_input_error),
                )
                .show()
            return
        }

        var urlTrimmed = if (!url.startsWith("https://") && !url.startsWith("http://")) {
            "https://${url.trim()}"
        } else {
            url.trim()
        }

        if (urlTrimmed.endsWith("/")) {
            urlTrimmed = urlTrimmed.substringBeforeLast("/")
        }

        val nextButton = requireView().findViewById<MaterialButton>(ViewIds.btnNext)
        // Disabling the button until a callback arrives stops a second tap from starting a
        // parallel request.
        nextButton.isEnabled = false
        nextButton.text = getString(R.string.processing)

        ServiceRequests.getSystemStatus2(
            urlTrimmed,
            object : Callback<ResponseBody> {
                override fun onFailure(
                    call: Call<ResponseBody>,
                    t: Throwable,
                ) {
                    // The callback can arrive after the fragment is detached, and requireView and
                    // requireActivity would throw then, so the UI reset runs only while the
                    // fragment is added.
                    if (isAdded) {
                        requireView()
                            .findViewById<MaterialButton>(ViewIds.btnNext)
                            .apply {
                                isEnabled = true
                                text = getString(R.string.server_input_next)
                            }
                        SnackbarHelper
                            .make(
                                requireActivity().findViewById(android.R.id.content),
                                3,
                                getString(R.string.invalid_config),
                            )
                            .show()
                    }
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>,
                ) {
                    if (response.isSuccessful) {
                        // The activity's fragment manager is used, not a child one, so
                        // AccountInputFragment replaces this fragment in fragment_container; with
                        // the back-stack entry, pressing back returns to this screen.
                        val transaction = (activity as AppCompatActivity?)?.supportFragmentManager?.beginTransaction()
                        transaction?.replace(
                            R.id.fragment_container,
                            AccountInputFragment.newInstance(urlTrimmed, "", ""),
                        )
                        transaction?.addToBackStack(AccountInputFragment::class.java.name)
                        // The commit is allowed even after the activity has saved its state, which
                        // a late network callback can run into; such a transaction can be lost if
                        // the state is later restored.
                        transaction?.commitAllowingStateLoss()
                    } else {
                        // A non-successful HTTP response takes the same path as a network error,
                        // restoring the button and showing the invalid_config snackbar.
                        onFailure(call, Throwable())
                    }
                }
            },
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fades in on entering and slides toward the start edge when replaced.
        enterTransition = Fade()
        exitTransition = Slide(Gravity.START)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_server_input, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        val serverInput = requireView().findViewById<EditText>(ViewIds.serverInput)

        serverInput.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                // Returning true consumes the Next action; every other action returns false and
                // keeps its default handling.
                EditorInfo.IME_ACTION_NEXT -> {
                    submitServerUrl(serverInput.text.toString())
                    true
                }
                else -> {
                    false
                }
            }
        }

        requireView().findViewById<MaterialButton>(ViewIds.btnNext).setOnClickListener {
            submitServerUrl(serverInput.text.toString())
        }

        val fileCallback =
            object : FileListLoader.FileListCallback {
                override fun onFileListComplete(
                    success: Boolean,
                    fileListLoader: FileListLoader,
                ) {
                    // The button is made visible only here, and only when the scan succeeded with
                    // a non-empty list and the fragment is still attached.
                    if (success && fileListLoader.fileList.isNotEmpty() && isAdded) {
                        requireView()
                            .findViewById<MaterialButton>(ViewIds.btnOpenLocalFiles)
                            .apply {
                                visibility = View.VISIBLE
                                setOnClickListener {
                                    val mainActivity = activity as MainActivity?
                                    mainActivity?.openLocalBrowser()
                                }
                            }
                    }
                }
            }

        // Results come back through fileCallback, which checks isAdded before touching the view.
        GetLocalFilesTask(requireContext(), fileCallback).execute("")
    }

    companion object {
        @JvmStatic
        fun newInstance(): ServerInputFragment = ServerInputFragment()
    }
}
