package net.fenvidor.c4p.ui.activity.fundraisers.detail

import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.FacebookSdk
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import kotlinx.android.synthetic.main.fundraiser_detail_activity.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.SupportLoginActivity
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.remote.model.response.FundraiserCampaignManagerResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserCommentsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserDonorsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserLogsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserParticipantsResponse
import net.fenvidor.c4p.data.remote.model.response.Setting
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CampaignManagerAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CircleImageDonorHorizontalAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CircleImageParticipantHorizontalAdapter
import org.koin.androidx.viewmodel.ext.android.viewModel

class FundraiserDetailActivity : SupportLoginActivity(), SwipeRefreshLayout.OnRefreshListener,
    YouTubePlayerFullScreenListener {

    companion object {
        /**
         * Everything in this companion object is shared by all instances and outlives each
         * activity, so a second detail screen sees and overwrites the first one's state.
         */
        const val FORCE_UPDATE_PARAM = "force_update"
        private var fromMyFundraiser: Boolean = false
        private var lastFundraiserDetail: Fundraiser? = null
        /**
         * Must be assigned before this activity starts: onResume and the join/report setters read
         * it, and reading it unset throws UninitializedPropertyAccessException.
         */
        lateinit var fundraiser: Fundraiser
        private var dataComments: FundraiserCommentsResponse? = null
        private var dataLogs: FundraiserLogsResponse? = null
        private var dataDonors: FundraiserDonorsResponse? = null
        private var dataParcitipants: FundraiserParticipantsResponse? = null
        private var dataCampaignmanagers: FundraiserCampaignManagerResponse? = null
        /**
         * Starts with one null entry rather than empty.
         */
        private var myFundraiserImages: MutableList<String?> = mutableListOf(null)
        private var nextAction: Action? = null
        private var listImageComment = HashMap<String, String>()
        private var listImageLog = HashMap<String, String>()
        private var listImageDonor = HashMap<String, String>()
        private var listImageParticipant = HashMap<String, String>()
        private var listImageCampaignmanager = HashMap<String, String>()
    }

    enum class Action {
        VIEW_UPDATES, VIEW_COMMENTS, VIEW_DONATIONS, VIEW_PARTICIPANTS
    }
    var isEnable = false
    private var forceUpdate = false

    // Enabling the join button and relabelling it as "share"
    private var joinAsShare = false
        set(value) {
            // Any assignment, true or false, enables the button and relabels it.
            field = value
            lnJoin.isEnabled = true
            tvJoin.text = getString(R.string.share).toUpperCase()
        }

    // Remembers a positive join status for the current user
    private var isJoined: Boolean? = null
        set(value) {
            // Only true is persisted, and only with a loaded profile; false or null leaves any
            // saved status in place.
            field = value
            val id1 = GlobalStorage.profile?.id
            if (value == true && id1 != null) {
                UserPrefs.saveJoinedStatus(id1, fundraiser.id)
            }
        }

    // Remembers a positive report status for the current user
    private var isReported: Boolean? = null
        set(value) {
            field = value
            val id1 = GlobalStorage.profile?.id
            if (value == true && id1 != null) {
                UserPrefs.saveReportedStatus(id1, fundraiser.id)
            }
        }

    private var isViewingYoutube = false
    var isMark = false
    private lateinit var fundraiserVpAdapter: FundraiserViewPagerAdapter
    private var isReadMoreMissionStatement = false
    private var isReadMoreOurStory = false
    var enabled: Boolean? = null
    private var mAdapterDonors: CircleImageDonorHorizontalAdapter? = null
    private var mAdapterParticipants: CircleImageParticipantHorizontalAdapter? = null
    private var mAdapterCampaignManager: CampaignManagerAdapter? = null

    private val mViewModel: FundraiserDetailViewModel by viewModel()
    private var isManager = true
    var settings: List<Setting> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set the layout before any synthetic view access such as swipeRefreshLayoutDetails.
        setContentView(R.layout.fundraiser_detail_activity)
        FacebookSdk.sdkInitialize(this)
        // init refresh layout
        swipeRefreshLayoutDetails.setOnRefreshListener(this)
        forceUpdate = intent.getBooleanExtra(FORCE_UPDATE_PARAM, false)
        fromMyFundraiser = intent.getBooleanExtra("FundraiserCreated", false)
        bindViewModel()
        initRecyclerView()

        initViewPagerAdapter()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so click handlers are set again each time the activity returns to
        // view.
        initEventClick()
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the YouTube player skips the Stripe check and the reload, once.
        if (isViewingYoutube) {
            isViewingYoutube = false
            return
        }
        checkStripeConnect()
        // The flag is one-shot: only the first resume after a forced start passes false.
        if (forceUpdate) {
            getAPIFirstData(false)
            forceUpdate = false
        } else {
            getAPIFirstData(true)
        }

    }

    internal fun checkStripeConnect() {
        // A null flag counts as not connected.
        val strStripeConnected = fundraiser.isStripeConnected == true
        if (strStripeConnected) {
            lnSubmitForApproval.alpha = 1.0f
            lnSubmitForApproval.isClickable = true
            lnSubmitForApproval.isFocusable = true
            lnPublish.alpha = 1.0f
            lnPublish.isClickable = true
            lnPublish.isFocusable = true
        } else {
            // Submit and publish stay visible but dimmed and unclickable until Stripe is
            // connected.
            lnSubmitForApproval.alpha = 0.3f
            lnSubmitForApproval.isClickable = false
            lnSubmitForApproval.isFocusable = false
            lnPublish.alpha = 0.3f
            lnPublish.isClickable = false
            lnPublish.isFocusable = false
        }
    }
}
