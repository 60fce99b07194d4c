/*
 * Binds one search hit: a folder or file icon or thumbnail, name, details, an optional highlighted
 * content excerpt, and a breadcrumb row built from the hit's directory path. bind sets the fixed
 * views and then calls bindPath, which rebuilds the breadcrumb children on every call because rows
 * are recycled. The view fields are filled through SearchResultViewHolder_ViewBinding.
 */
package ch.penta.securebox.viewholder;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import ch.penta.securebox.AppState;
import ch.penta.securebox.R;
import ch.penta.securebox.adapter.SearchResultAdapter;
import ch.penta.securebox.retrofit.model.Entry;
import ch.penta.securebox.util.FileUtils;
import ch.penta.securebox.util.PathUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class SearchResultViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.search_result_view_holder_container)
    ConstraintLayout container;

    @BindView(R.id.search_result_content)
    TextView fileContent;

    @BindView(R.id.search_result_details)
    TextView fileDetails;

    @BindView(R.id.search_result_filename)
    TextView fileName;

    @BindView(R.id.search_result_icon)
    ImageView icon;

    @BindView(R.id.search_result_path_container)
    LinearLayout pathContainer;

    @BindView(R.id.search_result_separator)
    View separator;

    /**
     * Kept from the item view for resources, drawables, fonts and the new breadcrumb views.
     */
    private Context context;

    public SearchResultViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);

        context = itemView.getContext();
    }

    private void bindPath(String path) {
        // The cast applies to density before multiplying, so a density of 2.625 gives 2 * 8 = 16
        // px.
        int margin8dp = (int) context.getResources().getDisplayMetrics().density * 8;

        // Keeps the first child from the layout and removes the crumbs added by the previous bind;
        // the container needs that first child for this call to stay in range.
        pathContainer.removeViews(1, pathContainer.getChildCount() - 1);

        // A leading slash yields an empty first element, which the loop skips:
        // "/docs/work/reports" gives crumbs docs, work and reports, while "/" alone yields no
        // crumbs.
        String[] pathSnippets = path.split("/");

        for (int i = 1; i < pathSnippets.length; i++) {
            TextView pathTv = new TextView(context);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            lp.gravity = Gravity.CENTER;

            pathTv.setLayoutParams(lp);
            pathTv.setClickable(true);
            pathTv.setMaxLines(1);
            pathTv.setGravity(Gravity.CENTER);

            pathTv.setText(pathSnippets[i]);

            pathTv.setPadding(margin8dp, 0, 0, 0);

            // The last crumb uses the default colour without a chevron; earlier ones are blue and
            // followed by a chevron spaced 8 dp from the text.
            if (i == pathSnippets.length - 1) {
                pathTv.setTextColor(context.getResources().getColor(R.color.default_icon_color));
            } else {
                pathTv.setTextColor(context.getResources().getColor(R.color.fc_blue));
                pathTv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_right, 0);
                pathTv.setCompoundDrawablePadding(margin8dp);
            }

            pathTv.setTypeface(ResourcesCompat.getFont(context, R.font.inter_medium));

            pathContainer.addView(pathTv);
        }
    }

    public void bind(Entry item, boolean isLast, SearchResultAdapter.SearchResultClickListener clickListener) {
        // A click anywhere in the row reports the whole entry.
        container.setOnClickListener(view -> clickListener.onResultClick(item));

        if (isLast) {
            separator.setVisibility(View.GONE);
        } else {
            separator.setVisibility(View.VISIBLE);
        }

        // A thumbnail still loading for an earlier result would replace this result's icon.
        Glide.with(context).clear(icon);
        // Folders get no content excerpt and show only their modified value in the details.
        if (item.getType().equals("dir")) {
            icon.setImageDrawable(context.getDrawable(R.drawable.ic_folder));
            fileContent.setVisibility(View.GONE);
            fileName.setText(item.getName());
            fileDetails.setText(item.getModified());
        } else {
            // Both images and videos get a server thumbnail of the encoded path; other files get a
            // fixed icon chosen by extension.
            if (FileUtils.isVideoExtension(item.getExt()) || FileUtils.isImageExtension(item.getExt())) {
                String thumbnailUrl = AppState.getInstance().getActiveServerUrl() + "/core/getfsthumbimage?redirect=1&name=" + Uri.encode(item.getPath()) + "&width=600&height=600";

                Glide.with(context).load(thumbnailUrl).apply(new RequestOptions().placeholder(R.drawable.ic_image)).into(icon);
            } else {
                icon.setImageDrawable(context.getDrawable(FileUtils.getIconForExtension(item.getExt())));
            }

            fileName.setText(item.getName());

            String detailsText = item.getSize() + " - " + item.getModified();

            fileDetails.setText(detailsText);

            if (!PathUtils.isNullOrEmpty(item.getHighlight())) {
                fileContent.setVisibility(View.VISIBLE);

                // The server's hlt tag pairs are renamed to b, so a highlighted term renders bold
                // through Html.fromHtml.
                String highlight = item.getHighlight()
                        .replaceAll("<hlt>", "<b>")
                        .replaceAll("</hlt>", "</b>");

                fileContent.setText(Html.fromHtml(highlight));
            } else {
                fileContent.setVisibility(View.GONE);
            }
        }

        // The breadcrumb shows the containing directory, for folders and files alike.
        bindPath(item.getDirPath());
    }
}
