/*
 * Shows a screen for redeeming a deal's coupon. Deal, image, business and coupon id come from
 * static fields on DealDetailActivity. onCreate sets up a hidden location-picker bottom sheet,
 * fills the views from those fields, asks the view model for coupon detail, then subscribes to the
 * view model's streams. The coupon-detail result sets the selected location, address and code, and
 * starts a once-per-second expiry countdown. Picking a location posts the change, and the patch
 * result updates the address. A successful redeem shows a dialog that closes the screen, and
 * onDestroy cancels the countdown timer.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_redeem.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.response.businesses.Business
import net.fenvidor.c4p.data.remote.model.response.category.Category
import net.fenvidor.c4p.data.remote.model.response.coupons.Coupon
import net.fenvidor.c4p.ui.activity.deal.DealDetailActivity
import net.fenvidor.c4p.ui.activity.deal.DealDetailViewModel
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.ListenerLocationAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.LocationDealAdapter

class RedeemActivity : BaseActivity(), ListenerLocationAdapter {
    private val mViewModel by viewModel<DealDetailViewModel>()
    /**
     * Assigned in wrapInBottomSheet; the click handlers use safe calls on it.
     */
    private var behavior: BottomSheetBehavior<LinearLayout>? = null
    /**
     * Assigned only by initListLocation, which initData reaches only when
     * DealDetailActivity.businessDetail is set; onClickItem and both location handlers in
     * bindViewModel use it.
     */
    private lateinit var locationAdapter: LocationDealAdapter

    /**
     * Selected location id: starts empty, then changes when the user picks a location or coupon
     * detail arrives.
     */
    var locationId: String = ""
    /**
     * Replaced on every setTimer call; timerTask is the task it runs.
     */
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redeem)
        // The sheet is wired and hidden before initData fills its views; bindViewModel subscribes
        // after initData has requested coupon detail.
        wrapInBottomSheet()

        initData()
        bindViewModel()
    }

    override fun onStart() {
        super.onStart()
        // Each onStart replaces these listeners. Redeem needs DealDetailActivity.couponId to be
        // non-null.
        rlRedeem.setOnClickListener {
            mViewModel.postRedeem(DealDetailActivity.couponId!!)
        }

        ivBack.setOnClickListener {
            this.back()
        }

        ivIconTopLocationChange.setOnClickListener {
            behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }

        lnChangeLocation.setOnClickListener {
            behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }

        // An empty listener still makes the view clickable, so it takes taps that would otherwise
        // reach the views beneath it.
        disableClick2.setOnClickListener { }
    }

    override fun onDestroy() {
        // Stops the background thread from posting more updates to this destroyed screen's views.
        timer?.cancel()
        timer = null
        super.onDestroy()
    }

    /**
     * Fills deal, image and business views only for the static fields that are non-null, then
     * requests coupon detail.
     */
    fun initData() {
        if (DealDetailActivity.dealDetail != null) {
            tvConditions.setReadMore(false)
            tvConditions.setText(DealDetailActivity.dealDetail!!.redeemConditions ?: "")
            tvNameDeal.text = DealDetailActivity.dealDetail!!.name
            if (DealDetailActivity.dealDetail!!.claimPointAmount != null) {
                // Amounts of 1 or less get the singular word, so 1 gives "1 point" and 5 gives "5
                // points"; a null amount shows "0 point".
                if (DealDetailActivity.dealDetail!!.claimPointAmount!! <= 1) {
                    tvPointDeal.text = DealDetailActivity.dealDetail!!.claimPointAmount.toString() + " point"
                } else tvPointDeal.text = DealDetailActivity.dealDetail!!.claimPointAmount.toString() + " points"
            } else {
                tvPointDeal.text = "0 point"
            }
        }

        if (DealDetailActivity.image != null) {
            Glide.with(ivDealImage)
                .load(DealDetailActivity.image)
                .custom()
                .into(ivDealImage)
            Glide.with(ivDealPopupChangeLocation)
                .load(DealDetailActivity.image)
                .custom()
                .into(ivDealPopupChangeLocation)
        }
        if (DealDetailActivity.businessDetail != null) {
            tvLocationDealChangeLocation.text = getLocationCount(DealDetailActivity.businessDetail)
            tvNameBusinessDeal.text = DealDetailActivity.businessDetail!!.name
            tvNameDealPopupChangeLocation.text = DealDetailActivity.businessDetail!!.name
            val categories = DealDetailActivity.businessDetail!!.categories ?: emptyList()
            val subCategories = DealDetailActivity.businessDetail!!.subCategories ?: emptyList()
            initTagCategories(categories, subCategories, tagLayoutChangeLocation)
            // Both branches build the same list; only the change-location row differs. With one or
            // zero locations it is disabled and dimmed to 0.6 alpha, so the sheet can still open
            // from ivIconTopLocationChange.
            if (DealDetailActivity.businessDetail!!.locations.size <= 1) {
                lnChangeLocation.isEnabled = false
                lnChangeLocation.alpha = 0.6f
                initListLocation(DealDetailActivity.businessDetail!!.locations,locationId)
            } else {
                lnChangeLocation.isEnabled = true
                lnChangeLocation.alpha = 1f
                initListLocation(DealDetailActivity.businessDetail!!.locations,locationId)
            }
        }
        // Its result arrives through getCouponDetailSuccess in bindViewModel.
        mViewModel.getCouponDetail(DealDetailActivity.couponId!!)

    }

    /**
     * Builds a fresh adapter each call, with this activity as the item-click listener and the
     * given id marked as selected.
     */
    private fun initListLocation(listLocations: List<Business.Location>, setIdLocationSelected: String) {
        locationAdapter = LocationDealAdapter(
            listLocations,
            this,
            setIdLocationSelected
        )
        rvLocationDeal.layoutManager = LinearLayoutManager(applicationContext)
        rvLocationDeal.adapter = locationAdapter
    }

    /**
     * The location id must be non-null. It is stored both here and in
     * DealDetailActivity.locationId before the change is posted for the current coupon.
     */
    override fun onClickItem(location: Business.Location) {
        behavior?.state = BottomSheetBehavior.STATE_HIDDEN
        locationId = location.id!!
        DealDetailActivity.locationId=location.id
        locationAdapter.setIdLocationSelected(locationId)
        mViewModel.postLocationRedeem(DealDetailActivity.couponId!!,location.id)

    }

    private fun bindViewModel() {
        mViewModel.loading.observe(this, Observer {
            if (it) {
                showLoading()
            } else {
                hideLoading()
            }
        })
        mViewModel.error.observe(this, Observer {
            showSimpleAlert(it.localizedMessage)
        })
        mViewModel.errorResId.observe(this, Observer {
            showSimpleAlert(getString(it))
        })


        // Updates the address and selection only when the response has data, no error and a
        // business location.
        disposeBag.add(mViewModel.patchLocationSuccess.subscribe { response ->
            if (response.data != null && response.error ==null) {
                if (response.data.businessLocation !=null) {
                    tvAddressDeal.text = response.data.businessLocation.address
                    locationAdapter.setIdLocationSelected(response.data.businessLocation.id)
                }
            }
        })

        // On success, the dialog's button dismisses it and leaves the screen.
        disposeBag.add(mViewModel.redeemSuccess.subscribe { response ->
            if (response.data != null && response.error ==null) {
                DialogUtil.showDialogRedeemSuccess(this@RedeemActivity, View.OnClickListener {
                    DialogUtil.dismiss()
                    this.back()
                })
            }
        })
        // Code, address, selection and countdown are all skipped when the coupon has no business
        // location.
        disposeBag.add(mViewModel.getCouponDetailSuccess.subscribe { response ->
            if (response.data != null && response.error ==null) {
                if (response.data.businessLocation !=null) {
                    locationId = response.data.businessLocation.id
                    locationAdapter.setIdLocationSelected(locationId)
                    tvAddressDeal.text = response.data.businessLocation.address
                    tvCodeCoupon.text = response.data.code
                    setTimer(response.data)
                }
            }
        })
    }

    /**
     * Paints the current state at once, because the timer's first tick comes one second later. For
     * example, an expiry 90 seconds ahead gives an interval of 90000 ms, shown as a countdown in
     * red. A past expiry is shown in gray as a formatted date, or as "EXPIRED" if expiredAt is
     * empty. A missing or unparsable expiredAt falls back to the current time.
     */
    fun setTimer(coupon: Coupon) {

        val currentDate = Date()
        val expireDate = Utils.dateFromApiString(coupon.expiredAt ?: "") ?: Date()
        val interval = expireDate.time - currentDate.time
        if (interval > 0) {
            tvExpireTimer.text = Utils.getCountDownTime(interval)
            tvExpireTimer.setTextColor(ResourcesCompat.getColor(resources, R.color.colorRed1, null))
        } else {
            tvExpireTimer.setTextColor(ResourcesCompat.getColor(resources, R.color.colorGray999, null))
            if (coupon.expiredAt != null && coupon.expiredAt.isNotEmpty()) {
                tvExpireTimer.text = Utils.parseFormatDateClaim(coupon.expiredAt)
            } else {
                tvExpireTimer.text = "EXPIRED"
            }
        }

        // Cancelling the previous timer keeps repeated coupon-detail results from running several
        // countdowns at once.
        timer?.cancel()
        timer = Timer()
        timerTask = object : TimerTask() {
            override fun run() {
                updateCountDown(coupon)
            }
        }
        // Ticks every second after a one-second delay and keeps running past expiry, repainting
        // the gray text until onDestroy.
        timer?.scheduleAtFixedRate(timerTask!!, 1000, 1000)
    }

    /**
     * Runs on the Timer's thread, so the work is posted to the main looper, where views may be
     * touched. The interval is recomputed from the clock on each tick, so timer drift does not
     * build up.
     */
    private fun updateCountDown(coupon: Coupon) {
        Handler(Looper.getMainLooper()).post(Runnable {
            val currentDate = Date()
            val expireDate = Utils.dateFromApiString(coupon.expiredAt ?: "") ?: Date()
            val interval = expireDate.time - currentDate.time

            if (interval > 0) {
                tvExpireTimer.text = Utils.getCountDownTime(interval)
                tvExpireTimer.setTextColor(ResourcesCompat.getColor(resources, R.color.colorRed1, null))
            } else {
                tvExpireTimer.setTextColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.colorGray999,
                        null
                    )
                )
                if (coupon.expiredAt != null && coupon.expiredAt.isNotEmpty()) {
                    tvExpireTimer.text = Utils.parseFormatDateClaim(coupon.expiredAt)
                } else {
                    tvExpireTimer.text = "EXPIRED"
                }
            }
        })
    }


    /**
     * A null business or one with no locations passes 0 as both the plural quantity and the format
     * argument; three locations pass 3 for both.
     */
    fun getLocationCount(business: Business?): String {
        return if (business != null && business.locations.isNotEmpty()) {
            val count = business.locations.size
            resources.getQuantityString(
                R.plurals.location_count,
                count,
                count
            )
        } else {
            resources.getQuantityString(
                R.plurals.location_count,
                0,
                0
            )
        }
    }

    fun initTagCategories(
        categories: List<Category>,
        subCategories: List<Category>,
        tagLayout: FlexboxLayout
    ) {
        // Clearing first means repeated calls replace the tags rather than add to them.
        tagLayout.removeAllViews()

        // Category tags are added before subcategory tags, each group in list order.
        categories.forEach { category ->
            val itemView = LayoutInflater.from(this)
                .inflate(R.layout.item_business_category, null, false)
            itemView.findViewById<TextView>(R.id.categoryName).text = category.name
            tagLayout.addView(itemView)
        }

        subCategories.forEach { category ->
            val itemView = LayoutInflater.from(this)
                .inflate(R.layout.item_business_subcategory, null, false)
            itemView.findViewById<TextView>(R.id.subcategoryName).text = category.name
            tagLayout.addView(itemView)
        }
    }

    /**
     * The sheet starts hidden, and the dim background is shown in any state other than hidden.
     */
    private fun wrapInBottomSheet() {
        behavior = BottomSheetBehavior.from<LinearLayout>(rlPopupChangeLocation)
        behavior?.state = BottomSheetBehavior.STATE_HIDDEN
        behavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState != BottomSheetBehavior.STATE_HIDDEN) {
                    viewBottomSheetBackground.visibility = View.VISIBLE
                } else {
                    viewBottomSheetBackground.visibility = View.GONE
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // slideOffset runs from -1 when hidden to 0 when collapsed and 1 when expanded.
                // Adding 1 and capping at 1 maps -1 to 0, -0.5 to 0.5 and any offset of 0 or more
                // to full alpha.
                val minAlpha = Math.min(1f, slideOffset + 1f)
                Log.i("xxxx", minAlpha.toString())
                viewBottomSheetBackground.alpha = minAlpha
            }
        })

        viewBottomSheetBackground.visibility = View.GONE
        // Tapping the dimmed area closes the sheet.
        viewBottomSheetBackground.setOnClickListener {
            behavior?.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

}
