/*
 * Binds one row of a file's version list, which switches on tap between a short summary and an
 * expanded details view. bind fills every text and sets the three action button listeners, then
 * always ends collapsed. The visibility of the details author field is the only record of whether
 * the row is expanded. expandDetails shows the versioned-on date and the delete, download and
 * promote buttons only when the version is not the latest one.
 */
package ch.penta.securebox.viewholder

import android.graphics.Typeface
import android.text.Spanned
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.filelist.NameCallback
import ch.penta.securebox.retrofit.model.Version

import com.google.android.material.button.MaterialButton

class VersionViewHolder(view: View,  val callback: NameCallback) : RecyclerView.ViewHolder(view) {

    fun bind(version: Version, isLatest: Boolean) {
        itemView.findViewById<TextView>(ViewIds.version_name).text = version.versionNumber
        // The span runs from index 3 to 3 plus the author's length, so "anna" gets bold on
        // characters 3 to 7. When createdBy is null the end falls back to 6. setSpan throws if the
        // formatted text is shorter than the end index.
        val spannableString = SpannableString(itemView.context.getString(R.string.versions_by, version.createdBy))
        // Bold the author's name, which follows a three-character prefix
        spannableString.setSpan(
            StyleSpan(Typeface.BOLD),
            3,
            3 + (version.createdBy?.length ?: 3),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        itemView.findViewById<TextView>(ViewIds.version_who).text = spannableString
        // The same author and creation date are written twice, once for the compact lines and once
        // for the details lines, because only one set is visible at a time.
        itemView.findViewById<TextView>(ViewIds.version_details_who).text = version.createdBy
        itemView.findViewById<TextView>(ViewIds.version_created_date).text = version.createdOn
        itemView.findViewById<TextView>(ViewIds.version_details_created_on).text = version.createdOn
        itemView.findViewById<TextView>(ViewIds.version_details_versioned_on).text = version.versionedOn

        // The size title is set in code with " : " appended, unlike the other detail titles, which
        // keep their layout text.
        itemView.findViewById<TextView>(ViewIds.version_details_size_title).text = itemView.context.getString(R.string.info_size) + " : "
        itemView.findViewById<TextView>(ViewIds.version_details_size).text = version.size

        // Each button passes fileId, or an empty string when it is null, so the callback never
        // receives null. Delete calls onDeleteVersion, download calls onDownloadVersion and promote calls
        // onPromoteVersion.
        itemView.findViewById<MaterialButton>(ViewIds.version_details_delete_button).setOnClickListener {
            callback.onDeleteVersion(version.fileId ?: "")
        }
        itemView.findViewById<MaterialButton>(ViewIds.version_details_download_button).setOnClickListener {
            callback.onDownloadVersion(version.fileId ?: "")
        }
        itemView.findViewById<MaterialButton>(ViewIds.version_details_promote_button).setOnClickListener {
            callback.onPromoteVersion(version.fileId ?: "")
        }

        itemView.setOnClickListener {
            // The details author field serves as the expanded flag. It is visible only after
            // expandDetails and gone after collapseDetails, so toggling depends on both methods
            // keeping that field in step.
            val detailsLayout = itemView.findViewById<TextView>(ViewIds.version_details_who)
            if (detailsLayout.visibility == View.VISIBLE) {
                collapseDetails()
            } else {
                // The click lambda captures this bind's version and isLatest, so an expansion
                // after recycling uses the current row's values.
                expandDetails(version, isLatest)
            }        }

        // Collapsing at the end of bind means a recycled holder that was left expanded always
        // starts out compact.
        collapseDetails()
    }

    /**
     * This hides every details view, including the versioned-on fields and the buttons, whatever
     * isLatest is. The arrow turns to 90 degrees over 300 ms.
     */
    private fun collapseDetails() {
        itemView.findViewById<ImageView>(ViewIds.version_expand_arrow).animate().rotation(90f).setDuration(300)
        itemView.findViewById<TextView>(ViewIds.version_who).visibility = View.VISIBLE
        itemView.findViewById<TextView>(ViewIds.version_created_date).visibility = View.VISIBLE
        itemView.findViewById<TextView>(ViewIds.version_details_who_title).visibility = View.GONE
        itemView.findViewById<TextView>(ViewIds.version_details_who).visibility = View.GONE
        itemView.findViewById<TextView>(ViewIds.version_details_created_on_title).visibility = View.GONE
        itemView.findViewById<TextView>(ViewIds.version_details_created_on).visibility = View.GONE
        itemView.findViewById<TextView>(ViewIds.version_details_versioned_on_title).visibility = View.GONE
        itemView.findViewById<TextView>(ViewIds.version_details_versioned_on).visibility = View.GONE
        itemView.findViewById<TextView>(ViewIds.version_details_size_title).visibility = View.GONE
        itemView.findViewById<TextView>(ViewIds.version_details_size).visibility = View.GONE
        itemView.findViewById<MaterialButton>(ViewIds.version_details_delete_button).visibility = View.GONE
        itemView.findViewById<MaterialButton>(ViewIds.version_details_download_button).visibility = View.GONE
        itemView.findViewById<MaterialButton>(ViewIds.version_details_promote_button).visibility = View.GONE
    }

    private fun expandDetails(version: Version, isLatest: Boolean) {
        // The arrow turns to 270 degrees, and the two summary lines give way to the details.
        itemView.findViewById<ImageView>(ViewIds.version_expand_arrow).animate().rotation(270f).setDuration(300)
        itemView.findViewById<TextView>(ViewIds.version_who).visibility = View.GONE
        itemView.findViewById<TextView>(ViewIds.version_created_date).visibility = View.GONE
        itemView.findViewById<TextView>(ViewIds.version_details_who_title).visibility = View.VISIBLE
        itemView.findViewById<TextView>(ViewIds.version_details_who).visibility = View.VISIBLE
        itemView.findViewById<TextView>(ViewIds.version_details_created_on_title).visibility = View.VISIBLE
        itemView.findViewById<TextView>(ViewIds.version_details_created_on).visibility = View.VISIBLE
        itemView.findViewById<TextView>(ViewIds.version_details_size_title).visibility = View.VISIBLE
        itemView.findViewById<TextView>(ViewIds.version_details_size).visibility = View.VISIBLE

        // For the latest version these views stay gone from the earlier collapse. That holds
        // because expansion is reachable only from the collapsed state.
        if (!isLatest) {
            itemView.findViewById<TextView>(ViewIds.version_details_versioned_on_title).visibility = View.VISIBLE
            itemView.findViewById<TextView>(ViewIds.version_details_versioned_on).visibility = View.VISIBLE
            itemView.findViewById<MaterialButton>(ViewIds.version_details_delete_button).visibility = View.VISIBLE
            itemView.findViewById<MaterialButton>(ViewIds.version_details_download_button).visibility = View.VISIBLE
            itemView.findViewById<MaterialButton>(ViewIds.version_details_promote_button).visibility = View.VISIBLE
        }
    }
}
