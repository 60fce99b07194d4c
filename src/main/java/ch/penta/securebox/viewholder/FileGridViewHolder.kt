/*
 * Binds one file-list entry to a grid cell, setting its title, icon, badges, colour tag and touch
 * handlers. `bind` picks the icon by case: a folder drawable for "dir" entries, a Glide-loaded
 * server thumbnail for image extensions, or an extension icon otherwise. Taps, menu presses and
 * long presses are forwarded to the `ItemMenuCallback`. Holders are reused, so every visibility
 * and listener is set again on each bind.
 */
package ch.penta.securebox.viewholder

import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import ch.penta.securebox.AppState as FCGlobal
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.filelist.ItemMenuCallback
import ch.penta.securebox.retrofit.model.Entry
import ch.penta.securebox.util.FileUtils as FCUtils

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class FileGridViewHolder(
    val view: View,
    val callback: ItemMenuCallback
) : RecyclerView.ViewHolder(view) {

    /**
     * `position` is passed unchanged to `onItemClick`, so it must be the adapter position of
     * `entry`.
     */
    fun bind(entry: Entry, position: Int) {
        view.findViewById<TextView>(ViewIds.file_grid_title).text = entry.name
        view.findViewById<ConstraintLayout>(ViewIds.file_grid_container).setOnClickListener {
            callback.onItemClick(FCUtils.entryToFileItem(entry), position, null)
        }
        view.findViewById<ImageView>(ViewIds.file_grid_actions).setOnClickListener {
            callback.onShowEntryMenu(entry)
        }

        // A thumbnail still loading for an earlier entry would replace this entry's icon.
        Glide.with(itemView.context).clear(view.findViewById<ImageView>(ViewIds.file_grid_icon))
        // The folder check comes first, so a "dir" entry whose extension looks like an image still
        // gets the folder icon.
        if (entry.type == "dir") {
            view.findViewById<ImageView>(ViewIds.file_grid_icon).setImageResource(R.drawable.ic_folder)
        } else if (FCUtils.isImageExtension(entry.ext)) {
            val serverUrl = FCGlobal.getInstance().getActiveServerUrl()
            // `Uri.encode` escapes the path so it stays a single query value, e.g. "/a b.jpg"
            // becomes "%2Fa%20b.jpg".
            val urlWithParam = serverUrl + "/core/getfsthumbimage?redirect=1&name=" + Uri.encode(entry.path) + "&width=600&height=600"
            Glide.with(itemView.context)
                .load(urlWithParam)
                .apply(RequestOptions().placeholder(R.drawable.ic_image))
                .into(view.findViewById<ImageView>(ViewIds.file_grid_icon))

            // This replaces the click listener set above, so image entries also pass their icon
            // view to `onItemClick`, while other entries pass null.
            view.findViewById<ConstraintLayout>(ViewIds.file_grid_container).setOnClickListener {
                callback.onItemClick(
                    FCUtils.entryToFileItem(entry),
                    position,
                    view.findViewById<ImageView>(ViewIds.file_grid_icon)
                )
            }
        } else {
            view.findViewById<ImageView>(ViewIds.file_grid_icon).setImageResource(FCUtils.getIconForExtension(entry.ext))
        }

        // The star is hidden for a null, blank or "0" favourite id and shown for any other value.
        if (entry.favoriteListId.isNullOrBlank() || entry.favoriteListId == "0") {
            view.findViewById<ImageView>(ViewIds.file_grid_starred).visibility = View.GONE
        } else {
            view.findViewById<ImageView>(ViewIds.file_grid_starred).visibility = View.VISIBLE
        }

        // Any non-blank `isShared` value shows the info icon.
        if (entry.isShared.isNullOrBlank()) {
            view.findViewById<ImageView>(ViewIds.file_grid_info).visibility = View.GONE
        } else {
            view.findViewById<ImageView>(ViewIds.file_grid_info).visibility = View.VISIBLE
        }

        // Shown again here, as a holder bound while browsing local files had it hidden.
        view.findViewById<ImageView>(ViewIds.file_grid_actions).visibility = View.VISIBLE
        if (FCGlobal.getInstance().localBrowsing) {
            view.findViewById<ImageView>(ViewIds.file_grid_actions).visibility = View.GONE
        }

        // A non-blank `colorTag` must be a string `Color.parseColor` accepts, such as "#RRGGBB",
        // or that call throws `IllegalArgumentException`.
        if (entry.colorTag.isNullOrBlank()) {
            view.findViewById<View>(ViewIds.file_grid_tag).visibility = View.GONE
        } else {
            view.findViewById<View>(ViewIds.file_grid_tag).visibility = View.VISIBLE
            ViewCompat.setBackgroundTintList(
                view.findViewById(ViewIds.file_grid_tag),
                ColorStateList.valueOf(Color.parseColor(entry.colorTag))
            )
        }

        // Returning true consumes the long press, so no ordinary click fires after it.
        view.findViewById<ConstraintLayout>(ViewIds.file_grid_container).setOnLongClickListener {
            callback.onEditModeRequested(false)
            true
        }
    }
}
