/*
 * Extension properties that look up each fragment_metadata view in the fragment's root view on
 * every access; requireView throws if one is read before onCreateView returns or after the view is
 * destroyed.
 */
package ch.penta.securebox.synthetic.fragment_metadata

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.R

/**
 * The views of layout fragment_metadata under their ids, looked up in the fragment's view.
 */
val Fragment.fragment_metadata_no_metadata: TextView
    get() = requireView().findViewById(R.id.fragment_metadata_no_metadata)

val Fragment.fragment_metadata_recyclerview: RecyclerView
    get() = requireView().findViewById(R.id.fragment_metadata_recyclerview)

val Fragment.fragment_metadata_loader: View
    get() = requireView().findViewById(R.id.fragment_metadata_loader)
