/*
 * Shows a screen explaining how the user earns points, with the wording built from point settings
 * loaded through FundraiserSettingsViewModel. onCreate sets up an edge-to-edge window, optionally
 * hides the donation sections, then wires observers and click handlers before requesting the
 * settings. Each settings emission is copied into four string fields, which pick singular or
 * plural wording for the referral, participant and donate texts. The share buttons read the
 * profile's refCode from GlobalStorage, and the email and SMS shares also pass the register points
 * string.
 */
package net.fenvidor.c4p.ui.activity.point

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer

import kotlin.text.substringAfter
import kotlin.text.substringBefore

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.Setting
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserSettingsViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

class EarnPointsActivity : BaseActivity() {

    private val mSettingViewModel: FundraiserSettingsViewModel by viewModel()
    /**
     * Replaced on every emission, so it holds only the latest settings list.
     */
    private var fundraiserSettings = mutableListOf<Setting>()

    /**
     * These four fields keep their last value across emissions, so a setting left out of a later
     * list keeps its previous value. A setting that has not arrived yet keeps the initial value,
     * which does not parse as a number.
     */
    private var ref_earn_point = ""
    private var register_earn_point = ""
    private var donate_earn_point = ""
    private var participant_earn_point = ""

    companion object {
        const val ONLY_REFER_FRIEND = "ONLY_REFER_FRIEND"
        /**
         * Static and shared by every instance of this screen. When it is null, the fundraiser rows
         * just close the screen.
         */
        var listener: EarnPointListener? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_earn_points)

        // The status bar is drawn transparent and the layout extends beneath it. The insets
        // listener below then pushes the top view down so it does not sit under the bar.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT

        // This extra hides the donate and help-raising sections, leaving only the referral part.
        if (intent.getBooleanExtra(ONLY_REFER_FRIEND, false)) {
            findViewById<LinearLayout>(R.id.lnDonateEarnPoint).visibility = View.GONE
            findViewById<LinearLayout>(R.id.lnHelpRaising).visibility = View.GONE
            findViewById<TextView>(R.id.tvDonateEarnPoints).visibility = View.GONE
            findViewById<TextView>(R.id.tvHow).visibility = View.GONE
        }

        ViewCompat.setOnApplyWindowInsetsListener(findViewById<LinearLayout>(R.id.root)) { _, insets ->
            val params: ViewGroup.MarginLayoutParams = findViewById<LinearLayout>(R.id.topView).layoutParams as ViewGroup.MarginLayoutParams
            // Only the top margin changes. It is set to the status bar height from each insets
            // pass.
            params.setMargins(0, insets.systemWindowInsetTop, 0, 0)
            findViewById<LinearLayout>(R.id.topView).layoutParams = params
            // Consuming the insets stops child views from applying them again.
            insets.consumeSystemWindowInsets()
        }

        // The observers and the subscription are attached before getSettings runs, so the result
        // of the request has a subscriber to go to.
        bindViewModel()
        addClickEvent()

        mSettingViewModel.getSettings()
    }

    private fun bindViewModel() {

        mSettingViewModel.error.observe(this, Observer { showSimpleAlert(it.localizedMessage) })
        mSettingViewModel.errorResId.observe(this, Observer { showSimpleAlert(getString(it)) })
        // Loading changes are observed but produce no visible effect.
        mSettingViewModel.loading.observe(this, Observer { })

        disposeBag.add(
            mSettingViewModel.fundraiserSettings
                .subscribe { settings ->

                    fundraiserSettings.clear()
                    // Iterating the stored copy means that if the list holds a name twice, the
                    // later entry wins. A null value is stored as the string "0".
                    fundraiserSettings.addAll(settings)

                    for (setting in fundraiserSettings) {
                        when (setting.name) {
                            "REF_EARN_POINT" -> this.ref_earn_point = setting.value ?: "0"
                            "REGISTER_EARN_POINT" -> this.register_earn_point = setting.value ?: "0"
                            "DONATE_EARN_POINT" -> this.donate_earn_point = setting.value ?: "0"
                            "PARTICIPANT_EARN_POINT" -> this.participant_earn_point = setting.value ?: "0"
                        }

                    }

                    // A setting that never arrives, or is not an integer string, counts as 0
                    // when choosing the wording.
                    val refPoints = ref_earn_point.toIntOrNull() ?: 0
                    val registerPoints = register_earn_point.toIntOrNull() ?: 0
                    // Equal values use the "you both earn" wording. For example, 5 and 5 gives
                    // "you both earn 5 free points", while 1 and 1 takes the singular branch.
                    if (refPoints == registerPoints) {
                        if (refPoints > 1) {
                            findViewById<TextView>(R.id.tvReferFriends).text = "Invite an unlimited number of friends with this link and when they create a GoodCause account, you both earn $ref_earn_point free points!"
                        } else {
                            findViewById<TextView>(R.id.tvReferFriends).text = "Invite an unlimited number of friends with this link and when they create a GoodCause account, you both earn $ref_earn_point free point!"
                        }
                    } else {
                        // Each side gets its own plural check. For example, ref 1 and register 3
                        // reaches the second branch: "1 free point" for you and "3 free points"
                        // for them. Values of 0 or less fall under the singular wording.
                        if (refPoints > 1 && registerPoints > 1) {
                            findViewById<TextView>(R.id.tvReferFriends).text = "Invite an unlimited number of friends with this link and when they create a GoodCause account, you earn $ref_earn_point free points and they also earn $register_earn_point free points!"
                        } else if (refPoints <= 1 && registerPoints > 1) {
                            findViewById<TextView>(R.id.tvReferFriends).text = "Invite an unlimited number of friends with this link and when they create a GoodCause account, you earn $ref_earn_point free point and they also earn $register_earn_point free points!"
                        } else if (refPoints > 1 && registerPoints <= 1) {
                            findViewById<TextView>(R.id.tvReferFriends).text = "Invite an unlimited number of friends with this link and when they create a GoodCause account, you earn $ref_earn_point free points and they also earn $register_earn_point free point!"
                        } else {
                            findViewById<TextView>(R.id.tvReferFriends).text = "Invite an unlimited number of friends with this link and when they create a GoodCause account, you earn $ref_earn_point free point and they also earn $register_earn_point free point!"
                        }
                    }

                    // Participant and donate values have the form "<dollars>|<points>"
                    if ((participant_earn_point.substringAfter("|").toIntOrNull() ?: 0) > 1) {
                        findViewById<TextView>(R.id.tvParticipant).text =
                            "Join a fundraiser, share it via social media, email, and/or texting - and earn ${participant_earn_point.substringAfter("|")} free points for every $" +
                                    "${participant_earn_point.substringBefore("|")} your friends donate"
                    } else {
                        findViewById<TextView>(R.id.tvParticipant).text =
                            "Join a fundraiser, share it via social media, email, and/or texting - and earn ${participant_earn_point.substringAfter("|")} free point for every $" +
                                    "${participant_earn_point.substringBefore("|")} your friends donate"
                    }

                    // This uses the same split as the participant text, but here the dollar sign
                    // follows the amount. For example, "20|3" shows "3 free points for every 20$".
                    if ((donate_earn_point.substringAfter("|").toIntOrNull() ?: 0) > 1) {
                        findViewById<TextView>(R.id.tvDonate).text =
                            "Earn ${donate_earn_point.substringAfter("|")} free points for every ${donate_earn_point.substringBefore("|")}\$ donated. Each point is worth \$1 or more in savings!"

                    } else {
                        findViewById<TextView>(R.id.tvDonate).text =
                            "Earn ${donate_earn_point.substringAfter("|")} free point for every ${donate_earn_point.substringBefore("|")}\$ donated. Each point is worth \$1 or more in savings!"
                    }

                })
    }

    private fun addClickEvent() {
        // A profile without a refCode, or no profile at all, shows the bare link without the ref
        // query.
        if (GlobalStorage.getProfile() != null) {
            if (GlobalStorage.getProfile()?.refCode != null) {
                findViewById<TextView>(R.id.tvLinkShare).text =
                    "https://referral.example/?ref=${GlobalStorage.getProfile()?.refCode}"
            } else {
                findViewById<TextView>(R.id.tvLinkShare).text =
                    "https://referral.example"
            }
        } else {
            findViewById<TextView>(R.id.tvLinkShare).text =
                "https://referral.example"
        }

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }

        // The gift area opens the points history screen on top of this one.
        findViewById<FrameLayout>(R.id.flGift).setOnClickListener {
            val intent = Intent(this, MyPointsHistoryActivity::class.java)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.lnFundaiserPoint).setOnClickListener {
            // The screen closes before the listener is notified. Any navigation the listener
            // starts therefore runs after finish has been requested.
            finish()
            listener?.onGoFundraiser()
        }

        findViewById<LinearLayout>(R.id.lnFundaiserDonate).setOnClickListener {
            finish()
            listener?.onGoFundraiser()
        }

        // Each share control passes a fixed position code that shareLink maps to a channel: 0
        // Facebook, 1 Twitter, 2 email, 3 SMS, 4 copy.
        findViewById<LinearLayout>(R.id.lnShareCopy).setOnClickListener {
            shareLink(
                position = 4,
            )
        }

        findViewById<ImageView>(R.id.ivShareFacebook).setOnClickListener {
            shareLink(
                position = 0,
            )
        }

        findViewById<ImageView>(R.id.ivShareTwitter).setOnClickListener {
            shareLink(
                position = 1,
            )
        }

        findViewById<ImageView>(R.id.ivShareEmail).setOnClickListener {
            shareLink(
                position = 2,
            )
        }

        findViewById<ImageView>(R.id.ivShareMessenger).setOnClickListener {
            shareLink(
                position = 3,
            )
        }
    }

    /**
     * Any position outside 0–4 does nothing. The refCode is read fresh from GlobalStorage on each
     * click and may be null.
     */
    fun shareLink(position: Int) {
        when (position) {
            0 -> Utils.shareLinkRefCodeToFacebook(this, GlobalStorage.getProfile()?.refCode)
            1 -> Utils.shareLinkRefCodeToTwitter(this, GlobalStorage.getProfile()?.refCode)
            // Email and SMS also receive the raw register points string. If tapped before settings
            // arrive, this is still the field's initial value.
            2 -> Utils.shareLinkRefCodeToEmail(this, GlobalStorage.getProfile()?.refCode, register_earn_point)
            3 -> Utils.shareLinkRefCodeToSMS(this, GlobalStorage.getProfile()?.refCode, register_earn_point)
            4 -> Utils.copyLinkRefCode(this, GlobalStorage.getProfile()?.refCode)
        }
    }
}
