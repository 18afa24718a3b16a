/*
 * Shows one fundraiser participant and lets the fundraiser's manager enable or disable them. Its
 * inputs come from static fields: the companion's data and image, plus
 * FundraiserDetailActivity.fundraiser. onCreate binds the view model observers and then fills the
 * views from those fields. Tapping the status button opens a confirmation dialog, and confirming
 * sends a one-entry status list to the view model. On success, the subscription restyles the
 * status views, replaces the companion data with an updated copy, and sets
 * FundraiserParticipantActivity.needUpdate.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_fundraiser_participant_detail.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.custom
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.ParticipantStatus
import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser
import net.fenvidor.c4p.data.remote.model.response.fundraisers.FundraiserParticipantItemList
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserParticipantViewModel

import org.koin.androidx.viewmodel.ext.android.getViewModel

class FundraiserParticipantDetailActivity : BaseActivity() {

    /**
     * Mirrors the participant's enabled flag and decides which dialog a tap opens. It is set from
     * data.enabled in initData and from the first returned item after a successful change.
     */
    var isActive = false

    /**
     * These static fields must be assigned before the activity starts; if data is still unset,
     * onCreate throws UninitializedPropertyAccessException. The values are shared by every
     * instance of this activity.
     */
    companion object {
        lateinit var data: FundraiserParticipantItemList
        /**
         * An empty string makes initData show the default avatar instead of loading an image.
         */
        var image = ""
    }

    /**
     * Resolved on first use, which is the first observe call in bindViewModel.
     */
    private val mViewModel by lazy {
        getViewModel<FundraiserParticipantViewModel>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fundraiser_participant_detail)
        bindViewModel()
        initData(data, image, FundraiserDetailActivity.fundraiser)
    }

    /**
     * Listeners are set again on each start; each setOnClickListener call replaces the previous
     * listener rather than adding another.
     */
    override fun onStart() {
        super.onStart()
        ivBack.setOnClickListener {
            back()
        }
        // Each branch asks for the opposite of the current state: an active participant is sent
        // false, an inactive one true.
        lnChangeStatus.setOnClickListener {
            if (isActive) {
                DialogUtil.showDialogChangeStatus(this, getString(R.string.change_status_participant_disable), getString(R.string.deactive), View.OnClickListener {
                    DialogUtil.dismiss()
                    // The list holds a single entry for this participant's user id, and the change
                    // is posted under the fundraiser id from FundraiserDetailActivity.
                    val list: MutableList<ParticipantStatus> = ArrayList()
                    list.add(ParticipantStatus(data.user.id, false))
                    mViewModel.changeStatusParticipant(FundraiserDetailActivity.fundraiser.id, list)
                })
            } else {
                DialogUtil.showDialogChangeStatus(this, getString(R.string.change_status_participant_active), getString(R.string.active), View.OnClickListener {
                    DialogUtil.dismiss()
                    val list: MutableList<ParticipantStatus> = ArrayList()
                    list.add(ParticipantStatus(data.user.id, true))
                    mViewModel.changeStatusParticipant(FundraiserDetailActivity.fundraiser.id, list)
                })
            }
        }
    }

    /**
     * Reads only its parameters and the signed-in profile; it touches none of the view model's
     * state.
     */
    fun initData(data: FundraiserParticipantItemList, image: String, fundraiser: Fundraiser) {
        // Only the fundraiser's manager may change a participant's status
        if (fundraiser.manager!!.id.equals(GlobalStorage.profile?.id, false)) {
            lnChangeStatus.visibility = View.VISIBLE
        } else {
            lnChangeStatus.visibility = View.GONE
        }
        if (image.isNotEmpty()) {
            Glide.with(this).load(image)
                .apply(RequestOptions.circleCropTransform().priority(Priority.HIGH))
                .custom().into(ivAvatar)
        } else {
            ivAvatar.setImageResource(R.drawable.ic_avatar_default)
        }
        // The cover image loads only when capImage and its url are both present and the url is
        // non-empty; otherwise a grey placeholder is shown.
        if (fundraiser.capImage != null && fundraiser.capImage.url != null && fundraiser.capImage.url.isNotEmpty()) {
            Glide.with(this).load(fundraiser.capImage.url).custom().into(ivParticipant)
        } else {
            ivParticipant.setImageResource(R.drawable.background_grey_light)
        }
        // Title and name both show first and last name joined by one space.
        tvTitle.text = data.user.first_name + " " + data.user.last_name
        tvName.text = data.user.first_name + " " + data.user.last_name
        tvNameFundraiser.text = fundraiser.name
        tvParticipantCode.text = data.user.ref_code
        tvRaiseAmount.text = Utils.formatNumber(data.raisedAmount)
        tvDay.text = Utils.parseFormatDateParticipantDetail(data.createdAt)
        isActive = data.enabled
        // Active shows a green label with a red disable button; inactive shows a grey label with a
        // blue activate button. The success handler in bindViewModel repeats this styling, so both
        // copies must be changed together.
        if (data.enabled) {
            ivStatus.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.shape_circle_participant_active
                )
            )
            tvStatus.text = getString(R.string.active_status)
            tvButtonChangeStatus.text = getString(R.string.disable_participant)
            tvButtonChangeStatus.setTextColor(ContextCompat.getColor(this, R.color.colorRed1))
            lnChangeStatus.setBackgroundResource(R.drawable.background_red_button_active)
            tvStatus.setTextColor(ContextCompat.getColor(this, R.color.colorGreen))
        } else {
            ivStatus.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.shape_circle_participant_disable
                )
            )
            tvStatus.text = getString(R.string.disable)
            tvButtonChangeStatus.text = getString(R.string.active_participant)
            tvButtonChangeStatus.setTextColor(ContextCompat.getColor(this, R.color.colorBlue2))
            lnChangeStatus.setBackgroundResource(R.drawable.background_blue_participant)
            tvStatus.setTextColor(ContextCompat.getColor(this, R.color.colorGray60))
        }
    }

    /**
     * Loading toggles the base activity's progress display; both error streams end in a simple
     * alert, one from the exception's message and one from a string resource id.
     */
    private fun bindViewModel() {
        mViewModel.loading.observe(this, Observer {
            if (it) showLoading()
            else hideLoading()
        })

        mViewModel.error.observe(this, Observer {
            this.showSimpleAlert(it.localizedMessage)
        })

        mViewModel.errorResId.observe(this, Observer {
            this.showSimpleAlert(this.getString(it))
        })

        // Assumes the response holds at least one item and reads only the first one.
        disposeBag.add(mViewModel.changeStatusParticipantSuccess.subscribe {
            isActive = it.data.items[0].enabled
            // Replaces the shared companion data with a copy carrying the new flag, so later reads
            // of data see the updated status.
            data = data.copy(enabled = isActive)
            if (it.data.items[0].enabled) {
                ivStatus.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.shape_circle_participant_active
                    )
                )
                tvStatus.text = getString(R.string.active_status)
                tvButtonChangeStatus.text = getString(R.string.disable_participant)
                tvButtonChangeStatus.setTextColor(ContextCompat.getColor(this, R.color.colorRed1))
                lnChangeStatus.setBackgroundResource(R.drawable.background_red_button_active)
                tvStatus.setTextColor(ContextCompat.getColor(this, R.color.colorGreen))
            } else {
                ivStatus.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.shape_circle_participant_disable
                    )
                )
                tvStatus.text = getString(R.string.disable)
                tvButtonChangeStatus.text = getString(R.string.active_participant)
                tvButtonChangeStatus.setTextColor(ContextCompat.getColor(this, R.color.colorBlue2))
                lnChangeStatus.setBackgroundResource(R.drawable.background_blue_participant)
                tvStatus.setTextColor(ContextCompat.getColor(this, R.color.colorGray60))
            }
            // Set only after a successful change, never when the request fails.
            FundraiserParticipantActivity.needUpdate = true
        })
    }

}
