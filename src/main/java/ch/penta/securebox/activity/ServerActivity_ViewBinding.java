/*
 * Fills the view fields of a ServerActivity from an inflated view tree in one pass in the
 * constructor, so the activity can use those fields directly afterwards. Each field is looked up
 * by its layout id and cast to its declared type. A missing id or a view of another class makes
 * the lookup throw, and the quoted field name appears in the error message. The source tree must
 * therefore already hold the full server layout when this object is built, with every listed id
 * present.
 */
package ch.penta.securebox.activity;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ch.penta.securebox.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Holds no state of its own; every result is written into the target's fields.
 */
public class ServerActivity_ViewBinding implements Unbinder {
  /**
   * Reads the view tree, so it must run on the UI thread. The lookups run top to bottom, and the
   * first one that fails stops the rest, leaving earlier fields set and later ones unassigned.
   */
  @UiThread
  public ServerActivity_ViewBinding(ServerActivity target, View source) {
    // The drawer root is looked up under dashboard_drawer, while the navigation rows that follow
    // use drawer_ ids and are LinearLayout rows.
    target.drawer = Utils.findRequiredViewAsType(source, R.id.dashboard_drawer, "field 'drawer'", DrawerLayout.class);
    target.drawerLogout = Utils.findRequiredViewAsType(source, R.id.drawer_logout, "field 'drawerLogout'", LinearLayout.class);
    target.drawerDashboard = Utils.findRequiredViewAsType(source, R.id.drawer_dashboard, "field 'drawerDashboard'", LinearLayout.class);
    target.drawerRecent = Utils.findRequiredViewAsType(source, R.id.drawer_recent, "field 'drawerRecent'", LinearLayout.class);
    target.drawerStarred = Utils.findRequiredViewAsType(source, R.id.drawer_starred, "field 'drawerStarred'", LinearLayout.class);
    target.drawerShared = Utils.findRequiredViewAsType(source, R.id.drawer_shared, "field 'drawerShared'", LinearLayout.class);
    target.drawerOffline = Utils.findRequiredViewAsType(source, R.id.drawer_offline, "field 'drawerOffline'", LinearLayout.class);
    // This is the only drawer_ navigation item bound as a Button rather than a row layout, so the
    // layout must declare a Button or a subclass here.
    target.drawerOfflineSync = Utils.findRequiredViewAsType(source, R.id.drawer_offline_sync, "field 'drawerOfflineSync'", Button.class);
    // The header name and picture, and the two count labels, sit under drawer_header_ and
    // drawer_counts_ ids.
    target.drawerName = Utils.findRequiredViewAsType(source, R.id.drawer_header_name, "field 'drawerName'", TextView.class);
    target.drawerPicture = Utils.findRequiredViewAsType(source, R.id.drawer_header_picture, "field 'drawerPicture'", ImageView.class);
    target.drawerShares = Utils.findRequiredViewAsType(source, R.id.drawer_counts_shares, "field 'drawerShares'", TextView.class);
    target.drawerFiles = Utils.findRequiredViewAsType(source, R.id.drawer_counts_files, "field 'drawerFiles'", TextView.class);
    target.drawerSettings = Utils.findRequiredViewAsType(source, R.id.drawer_settings, "field 'drawerSettings'", LinearLayout.class);
    target.toolbarIcon = Utils.findRequiredViewAsType(source, R.id.toolbar_icon, "field 'toolbarIcon'", ImageView.class);
    target.toolbarMenu = Utils.findRequiredViewAsType(source, R.id.toolbar_menu, "field 'toolbarMenu'", ImageView.class);
    // The edit layout and its title, close, copy, move and delete views form a separate toolbar
    // group, all bound under toolbar_edit_ ids.
    target.toolbarEditLayout = Utils.findRequiredViewAsType(source, R.id.toolbar_edit_layout, "field 'toolbarEditLayout'", ConstraintLayout.class);
    target.toolbarEditTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_edit_title, "field 'toolbarEditTitle'", TextView.class);
    target.toolbarEditClose = Utils.findRequiredViewAsType(source, R.id.toolbar_edit_close, "field 'toolbarEditClose'", ImageView.class);
    target.toolbarEditCopy = Utils.findRequiredViewAsType(source, R.id.toolbar_edit_copy, "field 'toolbarEditCopy'", ImageView.class);
    target.toolbarEditMove = Utils.findRequiredViewAsType(source, R.id.toolbar_edit_move, "field 'toolbarEditMove'", ImageView.class);
    target.toolbarEditDelete = Utils.findRequiredViewAsType(source, R.id.toolbar_edit_delete, "field 'toolbarEditDelete'", ImageView.class);
    target.toolbarSearch = Utils.findRequiredViewAsType(source, R.id.toolbar_search, "field 'toolbarSearch'", ImageView.class);
    target.serverEditButton = Utils.findRequiredViewAsType(source, R.id.server_edit_button, "field 'serverEditButton'", Button.class);
    // The app bar, collapsing toolbar and motion container come from the Material and
    // ConstraintLayout libraries. The layout must use these exact classes or subclasses for the
    // cast to pass.
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.main_appbar_layout, "field 'appBarLayout'", AppBarLayout.class);
    target.collapsingToolbarLayout = Utils.findRequiredViewAsType(source, R.id.main_collapsing_toolbar_layout, "field 'collapsingToolbarLayout'", CollapsingToolbarLayout.class);
    target.fragmentContainer = Utils.findRequiredViewAsType(source, R.id.right_fragment_container, "field 'fragmentContainer'", FrameLayout.class);
    // The field name differs from the id here: toolbarMotionContainer is found under
    // toolbar_extra_container.
    target.toolbarMotionContainer = Utils.findRequiredViewAsType(source, R.id.toolbar_extra_container, "field 'toolbarMotionContainer'", MotionLayout.class);
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbarTitle'", TextView.class);
    target.toolbarFolderActions = Utils.findRequiredViewAsType(source, R.id.toolbar_folder_actions, "field 'toolbarFolderActions'", ImageView.class);
    // The breadcrumb scroll view, its inner container and the home crumb are three separate
    // lookups. The home crumb's id is toolbar_breadcrumbs_home, while its field is
    // toolbarBreadcrumbsDashboard.
    target.toolbarBreadcrumbsScrollView = Utils.findRequiredViewAsType(source, R.id.toolbar_breadcrumbs, "field 'toolbarBreadcrumbsScrollView'", HorizontalScrollView.class);
    target.toolbarBreadcrumbsContainer = Utils.findRequiredViewAsType(source, R.id.toolbar_breadcrumbs_container, "field 'toolbarBreadcrumbsContainer'", LinearLayout.class);
    target.toolbarBreadcrumbsDashboard = Utils.findRequiredViewAsType(source, R.id.toolbar_breadcrumbs_home, "field 'toolbarBreadcrumbsDashboard'", LinearLayout.class);
    // This is the last lookup: the folder actions button, found under server_fab.
    target.folderActionsFAB = Utils.findRequiredViewAsType(source, R.id.server_fab, "field 'folderActionsFAB'", FloatingActionButton.class);
  }

  /**
   * Empty, so the fields still point at their views after unbind is called.
   */
  @Override
  public void unbind() {}
}
