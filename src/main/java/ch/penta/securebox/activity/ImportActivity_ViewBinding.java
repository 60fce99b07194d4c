/*
 * Fills ImportActivity's view fields from the inflated layout and clears them again on unbind. The
 * constructor looks up each id under the given root view and casts it to the field's type. unbind
 * nulls its own target reference first, so a second call throws instead of clearing twice.
 */
package ch.penta.securebox.activity;

import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ch.penta.securebox.R;

public class ImportActivity_ViewBinding implements Unbinder {
  private ImportActivity target;

  @UiThread
  public ImportActivity_ViewBinding(ImportActivity target, View source) {
    this.target = target;

    target.toolbarBack = Utils.findRequiredViewAsType(source, R.id.import_toolbar_back, "field 'toolbarBack'", ImageView.class);
    target.toolbarNewFolder = Utils.findRequiredViewAsType(source, R.id.import_toolbar_new_folder, "field 'toolbarNewFolder'", ImageView.class);
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.import_toolbar_title, "field 'toolbarTitle'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.import_recyclerview, "field 'recyclerView'", RecyclerView.class);
    target.breadcrumbsScrollView = Utils.findRequiredViewAsType(source, R.id.import_bar_breadcrumbs, "field 'breadcrumbsScrollView'", HorizontalScrollView.class);
    target.breadcrumbsContainer = Utils.findRequiredViewAsType(source, R.id.import_bar_breadcrumbs_container, "field 'breadcrumbsContainer'", LinearLayout.class);
    target.breadcrumbsDashboard = Utils.findRequiredViewAsType(source, R.id.import_bar_breadcrumbs_home, "field 'breadcrumbsDashboard'", LinearLayout.class);
    target.importButton = Utils.findRequiredViewAsType(source, R.id.import_button, "field 'importButton'", Button.class);
  }

  /**
   * After this call the activity's view fields are null and must not be touched.
   */
  @Override
  public void unbind() {
    ImportActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbarBack = null;
    target.toolbarNewFolder = null;
    target.toolbarTitle = null;
    target.recyclerView = null;
    target.breadcrumbsScrollView = null;
    target.breadcrumbsContainer = null;
    target.breadcrumbsDashboard = null;
    target.importButton = null;
  }
}
