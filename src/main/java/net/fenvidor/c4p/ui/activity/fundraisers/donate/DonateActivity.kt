/*
 * Collects a donation for the fundraiser held in FundraiserDetailActivity: the donor picks a
 * preset amount or types one, may enter a referral code and choose whether to show their info,
 * then moves on to DonatePaymentMethodsActivity. The chosen values go into public companion-object
 * fields rather than Intent extras. onCreate wires the views, then the observers and listeners,
 * then clears the shared fields, and only then asks the view models for the point rate, the Stripe
 * key and the user's points. The responses fill the shared fields and the point labels.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.donate

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher

import androidx.recyclerview.widget.GridLayoutManager

import kotlinx.android.synthetic.main.activity_donate.*

import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back
import net.fenvidor.c4p.common.extension.getStringResourceByName
import net.fenvidor.c4p.common.extension.showSimpleAlert
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.common.views.GridSpacingItemDecoration
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.DonateCardResponse
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import net.fenvidor.c4p.ui.activity.fundraisers.donate.adapters.AmountsAdapter
import net.fenvidor.c4p.ui.activity.login.LoginViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

import kotlin.math.round

/**
 * Also acts as the click listener for the preset amount grid.
 */
class DonateActivity : BaseActivity(), AmountsAdapter.Listener {
    private val mViewModel by viewModel<DonateViewModel>()
    private val mViewModelLogin by viewModel<LoginViewModel>()
    private lateinit var mAdapter: AmountsAdapter
    private val spanCount = 3

    companion object {
        /**
         * The null entry is the free-entry slot that unlocks edAmount. Six entries fill two rows
         * of the three-column grid.
         */
        var staticAmounts: List<Int?> = listOf(25, 50, 100, 250, 500, null)

        /**
         * Set from edAmount only just before DonatePaymentMethodsActivity is started.
         */
        var amount: Long = 0

        var donationResponse: DonateCardResponse? = null

        var isPublicInfor: Boolean = true

        var keyPublic: String = ""

        // first: points earned per step, second: donated amount per step
        var earn_point: Pair<Double, Double> = Pair(0.00, 0.00)

        /**
         * Checked and cleared in onStart, so a screen further on can close this one when the user
         * comes back to it.
         */
        var needFinish = false

        /**
         * Holds the user id of a validated referral code, or an empty string when the donation has
         * no referrer.
         */
        var ref_code_uuid = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_donate)

        initViews()
        bindViewModel()
        initAction()
        // Runs before initData sends its requests, so the responses that fill earn_point and
        // keyPublic land after the reset and are not wiped by it.
        resetDataStatic()
        initData()

        // Fires the text watcher on empty text, which shows the rate label and keeps Next
        // disabled.
        edAmount.setText("")
    }

    private fun initViews() {
        val margin = Utils.dpToPx(this, 8f)
        with(recyclerViewAmounts) {
            layoutManager = GridLayoutManager(this@DonateActivity, spanCount)
            addItemDecoration(GridSpacingItemDecoration(spanCount, round(margin).toInt(), false))
        }
        mAdapter = AmountsAdapter(staticAmounts)
        mAdapter.listener = this
        recyclerViewAmounts.adapter = mAdapter

        lnAmountInput.isEnabled = false
        edAmount.isEnabled = false
        lnAmountInput.alpha = 0.8f
    }

    override fun onStart() {
        super.onStart()

        // Shows cached points at once. The getMyPoints response refreshes the label through the
        // observer in bindViewModel.
        if ((GlobalStorage.myPoints?.available_point) != null) {
            val available_point =
                (GlobalStorage.myPoints?.available_point)!!.toInt()
            tvPoints2.text =
                "${available_point}".plus(" ${if (available_point == 1) getString(R.string.point) else getString(R.string.points)}")
        }
        if (needFinish) {
            // Cleared before finish so the flag cannot close a later instance of this screen.
            needFinish = false
            finish()
        }
    }

    private fun initData() {
        lnNext.isEnabled = false
        lnNext.alpha = 0.6f

        tvTitle.text = FundraiserDetailActivity.fundraiser.name

        edFirstName.setText(GlobalStorage.profile!!.firstName.toString())
        edLastName.setText(GlobalStorage.profile!!.lastName.toString())

        mViewModel.getEarnPointDonate()

        mViewModel.getKeysStripe()
        mViewModelLogin.getMyPoints()
    }

    fun initAction() {
        ivBack.setOnClickListener { this@DonateActivity.back() }

        lnDiscard.setOnClickListener { this@DonateActivity.back() }

        // With a referral code, navigation waits for the server check and continues in the
        // checkRefCodeSuccess subscriber. A user's own code is rejected locally first.
        lnNext.setOnClickListener {
            if (edRefCode.text.isNotEmpty()) {
                if (edRefCode.text.toString() == GlobalStorage.profile?.refCode) {
                    showSimpleAlert(getString(R.string.donation_participant_can_not_be_donor))
                    return@setOnClickListener
                }
                mViewModel.checkRefCode(FundraiserDetailActivity.fundraiser.id, edRefCode.text.toString())
                return@setOnClickListener
            }
            if (isNumeric(edAmount.text.toString())) {
                // Clears any uuid left from an earlier referral check, so a donation without a
                // code has no referrer.
                ref_code_uuid = ""
                amount = edAmount.text.toString().toLong()
                val intent = Intent(this, DonatePaymentMethodsActivity::class.java)
                startActivity(intent)
            } else {
                showSimpleAlert(getString(R.string.donation_value_invalid))
            }
        }

        edAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                try {
                    if (edAmount.getText() != null && edAmount.getText().length > 0 && isNumeric(
                            edAmount.getText().toString()
                        )
                    ) {
                        lnNext.isEnabled = true
                        lnNext.alpha = 1f
                        // Points come from whole steps only. With earn_point = (10, 25), an amount
                        // of 60 gives 60/25 = 2.4, truncated to 2, times 10 = 20 points. An amount
                        // of 10 gives 0 steps, so the rate 10/25 = 0.4 is shown with an "x"
                        // instead.
                        val earnedPoints = ((edAmount.text.toString()
                            .toDouble() / earn_point.second).toInt() * earn_point.first).toInt()
                        // With no whole points earned, the rate is shown instead
                        tvPoints.text = (if (earnedPoints == 0) Utils.formatNumber2(earn_point.first / earn_point.second).plus("x") else earnedPoints.toString())
                            .plus(" ${if (earnedPoints == 1) getString(R.string.point) else getString(R.string.points)}")
                    } else {
                        tvPoints.text = Utils.formatNumber2(earn_point.first / earn_point.second).plus("x ${getString(R.string.points)}")
                        lnNext.isEnabled = false
                        lnNext.alpha = 0.6f
                    }
                } catch (e: Exception) {
                    // Any exception while computing the label resets it to zero points and keeps
                    // Next disabled.
                    tvPoints.text = "0 ${getString(R.string.points)}"
                    lnNext.isEnabled = false
                    lnNext.alpha = 0.6f
                }
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        ivSwitch.setOnClickListener {
            // isPublicInfor true pairs with the switch-off image. Each tap flips both the flag and
            // the icon.
            if (isPublicInfor) {
                ivSwitch.setImageResource(R.drawable.ic_switch_on)
                isPublicInfor = false
            } else {
                ivSwitch.setImageResource(R.drawable.ic_switch_off)
                isPublicInfor = true
            }
        }
    }

    /**
     * True only for text that parses as a Long greater than zero. Empty text, "0", "-5", "1.5" and
     * values beyond the Long range all give false.
     */
    fun isNumeric(str: String): Boolean {
        return try {
            str.toLong() > 0
        } catch (e: NumberFormatException) {
            false
        }
    }

    private fun bindViewModel() {
        mViewModelLogin.isGetPointsSuccess.observe(this) {
            if ((GlobalStorage.myPoints?.available_point) != null) {
                val available_point =
                    (GlobalStorage.myPoints?.available_point)!!.toInt()
                tvPoints2.text =
                    "${available_point}".plus(" ${if (available_point == 1) getString(R.string.point) else getString(R.string.points)}")
            }
        }

        mViewModel.loading.observe(this) { loading ->
            if (loading) {
                showLoading()
            } else {
                hideLoading()
            }
        }

        // Error texts longer than 100 characters are cut to the part before their first period.
        mViewModel.error.observe(this) { errorResponse ->
            val error = getStringResourceByName(errorResponse.message)
            val errorMessage =
                if (error.length > 100)
                    error.split(".").firstOrNull() ?: getString(R.string.default_error)
                else error
            showSimpleAlert(message = errorMessage)
        }

        mViewModel.errorResId.observe(this) { errorResId ->
            showSimpleAlert(message = getString(errorResId))
        }

        mViewModel.errorResIdString.observe(this) { showSimpleAlert(message = getStringResourceByName(it)) }

        disposeBag.add(
            mViewModel.isGetKeysStripeSuccess.subscribe { keysStripeResponse ->
                if (keysStripeResponse != null && keysStripeResponse.data != null) {
                    // Stores the Stripe public key in the shared companion field, keyPublic.
                    net.fenvidor.c4p.ui.activity.fundraisers.donate.DonateActivity.Companion.keyPublic = keysStripeResponse.data.publicKey
                }
            }
        )

        disposeBag.add(
            mViewModel.isGetEarnPointSuccess.subscribe { earnPoint ->
                // Setting value has the form "amount|points"
                net.fenvidor.c4p.ui.activity.fundraisers.donate.DonateActivity.Companion.earn_point = Pair(earnPoint.value!!.split("|")[1].toDouble(),earnPoint.value.split("|")[0].toDouble())
            }
        )

        disposeBag.add(
            mViewModel.checkRefCodeSuccess.subscribe { checkRefCodeResponse ->
                val firstUser = checkRefCodeResponse.data?.items?.firstOrNull()
                // An empty result means the code matched no user. A user whose enabled flag is
                // false is refused as well.
                if (firstUser == null) {
                    showSimpleAlert(getString(R.string.identifier_code_not_found))
                    return@subscribe
                }
                if (firstUser.enabled == false) {
                    showSimpleAlert(getString(R.string.donation_participant_not_active))
                    return@subscribe
                }
                // The amount is checked again here because the text can change while the referral
                // request is pending.
                if (isNumeric(edAmount.text.toString())) {
                    // Ties the donation to the referred user's id, so the next screen is started
                    // with this referrer set.
                    net.fenvidor.c4p.ui.activity.fundraisers.donate.DonateActivity.Companion.ref_code_uuid = firstUser.user.id
                    amount = edAmount.text.toString().toLong()
                    val intent = Intent(this, DonatePaymentMethodsActivity::class.java)
                    startActivity(intent)
                } else {
                    showSimpleAlert(getString(R.string.donation_value_invalid))
                }
            }
        )
    }

    /**
     * Also clears DonatePaymentMethodsActivity.needFinish, so a new donation flow does not inherit
     * close flags or values from an earlier one.
     */
    private fun resetDataStatic() {
        amount = 0
        isPublicInfor = true
        donationResponse = null
        keyPublic = ""
        earn_point = Pair(0.00, 0.00)
        DonateActivity.needFinish = false
        DonatePaymentMethodsActivity.needFinish = false
        ref_code_uuid = ""
    }

    override fun onItemClick(position: Int) {
        // position indexes staticAmounts directly, so the grid and the list must keep the same
        // order.
        val amount = staticAmounts[position]
        // The free-entry slot unlocks the field and opens the keyboard, but leaves the current
        // text in place.
        if (amount == null) {
            lnAmountInput.isEnabled = true
            edAmount.isEnabled = true
            lnAmountInput.alpha = 1f
            showKeyboard(edAmount)
        } else {
            lnAmountInput.isEnabled = false
            edAmount.isEnabled = false
            lnAmountInput.alpha = 0.8f
            // Writing the preset fires the text watcher, which enables Next and computes the
            // points label.
            edAmount.setText(amount.toString())
            hideKeyboard()
        }
    }
}
