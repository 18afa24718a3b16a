/*
 * A full-screen player screen that plays the video whose URL arrives in the YOUTUBE extra,
 * starting at START_SECONDS, and returns the last reported position to the caller. onCreate sets
 * immersive system UI flags and attaches a listener that loads the video once the player is ready
 * and records each reported second. It then registers itself as the full-screen listener and
 * enters full screen. Leaving full screen finishes the activity, and finish packs currentSeconds
 * into the result.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.detail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import java.lang.ref.WeakReference
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.util.Utils

class YoutubeActivity : AppCompatActivity(), YouTubePlayerFullScreenListener {

    private var mPlayer: WeakReference<YouTubePlayer>? = null
    private var currentSeconds: Float = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        val decorView = window.decorView
        // Together these flags hide the status and navigation bars and lay content out beneath
        // them. The sticky mode lets the bars reappear briefly on a swipe.
        val uiOptions = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
        decorView.systemUiVisibility = uiOptions
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtube)

        val youtubeUrl = intent.getStringExtra(YOUTUBE)
        // With no URL, no listener is attached and nothing plays, yet finish still returns 0
        // seconds.
        if (youtubeUrl != null) {
            val startSeconds = intent.getFloatExtra(START_SECONDS, 0f)
            findViewById<YouTubePlayerView>(R.id.playerView).addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
                override fun onReady(youTubePlayer: YouTubePlayer) {
                    val youTubeID = Utils.getYoutubeID(youtubeUrl)

                    youTubeID?.let {
                        mPlayer =
                            WeakReference(youTubePlayer)
                        // Unlike the pager's cueVideo, this starts playback, resuming at
                        // startSeconds. If no ID can be extracted, nothing plays.
                        youTubePlayer.loadVideo(it, startSeconds)
                    }
                }

                override fun onCurrentSecond(
                    youTubePlayer: YouTubePlayer,
                    second: Float
                ) {
                    super.onCurrentSecond(youTubePlayer, second)
                    currentSeconds = second
                }

            })

            findViewById<YouTubePlayerView>(R.id.playerView).addFullScreenListener(this)
            findViewById<YouTubePlayerView>(R.id.playerView).enterFullScreen()
        }
    }

    override fun onYouTubePlayerEnterFullScreen() {}

    /**
     * Exiting full screen closes the screen, so it exists only in full-screen form.
     */
    override fun onYouTubePlayerExitFullScreen() {
        finish()
    }

    override fun onDestroy() {
        // Releases the player's resources before the activity is torn down.
        findViewById<YouTubePlayerView>(R.id.playerView).release()
        super.onDestroy()
    }

    // Hands the playback position back to the caller
    override fun finish() {
        val data = Intent()
        data.putExtra(START_SECONDS, currentSeconds)
        // Every call to finish reports RESULT_OK. For example, exiting at 42.5 seconds returns
        // START_SECONDS = 42.5, which the caller can use to resume playback.
        this.setResult(Activity.RESULT_OK, data);
        super.finish()
    }

    companion object {
        const val YOUTUBE = "YOUTUBE"
        const val START_SECONDS = "START_SECONDS"
    }
}
