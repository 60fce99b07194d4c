/*
 * Fills the photo view and loading spinner of PhotoViewerSlideFragment when ButterKnife.bind runs
 * in onCreateView. Both lookups are required, so a layout missing either id throws with the field
 * name instead of leaving the field null.
 */
package ch.penta.securebox.fragment;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ch.penta.securebox.R;

import com.github.chrisbanes.photoview.PhotoView;

public class PhotoViewerSlideFragment_ViewBinding implements Unbinder {

	@UiThread
	public PhotoViewerSlideFragment_ViewBinding(PhotoViewerSlideFragment target, View source) {
		target.photoView = Utils.findRequiredViewAsType(source, R.id.photo_view, "field 'photoView'", PhotoView.class);
		target.photoLoading = Utils.findRequiredViewAsType(source, R.id.photo_loading, "field 'photoLoading'", ProgressBar.class);
	}

	@Override
	public void unbind() {

	}
}
