package ch.penta.securebox.viewholder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ch.penta.securebox.R
import ch.penta.securebox.R.id as ViewIds
import ch.penta.securebox.filelist.ShareCallback

class ShareAddViewHolder(private val view: View, val callback: ShareCallback) : RecyclerView.ViewHolder(view)
{
    /**
     * Both the label and the callback fired on a click depend on isUser. The user row calls
     * onAddUserClicked and the group row calls onAddGroupClicked.
     */
    fun bind(isUser : Boolean)
    {
        if(isUser)
        {
            view.findViewById<TextView>(ViewIds.add_assignee_text).text = view.context.getString(R.string.share_add_user)
            view.setOnClickListener {
                callback.onAddUserClicked()
            }
        }
        else
        {
            view.findViewById<TextView>(ViewIds.add_assignee_text).text = view.context.getString(R.string.share_add_group)
            view.setOnClickListener {
                callback.onAddGroupClicked()
            }
        }
    }
}
