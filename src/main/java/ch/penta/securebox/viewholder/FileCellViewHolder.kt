/*
 * Binds one file or folder entry into a list cell and wires the row's taps according to the file
 * operation mode held by the app state singleton. It picks the icon, the details line and the
 * star, share and color markers first, and then sets visibility and listeners for the current
 * mode. In edit mode, a tap on the row or the checkbox adds the entry to the shared
 * selectedEntries list, or removes it, through updateSelection, matching on path. Holders are
 * reused, so bind clears the old checkbox listener, the checked state and any pending image load
 * before it sets new content.
 */
package ch.penta.securebox.viewholder

import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.AccountProperties
import ch.penta.securebox.AppState as FCGlobal
import ch.penta.securebox.FileAction
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.filelist.ItemMenuCallback
import ch.penta.securebox.retrofit.model.Entry
import ch.penta.securebox.util.FileUtils as FCUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class FileCellViewHolder(private val rootView: View, private val callback: ItemMenuCallback) :
    RecyclerView.ViewHolder(rootView) {

    fun bind(
        entry: Entry,
        position: Int
    ) {
        // With no modified value the details show only the size; otherwise the date follows after
        // " - ".
        val dateStr = if (entry.modified.isNullOrBlank()) "" else " - " + entry.modified
        rootView.findViewById<TextView>(ViewIds.fileCellDetails).text = "${entry.size}${dateStr}"
        rootView.findViewById<TextView>(ViewIds.fileCellTitle).text = entry.name
        
        rootView.findViewById<ImageView>(ViewIds.fileCellDots).setOnClickListener {
            callback.onShowEntryMenu(entry)
        }

        // Reset checked
        // The listener of the entry an earlier bind showed goes first, so the reset can't fire it.
        rootView.findViewById<CheckBox>(ViewIds.fileCellCheckbox).setOnCheckedChangeListener(null)
        rootView.findViewById<CheckBox>(ViewIds.fileCellCheckbox).isChecked = false
        // A thumbnail still loading for an earlier entry would replace this entry's icon.
        Glide.with(itemView.context).clear(rootView.findViewById<ImageView>(ViewIds.fileCellIcon))

        // Folders replace the size text with the modified value alone, which may be blank and then
        // hides the details line below.
        if (entry.type == "dir") {
            rootView.findViewById<ImageView>(ViewIds.fileCellIcon).setImageResource(R.drawable.ic_folder)
            rootView.findViewById<TextView>(ViewIds.fileCellDetails).text = entry.modified
        } else if (FCUtils.isImageExtension(entry.ext)) {
            // The thumbnail URL combines the active server URL with the URI-encoded entry path and
            // asks for a 600 by 600 image; ic_image shows until it loads.
            val url = FCGlobal.getInstance().getActiveServerUrl() + "/core/getfsthumbimage?redirect=1&name=" + Uri.encode(entry.path) + "&width=600&height=600"
            Glide.with(itemView.context).load(url).apply(RequestOptions().placeholder(R.drawable.ic_image)).into(rootView.findViewById<ImageView>(ViewIds.fileCellIcon))
        } else {
            rootView.findViewById<ImageView>(ViewIds.fileCellIcon).setImageResource(FCUtils.getIconForExtension(entry.ext))
        }

        // This check runs after the folder branch may have replaced the text, so it sees the final
        // value.
        if (rootView.findViewById<TextView>(ViewIds.fileCellDetails).text.isNullOrBlank()) {
            rootView.findViewById<TextView>(ViewIds.fileCellDetails).visibility = View.GONE
        } else {
            rootView.findViewById<TextView>(ViewIds.fileCellDetails).visibility = View.VISIBLE
        }

        // A favorite list id of "0" counts as not starred, the same as a null or blank id.
        if (entry.favoriteListId.isNullOrBlank() || entry.favoriteListId == "0") {
            rootView.findViewById<ImageView>(ViewIds.fileCellStarred).visibility = View.GONE
        } else {
            rootView.findViewById<ImageView>(ViewIds.fileCellStarred).visibility = View.VISIBLE
        }

        if (entry.isShared.isNullOrBlank()) {
            rootView.findViewById<ImageView>(ViewIds.fileCellInfo).visibility = View.GONE
        } else {
            rootView.findViewById<ImageView>(ViewIds.fileCellInfo).visibility = View.VISIBLE
            rootView.findViewById<ImageView>(ViewIds.fileCellInfo).setOnClickListener { callback.onShowEntryInfo(entry) }
        }

        // Any other mode falls through and changes no listeners, visibility or alpha.
        when (FCGlobal.getInstance().fileOperation) {
            FileAction.NORMAL -> {
                // Returning true consumes the long press, so no click follows it.
                rootView.setOnLongClickListener { callback.onEditModeRequested(false); true }
                rootView.findViewById<CheckBox>(ViewIds.fileCellCheckbox).visibility = View.GONE
                rootView.findViewById<ImageView>(ViewIds.fileCellIcon).visibility = View.VISIBLE
                rootView.findViewById<ImageView>(ViewIds.fileCellDots).visibility = View.VISIBLE
                rootView.alpha = 1.0f

                if (!entry.colorTag.isNullOrBlank()) {
                    rootView.findViewById<View>(ViewIds.fileCellTag).visibility = View.VISIBLE
                    // colorTag must be a string that Color.parseColor accepts, such as "#RRGGBB";
                    // any other string throws during bind.
                    ViewCompat.setBackgroundTintList(
                        rootView.findViewById(ViewIds.fileCellTag),
                        ColorStateList.valueOf(Color.parseColor(entry.colorTag))
                    )
                } else {
                    rootView.findViewById<View>(ViewIds.fileCellTag).visibility = View.GONE
                }

                // The position is the one captured at bind time, not looked up when the tap
                // happens.
                rootView.setOnClickListener { callback.onItemClick(FCUtils.entryToFileItem(entry), position, rootView.findViewById(ViewIds.fileCellIcon)) }
            }
            FileAction.EDIT -> {
                rootView.findViewById<CheckBox>(ViewIds.fileCellCheckbox).visibility = View.VISIBLE
                rootView.findViewById<ImageView>(ViewIds.fileCellDots).visibility = View.GONE
                rootView.findViewById<ImageView>(ViewIds.fileCellStarred).visibility = View.GONE
                rootView.findViewById<ImageView>(ViewIds.fileCellInfo).visibility = View.GONE
                rootView.findViewById<View>(ViewIds.fileCellTag).visibility = View.GONE
                rootView.alpha = 1.0f

                // The checked state comes back from selectedEntries by path. The checkbox has no
                // listener at this point, so setting it here doesn't call updateSelection.
                rootView.findViewById<CheckBox>(ViewIds.fileCellCheckbox).isChecked = FCGlobal.getInstance().selectedEntries.indexOfFirst { (it["path"] as String?) == entry.path } != -1

                // A tap flips the checkbox, which fires the change listener set below, and then
                // calls updateSelection itself. One tap therefore runs updateSelection twice: the
                // second call finds the state already applied and only notifies the callback
                // again.
                rootView.setOnClickListener {
                    rootView.findViewById<CheckBox>(ViewIds.fileCellCheckbox).isChecked = !rootView.findViewById<CheckBox>(ViewIds.fileCellCheckbox).isChecked
                    updateSelection(entry)
                }

                rootView.findViewById<CheckBox>(ViewIds.fileCellCheckbox).setOnCheckedChangeListener { _, _ -> updateSelection(entry) }
            }
            FileAction.PASTE -> {
                // A holder bound earlier in another mode keeps its row listeners; dimmed files take none.
                rootView.setOnClickListener(null)
                rootView.setOnLongClickListener(null)
                rootView.findViewById<CheckBox>(ViewIds.fileCellCheckbox).visibility = View.GONE
                rootView.findViewById<ImageView>(ViewIds.fileCellDots).visibility = View.GONE
                rootView.findViewById<ImageView>(ViewIds.fileCellStarred).visibility = View.GONE
                rootView.findViewById<ImageView>(ViewIds.fileCellInfo).visibility = View.GONE
                rootView.findViewById<View>(ViewIds.fileCellTag).visibility = View.GONE

                // Only folders get full opacity and a click listener; files show at half alpha
                // with none.
                if (entry.type == "dir") {
                    rootView.alpha = 1.0f
                    rootView.setOnClickListener { callback.onItemClick(FCUtils.entryToFileItem(entry), position, rootView.findViewById(ViewIds.fileCellIcon)) }
                } else {
                    rootView.alpha = 0.5f
                }
            }
            else -> {}
        }

        // While browsing local files, the dots menu is hidden in every mode.
        if (FCGlobal.getInstance().localBrowsing) {
            rootView.findViewById<ImageView>(ViewIds.fileCellDots).visibility = View.GONE
        }
    }

    // Keeps the global selection in sync with the checkbox state
    private fun updateSelection(entry: Entry) {
        // A linear search by path over the shared list; index stays -1 when no element matches.
        var index = -1
        for ((i, e) in FCGlobal.getInstance().selectedEntries.withIndex()) {
            if ((e as AccountProperties)["path"] as String? == entry.path) { index = i; break }
        }
        // An entry is added only when checked and absent, and removed only when unchecked and
        // present. Repeated calls for the same state change nothing, but onEditSelectionChanged is still
        // called each time.
        if (rootView.findViewById<CheckBox>(ViewIds.fileCellCheckbox).isChecked && index == -1) {
            FCGlobal.getInstance().selectedEntries.add(FCUtils.entryToFileItem(entry))
        } else if (!rootView.findViewById<CheckBox>(ViewIds.fileCellCheckbox).isChecked && index >= 0 && index < FCGlobal.getInstance().selectedEntries.size) {
            FCGlobal.getInstance().selectedEntries.removeAt(index)
        }
        callback.onEditSelectionChanged()
    }
}
