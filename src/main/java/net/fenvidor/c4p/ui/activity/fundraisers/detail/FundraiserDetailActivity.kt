/*
 * Drives the detail screen for one fundraiser, whose model lives in the shared companion field
 * fundraiser and must be set before the activity resumes. onCreate reads the intent extras,
 * subscribes to the view model's LiveData and Rx streams once, and builds the pager and list
 * adapters. Each onResume (or pull-to-refresh) calls getAPIFirstData, which clears cached section
 * data and requests detail, favorite, report and join status. Each stream emission then fills one
 * section, and the image-map streams look up photos in the list response cached just before them.
 * updateButtons recomputes the bottom bar from status, login state and isJoined, while
 * fromMyFundraiser switches the header to the owner's edit view.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.detail

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.afollestad.viewpagerdots.DotsIndicator
import com.bumptech.glide.Glide
import com.facebook.FacebookSdk
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.functions.Consumer
import java.util.Date
import java.util.HashMap
import kotlinx.android.synthetic.main.activity_fundraiser_detail.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.SupportLoginActivity
import net.fenvidor.c4p.common.ShareAction
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.changeStatusBarColorRed
import net.fenvidor.c4p.common.extension.changeStatusBarColorWhite
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.common.views.readmore.ReadMoreView2
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.remote.model.request.FavoritesRequest
import net.fenvidor.c4p.data.remote.model.request.UpdateStatusRequest
import net.fenvidor.c4p.data.remote.model.response.FundraiserCampaignManagerResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserCommentsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserDonorsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserLogsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserParticipantsResponse
import net.fenvidor.c4p.data.remote.model.response.Setting
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserCampaignManager
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserCampaignManagerActivity
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserCommentActivity
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserDonorActivity
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserLogActivity
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserParticipantActivity
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserWriteCommentActivity
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserWriteLogActivity
import net.fenvidor.c4p.ui.activity.fundraisers.SearchCampaignManagerActivity
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CampaignManagerAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CircleImageDonorHorizontalAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.CircleImageParticipantHorizontalAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.donate.DonateActivity
import net.fenvidor.c4p.ui.createfundraiser.EditFundraiserActivity
import net.fenvidor.c4p.ui.createfundraiser.FundraiserEditFragment
import net.fenvidor.c4p.ui.fragment.favorites.fragments.FundraisersInFavoritesFragment
import net.fenvidor.c4p.ui.fragment.fundraisers.adapter.FundraisersType
import org.koin.androidx.viewmodel.ext.android.viewModel

class FundraiserDetailActivity : SupportLoginActivity(), SwipeRefreshLayout.OnRefreshListener,
    YouTubePlayerFullScreenListener {

    /**
     * Companion state is shared by every instance and outlives the activity. fundraiser is
     * lateinit and is read in onResume through checkStripeConnect before any code here assigns it,
     * so a caller must set it before starting this screen or the read throws.
     */
    companion object {
        /**
         * Intent extra that makes the first onResume call getAPIFirstData(false) instead of the
         * cached variant.
         */
        const val FORCE_UPDATE_PARAM = "force_update"
        /**
         * Set in onCreate from the "FundraiserCreated" extra; it selects the owner layout in
         * checkEditMode and initData and is copied into mViewModel.isEditMode.
         */
        var fromMyFundraiser: Boolean = false
        var lastFundraiserDetail: Fundraiser? = null
        lateinit var fundraiser: Fundraiser
        private var dataComments: FundraiserCommentsResponse? = null
        private var dataLogs: FundraiserLogsResponse? = null
        private var dataDonors: FundraiserDonorsResponse? = null
        private var dataParcitipants: FundraiserParticipantsResponse? = null
        var dataCampaignmanagers: FundraiserCampaignManagerResponse? = null
        /**
         * Starts as a one-element list holding null, and getAPIFirstData resets it to that. The
         * edit click replaces the contents with the pager's current images just before opening the
         * editor.
         */
        var myFundraiserImages: MutableList<String?> = mutableListOf(null)
        /**
         * One-shot request consumed by handleNextAction, which clicks the matching "read" link and
         * then clears it.
         */
        var nextAction: Action? = null
        /**
         * Image maps are keyed by photo id, as the lookups against created_by.photo.id below show.
         * getAPIFirstData replaces each with an empty map on every load.
         */
        private var listImageComment = HashMap<String, String>()
        private var listImageLog = HashMap<String, String>()
        private var listImageDonor = HashMap<String, String>()
        private var listImageParticipant = HashMap<String, String>()
        private var listImageCampaignmanager = HashMap<String, String>()
    }

    /**
     * Targets that handleNextAction can open automatically: the updates, comments, donors or
     * participants lists.
     */
    enum class Action {
        VIEW_UPDATES, VIEW_COMMENTS, VIEW_DONATIONS, VIEW_PARTICIPANTS
    }
    /**
     * Becomes true when the favorites check finds this fundraiser already marked. No code here
     * resets it, and it makes a later mark clear markedFundraisers first.
     */
    var isEnable = false
    /**
     * Holds the FORCE_UPDATE_PARAM extra until the first onResume uses it and sets it back to
     * false.
     */
    private var forceUpdate = false

    // Enabling the join button and relabelling it as "share"
    private var joinAsShare = false
        set(value) {
            field = value
            // The views change on every assignment whatever the value; updateJoinButton only ever
            // assigns true, and lnJoin's click handler reads the flag to open the share menu
            // instead of posting a join.
            lnJoin.isEnabled = true
            tvJoin.text = getString(R.string.share).toUpperCase()
        }

    // Remembers a positive join status for the current user
    private var isJoined: Boolean? = null
        set(value) {
            // Null means the join status has not arrived yet; updateJoinButton and
            // updateDonateButton leave or hide the buttons in that state. Only a true value with a
            // known profile id is persisted, which lets getAPIFirstData skip the network check
            // next time.
            field = value
            val id1 = GlobalStorage.profile?.id
            if (value == true && id1 != null) {
                UserPrefs.saveJoinedStatus(id1, fundraiser.id)
            }
        }

    // Remembers a positive report status for the current user
    private var isReported: Boolean? = null
        set(value) {
            // Persisting only true values means a reported fundraiser stays reported across
            // launches, while a false result is checked again on each load.
            field = value
            val id1 = GlobalStorage.profile?.id
            if (value == true && id1 != null) {
                UserPrefs.saveReportedStatus(id1, fundraiser.id)
            }
        }

    /**
     * Set when the video goes full screen in YoutubeActivity so the onResume after returning skips
     * the reload once and keeps the player state.
     */
    private var isViewingYoutube = false
    /**
     * Current favorite state; the heart click reads it to choose between markFavorites and
     * unMarkFavorites.
     */
    var isMark = false
    /**
     * Created in initViewPagerAdapter during onCreate, and read by onRefresh, onDestroy, the image
     * stream and the full-screen callbacks.
     */
    lateinit var fundraiserVpAdapter: FundraiserViewPagerAdapter
    /**
     * Expansion flags for the two charity tabs. Each toggles when its text is expanded or
     * collapsed, so switching tabs restores the previous state, and initData resets both to
     * collapsed.
     */
    private var isReadMoreMissionStatement = false
    private var isReadMoreOurStory = false
    /**
     * Passed as the filter to getFundraiserParticipants in getAPISecondData. Nothing in this class
     * assigns it, so it stays null unless set from outside.
     */
    var enabled: Boolean? = null
    private var mAdapterDonors: CircleImageDonorHorizontalAdapter? = null
    private var mAdapterParticipants: CircleImageParticipantHorizontalAdapter? = null
    private var mAdapterCampaignManager: CampaignManagerAdapter? = null

    /**
     * Provided by Koin's viewModel delegate, so it is tied to this activity's lifecycle.
     */
    internal val mViewModel: FundraiserDetailViewModel by viewModel()
    /**
     * Recomputed by isManager(items) each time the campaign manager list arrives, then used by
     * initData to treat a listed manager like the owner.
     */
    private var isManager = false
    /**
     * Latest settings from the view model, empty until the settings stream emits; passed to the
     * join success dialog.
     */
    var settings: List<Setting> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fundraiser_detail)
        // Initializes the Facebook SDK with this context so the Facebook share path in shareLink
        // can use it.
        FacebookSdk.sdkInitialize(this)
        // init refresh layout
        swipeRefreshLayoutDetails.setOnRefreshListener(this)
        // Extras are read before bindViewModel because it copies fromMyFundraiser into
        // mViewModel.isEditMode. The layout must be set first because the synthetic view
        // references resolve against it.
        forceUpdate = intent.getBooleanExtra(FORCE_UPDATE_PARAM, false)
        fromMyFundraiser = intent.getBooleanExtra("FundraiserCreated", false)
        bindViewModel()
        initRecyclerView()

        initViewPagerAdapter()
    }

    override fun onStart() {
        super.onStart()
        // Listeners are attached on every start; setOnClickListener replaces the previous
        // listener, so repeated starts do not stack handlers.
        initEventClick()
    }

    override fun onResume() {
        super.onResume()
        // Returning from full-screen video skips the reload once, so the inline player keeps the
        // position restored in onActivityResult.
        if (isViewingYoutube) {
            isViewingYoutube = false
            return
        }
        checkStripeConnect()
        // Launched with force_update=true, the first resume loads with isDataFromCache=false and
        // clears the flag, and every later resume asks for cached data.
        if (forceUpdate) {
            getAPIFirstData(false)
            forceUpdate = false
        } else {
            getAPIFirstData(true)
        }

    }

    internal fun checkStripeConnect() {
        // A null isStripeConnected counts as not connected. Both owner actions are then dimmed to
        // 0.3 alpha and made non-clickable and non-focusable.
        val strStripeConnected = fundraiser.isStripeConnected == true
        if (strStripeConnected) {
            lnSubmitForApproval.alpha = 1.0f
            lnSubmitForApproval.isClickable = true
            lnSubmitForApproval.isFocusable = true
            lnPublish.alpha = 1.0f
            lnPublish.isClickable = true
            lnPublish.isFocusable = true
        } else {
            lnSubmitForApproval.alpha = 0.3f
            lnSubmitForApproval.isClickable = false
            lnSubmitForApproval.isFocusable = false
            lnPublish.alpha = 0.3f
            lnPublish.isClickable = false
            lnPublish.isFocusable = false
        }
    }

    // Subscribes to the view model's streams and updates the screen for each result.
    private fun bindViewModel() {
        // Rx subscriptions go into disposeBag, which comes from the base class. The LiveData
        // observers use this activity as lifecycle owner and stop with it.
        mViewModel.isEditMode = fromMyFundraiser

        mViewModel.loading.observe(this, androidx.lifecycle.Observer {
            if (it) showLoading() else hideLoading()
        })

        mViewModel.error.observe(this, androidx.lifecycle.Observer {
            showSimpleAlert(it.localizedMessage)
        })

        mViewModel.errorResId.observe(this, Observer { t -> showSimpleAlert(getString(t)) })

        // A report post counts as done only when the response carries data. The button is then
        // dimmed and disabled, and the status is persisted through the isReported setter.
        disposeBag.add(mViewModel.postReportSuccess.subscribe(Consumer{ response->
            if(response.data!=null){
                (findViewById<LinearLayout>(R.id.lnReport)).setAlpha(0.3f)
                (findViewById<LinearLayout>(R.id.lnReport)).setEnabled(false)
                isReported = true
                DialogUtil.showDialogReportSuccess(this)
            }
        }))

        // A fundraiser that is not found shows the alert and goes back; the buttons update either
        // way.
        disposeBag.add(mViewModel.detailAvailable.subscribe {
            FundraiserDetailNotFoundConsumer(this).accept(it)
            updateButtons()
        })

        // The response counts as not reported when data is null or prints as "[]", which is how an
        // empty list renders. An empty list therefore re-enables the report button.
        disposeBag.add(mViewModel.checkReportSuccess.subscribe(Consumer{ response->
            if(response.data!=null && response.data.toString()!="[]" ){
                (findViewById<LinearLayout>(R.id.lnReport)).setAlpha(0.3f)
                (findViewById<LinearLayout>(R.id.lnReport)).setEnabled(false)
                isReported = true
            }else{
                (findViewById<LinearLayout>(R.id.lnReport)).setAlpha(1f)
                (findViewById<LinearLayout>(R.id.lnReport)).setEnabled(true)
                isReported = false
            }
        }))

        // Detail results go to FundraiserDetailFundraiserConsumer, which gets the activity so it
        // can update this screen.
        disposeBag.add(mViewModel.getFundraiserSuccess.subscribe(FundraiserDetailFundraiserConsumer(this)))
        disposeBag.add(mViewModel.getImagesFundraiserSuccess.subscribe(Consumer{
            fundraiserVpAdapter.fullScreenListener = this
            // Pager URLs follow the order of fundraiser.images, and keys missing from the emitted
            // map become "". For images ["a","b"] and map {a→u1}, the pager gets [u1, ""] plus the
            // first YouTube entry, if any.
            fundraiserVpAdapter.setData(fundraiser.youtube?.firstOrNull(), fundraiser.images?.map { key-> it[key]?:"" }?: listOf())
            // Dots appear only when the pager has more than one page, video included.
            if(fundraiserVpAdapter.count>1){
                findViewById<DotsIndicator>(R.id.indicator).visibility=View.VISIBLE
            }else{
                findViewById<DotsIndicator>(R.id.indicator).visibility=View.GONE
            }
            // Setting offscreenPageLimit to the map size keeps that many pages alive on each side
            // of the current one, so swiping does not rebuild them.
            findViewById<ViewPager>(R.id.viewPagerDetailImage).offscreenPageLimit = it.size
            findViewById<DotsIndicator>(R.id.indicator).attachViewPager(findViewById<ViewPager>(R.id.viewPagerDetailImage))
        }))
        disposeBag.add(mViewModel.getFundraiserCommentsSuccess.subscribe(Consumer{
            // The response is cached so the avatar stream that follows can look up the first
            // comment's author photo.
            dataComments = it
            if(it.data?.items!=null && it.data.items?.size!! >0){
                findViewById<LinearLayout>(R.id.lnInforComment).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tvReadComment).visibility=View.VISIBLE
                findViewById<ReadMoreView2>(R.id.tvDescriptionComment).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tvNodataComment).visibility=View.GONE
                findViewById<TextView>(R.id.tvNameComment).text = it.data.items!![0].blamable_info.created_by.fullName
                findViewById<TextView>(R.id.tvDayComment).text = "Commented "+Utils.getDayAgoFromTime(it.data.items!![0].created_at)
                findViewById<ReadMoreView2>(R.id.tvDescriptionComment).setReadMore(false)
                findViewById<ReadMoreView2>(R.id.tvDescriptionComment).setText(it.data.items!![0].comment)
                // The count label picks the singular string only when total is exactly 1. With
                // total 3 it uses read_comments and the text "3".
                if (it.data.total ==1){
                    findViewById<TextView>(R.id.tvReadComment).text = getString(R.string.read_comment, it.data.total.toString())
                }else{
                    findViewById<TextView>(R.id.tvReadComment).text = getString(R.string.read_comments, it.data.total.toString())
                }

            }else{
                findViewById<LinearLayout>(R.id.lnInforComment).visibility=View.GONE
                findViewById<TextView>(R.id.tvReadComment).visibility=View.GONE
                findViewById<ReadMoreView2>(R.id.tvDescriptionComment).visibility=View.GONE
                findViewById<TextView>(R.id.tvNodataComment).visibility=View.VISIBLE
            }
        })
        )
        // This handler reads dataComments' first item, so it expects the comments response with at
        // least one item to have arrived first. An empty map changes nothing, and a map without
        // the author's photo id shows the default avatar.
        disposeBag.add(mViewModel.getImagesCommentFundraiserSuccess.subscribe(Consumer{
            listImageComment = it
            if(listImageComment.size>0){
                if(listImageComment[dataComments?.data?.items!![0].blamable_info?.created_by?.photo?.id]!=null){
                    Glide
                        .with(this)
                        .load(listImageComment[dataComments?.data?.items!![0].blamable_info?.created_by?.photo?.id])
                        .centerCrop()
                        .custom()
                        .into(findViewById<CircleImageView>(R.id.ivAvatarComment))
                }else{
                    findViewById<CircleImageView>(R.id.ivAvatarComment).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_avatar_default))
                }
            }
        })
        )

        disposeBag.add(mViewModel.getFundraiserCampaignManagerSuccess.subscribe(Consumer{
            dataCampaignmanagers = it
            if(it.data?.items!=null && it.data.items?.size!! >0){
                // isManager must be updated before initData runs again, because initData uses it
                // to choose the owner or manager layout. Passing true there also refreshes the
                // buttons.
                isManager = this.isManager(it.data.items!!)
                initData(fundraiser, true)
                mAdapterCampaignManager!!.setData3Item(it, fundraiser.manager, false)
                findViewById<LinearLayout>(R.id.lnInforCampaignManager).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tvReadManager).visibility=View.VISIBLE
                if (it.data.total ==1){
                    findViewById<TextView>(R.id.tvReadManager).text = getString(R.string.read_manager, it.data.total.toString())
                }else{
                    findViewById<TextView>(R.id.tvReadManager).text = getString(R.string.read_managers, it.data.total.toString())
                }
            }else{
                findViewById<LinearLayout>(R.id.lnInforCampaignManager).visibility=View.GONE
                findViewById<TextView>(R.id.tvReadManager).visibility=View.GONE
            }
        })
        )

        disposeBag.add(mViewModel.getImagesCampaignManagerFundraiserSuccess.subscribe(Consumer{

            // An empty image map is not pushed to the adapter, so the manager rows keep the images
            // they already have.
            listImageCampaignmanager = it
            if(listImageCampaignmanager.size>0){
                mAdapterCampaignManager!!.setListImages(it)
            }
        })
        )

        disposeBag.add(mViewModel.getFundraiserLogsSuccess.subscribe(Consumer{
            // Cached for the log avatar stream; the header shows the first item's author, time and
            // content, collapsed.
            dataLogs = it
            if(it.data?.items!=null && it.data.items?.size!! >0){
                findViewById<LinearLayout>(R.id.lnInforLogs).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tvReadLog).visibility=View.VISIBLE
                findViewById<ReadMoreView2>(R.id.tvDescriptionLog).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tvNodataUpdate).visibility=View.GONE
                findViewById<TextView>(R.id.tvNameLog).text = dataLogs?.data?.items!![0].blamable_info?.created_by?.first_name+" "+ dataLogs?.data?.items!![0].blamable_info?.created_by?.last_name
                findViewById<TextView>(R.id.tvDayLogs).text = "Updated "+Utils.getDayAgoFromTime(dataLogs?.data?.items!![0].created_at)
                findViewById<ReadMoreView2>(R.id.tvDescriptionLog).setReadMore(false)
                findViewById<ReadMoreView2>(R.id.tvDescriptionLog).setText(dataLogs?.data?.items!![0].content)

                // The number in the label comes from the cached dataLogs total, which is the same
                // response as it.
                if (it.data.total ==1){
                    findViewById<TextView>(R.id.tvReadLog).text = getString(R.string.read_log, dataLogs?.data?.total.toString())
                }else{
                    findViewById<TextView>(R.id.tvReadLog).text = getString(R.string.read_logs, dataLogs?.data?.total.toString())
                }
            }else{
                findViewById<LinearLayout>(R.id.lnInforLogs).visibility=View.GONE
                findViewById<TextView>(R.id.tvReadLog).visibility=View.GONE
                findViewById<ReadMoreView2>(R.id.tvDescriptionLog).visibility=View.GONE
                findViewById<TextView>(R.id.tvNodataUpdate).visibility=View.VISIBLE
            }
        })
        )

        // Like the comment avatar, this expects dataLogs to hold at least one item before the
        // image map arrives; a missing photo id falls back to the default avatar.
        disposeBag.add(mViewModel.getImagesLogFundraiserSuccess.subscribe(Consumer{
            listImageLog = it
            if(listImageLog.size>0){
                if(listImageLog[dataLogs!!.data!!.items!![0].blamable_info?.created_by?.photo?.id]!=null){
                    Glide
                        .with(this)
                        .load(listImageLog[dataLogs!!.data!!.items!![0].blamable_info?.created_by?.photo?.id])
                        .centerCrop()
                        .custom()
                        .into(findViewById<CircleImageView>(R.id.ivAvatarLog))
                }else{
                    findViewById<CircleImageView>(R.id.ivAvatarLog).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_avatar_default))
                }
            }
        })
        )

        disposeBag.add(mViewModel.getFundraiserDonorsSuccess.subscribe(Consumer{
            // Only the visibility and the last donation time are set here; the "read donors" count
            // text comes from getFundraiserDonationsSuccess.
            dataDonors = it
            if(it.data!!.items!=null && it.data!!.items?.size!! >0){
                findViewById<LinearLayout>(R.id.lnDonor).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tvReadDonors).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tvNodataDonor).visibility=View.GONE
                findViewById<TextView>(R.id.tvDayDonor).text = "Last donation "+Utils.getDayAgoFromTimeDonor(it.data!!.items!![0].last_donated_time)
            }else{
                findViewById<LinearLayout>(R.id.lnDonor).visibility=View.GONE
                findViewById<TextView>(R.id.tvReadDonors).visibility=View.GONE
                findViewById<TextView>(R.id.tvNodataDonor).visibility=View.VISIBLE
            }
        })
        )
        // The count here comes from the donations query that getAPISecondData filters to
        // "SUCCEEDED". total 1 gives the singular string, and any other number gives the plural.
        disposeBag.add(mViewModel.getFundraiserDonationsSuccess.subscribe(Consumer{
            if(it!=null && it.data!=null){
                if(it.data!!.total==1){
                    findViewById<TextView>(R.id.tvReadDonors).text = getString(R.string.read_donor, it.data!!.total.toString())
                }else{
                    findViewById<TextView>(R.id.tvReadDonors).text = getString(R.string.read_donors, it.data!!.total.toString())
                }
            }
        })
        )

        disposeBag.add(mViewModel.getFundraiserParticipantsSuccess.subscribe(Consumer{
            // This is the only place the pull-to-refresh spinner is stopped, so a refresh ends
            // when the participants response arrives.
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutDetails).isRefreshing = false
            dataParcitipants = it

            if(it.data?.items!=null && it.data.items?.size!! >0){
                findViewById<LinearLayout>(R.id.lnParticipant).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tvReadParticipants).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tvNodataParticipant).visibility=View.GONE
                findViewById<TextView>(R.id.tvDayParcitipant).text = "Last joined "+Utils.getDayAgoFromTime(it.data!!.items!!.first().createdAt)
                if (it.data.total==1){
                    findViewById<TextView>(R.id.tvReadParticipants).text = getString(R.string.read_participant, it.data.total.toString())
                }else{
                    findViewById<TextView>(R.id.tvReadParticipants).text = getString(R.string.read_participants, it.data.total.toString())
                }
            }else{
                findViewById<LinearLayout>(R.id.lnParticipant).visibility=View.GONE
                findViewById<TextView>(R.id.tvReadParticipants).visibility=View.GONE
                findViewById<TextView>(R.id.tvNodataParticipant).visibility=View.VISIBLE
            }
        })
        )

        // The adapter receives both the photo map and the cached donor list, so dataDonors must
        // already be set. With an empty map the donors still show, with a fresh empty map and no
        // photos.
        disposeBag.add(mViewModel.getImagesDonorFundraiserSuccess.subscribe(Consumer{
            listImageDonor = it
            if(listImageDonor.size>0){
                mAdapterDonors!!.setListData(it,dataDonors!!.data!!.items!!.toMutableList())
            }else{
                mAdapterDonors!!.setListData(HashMap<String, String>(),dataDonors!!.data!!.items!!.toMutableList())
            }
        })
        )

        // Same pairing as donors: the cached participants list must already be set when the image
        // map arrives.
        disposeBag.add(mViewModel.getImagesParticipantFundraiserSuccess.subscribe(Consumer{
            listImageParticipant = it
            if(listImageParticipant.size>0){
                mAdapterParticipants!!.setListData(it,dataParcitipants!!.data!!.items!!)
            }else{
                mAdapterParticipants!!.setListData(HashMap<String, String>(),dataParcitipants!!.data!!.items!!)
            }
        })
        )

        disposeBag.add(mViewModel.getFundraiserCheckJoinSuccess.subscribe(Consumer {
            // The isJoined setter persists a true result, and updateButtons then shows the join or
            // share state and the donate button.
            isJoined = it
            updateButtons()
        }))

        disposeBag.add(mViewModel.postFundraiserJoinSuccess.subscribe(Consumer {
            // lastJoinedAt is stamped with the current time on every response, even when the join
            // did not succeed.
            fundraiser.statistic?.lastJoinedAt = Utils.apiStringFromDate(Date())
            if(it == true){
                isJoined = true
                // After a successful join, page 1 of participants is reloaded, newest first with
                // no enabled filter, so the new participant appears.
                mViewModel.getFundraiserParticipants(fundraiser,1,"createdAt","desc",null)
            }
            updateButtons()
            // The success dialog is shown for every emission. Its buttons share the fundraiser.
            DialogUtil.showDialogJoinSuccess(this,settings, FundraiserDetailShareLinkFunction(this))
        }))

        disposeBag.add(mViewModel.favorites.subscribe(Consumer {
            // A non-empty result means this fundraiser is among the user's favorites.
            if(it.isNotEmpty()){
                findViewById<ImageView>(R.id.ivFavorite).setImageResource(R.drawable.ic_heart)
                isMark = true
                isEnable = true
            }else{
                findViewById<ImageView>(R.id.ivFavorite).setImageResource(R.drawable.ic_heart_1)
                isMark=false
            }
        }))

        disposeBag.add(mViewModel.changeFavorites.subscribe(Consumer {
            if(it == true){
                isMark = true

                // When the fundraiser was already found marked on load, the shared marked list is
                // cleared before this fundraiser is added.
                if (isEnable){
                    FundraisersInFavoritesFragment.markedFundraisers.clear()
                }
                findViewById<ImageView>(R.id.ivFavorite).setImageResource(R.drawable.ic_heart)
                FundraisersInFavoritesFragment.markedFundraisers.add(fundraiser)
                for(item in FundraisersInFavoritesFragment.markedFundraisers){
                    fundraiser.statistic=item.statistic
                }
            }
        }))
        disposeBag.add(mViewModel.changeUnFavorites.subscribe(Consumer {
            if(it == true){
                isMark = false

                findViewById<ImageView>(R.id.ivFavorite).setImageResource(R.drawable.ic_heart_1)
                // Unmarking empties the shared marked list and adds this fundraiser to the
                // favorites fragment's fundraisers list.
                FundraisersInFavoritesFragment.markedFundraisers.clear()
                FundraisersInFavoritesFragment.fundraisers.add(fundraiser)

            }
        }))

        disposeBag.add(mViewModel.fundraiser.subscribe(Consumer {
            // Handles a status-change response. LIVE reveals only the complete action, and every
            // status ends with a full onRefresh, which reloads the detail and rebuilds the
            // buttons.
            if(it.data?.status=="LIVE"){
                findViewById<LinearLayout>(R.id.lnPublish).visibility =View.INVISIBLE
                findViewById<LinearLayout>(R.id.lnSubmitForApproval).visibility =View.INVISIBLE
                findViewById<LinearLayout>(R.id.lnComplete).visibility =View.VISIBLE
            }
            else{
                findViewById<LinearLayout>(R.id.lnPublish).visibility =View.INVISIBLE
                findViewById<LinearLayout>(R.id.lnComplete).visibility =View.INVISIBLE
                findViewById<LinearLayout>(R.id.lnSubmitForApproval).visibility =View.INVISIBLE
            }
            onRefresh()
        }))

        // FundraiserDetailSavePrefsConsumer stores the share flag that shareLink checks, so a
        // fundraiser's share is posted only once per user.
        disposeBag.add(mViewModel.postShareFundraiserId.subscribe(FundraiserDetailSavePrefsConsumer))

        disposeBag.add(mViewModel.settings.subscribe {
            settings = it
        })

    }

    internal fun handleNextAction() {
        // callOnClick runs the listeners from initEventClick and does nothing before they are set.
        // Clearing nextAction afterwards makes the action run at most once.
        when (nextAction) {
            Action.VIEW_UPDATES -> tvReadLog.callOnClick()
            Action.VIEW_COMMENTS -> tvReadComment.callOnClick()
            Action.VIEW_DONATIONS -> tvReadDonors.callOnClick()
            Action.VIEW_PARTICIPANTS -> tvReadParticipants.callOnClick()
            null -> {}
        }

        nextAction = null
    }

    fun initEventClick() {
        ivBack.setOnClickListener {
            back(this)
        }
        lnDonate.setOnClickListener {
            // The owner check comes first. A non-owner must be logged in, and a fundraiser with an
            // empty id opens nothing.
            if (!isOwner()) {
                if (!GlobalStorage.isLoggedIn()) {
                    showLoginDialog()
                    return@setOnClickListener
                }
                if (fundraiser.id.isNotEmpty()) {
                    val intent = Intent(this, DonateActivity::class.java)
                    startActivity(intent)
                }
            } else
                DialogUtil.showDialogError(
                    this,
                    "Sorry – you can’t donate to your own campaign and earn points"
                )
        }
        lnJoin.setOnClickListener {
            if (!GlobalStorage.isLoggedIn()) {
                showLoginDialog()
                return@setOnClickListener
            }
            // Once the user has joined, the same button opens the share menu through ivMenu's
            // listener instead of posting another join.
            if (joinAsShare) {
                ivMenu.callOnClick()
            } else {
                mViewModel.postJoinFundraiser(fundraiser.id)
            }
        }
        ivFavorite.setOnClickListener {
            // The favorite toggle only acts on API 21 and higher. The result comes back through
            // changeFavorites or changeUnFavorites, which update isMark.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!isMark) {
                    mViewModel.markFavorites(
                        FavoritesRequest(
                            listOf(fundraiser.id), "FUNDRAISER"
                        )
                    )
                } else {
                    mViewModel.unMarkFavorites(
                        FavoritesRequest(
                            listOf(fundraiser.id), "FUNDRAISER"
                        )
                    )
                }
            }
        }
        ivBack2.setOnClickListener {
            back(this)
        }
        // FundraiserDetailStripeClickListener handles completing a live fundraiser.
        lnComplete.setOnClickListener(FundraiserDetailStripeClickListener(this))
        lnSubmitForApproval.setOnClickListener {
            // Both submit and publish send status "PENDING" with an empty second argument. A
            // successful update arrives on mViewModel.fundraiser, which triggers onRefresh.
            mViewModel.updateFundraiserStatus(
                fundraiser.id, UpdateStatusRequest("PENDING", "")
            )
        }
        lnPublish.setOnClickListener {
            mViewModel.updateFundraiserStatus(
                fundraiser.id, UpdateStatusRequest("PENDING", "")
            )
        }
        tvEdit.setOnClickListener {
            // The editor gets the fundraiser through FundraiserEditFragment's shared field. The
            // image list is cleared first so its initial null placeholder is replaced by the
            // pager's current images.
            FundraiserEditFragment.fundraiser = fundraiser
            myFundraiserImages.clear()
            myFundraiserImages.addAll(fundraiserVpAdapter.images)
            startActivity(Intent(this, EditFundraiserActivity::class.java))
        }
        tvReadLog.setOnClickListener {
            startActivity(Intent(this, FundraiserLogActivity::class.java))
        }
        tvReadComment.setOnClickListener {
            startActivity(Intent(this, FundraiserCommentActivity::class.java))
        }
        tvReadManager.setOnClickListener {
            // The manager list opens only when the fundraiser has a manager.
            if (fundraiser.manager != null) {
                startActivity(Intent(this, FundraiserCampaignManagerActivity::class.java))
            }
        }
        tvReadDonors.setOnClickListener {
            startActivity(Intent(this, FundraiserDonorActivity::class.java))
        }
        tvReadParticipants.setOnClickListener {
            startActivity(Intent(this, FundraiserParticipantActivity::class.java))
        }
        lnWriteComment.setOnClickListener {
            if (GlobalStorage.isLoggedIn()) {
                startActivity(Intent(this, FundraiserWriteCommentActivity::class.java))
            } else {
                showLoginDialog()
            }
        }
        lnAddManager.setOnClickListener {
            if (GlobalStorage.isLoggedIn()) {
                // Adding a manager needs a logged-in user, a fundraiser manager and a loaded
                // manager list, or the click does nothing.
                if (fundraiser != null && fundraiser.manager != null && dataCampaignmanagers != null) {
                    startActivity(Intent(this, SearchCampaignManagerActivity::class.java))
                }
            } else
                showLoginDialog()
        }
        lnWriteUpdate.setOnClickListener {
            startActivity(Intent(this, FundraiserWriteLogActivity::class.java))
        }
        lnOurStory.setOnClickListener {
            checkOurStoryField()
        }
        lnMissionStatement.setOnClickListener {
            checkMissionStatementField()
        }
        lnReport.setOnClickListener {
            if (GlobalStorage.isLoggedIn()) {
                report()
            } else {
                showLoginDialog()
            }
        }
        // The menu labels come from a string array and are paired with five icons;
        // FundraiserDetailShareClickListener builds the menu from both.
        val items = resources.getStringArray(R.array.share_and_report)
        val icons = intArrayOf(
            R.drawable.ic_share_facebook,
            R.drawable.ic_share_twitter,
            R.drawable.ic_share_email,
            R.drawable.ic_share_messenger,
            R.drawable.ic_share_link
        )
        ivMenu.setOnClickListener(FundraiserDetailShareClickListener(this, items, icons))
        lnWebsite.setOnClickListener {
            val url = fundraiser.website
            goToWebsite(url)
        }
        lnFacebook.setOnClickListener {
            val url = fundraiser.facebook_page
            goToWebsite(url)
        }
    }

    fun checkOurStoryField() {
        // A non-empty story selects the first tab: its underline shows, the other title is grayed,
        // and the saved expansion state is restored. With no story the whole tab is hidden, so it
        // cannot be selected later.
        if (fundraiser.ourStory != null && fundraiser.ourStory!!.isNotEmpty()) {
            lnOurStory.visibility = View.VISIBLE
            tab1.visibility = View.VISIBLE
            tab2.visibility = View.GONE
            tvOurStory.setTextColor(resources.getColor(R.color.black))
            tvMissionStatement.setTextColor(resources.getColor(R.color.colorGray90))
            tvDescriptionContent.setReadMore(isReadMoreOurStory)
            tvDescriptionContent.setText(fundraiser.ourStory ?: "")

            // Each expand or collapse flips the flag, so returning to this tab shows the text as
            // the user left it.
            tvDescriptionContent.setOnReadMore {
                isReadMoreOurStory = !isReadMoreOurStory
            }
        } else {
            lnOurStory.visibility = View.GONE
        }
    }

    fun shareLink(shareAction: ShareAction) {
        // Report the share only once per user and fundraiser
        GlobalStorage.profile?.id?.let { userId ->
            if (!UserPrefs.getShareFundraiserId(userId, fundraiser.id)) {
                mViewModel.postShareFundraiserId(fundraiser.id)
            }
        }

        when (shareAction) {
            ShareAction.FACEBOOK -> {
                Utils.shareLinkToFacebook(this, fundraiser.id, GlobalStorage.profile?.refCode)
            }
            ShareAction.EMAIL -> {
                // The [NAME] placeholder in the subject becomes the user's full name, or the
                // your_friend string when there is no profile.
                val subject = getString(R.string.share_fundraiser_by_email_subject).replace(
                    "[NAME]", GlobalStorage.profile?.fullName ?: getString(R.string.your_friend)
                )
                // The link adds ?ref=<refCode> only when the profile has a referral code, for
                // example "/?ref=R1" for code R1. Logged-out users get the plain fundraiser link.
                val url = if (GlobalStorage.profile?.refCode != null) {
                    "https://www.donation-portal.example/fundraisers/${fundraiser.id}/?ref=" + GlobalStorage.profile?.refCode
                } else {
                    "https://www.donation-portal.example/fundraisers/${fundraiser.id}"
                }
                val message =
                    (fundraiser.fundraiser_message_sharing ?: "") + "\n" + url
                Utils.shareLinkToEmail(this, subject, message)
            }
            ShareAction.TWITTER -> {
                val url = if (GlobalStorage.profile?.refCode != null) {
                    "https://www.donation-portal.example/fundraisers/${fundraiser.id}/?ref=" + GlobalStorage.profile?.refCode
                } else {
                    "https://www.donation-portal.example/fundraisers/${fundraiser.id}"
                }
                Utils.shareLinkToTwitter(this, url)
            }
            // Text and Messenger share the same message (sharing text, newline, link) through the
            // SMS intent helper.
            ShareAction.TEXT, ShareAction.MESSENGER -> {
                val url = if (GlobalStorage.profile?.refCode != null) {
                    "https://www.donation-portal.example/fundraisers/${fundraiser.id}/?ref=" + GlobalStorage.profile?.refCode
                } else {
                    "https://www.donation-portal.example/fundraisers/${fundraiser.id}"
                }
                val message =
                    (fundraiser.fundraiser_message_sharing ?: "") + "\n" + url
                Utils.shareLinkToSMS(this, message)
            }
            ShareAction.COPY -> {
                Utils.copyLink(this, fundraiser.id, GlobalStorage.profile?.refCode)
            }
            ShareAction.COPY_CODE -> {
                Utils.copyRefCode(this, GlobalStorage.profile?.refCode)
            }
        }
    }

    fun checkMissionStatementField() {
        // Mirrors checkOurStoryField for the description. It selects the second tab and keeps its
        // own expansion flag, and an empty description hides the tab.
        if (fundraiser.description != null && !fundraiser.description.isNullOrEmpty()) {
            findViewById<RelativeLayout>(R.id.lnMissionStatement).visibility = View.VISIBLE
            findViewById<View>(R.id.tab1).visibility = View.GONE
            findViewById<View>(R.id.tab2).visibility = View.VISIBLE

            findViewById<TextView>(R.id.tvOurStory).setTextColor(resources.getColor(R.color.colorGray90))
            findViewById<TextView>(R.id.tvMissionStatement).setTextColor(resources.getColor(R.color.black))

            findViewById<ReadMoreView2>(R.id.tvDescriptionContent).setReadMore(isReadMoreMissionStatement)
            findViewById<ReadMoreView2>(R.id.tvDescriptionContent).setText(fundraiser.description ?: "")
            findViewById<ReadMoreView2>(R.id.tvDescriptionContent).setOnReadMore {
                isReadMoreMissionStatement = !isReadMoreMissionStatement
            }
        } else {
            findViewById<RelativeLayout>(R.id.lnMissionStatement).visibility = View.GONE
        }
    }

    fun getAPIFirstData(isDataFromCache: Boolean = false) {
        // Cached responses and image maps are cleared first, so late image streams cannot pair
        // with a previous load's lists.
        myFundraiserImages = mutableListOf(null)
        listImageComment = HashMap()
        listImageLog = HashMap()
        listImageDonor = HashMap()
        listImageParticipant = HashMap()
        listImageCampaignmanager = HashMap()
        dataComments = null
        dataLogs = null
        dataDonors = null
        dataParcitipants = null

        // Favorite, report and join checks run only for a logged-in profile. A report or join
        // status already stored in UserPrefs is applied at once and skips its network request.
        GlobalStorage.profile?.id?.let {
            mViewModel.checkFavorites(FavoritesRequest(listOf(fundraiser.id), "fundraiser"))
            if (UserPrefs.getReportedStatus(GlobalStorage.profile?.id!!, fundraiser.id)) {
                isReported = true
                findViewById<LinearLayout>(R.id.lnReport).alpha = 0.3f
                findViewById<LinearLayout>(R.id.lnReport).isEnabled = false
            } else {
                mViewModel.checkReport(fundraiser.id)
            }

            if (UserPrefs.getJoinedStatus(GlobalStorage.profile?.id!!, fundraiser.id)) {
                isJoined = true
            } else {
                mViewModel.getFundraiserCheckStatusJoin(
                    fundraiser.id,
                    GlobalStorage.profile!!.id
                )
            }
        }

        //Check counter
        if (!isDataFromCache || fromMyFundraiser) {
            fundraiser.statistic?.modifiedAt = Utils.apiStringFromDate(Date())
        }
        // The timestamp is sent as whole seconds. A modifiedAt of 5,000 ms becomes "5", and a
        // missing or unparsable value becomes "0".
        val time = (Utils.dateFromApiString(fundraiser.statistic?.modifiedAt ?: "")?.time ?: 0) / 1000
        mViewModel.getFundraiserDetail(fundraiser.id,isDataFromCache,time.toString())

        mViewModel.getSettings_2()
    }

    fun initData(fundraiser: Fundraiser, isSecondAPIData: Boolean) {
        // Read-more flags reset so each load starts with the description collapsed.
        isReadMoreMissionStatement = false
        isReadMoreOurStory = false
        // Charity fundraisers get the two-tab description. Our story is checked last, so when both
        // texts exist its tab ends up selected; with no story the mission tab stays selected.
        if (fundraiser.type == "CHARITY") {
            viewLine.visibility = View.GONE
            lnCharityDescription.visibility = View.VISIBLE
            checkMissionStatementField()
            checkOurStoryField()
        } else {
            viewLine.visibility = View.VISIBLE
            lnCharityDescription.visibility = View.GONE
            if (fundraiser.description != null) {
                tvDescriptionContent.setReadMore(false)
                tvDescriptionContent.setText(fundraiser.description)
            }
        }
        tvNameManager.text = fundraiser.fullName
        // The manager photo loads only for a non-empty URL; otherwise the view keeps whatever it
        // last showed.
        if (fundraiser.manager?.photo?.url?.isNotEmpty() == true) {
            Glide.with(this)
                .load(fundraiser.manager?.photo?.url)
                .centerCrop()
                .custom()
                .into(ivAvatarManager)
        }

        // The type label's parent is hidden as a whole when there is no type.
        if (fundraiser.type != null) {
            tvType.text = fundraiser.type
            (tvType.parent as? View)?.visibility = View.VISIBLE
        } else
            (tvType.parent as? View)?.visibility = View.GONE

        tvRaiseAmount.text =
            Utils.formatNumber(fundraiser.statistic?.raisedAmount ?: 0.toDouble())
        if (fundraiser.donationGoal.toString().isNotEmpty()) {
            tvDonationGoal.text = Utils.formatNumber(fundraiser.donationGoal)
        }

        // The share count is written only when non-zero, so a zero count leaves the previous text
        // in place.
        if (fundraiser.statistic?.share != null && fundraiser.statistic?.share != 0)
            tvShare.text = fundraiser.statistic?.share.toString() + " shares"

        if (!fundraiser.facebook_page.isNullOrBlank()) {
            tvFacebook.text = fundraiser.facebook_page
            lnFacebook.visibility = View.VISIBLE
        } else {
            lnFacebook.visibility = View.GONE
        }

        if (!fundraiser.website.isNullOrBlank()) {
            tvWebSite.text = fundraiser.website
            lnWebsite.visibility = View.VISIBLE
        } else {
            lnWebsite.visibility = View.GONE
        }

        // Progress is raised divided by goal, capped at 100. Raised 250 of 1000 gives 0.25, which
        // shows 25; raised 1500 gives 1.5, which shows 100. A goal of 0 gives Infinity (100) when
        // money was raised, or NaN when raised is 0, and NaN converts to 0.
        var f: Double =
            (fundraiser.statistic?.raisedAmount ?: 0.toDouble()) / fundraiser.donationGoal
        if (f >= 1)
            progressBar.progress = 100
        else progressBar.progress = (f * 100.0).toInt()

        // areaServed wins when present. Otherwise non-empty city and state are joined, so city
        // "Austin" with an empty state shows "Austin", and the row is hidden when neither exists.
        if (!fundraiser.areaServed.isNullOrEmpty()) {
            ivCountry.visibility = View.VISIBLE
            tvCountry.text = fundraiser.areaServed
        } else {
            val address = listOfNotNull(fundraiser.city, fundraiser.state)
                .filter { it.isNotEmpty() }
            (ivCountry.parent as ViewGroup).visibility =
                if (address.isEmpty()) View.GONE else View.VISIBLE
            tvCountry.text = address.joinToString(", ")
        }

        // Individual fundraisers show only the name. School ones add "district - school - group"
        // as a subtitle, and any other type shows the organization as title and the name as
        // subtitle.
        if (fundraiser.type == FundraisersType.INDIVIDUAL.type) {
            tvTitle.text = fundraiser.name
            tvSubTitle.visibility = View.GONE
        } else if (fundraiser.type == FundraisersType.SCHOOL.type) {
            tvTitle.text = fundraiser.name
            tvSubTitle.visibility = View.VISIBLE
            tvSubTitle.text =
                fundraiser.schoolDistrict + " - " + fundraiser.schoolName + " - " + fundraiser.groupName

        } else {
            tvTitle.text = fundraiser.organization ?: ""
            tvSubTitle.visibility = View.VISIBLE
            tvSubTitle.text = fundraiser.name
        }

        if (!fundraiser.createdAt.isNullOrEmpty()) {
            lnCreated.visibility = View.VISIBLE
            tvDay.text = "Created " + Utils.getDayAgoFromTime(fundraiser.createdAt)
        } else {
            lnCreated.visibility = View.GONE
        }
        if (!fundraiser.expiredDate.isNullOrEmpty()) {
            lnExpireTime.visibility = View.VISIBLE
            tvDayExpire.text = Utils.getExpireDateAgo(fundraiser.expiredDate)
        } else lnExpireTime.visibility = View.INVISIBLE
        // Completed and pending fundraisers take no new comments.
        if (fundraiser.status == "COMPLETED" || fundraiser.status == "PENDING") {
            lnWriteComment.visibility = View.INVISIBLE
        } else lnWriteComment.visibility = View.VISIBLE
        // Logged-in user who owns or manages this fundraiser
        if (GlobalStorage.profile != null && GlobalStorage.profile?.id != null
            && (GlobalStorage.profile?.id == fundraiser.manager?.id || isManager)
        ) {
            // The owner or a listed manager cannot report their own fundraiser.
            lnReport.isEnabled = false
            lnReport.alpha = 0.3f
            if (fromMyFundraiser) {
                ivBack.visibility = View.GONE
                ivBack2.visibility = View.VISIBLE
                ivMenu.visibility = View.GONE
                rlTop.setBackgroundColor(resources.getColor(R.color.colorRed1))
                ivFavorite.visibility = View.GONE
                tvEdit.visibility = View.VISIBLE
                tvMyFundraiserTitle.text = fundraiser.name
                changeStatusBarColorRed()
                ivLayoutPager.visibility = View.GONE
                lnStatus.visibility = View.VISIBLE
                lnWriteUpdate.visibility = View.VISIBLE
                tvStatusMyFundraisers.text = getStatusName(fundraiser.status ?: "")
                tvStatusMyFundraisers.setTextColor(getColor(fundraiser.status ?: ""))
                ivStatus.setColorFilter(getColor(fundraiser.status ?: ""))

                // Editing is enabled only for DRAFT and LIVE; other statuses leave the edit label
                // dimmed to 0.3 alpha.
                if (FundraiserDetailActivity.fundraiser.status == "DRAFT" || FundraiserDetailActivity.fundraiser.status == "LIVE") {
                    tvEdit.isEnabled = true
                    tvEdit.alpha = 1f
                } else {
                    tvEdit.isEnabled = false
                    tvEdit.alpha = 0.3f
                }
                // Owner actions by status: LIVE offers complete, CREATED or DRAFT offers submit,
                // and every other status offers none. Publish stays hidden on each path.
                if (FundraiserDetailActivity.fundraiser.status == "LIVE") {
                    lnComplete.visibility = View.VISIBLE
                    lnSubmitForApproval.visibility = View.GONE
                    lnPublish.visibility = View.GONE

                } else if (FundraiserDetailActivity.fundraiser.status == "CREATED" || FundraiserDetailActivity.fundraiser.status == "DRAFT") {
                    lnComplete.visibility = View.GONE
                    lnSubmitForApproval.visibility = View.VISIBLE
                    lnPublish.visibility = View.GONE
                } else {
                    lnComplete.visibility = View.GONE
                    lnSubmitForApproval.visibility = View.GONE
                    lnPublish.visibility = View.GONE
                }
            } else {
                ivBack.visibility = View.VISIBLE
                ivBack2.visibility = View.GONE
                ivMenu.visibility = View.GONE
                rlTop.setBackgroundColor(resources.getColor(R.color.white))
                ivFavorite.visibility = View.VISIBLE
                tvEdit.visibility = View.GONE
                tvMyFundraiserTitle.text = ""
                changeStatusBarColorWhite()
                ivLayoutPager.visibility = View.VISIBLE
                lnStatus.visibility = View.GONE
                lnWriteUpdate.visibility = View.GONE
            }

        } else if (GlobalStorage.profile != null && GlobalStorage.profile?.id != null
            && (GlobalStorage.profile?.id != fundraiser.manager?.id || !isManager)
        ) {
            // Because the owner branch failed, this branch covers every other logged-in user:
            // their header stays white and the write-update row is hidden.
            changeStatusBarColorWhite()
            lnWriteUpdate.visibility = View.GONE
        } else {
            // Logged-out users see no write-update or comment rows, and the favorite icon keeps
            // its space but is invisible.
            lnWriteUpdate.visibility = View.GONE
            lnWriteComment.visibility = View.GONE
            ivFavorite.visibility = View.INVISIBLE
        }

        // Only the manager-list pass refreshes the buttons, because isManager is known by then.
        if (isSecondAPIData)
            updateButtons()

        // checkEditMode runs last, so its header visibilities, based only on fromMyFundraiser, win
        // over those set in the ownership block above.
        checkEditMode()
    }

    // Switches the header and sections between the owner's edit view and the public view.
    private fun checkEditMode() {
        // Runs from the flag alone, whether or not the current profile owns the fundraiser.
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
        // The adapter gets this activity as context, and fullScreenListener is attached later,
        // when the images arrive.
        fundraiserVpAdapter = FundraiserViewPagerAdapter(this)
        findViewById<ViewPager>(R.id.viewPagerDetailImage).adapter = fundraiserVpAdapter
        // Any touch event on the pager updates pull-to-refresh: it is disabled while the touch is
        // in progress and re-enabled on ACTION_UP or ACTION_CANCEL. Returning false leaves the
        // event for the pager to handle, so swiping between images still works.
        findViewById<ViewPager>(R.id.viewPagerDetailImage).setOnTouchListener(View.OnTouchListener { _, event ->
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutDetails).isEnabled =
                event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL
            false
        })
    }

    fun initRecyclerView() {
        // Adapters are created in onCreate, after bindViewModel, and the image-map handlers use
        // them with !!.
        initAdapterParticipant()
        initAdapterDonor()
        initAdapterCampaignManager()
    }

    fun report() {
        // FundraiserDetailReportListener handles the chosen option; a successful report comes back
        // on postReportSuccess.
        DialogUtil.showDialogTwoOptionReport(
            this,
            FundraiserDetailReportListener(this)
        )
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // finish() after the default back handling makes sure this activity is closed.
        finish()
    }

    override fun onRefresh() {
        // Video is reset before reloading, and the reload bypasses the cache. This runs for
        // pull-to-refresh and after a status change.
        fundraiserVpAdapter.resetVideo()
        getAPIFirstData(false)
    }

    fun updateButtons() {
        // checkHideBottom must run last because it reads the visibilities that the three updaters
        // just set.
        updateJoinButton()
        updateDonateButton()
        updateButtonReport()
        checkHideBottom()
    }

    // Shows a bottom bar only when at least one of its buttons is visible.
    private fun checkHideBottom() {
        // Both bars start hidden. The owner bar appears when any of complete, submit or publish is
        // visible, and the visitor bar when join or donate is. Example: visitor with join GONE and
        // donate VISIBLE shows rlBottom, and therefore the rlBot container.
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

        if (findViewById<RelativeLayout>(R.id.rlBottom).visibility == View.GONE &&
            findViewById<RelativeLayout>(R.id.rlBottomFromCreated).visibility == View.GONE
        ) {
            findViewById<RelativeLayout>(R.id.rlBot).visibility = View.GONE
        } else findViewById<RelativeLayout>(R.id.rlBot).visibility = View.VISIBLE
    }

    private fun updateDonateButton() {
        // Logged-out visitors see donate unless the fundraiser is COMPLETED or DISABLED. Logged-in
        // users see it only after the join status is known and only when isStripeConnected is
        // true. While the status is unknown, the visibility is left unchanged.
        when {
            GlobalStorage.profile == null -> {
                if (fundraiser.status == "COMPLETED" || fundraiser.status == "DISABLED") {
                    findViewById<LinearLayout>(R.id.lnDonate).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.lnDonate).visibility = View.VISIBLE
                }
            }
            isJoined != null -> {
                if (fundraiser.status == "COMPLETED" || fundraiser.status == "DISABLED" || fundraiser.isStripeConnected != true) {
                    findViewById<LinearLayout>(R.id.lnDonate).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.lnDonate).visibility = View.VISIBLE
                }
            }
        }
    }

    private fun updateJoinButton() {
        // Join is shown only for LIVE fundraisers. A logged-in user with unknown join status has
        // it hidden until the check returns, and a joined user gets it relabelled as share.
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
                    if (isJoined == true) joinAsShare = true
                }
            }
            else -> {
                findViewById<LinearLayout>(R.id.lnJoin).visibility = View.GONE
            }
        }
    }

    fun getColor(status: String): Int {
        // Maps each known status to a fixed color for the owner status label and icon; an unknown
        // or empty status gets the default color.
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

    fun getStatusName(name: String): String {
        // Only PENDING is renamed for display; every other status shows its raw value.
        return when (name) {
            "PENDING" -> "PENDING APPROVAL"
            else -> name
        }
    }

    override fun onYouTubePlayerEnterFullScreen() {
        // The current playback position is handed to YoutubeActivity under request code 0, which
        // onActivityResult matches. The inline player is paused, and isViewingYoutube stops the
        // next onResume from reloading.
        val currentSeconds: Float = fundraiserVpAdapter.currentSeconds
        val intent = Intent(this, YoutubeActivity::class.java)
        intent.putExtra("YOUTUBE", fundraiser.youtube?.firstOrNull())
        intent.putExtra("START_SECONDS", currentSeconds)
        startActivityForResult(intent, 0)
        fundraiserVpAdapter.mPlayer?.get()?.pause()
        isViewingYoutube = true
    }

    fun initAdapterCampaignManager() {
        // Starts with an empty image map and no data; the manager stream fills it through
        // setData3Item and setListImages.
        mAdapterCampaignManager = CampaignManagerAdapter(HashMap<String, String>(), null,
            FundraiserDetailCampaignManagerListener(), false, null)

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
        // A horizontal row of donor avatars; the spacing decoration comes from the adapter itself.
        mAdapterDonors = CircleImageDonorHorizontalAdapter(this)
        with(findViewById<RecyclerView>(R.id.recyclerViewDonors)) {
            layoutManager = LinearLayoutManager(
                this@FundraiserDetailActivity,
                LinearLayoutManager.HORIZONTAL,
                false
            )
            addItemDecoration(mAdapterDonors!!.itemDecoration)
            adapter = mAdapterDonors
        }
    }

    fun initAdapterParticipant() {
        // A horizontal row of participant avatars, set up like the donor row.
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
        // Compares the manager id with the profile id; both may be null.
        return fundraiser.manager?.id == GlobalStorage.profile?.id
    }

    fun isManager(items: List<FundraiserCampaignManager>): Boolean {

        // Returns true at the first item whose id matches the profile, and reveals the add-manager
        // action as a side effect. A logged-out user or a non-matching list returns false and
        // leaves that action's visibility unchanged.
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

    fun getAPISecondData() {
        // Requests page 1 of each section. Donors are sorted by last_donated_time and participants
        // by createdAt, both descending, and donations are limited to SUCCEEDED ones for the count
        // label.
        mViewModel.getFundraiserCampaignManagers(fundraiser, 1)
        mViewModel.getFundraiserComments(fundraiser, 1)
        mViewModel.getFundraiserLogs(fundraiser, 1)
        mViewModel.getFundraiserDonors(fundraiser, 1, "last_donated_time", "desc")
        mViewModel.getFundraiserParticipants(fundraiser, 1, "createdAt", "desc", enabled)
        mViewModel.getFundraiserDonation(fundraiser, 1, "createdAt", "desc", "SUCCEEDED")
    }

    fun updateButtonReport() {
        // Report is hidden when the screen was opened with the "FundraiserCreated" extra. A
        // missing extra reads as false, so report shows.
        val isCreated = intent?.getBooleanExtra("FundraiserCreated", false)
        findViewById<LinearLayout>(R.id.lnReport).visibility = if (isCreated!!) View.GONE else View.VISIBLE
        // The ended label appears only for COMPLETED fundraisers.
        if (fundraiser.status == "COMPLETED") {
            findViewById<TextView>(R.id.tvEnded).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvEnded).visibility = View.GONE
        }

    }

    private fun goToWebsite(url: String?) {
        if (url != null) {
            val myIntent = Intent(Intent.ACTION_VIEW)
            myIntent.data = Uri.parse(if (Uri.parse(url).scheme == null) "http://$url" else url)
            startActivity(myIntent)
        }
    }

    /**
     * Nothing to do here: full screen runs in YoutubeActivity, and returning from it is handled in
     * onActivityResult.
     */
    override fun onYouTubePlayerExitFullScreen() {
    }

    /**
     * Leaves full screen, then moves the player to the position returned in the result
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            0 -> {
                fundraiserVpAdapter.mYouTubePlayerView?.get()?.exitFullScreen()
                // Without result data, playback restarts at 0 seconds. Calling play and then pause
                // applies the seek but leaves the player paused.
                var playAt = 0f
                if (data != null) {
                    playAt = data.getFloatExtra("START_SECONDS", 0f)
                }
                fundraiserVpAdapter.mPlayer?.get()?.seekTo(playAt)
                fundraiserVpAdapter.mPlayer?.get()?.play()
                fundraiserVpAdapter.mPlayer?.get()?.pause()
            }
        }
    }

    override fun onDestroy() {
        // The video is reset after super.onDestroy so no player keeps running once the screen is
        // gone.
        super.onDestroy()
        //reset the video
        fundraiserVpAdapter.resetVideo()
    }
}
