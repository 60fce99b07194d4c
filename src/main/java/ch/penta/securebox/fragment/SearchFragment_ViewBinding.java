/*
 * Binds eight views from a search layout to the matching fields of a SearchFragment through
 * Butterknife. Utils.findRequiredViewAsType looks each view up by ID and casts it, throwing
 * IllegalStateException when a view is missing or of another type, so the layout must contain all
 * eight. unbind has an empty body, so the fields keep their views after it is called.
 */
package ch.penta.securebox.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ch.penta.securebox.R;

public class SearchFragment_ViewBinding implements Unbinder {
  @UiThread
  public SearchFragment_ViewBinding(SearchFragment target, View source) {
    target.container = Utils.findRequiredViewAsType(source, R.id.search_container, "field 'container'", ConstraintLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.search_progress_bar, "field 'progressBar'", ProgressBar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.search_recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.searchButton = Utils.findRequiredViewAsType(source, R.id.search_button, "field 'searchButton'", Button.class);
    target.searchField = Utils.findRequiredViewAsType(source, R.id.fragment_search_field, "field 'searchField'", EditText.class);
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.fragment_search_title, "field 'toolbarTitle'", TextView.class);
    target.toolbarRefresh = Utils.findRequiredViewAsType(source, R.id.fragment_search_refresh_button, "field 'toolbarRefresh'", ImageView.class);
    target.toolbarClose = Utils.findRequiredViewAsType(source, R.id.fragment_search_close_button, "field 'toolbarClose'", ImageView.class);
  }

  @Override
  public void unbind() {
  }
}
