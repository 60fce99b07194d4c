/*
 * Shows a full-screen player that streams one media file over HTTP from the path argument, with a
 * title bar, a loading spinner and a button that switches between portrait and landscape.
 * newInstance stores the path and display name in the arguments, and onCreate reads them back.
 * onViewCreated hides the activity's app bar, sets the immersive window flags and controller
 * listener, fills the title bar, builds the player and only then prepares the media source. The
 * player, the fullscreen flag and the two strings are shared by these steps. onDestroyView undoes
 * the window and orientation changes, shows the app bar again and releases the player.
 */
package ch.penta.securebox.fragment

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.net.Uri
import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer

import ch.penta.securebox.R
import ch.penta.securebox.activity.ServerActivity
import ch.penta.securebox.components.SnackbarHelper

import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.video.VideoListener
import com.google.android.material.appbar.AppBarLayout

import timber.log.Timber

class MediaPreviewFragment : Fragment() {

    companion object {
        /**
         * Putting the values in the arguments bundle, not in fields, means the framework restores
         * them when it recreates the fragment, so onCreate can always read them back.
         */
        @JvmStatic
        fun newInstance(path: String, name: String) =
            MediaPreviewFragment().apply {
                arguments = Bundle().apply {
                    putString(PATH_EXTRA, path)
                    putString(NAME_EXTRA, name)
                }
            }

        private const val PATH_EXTRA = "PATH_EXTRA"
        private const val NAME_EXTRA = "NAME_EXTRA"
    }

    lateinit var player: SimpleExoPlayer
    /**
     * This is flipped by every tap on the fullscreen button: false means the next tap asks for
     * landscape, and true means it asks for portrait.
     */
    private var fullscreen: Boolean = false

    lateinit var name: String
    lateinit var path: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Slide the fragment in from the bottom of the screen
        enterTransition = Slide(Gravity.BOTTOM)

        // A missing argument falls back to an empty string instead of null, so both lateinit
        // fields are set before any view code reads them.
        path = arguments?.getString(PATH_EXTRA) ?: ""
        name = arguments?.getString(NAME_EXTRA) ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_media_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as ServerActivity?)?.setAppBarVisible(false)

        // These calls run here, not in onCreate, because they look up views with requireView;
        // initPlayer must run before prepareMediaSource because it assigns the lateinit player.
        setupControls()
        setupTitleBar()

        initPlayer()
        prepareMediaSource()
    }

    private fun prepareMediaSource() {
        val context = this.context!!
        val userAgent = Util.getUserAgent(context, "Android")
        val dataSourceFactory = DefaultHttpDataSourceFactory(userAgent)
        // A progressive source reads one plain media file through the HTTP data source, whose
        // requests carry the user agent built above.
        val mediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
        val mediaSource = mediaSourceFactory
            .createMediaSource(Uri.parse(path))

        // Preparing starts loading, and because initPlayer set playWhenReady to true, playback
        // starts on its own once enough data has been buffered.
        player.prepare(mediaSource)
    }

    private fun initPlayer() {
        val context = this.context!!

        player = SimpleExoPlayer.Builder(context)
            .build()

        player.setPlayWhenReady(true)
        player.addListener(object : Player.EventListener {
            // The spinner is shown while buffering and hidden when ready; other states, such as
            // idle or ended, leave it as it was.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                super.onPlayerStateChanged(playWhenReady, playbackState)
                // buffering
                if (playbackState == Player.STATE_BUFFERING) {
                    requireView().findViewById<ProgressBar>(R.id.fragment_media_loader).apply {
                        visibility = View.VISIBLE
                    }
                }

                // ready
                if (playbackState == Player.STATE_READY) {
                    requireView().findViewById<ProgressBar>(R.id.fragment_media_loader).apply {
                        visibility = View.GONE
                    }
                }
            }

            // A failure is logged and shown to the user as a generic message in a snackbar
            // anchored to the activity's content view; the player itself is not reset.
            override fun onPlayerError(error: ExoPlaybackException) {
                super.onPlayerError(error)
                Timber.e("Playback error : ${error.message}")
                SnackbarHelper
                    .make(activity?.findViewById<ViewGroup>(android.R.id.content)!!, 3, getString(R.string.generic_error))
                    .show()
            }
        })

        player.addVideoListener(object : VideoListener {
            // This also hides the spinner as soon as the first video frame is drawn, separately
            // from the state callback.
            override fun onRenderedFirstFrame() {
                super.onRenderedFirstFrame()
                requireView().findViewById<ProgressBar>(R.id.fragment_media_loader).apply {
                    visibility = View.GONE
                }
            }
        })

        requireView().findViewById<ImageButton>(R.id.fullscreen).apply {
            setOnClickListener {
                // Each tap requests the other orientation, swaps the icon to match and then flips
                // the flag, so the icon always shows the action the next tap will take.
                if (fullscreen) {
                    activity?.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
                    requireView().findViewById<ImageButton>(R.id.fullscreen).apply {
                        setImageDrawable(AppCompatResources.getDrawable(this@MediaPreviewFragment.context!!, R.drawable.ic_fullscreen))
                    }
                    fullscreen = false
                } else {
                    activity?.requestedOrientation = SCREEN_ORIENTATION_LANDSCAPE
                    requireView().findViewById<ImageButton>(R.id.fullscreen).apply {
                        setImageDrawable(AppCompatResources.getDrawable(this@MediaPreviewFragment.context!!, R.drawable.ic_no_fullscreen))
                    }
                    fullscreen = true
                }
            }
        }

        requireView().findViewById<PlayerView>(R.id.fragment_media_player)
            .apply {
                // Binding the player to the view supplies the drawing surface and the built-in
                // playback controls.
                setPlayer(this@MediaPreviewFragment.player)
            }
    }

    private fun restoreSystemUi() {
        // Portrait is forced here whatever the orientation was before, and clearing the flags
        // undoes the value that setupControls set.
        activity?.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        activity?.window?.decorView?.systemUiVisibility = 0 // show the system bars again
    }

    private fun setupControls() {
        activity?.window?.decorView?.systemUiVisibility = 4102 // immersive sticky, fullscreen, hidden navigation
        requireView().findViewById<PlayerView>(R.id.fragment_media_player)
            .setControllerVisibilityListener(object : PlayerControlView.VisibilityListener {
                // The controller's visibility value is passed straight to the custom app bar, so
                // the title and close button appear and hide together with the playback controls.
                override fun onVisibilityChange(visibility: Int) {
                    requireView().findViewById<AppBarLayout>(R.id.media_appbar_layout).apply {
                        setVisibility(visibility)
                    }
                }
            })
    }

    private fun setupTitleBar() {
        requireView().findViewById<ImageView>(R.id.video_view_close).apply {
            setOnClickListener {
                // The close icon takes the same path as the system back button.
                activity?.onBackPressed()
            }
        }

        requireView().findViewById<TextView>(R.id.media_title).apply {
            text = name
        }
    }

    override fun onDestroyView() {
        restoreSystemUi()

        (activity as ServerActivity?)?.setAppBarVisible(true)

        // The guard avoids an UninitializedPropertyAccessException when initPlayer never assigned
        // the player; releasing it frees the decoders and the network connection.
        if (this::player.isInitialized)
            player.release()

        super.onDestroyView()
    }

}
