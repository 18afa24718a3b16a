package net.fenvidor.c4p.ui.activity.fundraisers.detail

import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import kotlinx.android.synthetic.main.activity_fundraiser_detail.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.SupportLoginActivity
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.request.FavoritesRequest
import net.fenvidor.c4p.data.remote.model.request.UpdateStatusRequest
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserCampaignManagerActivity
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserCommentActivity
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserDonorActivity
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserLogActivity
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserParticipantActivity
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserWriteCommentActivity
import net.fenvidor.c4p.ui.activity.fundraisers.FundraiserWriteLogActivity
import net.fenvidor.c4p.ui.activity.fundraisers.SearchCampaignManagerActivity
import net.fenvidor.c4p.ui.activity.fundraisers.donate.DonateActivity
import net.fenvidor.c4p.ui.createfundraiser.EditFundraiserActivity
import net.fenvidor.c4p.ui.createfundraiser.FundraiserEditFragment

class FundraiserDetailActivity : SupportLoginActivity(),
    SwipeRefreshLayout.OnRefreshListener, YouTubePlayerFullScreenListener {

    private var isMark = false
    private var joinAsShare = false
    private var isReadMoreOurStory = true

    enum class Action {
        VIEW_UPDATES, VIEW_COMMENTS, VIEW_DONATIONS, VIEW_PARTICIPANTS
    }

    /**
     * Replays the click for the pending action, then clears it so it runs only once. When nothing
     * is pending, no click is made.
     */
    internal fun handleNextAction() {
        when (nextAction) {
            Action.VIEW_UPDATES -> tvReadLog.callOnClick()
            Action.VIEW_COMMENTS -> tvReadComment.callOnClick()
            Action.VIEW_DONATIONS -> tvReadDonors.callOnClick()
            Action.VIEW_PARTICIPANTS -> tvReadParticipants.callOnClick()
        }

        nextAction = null
    }

    fun initEventClick() {
        ivBack.setOnClickListener {
            back(this)
        }
        lnDonate.setOnClickListener {
            // Owners get an error; others must be logged in, and an empty id opens nothing.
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
            // When joinAsShare is set, the join button opens the share menu instead of posting a
            // join.
            if (joinAsShare) {
                ivMenu.callOnClick()
            } else {
                mViewModel.postJoinFundraiser(fundraiser.id)
            }
        }
        ivFavorite.setOnClickListener {
            // Below API 21 a tap does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // isMark decides the request: mark when unset, unmark when set.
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
        lnComplete.setOnClickListener(CompleteClickListener(this))
        // Both this and publish move the status to PENDING with an empty second field.
        lnSubmitForApproval.setOnClickListener {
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
            FundraiserEditFragment.fundraiser = fundraiser
            // Cleared first so the edit screen gets only this fundraiser's images, not those left
            // from an earlier edit.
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
            // Without a manager the tap is ignored.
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
                // Opens the search only when a manager and dataCampaignmanagers exist; otherwise
                // the tap does nothing.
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
        val items = resources.getStringArray(R.array.share_and_report)
        val icons = intArrayOf(
            R.drawable.ic_share_facebook,
            R.drawable.ic_share_twitter,
            R.drawable.ic_share_email,
            R.drawable.ic_share_messenger,
            R.drawable.ic_share_link
        )
        // The menu gets the share_and_report labels together with five share icons.
        ivMenu.setOnClickListener(ShareMenuListener(this, items, icons))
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
        // A null or empty story hides the row; otherwise the first tab is shown and the second
        // hidden.
        if (fundraiser.ourStory != null && fundraiser.ourStory!!.isNotEmpty()) {
            lnOurStory.visibility = View.VISIBLE
            tab1.visibility = View.VISIBLE
            tab2.visibility = View.GONE
            tvOurStory.setTextColor(resources.getColor(R.color.black))
            tvMissionStatement.setTextColor(resources.getColor(R.color.colorGray90))
            // The flag is toggled on each read-more tap, so showing the tab again keeps its
            // expanded or collapsed state.
            tvDescriptionContent.setReadMore(isReadMoreOurStory)
            tvDescriptionContent.text = fundraiser.ourStory ?: ""

            tvDescriptionContent.setOnReadMore {
                isReadMoreOurStory = !isReadMoreOurStory
            }
        } else {
            lnOurStory.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Shared by every screen opened from here; those intents carry no extras. Reading it
         * before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var fundraiser: Fundraiser
        /**
         * Kept in the companion so a pending action outlives this activity instance until
         * handleNextAction consumes it.
         */
        private var nextAction: Action? = null
    }

}

// Lets the owner close the campaign with its final result.
class CompleteClickListener(private val fundraiserDetailActivity: FundraiserDetailActivity) :
    View.OnClickListener {
    private lateinit var alertDialog: androidx.appcompat.app.AlertDialog
    /**
     * Read once when the listener is built, so mViewModel must be ready before initEventClick
     * runs.
     */
    private val viewModel = fundraiserDetailActivity.mViewModel
    override fun onClick(clickedView: View?) {
        val view =
            android.view.LayoutInflater.from(fundraiserDetailActivity).inflate(
                R.layout.layout_dialog_complete_fundraiser, null
            )
        val builder = androidx.appcompat.app.AlertDialog.Builder(fundraiserDetailActivity)
        builder.setView(view)
        // Each outcome sends its status for the current fundraiser and closes the dialog; cancel
        // only closes it.
        view.findViewById<FrameLayout>(R.id.lnSuccess).setOnClickListener {
            viewModel.markCompleteFundraiser(
                FundraiserDetailActivity.fundraiser.id,
                MarcComplete(FundraiserCompleteStatus.SUCCESS)
            )
            alertDialog.dismiss()
        }
        view.findViewById<FrameLayout>(R.id.lnFailed).setOnClickListener {
            viewModel.markCompleteFundraiser(
                FundraiserDetailActivity.fundraiser.id,
                MarcComplete(FundraiserCompleteStatus.FAILED)
            )
            alertDialog.dismiss()
        }
        view.findViewById<FrameLayout>(R.id.lnWithdrawal).setOnClickListener {
            viewModel.markCompleteFundraiser(
                FundraiserDetailActivity.fundraiser.id,
                MarcComplete(FundraiserCompleteStatus.WITHDRAWN)
            )
            alertDialog.dismiss()
        }
        view.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            alertDialog.dismiss()
        }
        view.findViewById<ImageView>(R.id.ivCancel).setOnClickListener {
            alertDialog.dismiss()
        }
        // Assigned here, before show, so the buttons above can only dismiss an initialized dialog.
        // Each click builds and assigns a new dialog.
        alertDialog = builder.create()
        alertDialog.show()

    }

}
