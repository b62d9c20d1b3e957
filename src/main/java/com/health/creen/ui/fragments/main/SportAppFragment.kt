/*
 * Checks whether the user is paid, then shows the channel with an embedded video player and a list
 * of rows from a string array. onViewCreated ties the player to the view lifecycle and starts the
 * presenter's IsPaid chain, and the presenter calls onSuccess with a Channel once getChannel
 * succeeds. onSuccess fills in the channel title, switches to the channel panel when a channel url
 * is stored, and queues the video for when the player is ready. onResume installs a back-key
 * handler that leaves full screen before leaving the screen.
 */
package com.health.creen.ui.fragments.main

import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.LayoutInflater
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.health.creen.BaseFragment
import com.health.creen.MainRequest
import com.health.creen.R
import com.health.creen.ui.models.Channel
import com.health.creen.utils.AppPreferenceManager
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class SportAppFragment : BaseFragment(),
    YouTubePlayerFullScreenListener {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_sportapp, container, false)
    }

    /**
     * Created in onViewCreated; the cast there throws if this fragment is not a MainRequest.
     */
    private lateinit var presenter: MainPresenter
    /**
     * Assigned only in onSuccess; being lateinit, reading it earlier throws.
     */
    private lateinit var appPref: AppPreferenceManager

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The player view observes this view's lifecycle, so it follows the fragment's start and
        // stop and is released with the view.
        viewLifecycleOwner.lifecycle.addObserver(requireView().findViewById<YouTubePlayerView>(R.id.youTubePlayerView))
        presenter = MainPresenter(this as MainRequest)
        presenter.IsPaid()
    }


    /**
     * In this fragment only getChannel's success reaches here, so obj is expected to be a Channel;
     * the cast below throws otherwise.
     */
    override fun onSuccess(obj: Any?) {
        super.onSuccess(obj)
        // The answer can come after the user left the screen and its view is gone.
        view ?: return

        requireView().findViewById<ImageView>(R.id.welcomeImg).visibility = View.VISIBLE
        appPref = AppPreferenceManager.getInstance(context)
        val channel: Channel = obj as Channel
        requireView().findViewById<TextView>(R.id.channelName).text = channel.title
        // The check reads the stored preference, not channel.url. Without a stored url, the panels
        // keep their layout visibility and no player listener is added, but the title and rows are
        // still filled in.
        if (!appPref.channel.isNullOrEmpty()) {

            requireView().findViewById<LinearLayout>(R.id.channelView).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.offlineView).visibility = View.GONE

            requireView().findViewById<YouTubePlayerView>(R.id.youTubePlayerView).addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
                override fun onReady(youTubePlayer: YouTubePlayer) {
                    // The load is posted to run 10 ms later on the calling thread's looper,
                    // instead of running directly inside onReady.
                    Handler().postDelayed({
                        // the video id is the url's "v" parameter ("watch?v=abc&t=5" gives
                        // "abc"), or the last path segment of a short link ("youtu.be/abc")
                        val videoId = Uri.parse(channel.url).let { it.getQueryParameter("v") ?: it.lastPathSegment }
                        // loadVideo starts playback from 0 seconds, and the immediate pause leaves
                        // the video stopped at its start.
                        youTubePlayer.loadVideo(videoId, 0F)
                        youTubePlayer.pause()
                    },10)

                }
            })
            requireView().findViewById<YouTubePlayerView>(R.id.youTubePlayerView).addFullScreenListener(this)
        }
        // Rows are added after the channel check on every call, whatever that check found.
        for (current in resources.getStringArray(R.array.sportAppArray)) {
            // Inflated without a parent, so the XML layout params of the row's root are not
            // applied; addView gives the row default ones.
            val row = layoutInflater.inflate(R.layout.row_advantages_item, null)
            row.findViewById<TextView>(R.id.advntgsTv).text = current
            row.findViewById<TextView>(R.id.advntgsTv).setTextColor(Color.RED)
            requireView().findViewById<LinearLayout>(R.id.advntgsContainer).addView(row)
            row.setOnClickListener { }
        }
    }

    override fun onResume() {
        super.onResume()
        view ?: return
        // The root view must be focusable and hold focus to receive the key events handled below,
        // so this is set again on every resume.
        requireView().isFocusableInTouchMode = true
        requireView().requestFocus()
        requireView().setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Only key release is handled, so each press acts once; down events return false
                // and pass on.
                return if (event!!.action == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Back first leaves full screen and only otherwise goes back through the
                        // activity; in both cases the event is consumed.
                        if (requireView().findViewById<YouTubePlayerView>(R.id.youTubePlayerView).isFullScreen()) {
                            requireView().findViewById<YouTubePlayerView>(R.id.youTubePlayerView).exitFullScreen()
                        } else {
                            activity!!.onBackPressed()
                        }
                        return true
                    }
                    false
                } else false
            }
        })
    }

    /**
     * Both full-screen callbacks are required by the listener interface and do nothing; onKey asks
     * the player view for its full-screen state instead.
     */
    override fun onYouTubePlayerEnterFullScreen() {

    }

    override fun onYouTubePlayerExitFullScreen() {

    }
}
