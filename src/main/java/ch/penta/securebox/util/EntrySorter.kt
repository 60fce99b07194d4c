/*
 * Orders file-list entries for a sort: compare reads the shared AppState sort mode and picks name,
 * date or, for any other mode, size. Each comparison first sends a file/directory pair to
 * compareDirectories, then compares by its key in the AppState sort order. Descending order is
 * made by swapping the operands rather than negating a result. Because AppState is read on every
 * call, mode and order should not change while a sort runs.
 */
package ch.penta.securebox.util

import ch.penta.securebox.AppState
import ch.penta.securebox.SortMode
import ch.penta.securebox.SortOrder
import ch.penta.securebox.retrofit.model.Entry

import java.util.Locale

class EntrySorter {
    companion object {

        private fun compareByName(entry1: Entry, entry2: Entry) : Int {
            // Directories come first in every sort mode and in both orders.
            // Two directories, like two files, are ordered by the mode.
            if ((entry1.type == "dir") != (entry2.type == "dir"))
                return compareDirectories(entry1, entry2)

            // An entry with a null name compares equal to any other entry of its kind, so its
            // position among them is left to the sorting algorithm.
            if (entry1.name != null && entry2.name != null) {
                if (AppState.getInstance().sortOrder == SortOrder.ASCENDING)
                    // Case is ignored by lowering both names first: ascending, "Beta" against
                    // "alpha" compares "beta" with "alpha", gives a positive result, and "alpha"
                    // comes first.
                    return entry1.name!!.lowercase(Locale.getDefault()).compareTo(entry2.name!!.lowercase(Locale.getDefault()))
                return entry2.name!!.lowercase(Locale.getDefault()).compareTo(entry1.name!!.lowercase(Locale.getDefault()))
            }
            return 0
        }

        private fun compareByDate(entry1: Entry, entry2: Entry) : Int {
            if ((entry1.type == "dir") != (entry2.type == "dir"))
                return compareDirectories(entry1, entry2)

            // A null date on either side makes the pair compare equal.
            if (entry1.modifiedepoch != null && entry2.modifiedepoch != null) {
                var left = 0L
                var right = 0L
                if (AppState.getInstance().sortOrder == SortOrder.ASCENDING) {
                    left = entry1.modifiedepoch!!.toLong()
                    right = entry2.modifiedepoch!!.toLong()
                }
                else {
                    left = entry2.modifiedepoch!!.toLong()
                    right = entry1.modifiedepoch!!.toLong()
                }
                // Explicit -1/0/1 results avoid subtracting two longs, which could overflow.
                if (left < right) return -1
                if (left == right) return 0
                return 1
            }
            return 0
        }

        // Directories are placed before files
        private fun compareDirectories(entry1: Entry, entry2: Entry) : Int {
            // Gives 0 for two directories or two files, so callers only rely on it for mixed
            // pairs.
            var result: Int
            if (entry1.type == "dir" && entry2.type != "dir") {
                result = -1
            }
            else if (entry1.type != "dir" && entry2.type == "dir") {
                result = 1
            }
            else {
                result = 0
            }
            return result
        }

        private fun compareBySize(entry1: Entry, entry2: Entry): Int {
            if ((entry1.type == "dir") != (entry2.type == "dir"))
                return compareDirectories(entry1, entry2)

            // Size has no null check, and two directories are also ordered by fullsize.
            var left = 0L
            var right = 0L
            if (AppState.getInstance().sortOrder == SortOrder.ASCENDING) {
                left = entry1.fullsize
                right = entry2.fullsize
            }
            else {
                left = entry2.fullsize
                right = entry1.fullsize
            }
            if (left < right) return -1
            if (left == right) return 0
            return 1
        }

        fun compare(entry1: Entry, entry2: Entry) :Int {
            // SORT_ALPHA and SORT_DATE are matched explicitly; every other mode falls through to
            // size.
            if (AppState.getInstance().sortMode == SortMode.SORT_ALPHA) {
                return EntrySorter.compareByName(entry1, entry2)
            }
            else if (AppState.getInstance().sortMode == SortMode.SORT_DATE) {
                return EntrySorter.compareByDate(entry1, entry2)
            }
            return EntrySorter.compareBySize(entry1, entry2)
        }
    }
}
