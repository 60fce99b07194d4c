package ch.penta.securebox.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import ch.penta.securebox.AppState
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.activity.ServerActivity
import ch.penta.securebox.util.PathUtils
import ch.penta.securebox.util.TransferManager
import java.io.File

/**
 * Fragment to edit a text note.
 *
 * The note is kept in a temporary local file ([localFilepath]) and uploaded to [serverFilepath] on save.
 */
class NoteEditFragment : Fragment() {
    private var serverFilepath = ""
    private var localFilepath = ""
    private var isNewNote = false

    private fun setupViews() {
        if (isNewNote) {
            requireView().findViewById<TextView>(ViewIds.tvWriteNoteTitle).setText(R.string.write_note_title)
        } else {
            // An existing note takes its title from the local file name.
            requireView().findViewById<TextView>(ViewIds.tvWriteNoteTitle).text = PathUtils.getFileName(localFilepath)
        }

        requireView().findViewById<ImageView>(ViewIds.ivWriteNoteBack).setOnClickListener {
            activity?.onBackPressed()
        }

        // Saving writes the edit box to the local file first, then uploads that file. While
        // AppState reports localBrowsing, the upload is skipped, but the file is still written and
        // the screen still closes.
        requireView().findViewById<ImageView>(ViewIds.ivWriteNoteSave).setOnClickListener {
            val note = File(localFilepath)
            note.writeText(
                requireView().findViewById<EditText>(ViewIds.etWriteNote).text.toString(),
            )

            if (!AppState.getInstance().localBrowsing) {
                TransferManager.uploadFiles(
                    requireActivity(),
                    AppState.getInstance().url,
                    serverFilepath,
                    listOf(note.path),
                )
            }

            activity?.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Both paths are required, and !! throws if either is missing. Without arguments the
            // fields keep their empty defaults.
            serverFilepath = it.getString(ARG_NOTE_SERVER_FILEPATH)!!
            localFilepath = it.getString(ARG_NOTE_LOCAL_FILEPATH)!!
            isNewNote = it.getBoolean(ARG_IS_NEW_NOTE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_write_note, container, false)

    override fun onDestroyView() {
        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)

        // Changed text is written back on view teardown, so edits stay in the local file even
        // without pressing save. Only the save button uploads; rewriting unchanged text would
        // truncate the file while that upload reads it.
        val note = File(localFilepath)
        val text = requireView().findViewById<EditText>(ViewIds.etWriteNote).text.toString()
        if (!note.exists() || note.readText() != text) note.writeText(text)

        (activity as ServerActivity?)?.setAppBarVisible(true)
        super.onDestroyView()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        (activity as ServerActivity?)?.setAppBarVisible(false)

        setupViews()

        // Each line gets "\n" appended, so content gains a trailing newline. Example: a file
        // holding "a\nb" shows "a\nb\n". forEachLine throws if the local file does not exist.
        val sb = StringBuilder()
        File(localFilepath).forEachLine {
            sb.append(it)
            sb.append("\n")
        }
        requireView().findViewById<EditText>(ViewIds.etWriteNote).setText(sb.toString())
    }

    companion object {
        private const val ARG_NOTE_SERVER_FILEPATH = "NOTE_SERVER_FILEPATH_PARAM"
        private const val ARG_NOTE_LOCAL_FILEPATH = "NOTE_LOCAL_FILEPATH_PARAM"
        private const val ARG_IS_NEW_NOTE = "IS_NEW_NOTE_PARAM"

        @JvmStatic
        fun newInstance(
            serverFilepath: String,
            localFilepath: String,
            isNewNote: Boolean,
        ): NoteEditFragment {
            val fragment = NoteEditFragment()
            val bundle = Bundle()
            bundle.putString(ARG_NOTE_SERVER_FILEPATH, serverFilepath)
            bundle.putString(ARG_NOTE_LOCAL_FILEPATH, localFilepath)
            bundle.putBoolean(ARG_IS_NEW_NOTE, isNewNote)
            fragment.arguments = bundle
            return fragment
        }
    }
}
