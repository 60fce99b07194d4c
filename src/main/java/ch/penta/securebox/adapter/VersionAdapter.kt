/*
 * Shows file versions, with entries giving each row's view type, 2 for a progress row and anything
 * else a version row, and versions holding the data at the same positions.
 */
package ch.penta.securebox.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ch.penta.securebox.R
import ch.penta.securebox.filelist.NameCallback
import ch.penta.securebox.retrofit.model.Version
import ch.penta.securebox.viewholder.PlainViewHolder
import ch.penta.securebox.viewholder.VersionViewHolder

@Suppress("WeakerAccess")
class VersionAdapter(
    val entries: ArrayList<Int>, val versions: ArrayList<Version>, private val callback: NameCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // View types: 2 = progress indicator, 9 = version row
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            2 -> PlainViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.progressbar_layout, parent, false)
            )
            else -> VersionViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.version_view_holder, parent, false),
                callback
            )
        }

    override fun getItemViewType(position: Int): Int = entries[position]

    override fun getItemCount() = entries.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (entries[position]) {
            9 -> {
                (holder as VersionViewHolder).bind(versions[position], position == 0)
                // Each bind, including rebinding a recycled holder while scrolling, restarts a 300
                // ms fade from transparent to opaque.
                with(holder.itemView) {
                    alpha = 0f
                    animate().alpha(1f).setDuration(300)
                }
            }
        }
    }
}
