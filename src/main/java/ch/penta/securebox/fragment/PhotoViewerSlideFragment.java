/*
 * Shows one zoomable photo page of the viewer, loaded with Glide either from a local path or from
 * a server URL built from that path. A page created as first shown with thumbnail bytes takes the
 * transition route: the photo view gets the shared-element name, the bytes serve as a Glide
 * thumbnail, and the first ready image lets the activity's postponed enter transition start. All
 * other pages show a spinner until their image arrives.
 */
package ch.penta.securebox.fragment;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import ch.penta.securebox.AppState;
import ch.penta.securebox.R;
import ch.penta.securebox.util.PathUtils;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.DrawableThumbnailImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.chrisbanes.photoview.PhotoView;
import timber.log.Timber;

public class PhotoViewerSlideFragment extends Fragment {

	@BindView(R.id.photo_view)
	PhotoView photoView;

	@BindView(R.id.photo_loading)
	ProgressBar photoLoading;

	private String path;
	/**
	 * Thumbnail bytes from the opening screen, read only when this page is the first one shown.
	 */
	private byte[] transitionData;
	private boolean firstShown;
	/**
	 * Set once the postponed enter transition has been released, so that happens only once per
	 * page.
	 */
	private boolean transitionStarted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing arguments give an empty path and no transition.
		path = getArguments() != null ? getArguments().getString("path") : "";
		firstShown = getArguments() != null && getArguments().getBoolean("is_first_shown");
		if (firstShown) {
			transitionData = getArguments().getByteArray("transition_data");
		}
	}

	/**
	 * transitionData may be null; the page then takes the normal loading route with a spinner.
	 */
	public static PhotoViewerSlideFragment newInstance(String path,  boolean isFirstShown, @Nullable byte[] transitionData) {
		PhotoViewerSlideFragment fragment = new PhotoViewerSlideFragment();
		Bundle args = new Bundle();
		args.putString("path", path);
		args.putBoolean("is_first_shown", isFirstShown);
		args.putByteArray("transition_data", transitionData);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.photo_viewer_slide, container, false);
		ButterKnife.bind(this, view);
		// Both conditions are needed, because a first page without bytes has nothing to show
		// during the transition.
		if (firstShown && transitionData != null) {
			photoView.setTransitionName("photo_preview");
			loadPhotoWithTransition();
		}
		else {
			photoLoading.setVisibility(View.VISIBLE);
			loadPhoto();
		}

		return view;
	}

	private void loadPhoto() {
		DrawableImageViewTarget target = new DrawableImageViewTarget(photoView) {
			@Override
			public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
				photoLoading.setVisibility(View.GONE);
				super.onResourceReady(resource, transition);
				photoView.invalidate();
			}
		};

		// With localBrowsing set, the path is loaded directly; otherwise it is a server path
		// turned into a URL.
		if (AppState.getInstance().localBrowsing) {
			com.bumptech.glide.Glide.with(getActivity())
					.load(path)
					.into(target);
		}
		else {
			String url;
			// GIFs use the file download endpoint; other images use the slide image endpoint with
			// width 3840 and height 2160.
			if (PathUtils.isGifFile(path)) {
				url = AppState.getInstance().getServerUrl() +
						"/" +
						"core/downloadfile?redirect=1&filepath=" + Uri.encode(path) + "&filename=" + Uri.encode(PathUtils.getFileName(path));
			}
			else {
				url = AppState.getInstance().getServerUrl() +
						"/" +
						"core/getfsslideimage?redirect=1&name=" + Uri.encode(path) +
						"&width=" + 3840 + "&height=" + 2160;
			}
			com.bumptech.glide.Glide.with(getActivity())
					.load(url)
					.into(target);
		}
	}

	private void loadPhotoWithTransition() {
		DrawableThumbnailImageViewTarget target = new DrawableThumbnailImageViewTarget(photoView) {

			private void dispatchTouch(MotionEvent me) {
				photoView.dispatchTouchEvent(me);
			}

			@Override
			public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
				// The first ready resource releases the postponed enter transition; each later one
				// schedules a synthetic ACTION_MOVE at (200, 200) on the photo view 300 ms
				// afterwards, and an IllegalArgumentException from building it is only logged.
				super.onResourceReady(resource, transition);
				if (!transitionStarted) {
					transitionStarted = true;
					getActivity().startPostponedEnterTransition();
				}
				else {
					try {
						MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 200, 200, 0);
						photoView.postDelayed(() -> dispatchTouch(event), 300);
					}
					catch (IllegalArgumentException iae) {
						Timber.e(iae.getMessage());
					}
				}
			}
		};
		// Local photos get no thumbnail request, so the first ready image is the full one.
		if (AppState.getInstance().localBrowsing) {
			com.bumptech.glide.Glide.with(getActivity())
					.load(path)
					.into(target);
		}
		else {
			String url;
			if (PathUtils.isGifFile(path)) {
				url = AppState.getInstance().getServerUrl() +
						"/" +
						"core/downloadfile?redirect=1&filepath=" + Uri.encode(path) + "&filename=" + Uri.encode(PathUtils.getFileName(path));
			}
			else {
				url = AppState.getInstance().getServerUrl() +
						"/" +
						"core/getfsslideimage?redirect=1&name=" + Uri.encode(path) +
						"&width=" + 3840 + "&height=" + 2160;
			}
			RequestBuilder<Drawable> request = com.bumptech.glide.Glide.with(getActivity())
					.load(url);
			// The transition bytes load as a Glide thumbnail, so the target can become ready, and
			// start the transition, before the full image arrives.
			request.thumbnail(com.bumptech.glide.Glide.with(getActivity()).load(transitionData));
			request.into(target);
		}
	}

}
