package ch.penta.securebox.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.filelist.ItemMenuCallback
import com.google.android.material.button.MaterialButton

class ActionButtonViewHolder(
    private val rootView: View,
    private val callback: ItemMenuCallback
) : RecyclerView.ViewHolder(rootView) {

    /**
     * Rebinding replaces the listener, so the button always calls onRetryLoad exactly once per tap.
     */
    fun bindButton() {
        rootView.findViewById<MaterialButton>(ViewIds.actionButton).setOnClickListener {
            callback.onRetryLoad()
        }
    }
}
