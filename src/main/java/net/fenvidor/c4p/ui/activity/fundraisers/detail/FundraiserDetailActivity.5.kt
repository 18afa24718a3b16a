package net.fenvidor.c4p.ui.activity.fundraisers.detail

import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import kotlinx.android.synthetic.main.activity_fundraiser_detail.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.SupportLoginActivity
import net.fenvidor.c4p.common.extension.changeStatusBarColorRed
import net.fenvidor.c4p.common.extension.changeStatusBarColorWhite
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.ui.fragment.fundraisers.adapter.FundraisersType

class FundraiserDetailActivity : SupportLoginActivity(),
    SwipeRefreshLayout.OnRefreshListener,
    YouTubePlayerFullScreenListener {

    private var isReadMoreOurStory = false
    private var isReadMoreMissionStatement = false

    private var isManager = false

    companion object {
        lateinit var fundraiser: Fundraiser
        private var fromMyFundraiser = false
    }

    /**
     * Rebinding collapses both read-more sections again, so a second call with fresh data never
     * keeps an earlier expanded state.
     */
    fun initData(fundraiser: Fundraiser, isSecondAPIData: Boolean) {
        isReadMoreMissionStatement = false
        isReadMoreOurStory = false
        // CHARITY uses the separate mission and story sections instead of the single description
        // text.
        if (fundraiser.type == "CHARITY") {
            viewLine.visibility = View.GONE
            lnCharityDescription.visibility = View.VISIBLE
            checkMissionStatementField()
            checkOurStoryField()
        } else {
            viewLine.visibility = View.VISIBLE
            lnCharityDescription.visibility = View.GONE
            if (fundraiser.description != null) {
                tvDescriptionContent.isReadMore = false
                tvDescriptionContent.text = fundraiser.description
            }
        }
        tvNameManager.text = fundraiser.fullName
        // With no photo URL the avatar view is left untouched rather than cleared.
        if (fundraiser.manager?.photo?.url?.isNotEmpty() == true) {
            Glide.with(this)
                .load(fundraiser.manager?.photo?.url)
                .centerCrop()
                .custom()
                .into(ivAvatarManager)
        }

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

        // Shown only for a non-zero count; otherwise tvShare keeps whatever text it already had.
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

        // Share of the goal reached, shown as a percentage capped at 100: raised 250 of goal 1000
        // gives 0.25, so 25. With a goal of 0 the Double division gives Infinity (shown as 100)
        // or, when nothing is raised, NaN, which fails the >= test and converts to 0.
        var f: Double =
            (fundraiser.statistic?.raisedAmount ?: 0.toDouble()) / fundraiser.donationGoal
        if (f >= 1)
            progressBar.progress = 100
        else progressBar.progress = (f * 100.0).toInt()

        if (!fundraiser.areaServed.isNullOrEmpty()) {
            ivCountry.visibility = View.VISIBLE
            tvCountry.text = fundraiser.areaServed
        } else {
            // Falls back to city and state, dropping null or empty parts: "A" and "B" become "A,
            // B", and the whole row is hidden when both are missing.
            val address = listOfNotNull(fundraiser.city, fundraiser.state)
                .filter { it.isNotEmpty() }
            (ivCountry.parent as ViewGroup).visibility =
                if (address.isEmpty()) View.GONE else View.VISIBLE
            tvCountry.text = address.joinToString(", ")
        }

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
        // Comments cannot be written on COMPLETED or PENDING fundraisers.
        if (fundraiser.status == "COMPLETED" || fundraiser.status == "PENDING") {
            lnWriteComment.visibility = View.INVISIBLE
        } else lnWriteComment.visibility = View.VISIBLE
        // Logged-in user who owns or manages this fundraiser
        if (GlobalStorage.profile != null && GlobalStorage.profile?.id != null
            && (GlobalStorage.profile?.id == fundraiser.manager?.id || isManager)
        ) {
            // Owners and managers cannot report their own fundraiser.
            lnReport.isEnabled = false
            lnReport.alpha = 0.3f
            // Opened from the user's own list: red header with edit, status and update controls
            // instead of the public header.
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

                // Editing is allowed only while DRAFT or LIVE; these status checks read the
                // companion fundraiser rather than the parameter.
                if (FundraiserDetailActivity.fundraiser.status == "DRAFT" || FundraiserDetailActivity.fundraiser.status == "LIVE") {
                    tvEdit.isEnabled = true
                    tvEdit.alpha = 1f
                } else {
                    tvEdit.isEnabled = false
                    tvEdit.alpha = 0.3f
                }
                // LIVE offers Complete; CREATED or DRAFT offers Submit for approval; any other
                // status shows no action. Publish stays hidden in every branch.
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
            changeStatusBarColorWhite()
            lnWriteUpdate.visibility = View.GONE
        } else {
            lnWriteUpdate.visibility = View.GONE
            lnWriteComment.visibility = View.GONE
            ivFavorite.visibility = View.INVISIBLE
        }

        // Buttons depend on data only the second request supplies.
        if (isSecondAPIData)
            updateButtons()

        // Runs after every visibility choice above.
        checkEditMode()
    }

}
