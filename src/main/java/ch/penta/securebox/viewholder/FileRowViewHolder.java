/*
 * Binds one file or folder to a list row with an icon or thumbnail, name, details line and actions
 * button, and forwards row taps and action taps to a FileActionListener. The constructor makes all
 * four views visible and, once the row is laid out, widens the actions button's touch area.
 */
package ch.penta.securebox.viewholder;

import android.graphics.Rect;
import android.net.Uri;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import ch.penta.securebox.R;
import ch.penta.securebox.filelist.FileActionListener;
import ch.penta.securebox.retrofit.model.Entry;
import ch.penta.securebox.util.FileUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class FileRowViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.file_row_view_holder_bottomtext)
    TextView bottomTextView;

    @BindView(R.id.file_row_view_holder_file_actions)
    ImageView fileActions;

    @BindView(R.id.file_row_view_holder_icon)
    ImageView icon;

    @BindView(R.id.file_row_view_holder_toptext)
    TextView topTextView;

    public FileRowViewHolder(final View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);

        icon.setVisibility(View.VISIBLE);
        topTextView.setVisibility(View.VISIBLE);
        bottomTextView.setVisibility(View.VISIBLE);
        fileActions.setVisibility(View.VISIBLE);

        setupTouchDelegate();
    }

    private void setupTouchDelegate() {
        final View parent = (View) fileActions.getParent();
        // The hit rect only holds real coordinates after layout, so the delegate is installed in a
        // posted runnable rather than right away.
        parent.post(() -> expandHitRect(parent));
    }

    private void onRowClick(final FileActionListener listener, final Entry entry, final int position,
                            final View view) {
        // The icon is always passed as the animation view; the tapped view is not used.
        listener.onFileClicked(entry, position, icon);
    }

    private void expandHitRect(View parent) {
        Rect parentRect = new Rect();
        fileActions.getHitRect(parentRect);
        // Values are raw pixels: a button hit rect of (300,10,348,58) becomes (280,-10,448,78), so
        // taps up to 100 px right of the button still reach it.
        parentRect.top -= 20;
        parentRect.left -= 20;
        parentRect.right += 100;
        parentRect.bottom += 20;
        // The parent forwards touches inside the enlarged rect to the actions button; setting a
        // delegate replaces any earlier one on that parent.
        parent.setTouchDelegate(new TouchDelegate(parentRect, fileActions));
    }

    public void bindFile(String url, final Entry entry, final int position, final FileActionListener listener) {
        // A thumbnail still loading for an earlier entry would replace this entry's icon.
        Glide.with(itemView).clear(icon);
        if (FileUtils.isImageExtension(entry.getExt())) {
            // The entry path is URI-encoded so slashes and spaces stay inside one query value; the
            // server is asked for a 600 by 600 thumbnail.
            String thumbnailUrl = url + "/core/getfsthumbimage?redirect=1&name=" + Uri.encode(entry.getPath()) + "&width=600&height=600";

            Glide.with(itemView).load(thumbnailUrl).apply(new RequestOptions().placeholder(R.drawable.ic_picture)).into(icon);
        } else if (entry.getType().equals("dir")) {
            icon.setImageResource(R.drawable.ic_folder);
        } else {
            icon.setImageResource(FileUtils.getIconForExtension(entry.getExt()));
        }

        topTextView.setText(entry.getName());

        // Folders show only the modified value; files prefix it with the size, e.g. size 12 and
        // modified X give "12 - X".
        String detailsText = entry.getType().equals("dir")
                ? entry.getModified()
                : (entry.getSize() + " - " + entry.getModified());

        bottomTextView.setText(detailsText);

        // Listeners are replaced on every bind, so a recycled row reports the entry it currently
        // shows.
        itemView.setOnClickListener((view) -> onRowClick(listener, entry, position, view));

        fileActions.setOnClickListener(v -> listener.onFileActions(entry));
    }
}
