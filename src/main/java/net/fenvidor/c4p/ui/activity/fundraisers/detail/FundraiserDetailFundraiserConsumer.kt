/*
 * Handles a freshly loaded Fundraiser for the detail screen. It merges the modification time,
 * replaces the shared static fundraiser, and asks the activity to rebuild its UI, check the Stripe
 * connection and load secondary data. If the fundraiser has a non-empty first YouTube entry, it
 * also wires the image pager to pause the player and toggle the dots indicator. It then lets the
 * activity continue with handleNextAction.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.detail

import androidx.viewpager.widget.ViewPager
import com.afollestad.viewpagerdots.DotsIndicator
import io.reactivex.functions.Consumer
import java.util.Date
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserParticipantActivity
import android.view.View

internal class FundraiserDetailFundraiserConsumer(private val activity: FundraiserDetailActivity) : Consumer<Fundraiser> {

    override fun accept(it: Fundraiser) {
        // A missing or unparsable loaded time is treated as the current moment; a local one as the earliest.
        val modifiedAt = FundraiserDetailActivity.fundraiser.statistic?.modifiedAt ?: ""
        val modifiedAtFd = Utils.dateFromApiString(modifiedAt) ?: Date(0)
        val modifiedAtFdTmp = Utils.dateFromApiString(it.statistic?.modifiedAt
                ?: "") ?: Date()
        // Keep the newer local modification time if the loaded one is older
        if (modifiedAtFd.time > modifiedAtFdTmp.time) {
            it.statistic?.modifiedAt = modifiedAt
        }

        FundraiserDetailActivity.fundraiser.statistic?.modifiedAt = modifiedAt
        // The static field is replaced before initData and the later calls, so they all read the
        // new object rather than the previous one.
        FundraiserDetailActivity.fundraiser = it
        FundraiserDetailActivity.lastFundraiserDetail = it
        activity.initData(FundraiserDetailActivity.fundraiser, false)
        activity.checkStripeConnect()
        activity.getAPISecondData()
        FundraiserParticipantActivity.lastUpdateAt = FundraiserDetailActivity.fundraiser.statistic?.lastJoinedAt

        FundraiserDetailActivity.fundraiser.youtube?.firstOrNull()?.let { youtubeUrl ->
            if (youtubeUrl.isNotEmpty()) {
                // Existing listeners are cleared first so that repeated loads do not stack
                // duplicate page listeners on the same pager.
                activity.findViewById<ViewPager>(R.id.viewPagerDetailImage).clearOnPageChangeListeners()
                activity.findViewById<ViewPager>(R.id.viewPagerDetailImage).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                        // Any scroll pauses the video player, if the adapter holds one.
                        activity.fundraiserVpAdapter.mPlayer?.get()?.pause()
                    }

                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)
                        // With three pages, page 2 hides the dots and pages 0 and 1 show them.
                        // With a single page, position 0 equals count - 1, so the dots are hidden.
                        if (position == activity.fundraiserVpAdapter.count - 1) {
                            activity.findViewById<DotsIndicator>(R.id.indicator).visibility = View.GONE
                        } else if (activity.fundraiserVpAdapter.count > 1) {
                            activity.findViewById<DotsIndicator>(R.id.indicator).visibility = View.VISIBLE
                        }
                    }
                })
            }
        }
        activity.handleNextAction()
    }
}
