package net.fenvidor.c4p.ui.activity.fundraisers.detail

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.SupportLoginActivity
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.FundraiserCampaignManagerResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserCommentsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserDonorsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserLogsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserParticipantsResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserCampaignManager
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CampaignManagerAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CampaignManagerListener
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CircleImageDonorHorizontalAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CircleImageParticipantHorizontalAdapter

class FundraiserDetailActivity : SupportLoginActivity(), SwipeRefreshLayout.OnRefreshListener,
    YouTubePlayerFullScreenListener {

    companion object {

        /**
         * Shared across all instances of this screen. It must be assigned before any method here
         * reads it, or the first read throws.
         */
        lateinit var fundraiser: Fundraiser

        var fromMyFundraiser: Boolean = false

        /**
         * Companion fields outlive each activity instance and keep their values until overwritten.
         */
        var lastFundraiserDetail: Fundraiser? = null

        var nextAction: Action? = null

        /**
         * Starts with one null entry, so it is never empty at first.
         */
        var myFundraiserImages: List<String?> = mutableListOf(null)

        var listImageComment = hashMapOf<String, String?>()

        var listImageLog = hashMapOf<String, String?>()

        var listImageDonor = hashMapOf<String, String?>()

        var listImageParticipant = hashMapOf<String, String?>()

        var listImageCampaignmanager = hashMapOf<String, String?>()

        var dataCampaignmanagers: FundraiserCampaignManagerResponse? = null

        var dataComments: FundraiserCommentsResponse? = null

        var dataDonors: FundraiserDonorsResponse? = null

        var dataLogs: FundraiserLogsResponse? = null

        var dataParcitipants: FundraiserParticipantsResponse? = null
    }

    fun initAdapterCampaignManager() {
        mAdapterCampaignManager = CampaignManagerAdapter(HashMap<String, String>(), null,
            object : CampaignManagerListener {}, false, null)

        val rvManager = findViewById<RecyclerView>(R.id.rvManager)
        rvManager.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )
        rvManager.itemAnimator = DefaultItemAnimator()
        rvManager.adapter = mAdapterCampaignManager

    }

    fun initAdapterDonor() {
        mAdapterDonors = CircleImageDonorHorizontalAdapter(this)
        with(findViewById<RecyclerView>(R.id.recyclerViewDonors)) {
            layoutManager = LinearLayoutManager(
                this@FundraiserDetailActivity,
                LinearLayoutManager.HORIZONTAL,
                false
            )
            // The `!!` holds because the adapter was assigned just above.
            addItemDecoration(mAdapterDonors!!.itemDecoration)
            adapter = mAdapterDonors
        }
    }

    fun initAdapterParticipant() {
        mAdapterParticipants = CircleImageParticipantHorizontalAdapter(this)
        with(findViewById<RecyclerView>(R.id.recyclerViewParticipants)) {
            layoutManager = LinearLayoutManager(
                this@FundraiserDetailActivity,
                LinearLayoutManager.HORIZONTAL,
                false
            )
            addItemDecoration(mAdapterParticipants!!.itemDecoration)
            adapter = mAdapterParticipants
        }
    }

    private fun isOwner(): Boolean {
        return fundraiser.manager?.id == GlobalStorage.profile?.id
    }

    /**
     * Shows the add-manager row on the first matching id and stops there. It never hides that row,
     * and it returns false for an empty list or when no profile is stored.
     */
    fun isManager(items: List<FundraiserCampaignManager>): Boolean {

        for (item: FundraiserCampaignManager in items) {
            if (GlobalStorage.profile != null
                && item.id == GlobalStorage.profile!!.id
            ) {
                findViewById<LinearLayout>(R.id.lnAddManager).visibility = View.VISIBLE
                return true
            }
        }

        return false
    }

    /**
     * Every list request asks for page 1, so this reloads from the start.
     */
    fun getAPISecondData() {
        getMViewModel().getFundraiserCampaignManagers(fundraiser, 1)
        getMViewModel().getFundraiserComments(fundraiser, 1)
        getMViewModel().getFundraiserLogs(fundraiser, 1)
        getMViewModel().getFundraiserDonors(fundraiser, 1, "last_donated_time", "desc")
        // `enabled` is passed as is, so it may be null when it has not been set.
        getMViewModel().getFundraiserParticipants(fundraiser, 1, "createdAt", "desc", enabled)
        getMViewModel().getFundraiserDonation(fundraiser, 1, "createdAt", "desc", "SUCCEEDED")
    }

    fun updateButtonReport() {
        // The activity's intent is non-null here, so the `!!` below holds. Without the extra, the
        // report row shows.
        val isCreated = intent?.getBooleanExtra("FundraiserCreated", false)
        findViewById<LinearLayout>(R.id.lnReport).visibility = if (isCreated!!) View.GONE else View.VISIBLE
        // The status must equal "COMPLETED" exactly. Any other value hides the ended label.
        if (fundraiser.status == "COMPLETED") {
            findViewById<TextView>(R.id.tvEnded).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvEnded).visibility = View.GONE
        }

    }

    enum class Action {
        VIEW_UPDATES, VIEW_COMMENTS, VIEW_DONATIONS, VIEW_PARTICIPANTS
    }

    private var enabled: Boolean? = null

    private var isManager: Boolean = false

    private lateinit var mViewModelLazy: Lazy<FundraiserDetailViewModel>

    private var mAdapterDonors: CircleImageDonorHorizontalAdapter? = null

    private var mAdapterParticipants: CircleImageParticipantHorizontalAdapter? = null

    private var mAdapterCampaignManager: CampaignManagerAdapter? = null

    lateinit var fundraiserVpAdapter: FundraiserViewPagerAdapter

    private fun goToWebsite(url: String?) {
        // A null url does nothing.
        if (url != null) {
            val myIntent = Intent(Intent.ACTION_VIEW)
            myIntent.data = Uri.parse(url)
            startActivity(myIntent)
        }
    }

    internal fun getMViewModel(): FundraiserDetailViewModel {
        // The first call creates the view model. `mViewModelLazy` must be set before this is
        // called.
        return mViewModelLazy.value
    }

    override fun onYouTubePlayerExitFullScreen() {
    }

    /**
     * Leaves full screen, then moves the player to the position returned in the result
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Request code 0 is the only result handled. All other codes just pass through to
            // super.
            0 -> {
                fundraiserVpAdapter.mYouTubePlayerView?.get()?.exitFullScreen()
                var playAt = 0f
                if (data != null) {
                    // With no result data, playback restarts at 0 seconds.
                    playAt = data.getFloatExtra("START_SECONDS", 0f)
                }
                // Each player call is skipped if the reference yields null. Calling play() then
                // pause() leaves the player paused at `playAt`.
                fundraiserVpAdapter.mPlayer?.get()?.seekTo(playAt)
                fundraiserVpAdapter.mPlayer?.get()?.play()
                fundraiserVpAdapter.mPlayer?.get()?.pause()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        //reset the video
        fundraiserVpAdapter.resetVideo()
    }
}
