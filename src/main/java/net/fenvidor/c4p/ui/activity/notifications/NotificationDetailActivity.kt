/*
 * Shows one notification's title and message, plus a browse button whose label and destination
 * depend on the payload's "type" value. onCreate gets the notification in two ways: it binds a
 * JSON copy from the DATA extra right away, and it requests the same notification by id through
 * the view model, whose result rebinds the screen. After each bind, readNotificationIfNeeded asks
 * the view model to mark an unread notification read, and a successful read adds its id to
 * NotificationsFragment.readIds. Tapping the button runs handleNotification, which loads the
 * target fundraiser, coupon or deal through the Repository. It hands the result to the destination
 * activity through that activity's companion fields and starts it, or shows an alert when loading
 * fails.
 */
package net.fenvidor.c4p.ui.activity.notifications

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer

import com.google.gson.Gson

import java.util.Date

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.RemoteNotification
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.coupons.Coupon
import net.fenvidor.c4p.data.remote.model.response.notifications.C4PNotification
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.ui.activity.deal.DealDetailActivity
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import net.fenvidor.c4p.ui.activity.point.MyPointsHistoryActivity
import net.fenvidor.c4p.ui.fragment.notifications.NotificationsFragment
import net.fenvidor.c4p.ui.fragment.notifications.NotificationsViewModel

import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.viewModel

class NotificationDetailActivity: BaseActivity() {
    companion object {
        /**
         * Intent extra key whose value is the notification as a JSON string, parsed with Gson in
         * onCreate.
         */
        const val DATA = "DATA"
    }
    // Pass C4PNotification

    private val mViewModel: NotificationsViewModel by viewModel()

    /**
     * Null until the DATA extra is parsed or the view model delivers the fetched detail; every
     * user of it checks for null, so a tap on the browse button before then does nothing.
     */
    private var notificationDetail: C4PNotification? = null

    /**
     * Resolved from Koin on first access, which happens only when a destination is opened from the
     * browse button.
     */
    private val mRepository: Repository by lazy {
        getKoin().get<Repository>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_detail)

        // The listener reads notificationDetail when the tap happens, so it always acts on the
        // latest bound copy rather than the one present at setup.
        findViewById<LinearLayout>(R.id.lnBrowse)
            .setOnClickListener {
                notificationDetail?.let {
                    handleNotification(it)
                }
            }

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }

        // Observers are attached before getDetail is called, so the fetched detail and the read
        // result both reach the handlers below.
        bindViewModel()

        // Any exception while reading the id or starting the request closes the screen and
        // returns, so the DATA extra is never parsed in that case.
        try {
            val id = intent.getStringExtra(RemoteNotification.NOTIFICATION_ID_PARAM)
            mViewModel.getDetail(id)
        }
        catch (e: Exception) {
            e.printStackTrace()
            finish()
            return
        }

        // Non-null extras do not guarantee a DATA entry; Gson returns null for a null string,
        // which leaves notificationDetail null and makes bindData do nothing.
        if (intent.extras != null) {
            notificationDetail = Gson().fromJson(intent.getStringExtra(DATA), C4PNotification::class.java)
            bindData()
        }

        // Uses the copy from the extra; the detail observer calls this again for the fetched copy,
        // so markRead can be requested twice when both copies are unread.
        readNotificationIfNeeded()
    }

    /**
     * Returns silently when there is no payload or no "type"; each known type reads its own id key
     * and does nothing if that key is missing. For example, type "NEW_COMMENT" with fundraiser_id
     * "42" opens fundraiser 42 without manage mode and with the VIEW_COMMENTS action.
     */
    private fun handleNotification(notification: C4PNotification) {
        val data = notification.payload ?: return
        when (data["type"] ?: return) {
            "NEW_DEAL" -> {
                data["deal_id"]?.let {
                    openDealDetail(it)
                }
            }
            "COUPON_EXPIRING" -> {
                data["coupon_id"]?.let {
                    openCouponDetail(it)
                }
            }
            "FUNDRAISER_APPROVED" -> {
                // Approved, admin-modified, created and admin-update fundraisers open in manage
                // mode (true); the other fundraiser types pass false.
                data["fundraiser_id"]?.let {
                    openFundraiserDetail(it, true)
                }
            }
            "ADMIN_MODIFIED_FUNDRAISER" -> {
                data["fundraiser_id"]?.let {
                    openFundraiserDetail(it, true)
                }
            }
            "FUNDRAISER_CREATED" -> {
                data["fundraiser_id"]?.let {
                    openFundraiserDetail(it, true)
                }
            }
            "FUNDRAISER_SHARED" -> {
                data["fundraiser_id"]?.let {
                    openFundraiserDetail(it, false)
                }
            }
            "NEW_PARTICIPANT" -> {
                data["fundraiser_id"]?.let {
                    openFundraiserDetail(it, false, FundraiserDetailActivity.Action.VIEW_PARTICIPANTS)
                }
            }
            "PARTICIPANT_DISABLED" -> {
                data["fundraiser_id"]?.let {
                    openFundraiserDetail(it, false)
                }
            }
            "PARTICIPANT_REACTIVATED" -> {
                data["fundraiser_id"]?.let {
                    openFundraiserDetail(it, false)
                }
            }
            "FRIEND_SIGNED_UP" -> {
                // This type needs no id from the payload and opens the points history directly.
                openMyPointsHistory()
            }
            "NEW_COMMENT" -> {
                data["fundraiser_id"]?.let {
                    openFundraiserDetail(it, false, FundraiserDetailActivity.Action.VIEW_COMMENTS)
                }
            }
            "NEW_DONATION" -> {
                data["fundraiser_id"]?.let {
                    openFundraiserDetail(it, false, FundraiserDetailActivity.Action.VIEW_DONATIONS)
                }
            }
            "FUNDRAISER_GOAL_PARTIAL_REACHED" -> {
                data["fundraiser_id"]?.let {
                    openFundraiserDetail(it, false)
                }
            }
            "FUNDRAISER_GOAL_REACHED" -> {
                data["fundraiser_id"]?.let {
                    openFundraiserDetail(it, false)
                }
            }
            "USER_POST_UPDATE" -> {
                data["fundraiser_id"]?.let {
                    openFundraiserDetail(it, false, FundraiserDetailActivity.Action.VIEW_UPDATES)
                }
            }
            "ADMIN_POST_UPDATE" -> {
                data["fundraiser_id"]?.let {
                    openFundraiserDetail(it, true, FundraiserDetailActivity.Action.VIEW_UPDATES)
                }
            }
            else -> {
                // Types with no destination hide the browse button, which matches what bindData
                // does for them.
                findViewById<LinearLayout>(R.id.lnBrowse).visibility = View.GONE
            }
        }
    }

    /**
     * toUpperCase() without a Locale uses the default locale, which is why the lint warning is
     * suppressed.
     */
    @SuppressLint("DefaultLocale")
    private fun bindData() {
        notificationDetail?.let {
            findViewById<TextView>(R.id.tvTitle).text = it.title
            findViewById<TextView>(R.id.tvContent).text = it.message

            // The cases here must list the same types as handleNotification, or the button would
            // show a label it can't act on. A missing payload or type falls to else and hides the
            // button.
            when (it.payload?.get("type")) {
                "NEW_DEAL" -> {
                    findViewById<TextView>(R.id.tvBrowse).text = getString(R.string.view_deal).toUpperCase()
                    findViewById<LinearLayout>(R.id.lnBrowse).visibility = View.VISIBLE
                }
                "COUPON_EXPIRING" -> {
                    findViewById<TextView>(R.id.tvBrowse).text = getString(R.string.view_claimed_deal).toUpperCase()
                    findViewById<LinearLayout>(R.id.lnBrowse).visibility = View.VISIBLE
                }
                "FUNDRAISER_APPROVED" -> {
                    findViewById<TextView>(R.id.tvBrowse).text = getString(R.string.view_fundraiser).toUpperCase()
                    findViewById<LinearLayout>(R.id.lnBrowse).visibility = View.VISIBLE
                }
                "ADMIN_MODIFIED_FUNDRAISER" -> {
                    findViewById<TextView>(R.id.tvBrowse).text = getString(R.string.view_fundraiser).toUpperCase()
                    findViewById<LinearLayout>(R.id.lnBrowse).visibility = View.VISIBLE
                }
                "FUNDRAISER_CREATED" -> {
                    findViewById<TextView>(R.id.tvBrowse).text = getString(R.string.view_fundraiser).toUpperCase()
                    findViewById<LinearLayout>(R.id.lnBrowse).visibility = View.VISIBLE
                }
                "FUNDRAISER_SHARED" -> {
                    findViewById<TextView>(R.id.tvBrowse).text = getString(R.string.view_fundraiser).toUpperCase()
                    findViewById<LinearLayout>(R.id.lnBrowse).visibility = View.VISIBLE
                }
                "NEW_PARTICIPANT" -> {
                    findViewById<TextView>(R.id.tvBrowse).text = getString(R.string.view_participants).toUpperCase()
                    findViewById<LinearLayout>(R.id.lnBrowse).visibility = View.VISIBLE
                }
                "PARTICIPANT_DISABLED" -> {
                    findViewById<TextView>(R.id.tvBrowse).text = getString(R.string.view_fundraiser).toUpperCase()
                    findViewById<LinearLayout>(R.id.lnBrowse).visibility = View.VISIBLE
                }
                "PARTICIPANT_REACTIVATED" -> {
                    findViewById<TextView>(R.id.tvBrowse).text = getString(R.string.view_fundraiser).toUpperCase()
                    findViewById<LinearLayout>(R.id.lnBrowse).visibility = View.VISIBLE
                }
                "FRIEND_SIGNED_UP" -> {
                    findViewById<TextView>(R.id.tvBrowse).text = getString(R.string.points_history).toUpperCase()
                    findViewById<LinearLayout>(R.id.lnBrowse).visibility = View.VISIBLE
                }
                "NEW_COMMENT" -> {
                    findViewById<TextView>(R.id.tvBrowse).text = getString(R.string.view_comments).toUpperCase()
                    findViewById<LinearLayout>(R.id.lnBrowse).visibility = View.VISIBLE
                }
                "NEW_DONATION" -> {
                    findViewById<TextView>(R.id.tvBrowse).text = getString(R.string.view_donors).toUpperCase()
                    findViewById<LinearLayout>(R.id.lnBrowse).visibility = View.VISIBLE
                }
                "FUNDRAISER_GOAL_PARTIAL_REACHED" -> {
                    findViewById<TextView>(R.id.tvBrowse).text = getString(R.string.view_fundraiser).toUpperCase()
                    findViewById<LinearLayout>(R.id.lnBrowse).visibility = View.VISIBLE
                }
                "FUNDRAISER_GOAL_REACHED" -> {
                    findViewById<TextView>(R.id.tvBrowse).text = getString(R.string.view_fundraiser).toUpperCase()
                    findViewById<LinearLayout>(R.id.lnBrowse).visibility = View.VISIBLE
                }
                "USER_POST_UPDATE" -> {
                    findViewById<TextView>(R.id.tvBrowse).text = getString(R.string.view_updates).toUpperCase()
                    findViewById<LinearLayout>(R.id.lnBrowse).visibility = View.VISIBLE
                }
                "ADMIN_POST_UPDATE" -> {
                    findViewById<TextView>(R.id.tvBrowse).text = getString(R.string.view_updates).toUpperCase()
                    findViewById<LinearLayout>(R.id.lnBrowse).visibility = View.VISIBLE
                }
                else -> {
                    findViewById<LinearLayout>(R.id.lnBrowse).visibility = View.GONE
                }
            }
        }
    }


    /**
     * Only an explicit false triggers the request; a null read flag is left alone.
     */
    private fun readNotificationIfNeeded() {
        notificationDetail?.let { notification ->
            if (notification.read == false) {
                mViewModel.markRead(notification.id)
            }
        }
    }

    private fun bindViewModel() {
        // The fetched detail replaces any copy taken from the DATA extra, and the screen is
        // rebound from it.
        mViewModel.notificationDetail.observe(this, Observer {
            notificationDetail = it
            bindData()
            readNotificationIfNeeded()
        })

        // The emitted value is ignored; the id comes from the notification bound at that moment.
        // The contains check keeps each id in the shared readIds list only once.
        mViewModel.readSuccess.observe(this, Observer {
            notificationDetail?.let { notification ->
                if (!NotificationsFragment.readIds.contains(notification.id)) {
                    NotificationsFragment.readIds.add(notification.id)
                }
            }
        })
    }

    /**
     * The third argument is the current time in whole seconds as a string; for example,
     * 1234567890123 ms becomes "1234567890". The subscription goes into disposeBag.
     */
    private fun openFundraiserDetail(id: String, manageMode: Boolean, nextAction: FundraiserDetailActivity.Action? = null) {
        disposeBag.add(mRepository.getFundraiserDetail(
            id,
            false,
            (Date().time / 1000).toString()
        ).subscribe(
            {
                // The loaded fundraiser and the optional follow-up action are passed through
                // static fields on FundraiserDetailActivity, not through the intent, so they must
                // be set before startActivity.
                if (it.data != null) {
                    FundraiserDetailActivity.fundraiser = it.data!!
                    FundraiserDetailActivity.nextAction = nextAction
                    Intent(this, FundraiserDetailActivity::class.java).let {
                        if (manageMode) {
                            // Only manage mode adds the "FundraiserCreated" extra; the other types
                            // start the activity with no extras.
                            it.putExtra("FundraiserCreated", true)
                        }
                        startActivity(it)
                    }
                }
                else {
                    showSimpleAlert(getString(R.string.message_fundraiser_not_found))
                }
            },
            {
                // A failed request shows the same not-found alert as an empty response.
                showSimpleAlert(getString(R.string.message_fundraiser_not_found))
            }
        ))
    }

    private fun openCouponDetail(id: String) {
        disposeBag.add(mRepository.getCouponById(
            id = id
        ).subscribe(
            {
                // The coupon is rebuilt from the notification's id alone, while the deal id comes
                // from the loaded response; an empty response falls through to the not-found
                // alert.
                it.data?.let { claimable ->
                    DealDetailActivity.coupon = Coupon.create(id)
                    // Clears any location left in the shared static field by an earlier opening of
                    // DealDetailActivity.
                    DealDetailActivity.locationId = null
                    DealDetailActivity.id = claimable.deal!!.id!!
                    Intent(this, DealDetailActivity::class.java).let {
                        startActivity(it)
                    }
                }
                    ?: showSimpleAlert(getString(R.string.message_coupon_not_found))
            },
            {
                showSimpleAlert(getString(R.string.message_coupon_not_found))
            }
        ))
    }

    /**
     * Builds a cache key from the current time in seconds and stores it in
     * GlobalStorage.cacheKeysForDeals under dealId before the same key is passed to getDealById.
     */
    private fun openDealDetail(dealId: String) {
        fun showError() {
            showSimpleAlert(getString(R.string.message_deal_not_found))
        }

        val x = (Date().time / 1000).toString()
        GlobalStorage.cacheKeysForDeals[dealId] = x
        disposeBag.add(mRepository.getDealById(
            id = dealId,
            cacheKey = x
        ).subscribe(
            {
                // Only a deal whose status is exactly "LIVE" opens; any other status, an empty
                // response or an error shows the deal-not-found alert.
                if (it.data != null && it.data!!.status == "LIVE") {
                    DealDetailActivity.id = it.data!!.id!!
                    // Resetting coupon and locationId clears values left in DealDetailActivity's
                    // static fields by an earlier coupon or location flow.
                    DealDetailActivity.coupon = null
                    DealDetailActivity.locationId = null
                    DealDetailActivity.dealDetail = it.data!!
                    // The loaded deal and its updatedAt are handed over through static fields, so
                    // DealDetailActivity starts with the loaded deal already set.
                    DealDetailActivity.dealDetailUpdatedAt = it.data!!.updatedAt
                    Intent(this, DealDetailActivity::class.java).let { intent ->
                        startActivity(intent)
                    }
                }
                else {
                    showError()
                }
            },
            {
                showError()
            }
        ))
    }

    /**
     * Needs no data from the payload and makes no request before starting the activity.
     */
    private fun openMyPointsHistory() {
        Intent(this, MyPointsHistoryActivity::class.java).let {
            startActivity(it)
        }
    }
}
