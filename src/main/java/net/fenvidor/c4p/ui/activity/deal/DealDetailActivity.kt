/*
 * Shows one deal, or a coupon already claimed from a deal, and lets the user claim the deal
 * through a confirmation dialog or follow the coupon's redemption countdown. The screen's inputs
 * sit in the companion object, which other screens fill before starting it. onCreate builds the
 * claim dialog and registers every result handler in bindViewModel. onResume and onRefresh then
 * request the coupon and/or the deal. A deal result runs initData, which in turn asks whether the
 * deal is claimable and loads its business, and the business result picks the location that a
 * claim is posted with.
 */
package net.fenvidor.c4p.ui.activity.deal

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.SupportLoginActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.UrlUtil
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.common.views.TagLayout
import net.fenvidor.c4p.common.views.readmore.ReadMoreView2
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.businesses.Business
import net.fenvidor.c4p.data.remote.model.response.coupons.Coupon
import net.fenvidor.c4p.data.remote.model.response.deals.Deal
import net.fenvidor.c4p.ui.activity.MapBusinessActivity
import net.fenvidor.c4p.ui.activity.MapChangeLocationActivity
import net.fenvidor.c4p.ui.activity.login.LoginViewModel
import net.fenvidor.c4p.ui.businessdetail.BusinessDetailFragment
import net.fenvidor.c4p.ui.businessdetail.BusinessDetailViewModel
import net.fenvidor.c4p.ui.businessdetail.CoverAdapter
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max

/**
 * Implements the swipe layout's refresh callback, and the claim-success handler also calls
 * onRefresh directly to reload after a claim.
 */
class DealDetailActivity : SupportLoginActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Used only to load the business that owns the deal; its business LiveData fills the location
     * rows and the claim location in the dialog.
     */
    private val viewModel: BusinessDetailViewModel by viewModel()

    /**
     * Assigned in onCreate after bindViewModel has registered its handlers; the LiveData observers
     * that touch it deliver only once the activity has started, after this assignment.
     */
    lateinit var mDialog: Dialog

    val mViewModel: DealDetailViewModel by viewModel()
    private val mViewModelLogin: LoginViewModel by viewModel()

    /**
     * Set when a claim fails with the too-frequent error so that the next claimability result
     * shows the frequency dialog once; that handler resets it immediately.
     */
    var isShowPopupClaimFail = false
    /**
     * Static inputs shared across instances and with other screens. onDestroy clears coupon,
     * couponId, businessDetail, dealDetail and dealDetailUpdatedAt, but id, locationId, image and
     * settingExpireClaim keep their values for the next instance.
     */
    companion object {
        var couponId: String? = null
        var coupon: Coupon? = null
        var businessDetail: Business? = null
        var dealDetail: Deal? = null
        var id: String? = null
        var locationId: String? = null
        var image: String? = null
        /**
         * Filled from the COUPON_REDEMPTION_EXPIRATION setting when it arrives; stays empty if
         * that setting is absent.
         */
        var settingExpireClaim: String = ""
        /**
         * An API date string that onResume uses as a lower bound for the deal's cache key; when it
         * is null or unparsable, the current time is used instead.
         */
        var dealDetailUpdatedAt: String? = null
    }


    /**
     * Receives the cover list from the covers LiveData and backs the cover ViewPager2.
     */
    private val coverAdapter = CoverAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_deal_detail)
        bindViewModel()
        findViewById<ImageView>(R.id.ivBack).setOnClickListener{
            back()
        }
        findViewById<RelativeLayout>(R.id.rlLocation).setOnClickListener{
            val intent = Intent(this, MapBusinessActivity::class.java)
            startActivity(intent)
        }
        // The claim confirmation dialog, full screen with a transparent background; its views are
        // filled later by initData and by the settings, covers and business handlers.
        mDialog = Dialog(this, R.style.FullScreenDialogStyle)
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mDialog.window!!.attributes?.windowAnimations = R.style.DialogAnimation
        mDialog.setContentView(R.layout.dialog_claim_deal)
        mDialog.findViewById<View>(R.id.viewTapDismiss).setOnClickListener {
            mDialog.dismiss()
        }
        mDialog.findViewById<LinearLayout>(R.id.lnYesPopup).setOnClickListener {
            // The claim is posted only when both the deal id and a location id are known;
            // otherwise the tap does nothing and the dialog stays open.
            if(DealDetailActivity.locationId != null && DealDetailActivity.id != null){
                mViewModel.postClaimDeal(id!!, locationId!!)
            }
        }
        mDialog.findViewById<LinearLayout>(R.id.lnNoPopup).setOnClickListener {
            mDialog.dismiss()
        }
        // Taps on the bottom button go to DealDetailRefreshListener; disableButton blocks them by
        // disabling the view.
        findViewById<RelativeLayout>(R.id.rlBottom).setOnClickListener(DealDetailRefreshListener(this))
        mDialog.findViewById<ImageView>(R.id.ivClosePopup).setOnClickListener {
            mDialog.dismiss()
        }
        // Opens the location chooser; the business handler enables this row only when the business
        // has more than one location.
        mDialog.findViewById<RelativeLayout>(R.id.rlLocationPopup).setOnClickListener {
            val intent = Intent(this, MapChangeLocationActivity::class.java)
            startActivity(intent)
        }
        // Fetched up front so the dialog's message already holds the expiration value when it is
        // shown.
        mViewModel.getSettingTimeExpire()
    }

    /**
     * Reloads on every return to the screen, so edits made elsewhere show up. Coupon mode reloads
     * the coupon, and any known deal id reloads the deal.
     */
    override fun onResume() {
        super.onResume()
        if (coupon != null) {
            // Falls back to the coupon's own business location when no location has been chosen
            // yet.
            if(locationId == null || locationId.isNullOrEmpty()) locationId = coupon?.businessLocation?.id
            mViewModel.getCouponDetail(coupon!!.id)
        }
        if (id != null) {
            // The cache key is never moved backwards: with dealDetailUpdatedAt at 1000 s and a
            // stored key of "1500", max gives 1500; with no stored key, 1000 is used. Dividing by
            // 1000 turns milliseconds into seconds.
            val date = Utils.dateFromApiString(dealDetailUpdatedAt ?: "") ?: Date()
            val updatedAt = max(
                date.time / 1000, GlobalStorage.cacheKeysForDeals[id!!]?.toLong() ?: 0L
            ).toString()
            GlobalStorage.cacheKeysForDeals[id!!] = updatedAt
            mViewModel.getDealDetailById(id!!, updatedAt)
        }
    }

    /**
     * Registers every LiveData observer and Rx subscription; the subscriptions go into disposeBag
     * so the base activity can dispose them.
     */
    private fun bindViewModel() {
        findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshLayout).setOnRefreshListener(this)

        findViewById<ViewPager2>(R.id.businessCoverPager).adapter = coverAdapter
        mViewModel.loading.observe(this, Observer {
            if (it) showLoading() else hideLoading()
        })
        mViewModel.error.observe(this, Observer {
            showSimpleAlert(it.localizedMessage)
            findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshLayout).isRefreshing = false
        })
        mViewModel.errorResId.observe(this, Observer {
            showSimpleAlert(getString(it))
            findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshLayout).isRefreshing = false
        })
        // The first cover becomes the shared static image and is also loaded into the dialog's
        // picture; an empty list only clears the pager.
        mViewModel.covers.observe(this, Observer {
            coverAdapter.submitList(it)
            if (it.size > 0) {
                image = it[0]
                Glide.with(mDialog.findViewById<ImageView>(R.id.ivDealPopup)).load(it[0]).custom().into(
                    mDialog.findViewById<ImageView>(R.id.ivDealPopup))
            }
        })
        // Chooses once, at bind time, between the deal-not-found and coupon-not-found handling, so
        // a couponId set later by a successful claim does not switch it.
        if (couponId == null && coupon == null) {
            disposeBag.add(mViewModel.dealDetailAvailable
                .subscribe(DealNotFoundConsumer(this)))
        } else {
            disposeBag.add(mViewModel.couponDetailAvailable
                .subscribe(CouponNotFoundConsumer(this)))
        }
        // removeAllViews runs first so a refresh does not duplicate the tag chips; categories are
        // added before subcategories.
        disposeBag.add(mViewModel.isGetDealDetailSuccess.subscribe {
            it.data?.let { deal ->
                initData(deal)
                findViewById<TagLayout>(R.id.tagLayout).removeAllViews()
                deal.categories?.forEach { category ->
                    val view = LayoutInflater.from(this)
                        .inflate(R.layout.item_business_category, null, false)
                    view.findViewById<TextView>(R.id.categoryName).text = category.name
                    findViewById<TagLayout>(R.id.tagLayout).addView(view)
                }
                deal.subCategories?.forEach { category ->
                    val view = LayoutInflater.from(this)
                        .inflate(R.layout.item_business_subcategory, null, false)
                    view.findViewById<TextView>(R.id.subcategoryName).text = category.name
                    findViewById<TagLayout>(R.id.tagLayout).addView(view)
                }

            }
        })
        // Reads only the first entry. Claimable gives an enabled CLAIM button and hides the
        // claimed row. NOT_ENOUGH_POINT is handled the same way. FREQUENCY_LIMITED and any other
        // reason disable the button and, when a next claim time exists, show that time.
        disposeBag.add(mViewModel.checkClaimableSuccess.subscribe {
            if (it != null && it.data != null && it.error == null) {
                val data = it.data?.get(0)
                if (data!!.claimable!!) {
                    visibleButton("CLAIM")
                    findViewById<RelativeLayout>(R.id.lnClaim).visibility = View.GONE
                } else {
                    if (data.reasons.contains("FREQUENCY_LIMITED")) {
                        disableButton("CLAIM")
                        findViewById<RelativeLayout>(R.id.lnClaim).visibility = View.VISIBLE
                        if (data.claimable_again_at != null) {
                            findViewById<TextView>(R.id.tvExpirationDateTitle).text = "Can be claimed again"
                            findViewById<TextView>(R.id.tvExpirationDate).text =
                                Utils.parseFormatDateClaimBeta(data.claimable_again_at!!)
                            // Shows the frequency popup only when this check was triggered by a
                            // failed claim, then resets the flag so later checks stay silent.
                            if (isShowPopupClaimFail) {
                                isShowPopupClaimFail = false
                                DialogUtil.showDialogErrorFrequent(
                                    this,
                                    Utils.parseFormatDateClaimBeta(data.claimed_at!!),
                                    Utils.parseFormatDateClaimBeta(data.claimable_again_at!!)
                                )
                            }
                        }
                    } else if (data.reasons.contains("NOT_ENOUGH_POINT")) {
                        visibleButton("CLAIM")
                        findViewById<RelativeLayout>(R.id.lnClaim).visibility = View.GONE
                    } else {
                        disableButton("CLAIM")
                        findViewById<RelativeLayout>(R.id.lnClaim).visibility = View.VISIBLE
                        if (data.claimable_again_at != null) {
                            findViewById<TextView>(R.id.tvExpirationDateTitle).text = "Can be claimed again"
                            findViewById<TextView>(R.id.tvExpirationDate).text =
                                Utils.parseFormatDateClaimBeta(data.claimable_again_at!!)
                            if (isShowPopupClaimFail) {
                                isShowPopupClaimFail = false
                                DialogUtil.showDialogErrorFrequent(
                                    this,
                                    Utils.parseFormatDateClaimBeta(data.claimed_at!!),
                                    Utils.parseFormatDateClaimBeta(data.claimable_again_at!!)
                                )
                            }
                        }
                    }
                }
            }
        })
        // On success the dialog closes, the new coupon id is kept, and the button shows as
        // claimed. The business screen is flagged to reload, and points are fetched again.
        // onRefresh then reloads the deal; coupon is still null here, so initData runs the
        // claimability check again.
        disposeBag.add(mViewModel.claimSuccess.subscribe {
            if (it != null && it.data != null && it.error == null) {
                mDialog.dismiss()
                couponId = it.data?.id
                DialogUtil.dismiss()
                disableButton("CLAIM")
                findViewById<ImageView>(R.id.ivBack).isEnabled = true
                findViewById<RelativeLayout>(R.id.lnClaim).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvClaim).text = "Claimed"
                BusinessDetailFragment.needReloadDetail = true
                onRefresh()
                mViewModelLogin.getMyPoints()
            } else if (it != null && it.error != null) {
                if (it.error?.field_errors?.deal != null) {
                    if (it.error?.field_errors?.deal?.messages!![0] == "coupon.deal.too_frequent_claim") {
                        isShowPopupClaimFail = true
                        if(id != null) {
                            mViewModel.checkClaimable(id!!)
                        }
                    }
                    if (it.error?.field_errors?.deal?.messages!![0] == "coupon.deal.invalid") {
                        DialogUtil.showDialogError(this, getString(R.string.coupon_deal_invalid))
                    } else if (it.error?.field_errors?.deal?.messages!![0] == "coupon.deal.inactive") {
                        DialogUtil.showDialogError(this, getString(R.string.coupon_deal_inactive))
                    } else if (it.error?.field_errors?.deal?.messages!![0] == "coupon.deal.not_available") {
                        DialogUtil.showDialogError(
                            this, getString(R.string.coupon_deal_not_available)
                        )
                    }
                }
                if (it.error?.field_errors?.owner != null) {
                    if (it.error?.field_errors!!.owner?.messages!![0] == "coupon.owner.not_enough_point") DialogUtil.showDialogError(
                        this, getString(R.string.coupon_owner_not_enough_point)
                    )
                }
                if (it.error?.field_errors?.code != null) {
                    if (it.error?.field_errors!!.code?.messages!![0] == "coupon.code.existed") DialogUtil.showDialogError(
                        this, getString(R.string.coupon_code_existed)
                    )
                }
                if (it.error?.field_errors?.business_location != null) {
                    if (it.error?.field_errors!!.business_location?.messages!![0] == "coupon.business_location.not_null") DialogUtil.showDialogError(
                        this, getString(R.string.coupon_business_location_not_null)
                    )
                    if (it.error?.field_errors!!.business_location?.messages!![0] == "coupon.business_location.invalid") DialogUtil.showDialogError(
                        this, getString(R.string.coupon_business_location_invalid)
                    )
                }
            }
        })
        // statusIfNull records whether the deal id was unknown before this response. When the
        // screen was opened with only a coupon, the first response supplies the deal id and starts
        // the deal load with the current time as key; later responses leave that to onResume and
        // onRefresh.
        disposeBag.add(mViewModel.getCouponDetailSuccess.subscribe {
            if (it.data != null && it.error == null) {
                val statusIfNull = id == null
                id = it.data?.deal?.id
                coupon = it.data
                if (statusIfNull && id != null) {
                    val updatedAt = (Date().time / 1000).toString()
                    GlobalStorage.cacheKeysForDeals[id!!] = updatedAt
                    mViewModel.getDealDetailById(id!!,updatedAt)
                }
                initCoupon(it.data!!)
            }
        })
        // Looks up the named setting and formats its value into the R.string.message_claim text; a
        // missing setting leaves the message and settingExpireClaim unchanged.
        disposeBag.add(mViewModel.getSettingExpire.subscribe {
            if (it.isNotEmpty()) {
                it.firstOrNull{
                    it.name == "COUPON_REDEMPTION_EXPIRATION"
                }?.value?.let{ value ->
                    settingExpireClaim = value
                    mDialog.findViewById<TextView>(R.id.tvMessageClaimDeal).text =
                        String.format(getString(R.string.message_claim), value)
                }
            }
        })
        // Stops the refresh spinner even when the business is null, and shares the business with
        // MapBusinessActivity.
        viewModel.business.observe(this, Observer {
            findViewById<SwipeRefreshLayout>(R.id.swipeToRefreshLayout).isRefreshing = false
            if (it != null) {
                businessDetail = it
                MapBusinessActivity.business = it
                findViewById<TextView>(R.id.tvLocation).text = getLocationCount(it)
                it.logo?.url?.let { url ->
                    val logoUrl = UrlUtil.getImageUrl(url)
                    showLogo(logoUrl)
                }

                // With no locations, the location row in the dialog is hidden and locationId is
                // cleared, so the dialog's confirm button then posts nothing.
                if(it.locations.size > 0) {
                    if (it.locations.size > 1) {
                        mDialog.findViewById<RelativeLayout>(R.id.rlLocationPopup).isEnabled = true
                        mDialog.findViewById<RelativeLayout>(R.id.rlLocationPopup).alpha = 1f
                    } else {
                        mDialog.findViewById<RelativeLayout>(R.id.rlLocationPopup).isEnabled = false
                        mDialog.findViewById<RelativeLayout>(R.id.rlLocationPopup).alpha = 0.3f
                    }
                    findViewById<TextView>(R.id.tvNameBusiness).text = it.name
                    findViewById<TextView>(R.id.tvAddressBusiness).text = it.locations[0].address
                    // A missing distance is shown as 0.0 formatted by Utils.formatNumber2.
                    findViewById<TextView>(R.id.tvSize).text =
                        Utils.formatNumber2(it.locations[0].distance ?: 0.0) + " miles"
                    // An existing locationId is kept, and its address is shown, only if it matches
                    // one of this business's locations. Otherwise the first location becomes the
                    // claim location.
                    val keptLocation = it.locations.firstOrNull { location -> location.id == locationId }
                    if (locationId != null && locationId != "" && keptLocation != null) {
                        mDialog.findViewById<TextView>(R.id.tvAddressPopup).text = keptLocation.address
                    } else {
                        locationId = it.locations[0].id
                        mDialog.findViewById<TextView>(R.id.tvAddressPopup).text = it.locations[0].address
                    }
                } else {
                    mDialog.findViewById<RelativeLayout>(R.id.rlLocationPopup).visibility = View.GONE
                    locationId = null
                }
            }
        })
        mViewModelLogin.isGetPointsSuccess.observe(this, DealDetailClaimObserver(this))
    }

    /**
     * Only stores the URL for MapBusinessActivity; nothing is drawn on this screen.
     */
    private fun showLogo(url: String) {
        MapBusinessActivity.imageBusiness = url
    }

    /**
     * Picks the plural form by count: 3 locations gives quantity 3; a null business or an empty
     * list uses quantity 0.
     */
    fun getLocationCount(businessDetail: Business?): String {
        return if (businessDetail != null && businessDetail.locations.isNotEmpty()) {
            val locationSize = businessDetail.locations.size
            resources.getQuantityString(
                R.plurals.location_count,
                locationSize,
                locationSize
            )
        } else {
            resources.getQuantityString(
                R.plurals.location_count,
                0,
                0
            )
        }
    }

    /**
     * Unlike onResume, always uses the current time as the deal's cache key, so each refresh gets
     * a new key. It also reloads the expiration setting.
     */
    override fun onRefresh() {
        if (coupon != null) {
            if(locationId == null || locationId.isNullOrEmpty()) locationId = coupon?.businessLocation?.id
            mViewModel.getCouponDetail(coupon!!.id)
        }
        if (id != null) {
            val updatedAt = (Date().time/1000).toString()
            GlobalStorage.cacheKeysForDeals[id!!] = updatedAt
            mViewModel.getDealDetailById(id!!, updatedAt)
        }
        mViewModel.getSettingTimeExpire()
    }

    /**
     * Stores the deal statically and fills both the screen and the dialog.
     */
    fun initData(dealDetail: Deal) {
        DealDetailActivity.dealDetail = dealDetail
        findViewById<TextView>(R.id.tvDealTitle).text = dealDetail.name
        mDialog.findViewById<TextView>(R.id.tvNameBusinessPopup).text = dealDetail.business!!.name
        findViewById<TextView>(R.id.tvTitleDeal).text = dealDetail.name
        if (dealDetail.endDate != null) {
            findViewById<TextView>(R.id.tvExpirationDate).text =
                Utils.parseFormatDateClaim(dealDetail.endDate)
        } else {
            findViewById<TextView>(R.id.tvExpirationDate).text = "NA"
        }
        // Points the coupon was claimed with take precedence over the deal's claim amount and are
        // cut to an Int; with neither, both views show "0 points".
        val claimedPoints = coupon?.claimedPoints
        val amount = dealDetail.claimPointAmount
        if (claimedPoints != null) {
            val points = claimedPoints.toInt()
            val metric = if (amount == 1) "point" else "points"
            findViewById<TextView>(R.id.tvPoint).text = "$points $metric"
            mDialog.findViewById<TextView>(R.id.tvPointClaim).text = "$points $metric"
        } else if (amount != null) {
            val metric = if (amount == 1) "point" else "points"
            findViewById<TextView>(R.id.tvPoint).text = "$amount $metric"
            mDialog.findViewById<TextView>(R.id.tvPointClaim).text = "$amount $metric"
        } else {
            findViewById<TextView>(R.id.tvPoint).text = "0 points"
            mDialog.findViewById<TextView>(R.id.tvPointClaim).text = "0 points"
        }
        // Read-more is turned off before the new text is set; a null description or condition
        // becomes an empty string.
        findViewById<ReadMoreView2>(R.id.tvDescriptionDeal).setReadMore(false)
        findViewById<ReadMoreView2>(R.id.tvConditions).setReadMore(false)
        findViewById<ReadMoreView2>(R.id.tvDescriptionDeal).setText(dealDetail.description ?: "")
        findViewById<ReadMoreView2>(R.id.tvConditions).setText(dealDetail.redeemConditions ?: "")
        findViewById<TextView>(R.id.tvFrequency).text =
            Deal.frequency(this, "${dealDetail.frequency}")
        // Only in deal mode: a logged-in user with a known id gets a server claimability check,
        // and anyone else gets an enabled CLAIM button with the claimed row hidden.
        if (coupon == null) {
            if (GlobalStorage.getProfile() != null && id != null) {
                mViewModel.checkClaimable(id!!)
            } else {
                findViewById<RelativeLayout>(R.id.rlBottom).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvClaimButton).text = "CLAIM"
                findViewById<RelativeLayout>(R.id.lnClaim).visibility = View.GONE
            }
        }
        // Loads the business with the user's current coordinates and a fresh cache key; the result
        // arrives in the business observer.
        if (dealDetail.business != null && dealDetail.business!!.id.isNotEmpty()){
            val updatedAt = (Date().time/1000).toString()
            GlobalStorage.cacheKeysForBusinesses[dealDetail.business!!.id] = updatedAt
            viewModel.getBusiness(
                dealDetail.business!!.id,
                GlobalStorage.currentUserLocation.latitude.toString(),
                GlobalStorage.currentUserLocation.longitude.toString(),
                updatedAt
            )
        }
        mDialog.findViewById<TextView>(R.id.tvNameDealPopup).text = dealDetail.name
    }

    /**
     * Runs on the timer's background thread and posts the work to the main looper, because views
     * may only be touched there. It reads the static coupon on each tick and returns once that is
     * null, for example after onDestroy clears it.
     */
    private fun updateCountDown() {
        val coupon = coupon ?: return
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            val nowTime = Date()
            // A missing or unparsable expiry becomes now, so the remaining time is 0 and the
            // expired branch runs. A remaining time of 90000 ms is passed to getCountDownTime as
            // is.
            val endTime = Utils.dateFromApiString(coupon.expiredAt ?: "") ?: Date()
            val remainingTime = endTime.time - nowTime.time
            if (remainingTime > 0) {
                val time = Utils.getCountDownTime(remainingTime)
                findViewById<TextView>(R.id.tvExpirationDate).text = time
                findViewById<TextView>(R.id.tvExpirationDate).setTextColor(
                    ResourcesCompat.getColor(
                        resources, R.color.colorRed1, null
                    )
                )
            } else {
                findViewById<TextView>(R.id.tvExpirationDate).setTextColor(
                    ResourcesCompat.getColor(
                        resources, R.color.colorGray, null
                    )
                )
                if (!coupon.expiredAt.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.tvExpirationDate).text =
                        Utils.parseFormatDateClaim(coupon.expiredAt)
                } else {
                    findViewById<TextView>(R.id.tvExpirationDate).text = "EXPIRED"
                }
            }
        }
    }

    /**
     * The timer is cancelled so that no countdown ticks post updates after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelTimer()
        businessDetail = null
        coupon = null
        couponId = null
        dealDetail = null
        dealDetailUpdatedAt = null
    }

    /**
     * Owned by this instance; initCoupon creates them and cancelTimer releases them.
     */
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    /**
     * Cancels the task and its timer and drops both, so calling it again when nothing is running
     * does nothing.
     */
    fun cancelTimer() {
        timerTask?.cancel()
        timer?.cancel()
        timerTask = null
        timer = null
    }

    /**
     * Four cases from redeemable and redeemed. Not redeemable and redeemed shows "Redeemed" in
     * gray. Not redeemable and not redeemed shows "Claimed" with REDEEM NOW disabled. Redeemable
     * and redeemed shows "Redeemed" in gray. Redeemable and not redeemed enables REDEEM NOW and
     * starts a once-per-second countdown.
     */
    fun initCoupon(couponDetail: Coupon) {
        if (!couponDetail.redeemable) {
            cancelTimer()
            disableButton("REDEEM NOW")
            findViewById<TextView>(R.id.tvExpirationDate).text =
                Utils.parseFormatDateClaim(couponDetail.expiredAt!!)
            if (couponDetail.redeemed) {
                findViewById<RelativeLayout>(R.id.lnClaim).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvClaim).text = "Redeemed"
                cancelTimer()
                findViewById<TextView>(R.id.tvExpirationDate).setTextColor(
                    ResourcesCompat.getColor(
                        resources, R.color.colorGray, null
                    )
                )
            } else {
                findViewById<RelativeLayout>(R.id.lnClaim).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvClaim).text = "Claimed"
            }
        } else {
            if (couponDetail.redeemed) {
                cancelTimer()
                disableButton("REDEEM NOW")
                findViewById<RelativeLayout>(R.id.lnClaim).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvClaim).text = "Redeemed"
                if (!couponDetail.expiredAt.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.tvExpirationDate).text =
                        Utils.parseFormatDateClaim(couponDetail.expiredAt)
                }
                cancelTimer()
                findViewById<TextView>(R.id.tvExpirationDate).setTextColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.colorGray,
                        null
                    )
                )
            } else {
                visibleButton("REDEEM NOW")
                findViewById<RelativeLayout>(R.id.lnClaim).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvClaim).text = "Claimed"
                // The first countdown text is drawn here straight away; the timer only redraws it
                // from one second on.
                val nowTime = Date()
                val endTime = Utils.dateFromApiString(
                    couponDetail.expiredAt ?: ""
                ) ?: Date()
                val remainingTime = endTime.time - nowTime.time
                if (remainingTime > 0) {
                    val time = Utils.getCountDownTime(remainingTime)
                    findViewById<TextView>(R.id.tvExpirationDate).text = time
                    findViewById<TextView>(R.id.tvExpirationDate).setTextColor(
                        ResourcesCompat.getColor(
                            resources, R.color.colorRed1, null
                        )
                    )
                } else {
                    findViewById<TextView>(R.id.tvExpirationDate).setTextColor(
                        ResourcesCompat.getColor(
                            resources, R.color.colorGray, null
                        )
                    )
                    if (!couponDetail.expiredAt.isNullOrEmpty()) {
                        findViewById<TextView>(R.id.tvExpirationDate).text =
                            Utils.parseFormatDateClaim(couponDetail.expiredAt)
                    } else {
                        findViewById<TextView>(R.id.tvExpirationDate).text = "EXPIRED"
                    }
                }
                // The old timer is cancelled first so repeated coupon responses from onResume and
                // onRefresh do not stack timers. The first tick comes after 1000 ms and then every
                // 1000 ms.
                cancelTimer()
                timer = Timer()
                timerTask = object : TimerTask() {
                    override fun run() {
                        updateCountDown()
                    }
                }
                timer?.scheduleAtFixedRate(timerTask!!, 1000, 1000)
            }
        }
    }

    /**
     * Shows the bottom button dimmed to 0.3 and disabled, so its click listener does not fire,
     * with the given label.
     */
    fun disableButton(txt: String) {
        findViewById<RelativeLayout>(R.id.rlBottom).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rlBottom).alpha = 0.3f
        findViewById<RelativeLayout>(R.id.rlBottom).isEnabled = false
        findViewById<TextView>(R.id.tvClaimButton).text = txt
    }

    /**
     * The counterpart of disableButton: shows the button at full opacity, enabled, with the given
     * label.
     */
    fun visibleButton(txt: String) {
        findViewById<RelativeLayout>(R.id.rlBottom).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rlBottom).alpha = 1f
        findViewById<RelativeLayout>(R.id.rlBottom).isEnabled = true
        findViewById<TextView>(R.id.tvClaimButton).text = txt
    }
}
