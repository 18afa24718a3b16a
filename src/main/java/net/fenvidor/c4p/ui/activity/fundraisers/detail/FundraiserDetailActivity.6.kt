package net.fenvidor.c4p.ui.activity.fundraisers.detail

import android.content.Intent
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.SupportLoginActivity
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.extension.changeStatusBarColorRed
import net.fenvidor.c4p.common.extension.changeStatusBarColorWhite
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser

class FundraiserDetailActivity : SupportLoginActivity(), SwipeRefreshLayout.OnRefreshListener,
    YouTubePlayerFullScreenListener {
    /**
     * These are shared by every instance of this activity. fundraiser must be assigned before any
     * method here reads it, or Kotlin throws UninitializedPropertyAccessException.
     */
    companion object {
        private var fromMyFundraiser = false
        lateinit var fundraiser: Fundraiser
    }

    lateinit var fundraiserVpAdapter: FundraiserViewPagerAdapter
    /**
     * Null means the join state is not yet known, and the button logic treats that differently
     * from false.
     */
    private var isJoined: Boolean? = null
    private var isViewingYoutube = false

    // Switches the header and sections between the owner's edit view and the public view.
    private fun checkEditMode() {
        if (fromMyFundraiser) {
            findViewById<ImageView>(R.id.ivBack).visibility = View.GONE
            findViewById<ImageView>(R.id.ivBack2).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivMenu).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlTop).setBackgroundColor(resources.getColor(R.color.colorRed1))
            findViewById<ImageView>(R.id.ivFavorite).visibility = View.GONE
            findViewById<TextView>(R.id.tvEdit).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvMyFundraiserTitle).text = fundraiser.name
            changeStatusBarColorRed()
            findViewById<ConstraintLayout>(R.id.ivLayoutPager).visibility = View.GONE
            findViewById<LinearLayout>(R.id.lnStatus).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.lnWriteUpdate).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.ivBack).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivBack2).visibility = View.GONE
            findViewById<ImageView>(R.id.ivMenu).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlTop).setBackgroundColor(resources.getColor(R.color.white))
            findViewById<ImageView>(R.id.ivFavorite).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvEdit).visibility = View.GONE
            findViewById<TextView>(R.id.tvMyFundraiserTitle).text = ""
            changeStatusBarColorWhite()
            findViewById<ConstraintLayout>(R.id.ivLayoutPager).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.lnStatus).visibility = View.GONE
            findViewById<LinearLayout>(R.id.lnWriteUpdate).visibility = View.GONE
        }
    }

    private fun initViewPagerAdapter() {
        fundraiserVpAdapter = FundraiserViewPagerAdapter(this)
        findViewById<ViewPager>(R.id.viewPagerDetailImage).adapter = fundraiserVpAdapter
        // Any touch event on the pager updates pull-to-refresh: it is disabled on ACTION_DOWN and
        // ACTION_UP and re-enabled on any other action, such as a move. Returning false leaves the
        // event for the pager to handle, so swiping between images still works.
        findViewById<ViewPager>(R.id.viewPagerDetailImage).setOnTouchListener(View.OnTouchListener { _, event ->
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutDetails).isEnabled =
                !(event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_DOWN)
            false
        })
    }

    fun initRecyclerView() {
        initAdapterParticipant()
        initAdapterDonor()
        initAdapterCampaignManager()
    }

    fun report() {
        DialogUtil.showDialogTwoOptionReport(
            this,
            ReportClickListener(this)
        )
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * The video is reset before the data reloads.
     */
    override fun onRefresh() {
        fundraiserVpAdapter.resetVideo()
        getAPIFirstData(false)
    }

    /**
     * The buttons are updated first because checkHideBottom decides from their current visibility.
     */
    fun updateButtons() {
        updateJoinButton()
        updateDonateButton()
        updateButtonReport()
        checkHideBottom()
    }

    // Shows a bottom bar only when at least one of its buttons is visible.
    private fun checkHideBottom() {
        // Both bars start hidden so that only the one matching the current mode can become
        // visible.
        findViewById<RelativeLayout>(R.id.rlBottom).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlBottomFromCreated).visibility = View.GONE
        if (fromMyFundraiser) {
            if (findViewById<LinearLayout>(R.id.lnComplete).visibility == View.GONE &&
                findViewById<LinearLayout>(R.id.lnSubmitForApproval).visibility == View.GONE &&
                findViewById<LinearLayout>(R.id.lnPublish).visibility == View.GONE
            ) {
                findViewById<RelativeLayout>(R.id.rlBottomFromCreated).visibility = View.GONE
            } else findViewById<RelativeLayout>(R.id.rlBottomFromCreated).visibility = View.VISIBLE
        } else {
            if (findViewById<LinearLayout>(R.id.lnJoin).visibility == View.GONE &&
                findViewById<LinearLayout>(R.id.lnDonate).visibility == View.GONE
            ) {
                findViewById<RelativeLayout>(R.id.rlBottom).visibility = View.GONE
            } else findViewById<RelativeLayout>(R.id.rlBottom).visibility = View.VISIBLE
        }

        // The outer container rlBot is shown only when either bottom bar is visible.
        if (findViewById<RelativeLayout>(R.id.rlBottom).visibility == View.GONE &&
            findViewById<RelativeLayout>(R.id.rlBottomFromCreated).visibility == View.GONE
        ) {
            findViewById<RelativeLayout>(R.id.rlBot).visibility = View.GONE
        } else findViewById<RelativeLayout>(R.id.rlBot).visibility = View.VISIBLE
    }

    private fun updateDonateButton() {
        // If a profile exists but isJoined is still null, neither branch runs and the donate
        // button keeps its previous visibility.
        when {
            GlobalStorage.profile == null -> {
                if (fundraiser.status == "COMPLETED" || fundraiser.status == "DISABLED") {
                    findViewById<LinearLayout>(R.id.lnDonate).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.lnDonate).visibility = View.VISIBLE
                }
            }
            isJoined != null -> {
                // Signed-in users also need a Stripe-connected fundraiser to donate, and a null
                // flag counts as not connected.
                if (fundraiser.status == "COMPLETED" || fundraiser.status == "DISABLED" || fundraiser.isStripeConnected != true) {
                    findViewById<LinearLayout>(R.id.lnDonate).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.lnDonate).visibility = View.VISIBLE
                }
            }
        }
    }

    private fun updateJoinButton() {
        // Join is shown only for LIVE fundraisers. A signed-in user whose join state is still
        // unknown gets it hidden.
        when {
            GlobalStorage.profile == null -> {
                if (fundraiser.status != "LIVE") {
                    findViewById<LinearLayout>(R.id.lnJoin).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.lnJoin).visibility = View.VISIBLE
                }
            }
            isJoined != null -> {
                if (fundraiser.status != "LIVE") {
                    findViewById<LinearLayout>(R.id.lnJoin).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.lnJoin).visibility = View.VISIBLE
                    // An already joined user sees the join button turned into a share button.
                    if (isJoined == true) setJoinAsShare(true)
                }
            }
            else -> {
                findViewById<LinearLayout>(R.id.lnJoin).visibility = View.GONE
            }
        }
    }

    /**
     * Any status not listed falls back to a neutral default colour.
     */
    fun getColor(status: String): Int {
        return when (status) {
            "LIVE" -> Color.parseColor("#54E1B7")
            "PENDING" -> Color.parseColor("#FBB605")
            "REJECTED" -> Color.parseColor("#F44141")
            "DRAFT" -> Color.parseColor("#CACACA")
            "COMING" -> Color.parseColor("#FBB605")
            "EXPIRED" -> Color.parseColor("#F44141")
            "COMPLETED" -> Color.parseColor("#19B2CD")
            "DISABLED" -> Color.parseColor("#F44141")
            else -> Color.parseColor("#333333")
        }
    }

    /**
     * Only PENDING is renamed for display, and every other status is shown as received.
     */
    fun getStatusName(name: String): String {
        return when (name) {
            "PENDING" -> "PENDING APPROVAL"
            else -> name
        }
    }

    override fun onYouTubePlayerEnterFullScreen() {
        val currentSeconds: Float = fundraiserVpAdapter.currentSeconds
        val intent = Intent(this, YoutubeActivity::class.java)
        // Only the first YouTube entry is passed, and the extra is null when the list is absent or
        // empty.
        intent.putExtra("YOUTUBE", fundraiser.youtube?.firstOrNull())
        // Passing the current playback position lets the full-screen player continue from the same
        // second.
        intent.putExtra("START_SECONDS", currentSeconds)
        startActivityForResult(intent, 0)
        // The inline player is paused so that the two players do not play at the same time.
        fundraiserVpAdapter.mPlayer?.get()?.pause()
        isViewingYoutube = true
    }
}
