/*
 * Controls the shimmer animation of a loading placeholder row in a list.
 */
package ch.penta.securebox.viewholder

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.facebook.shimmer.ShimmerFrameLayout

import ch.penta.securebox.R.id as ViewIds

class ShimmerViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    /**
     * True starts the shimmer in `shimmer_view_container`; false starts the shimmer in
     * `loading_shimmer`.
     */
    fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            view.findViewById<ShimmerFrameLayout>(ViewIds.shimmer_view_container).startShimmer()
        } else {
            view.findViewById<ShimmerFrameLayout>(ViewIds.loading_shimmer).startShimmer()
        }
    }
}
