/*
 * Fills the view fields of FileListViewFragment when ButterKnife.bind runs in onCreateView, so
 * those fields are usable right after that call. Each id is looked up in the inflated layout and
 * cast to the field's type. Every lookup is required, so a layout missing an id, or holding a view
 * of another type, throws an exception naming the field instead of leaving it null. unbind clears
 * none of the fields.
 */
package ch.penta.securebox.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.UiThread;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ch.penta.securebox.R;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.github.clans.fab.FloatingActionMenu;

public class FileListViewFragment_ViewBinding implements Unbinder {

	@UiThread
	public FileListViewFragment_ViewBinding(FileListViewFragment target, View source) {
		// The field names in the messages match the fragment's fields, so a lookup error points at
		// the right one.
		target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.fragment_filelist_refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
		target.bottomSheetLayout = Utils.findRequiredViewAsType(source, R.id.fragment_filelist_file_actions_menu, "field 'bottomSheetLayout'", BottomSheetLayout.class);
		target.recyclerView = Utils.findRequiredViewAsType(source, R.id.fragment_filelist_recyclerview, "field 'recyclerView'", RecyclerView.class);
		target.snackContainer = Utils.findRequiredViewAsType(source, R.id.fragment_filelist_snack_container, "field 'snackContainer'", CoordinatorLayout.class);
		target.floatingActionMenu = Utils.findRequiredViewAsType(source, R.id.fragment_filelist_folder_actions, "field 'floatingActionMenu'", FloatingActionMenu.class);
		target.loader = Utils.findRequiredViewAsType(source, R.id.fragment_filelist_loader, "field 'loader'", ProgressBar.class);
		target.retryButton = Utils.findRequiredViewAsType(source, R.id.fragment_filelist_retry, "field 'retryButton'", Button.class);
		target.uploadOnlyContainer = Utils.findRequiredViewAsType(source, R.id.fragment_filelist_upload_only_container, "field 'uploadOnlyContainer'", LinearLayout.class);
		target.uploadOnlyButton = Utils.findRequiredViewAsType(source, R.id.fragment_filelist_upload_only_button, "field 'uploadOnlyButton'", Button.class);
	}

	@Override
	public void unbind() {
	}
}
