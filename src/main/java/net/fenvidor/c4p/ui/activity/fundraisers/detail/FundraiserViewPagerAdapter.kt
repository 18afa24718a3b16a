/*
 * Supplies a ViewPager with one page per image, followed by an optional YouTube video page.
 * setData replaces the image list and the URL, and setImageBusiness adds a logo that appears only
 * on the first image page. The video page view is inflated once and kept in mPlayerView, so the
 * same player is reused each time the page comes back; resetVideo releases it. The player listener
 * keeps currentSeconds up to date. Because getItemPosition returns POSITION_NONE, every
 * notifyDataSetChanged rebuilds all pages.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.detail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import de.hdodenhof.circleimageview.CircleImageView
import java.lang.ref.WeakReference
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.util.Utils

class FundraiserViewPagerAdapter(
    private val context: Context
) : PagerAdapter() {

    var youtubeUrl: String? = null

    var images: MutableList<String> = mutableListOf()
    /**
     * Keeps its last non-blank value, since setImageBusiness ignores null or blank input.
     */
    private var imageBusiness: String = ""

    // The video page, when there is one, comes after all images
    override fun getCount(): Int {
        return images.size + if (youtubeUrl.isNullOrEmpty()) 0 else 1
    }

    /**
     * Attached only when the video view is first inflated, so it must be set before that happens
     * to take effect.
     */
    var fullScreenListener: YouTubePlayerFullScreenListener? = null

    /**
     * Releases the player and drops the cached view, so the next instantiateItem for the video
     * page inflates a new one.
     */
    fun resetVideo() {
        mPlayerView?.findViewById<YouTubePlayerView>(R.id.playerView)?.release()
        mPlayerView = null
    }

    /**
     * Weak references do not stop the player or its view from being garbage collected once the
     * page view is gone.
     */
    var mPlayer: WeakReference<YouTubePlayer>? = null
    var mYouTubePlayerView: WeakReference<YouTubePlayerView?>? = null
    var mPlayerView: View? = null
    /**
     * The last position reported by onCurrentSecond, in seconds.
     */
    var currentSeconds: Float = 0f

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // For example, three images plus a URL give a count of 4, so position 3 is the video page.
        // Without a URL, every position is an image.
        if (!youtubeUrl.isNullOrEmpty() && position == count - 1) {
            // Reuses the cached view, so listeners are added only once per inflation.
            if (mPlayerView == null) {
                mPlayerView =
                    LayoutInflater.from(context).inflate(R.layout.layout_viewpager_video, container, false)
                mPlayerView?.findViewById<YouTubePlayerView>(R.id.playerView)
                    ?.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
                        override fun onReady(youTubePlayer: YouTubePlayer) {
                            // The URL is read when the player becomes ready. If getYoutubeID
                            // returns null, nothing is cued and mPlayer stays unset.
                            val youTubeID = Utils.getYoutubeID(youtubeUrl!!)

                            youTubeID?.let {
                                mPlayer = WeakReference(youTubePlayer)
                                // Cues the video at second 0 without loading it for playback.
                                youTubePlayer.cueVideo(it, 0f)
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
                if (fullScreenListener != null) {
                    mPlayerView?.findViewById<YouTubePlayerView>(R.id.playerView)?.addFullScreenListener(
                        fullScreenListener!!
                    )
                }
            }
            // Refreshed on every instantiation so that the weak reference follows the cached
            // view's player.
            mYouTubePlayerView =
                WeakReference(mPlayerView!!.findViewById<YouTubePlayerView>(R.id.playerView))
            // The same cached view is added back each time; destroyItem removes it when the page
            // goes away.
            container.addView(mPlayerView)
            return mPlayerView!!
        } else {

            val view =
                LayoutInflater.from(context).inflate(R.layout.layout_viewpager_image, container, false)
            container.addView(view)

            Glide.with(context)
                .load(images[position])
                .centerCrop()
                .custom()
                .into(view.findViewById<ImageView>(R.id.image))

            // The business card shows only on the first page and only when a logo is set. Every
            // other case hides it explicitly.
            if (position == 0) {
                if (imageBusiness.isNotBlank()) {
                    view.findViewById<CardView>(R.id.cvBusiness).visibility = View.VISIBLE
                    Glide.with(view.findViewById<CircleImageView>(R.id.ivBusiness))
                        .load(imageBusiness)
                        .custom()
                        .into(view.findViewById<CircleImageView>(R.id.ivBusiness))
                } else {
                    view.findViewById<CardView>(R.id.cvBusiness).visibility = View.GONE
                }
            } else {
                view.findViewById<CardView>(R.id.cvBusiness).visibility = View.GONE
            }

            return view
        }
    }

    /**
     * Clears and refills the existing list rather than replacing it, then rebuilds all pages.
     */
    fun setData(youtubeUrl: String?, data: List<String>) {
        images.clear()
        images.addAll(data)

        this.youtubeUrl = youtubeUrl

        notifyDataSetChanged()
    }

    fun setImageBusiness(imageBusiness: String?) {
        if (!imageBusiness.isNullOrBlank()) {
            this.imageBusiness = imageBusiness
        }

        notifyDataSetChanged()
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    /**
     * POSITION_NONE makes the ViewPager destroy and recreate every page on notifyDataSetChanged,
     * so new images, URLs and logos always show.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

}
