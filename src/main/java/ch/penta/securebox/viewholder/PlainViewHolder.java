/*
 * Wraps a row view that needs no binding, for list items with fixed content.
 */
package ch.penta.securebox.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class PlainViewHolder extends RecyclerView.ViewHolder {
    public PlainViewHolder(View itemView) {
        super(itemView);
    }
}
