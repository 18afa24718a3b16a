package net.fenvidor.c4p.ui.activity.fundraisers.detail

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import java.util.Date
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.SupportLoginActivity
import net.fenvidor.c4p.common.ShareAction
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.common.views.readmore.ReadMoreView2
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.remote.model.request.FavoritesRequest
import net.fenvidor.c4p.data.remote.model.response.FundraiserCommentsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserDonorsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserLogsResponse
import net.fenvidor.c4p.data.remote.model.response.FundraiserParticipantsResponse
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser

class FundraiserDetailActivity : SupportLoginActivity(),
    SwipeRefreshLayout.OnRefreshListener,
    YouTubePlayerFullScreenListener {

    private var isReadMoreMissionStatement = false

    companion object {
        /**
         * Must be assigned before this activity runs shareLink or getAPIFirstData, or Kotlin
         * throws UninitializedPropertyAccessException.
         */
        lateinit var fundraiser: Fundraiser

        private var myFundraiserImages = mutableListOf<String?>(null)
        private var listImageComment = HashMap<String, String>()
        private var listImageLog = HashMap<String, String>()
        private var listImageDonor = HashMap<String, String>()
        private var listImageParticipant = HashMap<String, String>()
        private var listImageCampaignmanager = HashMap<String, String>()

        private var dataComments: FundraiserCommentsResponse? = null
        private var dataLogs: FundraiserLogsResponse? = null
        private var dataDonors: FundraiserDonorsResponse? = null
        private var dataParcitipants: FundraiserParticipantsResponse? = null

        private var fromMyFundraiser = false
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
                val subject = getString(R.string.share_fundraiser_by_email_subject).replace(
                    "[NAME]", GlobalStorage.profile?.fullName ?: getString(R.string.your_friend)
                )
                // The referral code is appended only when the profile has one, so shared links
                // credit the sharer.
                val url = if (GlobalStorage.profile?.refCode != null) {
                    "https://www.donation-portal.example/fundraisers/${fundraiser.id}/?ref=" + GlobalStorage.profile?.refCode
                } else {
                    "https://www.donation-portal.example/fundraisers/${fundraiser.id}"
                }
                val message =
                    fundraiser.fundraiser_message_sharing + "\n" + url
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
            ShareAction.TEXT -> {
                val url = if (GlobalStorage.profile?.refCode != null) {
                    "https://www.donation-portal.example/fundraisers/${fundraiser.id}/?ref=" + GlobalStorage.profile?.refCode
                } else {
                    "https://www.donation-portal.example/fundraisers/${fundraiser.id}"
                }
                val message =
                    fundraiser.fundraiser_message_sharing + "\n" + url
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
        // The section is shown only for a non-empty description. Showing it also hides tab1 and
        // shows tab2.
        if (fundraiser.description != null && !fundraiser.description.isNullOrEmpty()) {
            findViewById<RelativeLayout>(R.id.lnMissionStatement).visibility = View.VISIBLE
            findViewById<View>(R.id.tab1).visibility = View.GONE
            findViewById<View>(R.id.tab2).visibility = View.VISIBLE

            findViewById<TextView>(R.id.tvOurStory).setTextColor(resources.getColor(R.color.colorGray90))
            findViewById<TextView>(R.id.tvMissionStatement).setTextColor(resources.getColor(R.color.black))

            // The read-more flag lives on the activity, so calling this again keeps the expanded
            // or collapsed state.
            findViewById<ReadMoreView2>(R.id.tvDescriptionContent).setReadMore(isReadMoreMissionStatement)
            findViewById<ReadMoreView2>(R.id.tvDescriptionContent).setText(fundraiser.description ?: "")
            findViewById<ReadMoreView2>(R.id.tvDescriptionContent).setOnReadMore {
                isReadMoreMissionStatement = !isReadMoreMissionStatement
            }
        } else {
            findViewById<RelativeLayout>(R.id.lnMissionStatement).visibility = View.GONE
        }
    }

    /**
     * Clears the cached detail state, then reloads the user's flags, the detail data and the
     * settings.
     */
    fun getAPIFirstData(isDataFromCache: Boolean = false) {
        // These companion fields outlive each activity instance, so they are reset here to keep
        // one fundraiser's images and lists from showing on the next.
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

        // Favorite, report and join checks run only for a signed-in user.
        GlobalStorage.profile?.id?.let {
            mViewModel.checkFavorites(FavoritesRequest(listOf(fundraiser.id), "fundraiser"))
            // A report saved locally skips the server check and leaves the report button dimmed
            // and disabled.
            if (UserPrefs.getReportedStatus(GlobalStorage.profile?.id!!, fundraiser.id)) {
                setReported(true)
                findViewById<LinearLayout>(R.id.lnReport).alpha = 0.3f
                findViewById<LinearLayout>(R.id.lnReport).isEnabled = false
            } else {
                mViewModel.checkReport(fundraiser.id)
            }

            // A join saved locally skips the server status request.
            if (UserPrefs.getJoinedStatus(GlobalStorage.profile?.id!!, fundraiser.id)) {
                setJoined(true)
            } else {
                mViewModel.getFundraiserCheckStatusJoin(
                    fundraiser.id,
                    GlobalStorage.profile!!.id
                )
            }
        }

        //Check counter
        if (!isDataFromCache || fromMyFundraiser) {
            // A fresh load, or one opened from the user's own fundraisers, is stamped with the
            // current time. Otherwise the cached stamp is kept. With no statistic object nothing
            // is stamped.
            fundraiser.statistic?.modifiedAt = Utils.apiStringFromDate(Date())
        }
        // Converts the stamp from milliseconds to whole seconds, e.g. 90,500 ms gives "90". A
        // missing or unparseable stamp sends "0".
        val time = (Utils.dateFromApiString(fundraiser.statistic?.modifiedAt ?: "")?.time ?: 0) / 1000
        mViewModel.getFundraiserDetail(fundraiser.id,isDataFromCache,time.toString())

        mViewModel.getSettings_2()
    }

}
