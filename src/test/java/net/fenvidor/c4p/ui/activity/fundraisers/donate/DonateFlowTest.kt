/*
 * Drives a donation through DonateActivity, the payment-method list, the card and bank screens and
 * their success screens, against a stub server started once for the class. Each step opens the
 * next screen from the intent the previous one started, after asserting that intent's target
 * class. The screens share static fields on DonateActivity and FundraiserDetailActivity, plus
 * GlobalStorage and Stripe.testTokenId. Tests set these fields directly or through donorOn, and
 * tearDown resets them. Results are checked in the server's store rather than only on screen.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.donate

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.stripe.android.Stripe
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.idleUntil
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.stubserver.StubServer
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Donating: amount, referral code, anonymity, payment method (saved, new card, new bank account), success screens, points. */
@RunWith(RobolectricTestRunner::class)
class DonateFlowTest {

    companion object {
        /**
         * Shared by every test in the class, so its store keeps the accounts and donations of
         * earlier tests; myDonations narrows the donations to one donor's e-mail for that reason.
         */
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    @After
    fun tearDown() {
        DialogUtil.dismiss() // the popup it keeps would outlive this test's looper
        // While this is null, a card payment is answered unpaid, as the refused-card test shows,
        // so a token left set would let another test's payment through.
        Stripe.testTokenId = null
        GlobalStorage.profile = null
        GlobalStorage.myPoints = null
        // Stopping Koin leaves no context from this test for the next one's application.
        stopKoin()
    }

    private fun <T : View> Activity.find(id: Int): T = findViewById(id)

    /**
     * Resolved again on every read from the Koin context current at that moment, so no instance
     * from a stopped context is kept.
     */
    private val repository: Repository get() = KoinContextHandler.get().get()

    /** A signed-in donor with profile and points loaded, and the fundraiser the detail screen would hold. */
    private fun donorOn(fundraiserId: String): String {
        val email = StubBackend.signUp()
        repository.getProfile().await()
        repository.getMyPoints().await()
        FundraiserDetailActivity.fundraiser = repository.getFundraiserDetail(fundraiserId, false, "").await().data!!
        return email
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T {
        // A wrong navigation then fails on the class names rather than as an odd setup error in
        // the wrong screen.
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Waits until the screen's own loads have set a non-empty keyPublic and a positive
     * earn_point.second, so taps do not race those replies.
     */
    private fun openDonate(): DonateActivity = Robolectric.buildActivity(DonateActivity::class.java).setup().get()
        .also { idleUntil { DonateActivity.keyPublic.takeIf { it.isNotEmpty() && DonateActivity.earn_point.second > 0 } }; Unit }

    private fun tapRow(list: RecyclerView, position: Int) {
        // Idling first applies adapter updates posted to the main looper. Robolectric does not lay
        // views out by itself, so without the fixed measure and layout no view holder would exist
        // and the !! would fail. The second idle runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle()
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns null when no dialog exists or the latest one is closed. This lets idleUntil keep
     * waiting and lets an assertion tell "no alert" apart from a wrong message.
     */
    private fun alertText(): String? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.tvString)?.text?.toString()

    /**
     * Joins each donation's _user id to the users map and keeps those whose owner has this e-mail.
     */
    private fun myDonations(email: String) =
        server.store.donations.filter { server.store.users[it["_user"]]?.get("email") == email }

    @Test
    fun anAnonymousPresetDonationByNewCardEarnsPoints() {
        val email = donorOn("fund-2")
        val before = GlobalStorage.myPoints!!.available_point!!
        val donate = openDonate()
        assertEquals("Feed the Eastside", donate.find<TextView>(R.id.tvTitle).text.toString())

        tapRow(donate.find<RecyclerView>(R.id.recyclerViewAmounts), 1) // the 50 tile
        donate.find<View>(R.id.ivSwitch).performClick()          // anonymous
        donate.find<View>(R.id.lnNext).performClick()

        val methods = open(DonatePaymentMethodsActivity::class.java, donate.nextStarted())
        val list = methods.findViewById<RecyclerView>(R.id.rvPayment)
        idleUntil { list.adapter!!.itemCount.takeIf { it == 1 } } // no saved method: only the "add new" row
        tapRow(list, 0)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.lnNext).performClick() // card is the default

        val card = open(DonatePayCardActivity::class.java, methods.nextStarted())
        card.find<EditText>(R.id.edCardNumber).setText("4242424242424242")
        card.find<EditText>(R.id.edExpiration).setText("12/40")
        card.find<EditText>(R.id.edCardHolderName).setText("Ada Lane")
        card.find<EditText>(R.id.edCVV).setText("123")
        // Set only now, after the field input, so that the payment made by Next succeeds.
        Stripe.testTokenId = "tok_visa_4242"
        card.find<View>(R.id.lnNext).performClick()

        val success = open(DonationCardSuccessActivity::class.java, card.nextStarted())
        assertEquals("50 points", success.findViewById<TextView>(R.id.tvPointEarn).text.toString())
        // The total comes from a later reply, so it is waited for. The Double sum is cut to an Int
        // for the label; for example, 10.0 points before gives "60 points".
        idleUntil { success.findViewById<TextView>(R.id.tvTotalPoints).text.toString().takeIf { it == "${(before + 50).toInt()} points" } }
        // single() also fails if the click recorded no donation or more than one.
        val donation = myDonations(email).single()
        assertEquals(50.0, donation["amount"])
        // False because of the anonymity switch tapped on the first screen.
        assertEquals(false, donation["public_info"])
        assertEquals("SUCCEEDED", donation["status"])
    }

    @Test
    fun amountAndReferralCodeChecks() {
        // a participant of the fundraiser, whose code the donor gives
        StubBackend.signUp()
        repository.getProfile().await()
        val participant = GlobalStorage.profile!!
        FundraiserDetailActivity.fundraiser = repository.getFundraiserDetail("fund-3", false, "").await().data!!
        // Joining makes this account a participant of fund-3, so its refCode is a valid code for
        // that fundraiser.
        repository.postJoinFundraiser("fund-3").await()
        donorOn("fund-3")
        val donate = openDonate()

        // "Other" opens manual input; only a whole number above 0 enables Next
        tapRow(donate.find<RecyclerView>(R.id.recyclerViewAmounts), DonateActivity.staticAmounts.indexOf(null))
        assertTrue(donate.find<EditText>(R.id.edAmount).isEnabled)
        // Zero, negative, fractional and empty input must each leave Next disabled. The bad value
        // is passed as the assertion message, so a failure names it.
        for (bad in listOf("0", "-5", "12.5", "")) {
            donate.find<EditText>(R.id.edAmount).setText(bad)
            assertFalse(bad, donate.find<View>(R.id.lnNext).isEnabled)
        }
        donate.find<EditText>(R.id.edAmount).setText("12")
        assertTrue(donate.find<View>(R.id.lnNext).isEnabled)

        // the donor's own code, an unknown code, then the participant's code
        donate.find<EditText>(R.id.edRefCode).setText(GlobalStorage.profile!!.refCode)
        donate.find<View>(R.id.lnNext).performClick()
        // The donor's own code is refused with no wait after the click, while the unknown code
        // below needs idleUntil for the server's reply.
        assertEquals(donate.getString(R.string.donation_participant_can_not_be_donor), alertText())
        donate.find<EditText>(R.id.edRefCode).setText("NOSUCHCODE")
        donate.find<View>(R.id.lnNext).performClick()
        idleUntil { alertText()?.takeIf { it == donate.getString(R.string.identifier_code_not_found) } }
        donate.find<EditText>(R.id.edRefCode).setText(participant.refCode)
        donate.find<View>(R.id.lnNext).performClick()
        assertEquals(DonatePaymentMethodsActivity::class.java.name, donate.nextStarted().component!!.className)
        // The accepted code is stored as the participant's user id, and the typed amount as a
        // Long.
        assertEquals(participant.id, DonateActivity.ref_code_uuid)
        assertEquals(12L, DonateActivity.amount)
    }

    @Test
    fun unpaidOrBadCardsAreRefusedAndABankAccountIsSavedForTheNextDonation() {
        val email = donorOn("fund-4")
        // The statics DonateActivity would have set are filled in directly, so the card screen
        // opens on its own.
        DonateActivity.amount = 30
        DonateActivity.keyPublic = "pk_test_stub"
        val card = Robolectric.buildActivity(DonatePayCardActivity::class.java).setup().get()
        fun pay(number: String, expiry: String, cvv: String): String? {
            // Clearing earlier dialogs makes alertText read only this attempt's alert.
            ShadowDialog.reset()
            card.find<EditText>(R.id.edCardNumber).setText(number)
            card.find<EditText>(R.id.edExpiration).setText(expiry)
            card.find<EditText>(R.id.edCardHolderName).setText("Ada Lane")
            card.find<EditText>(R.id.edCVV).setText(cvv)
            card.find<View>(R.id.lnNext).performClick()
            return alertText()
        }
        assertEquals(card.getString(R.string.your_card_is_invalid), pay("9999999999999999", "12/40", "123"))
        assertEquals(card.getString(R.string.your_card_is_expired), pay("4242424242424242", "01/20", "123"))
        assertEquals(card.getString(R.string.your_card__cvv_is_invalid), pay("4242424242424242", "12/40", "1a3"))
        // the payment stand-in answers unpaid unless the test sets a token
        assertEquals("Payment service unavailable", pay("4242424242424242", "12/40", "123"))
        // After a refusal Next is enabled again, and no refused attempt left a donation on the
        // server.
        assertTrue(card.find<View>(R.id.lnNext).isEnabled)
        assertTrue(myDonations(email).isEmpty())

        // a new US bank account: the donation waits for the bank
        val bank = Robolectric.buildActivity(DonateBankAccountActivity::class.java).setup().get()
        bank.find<EditText>(R.id.edRoutingNumber).setText("110000000")
        bank.find<EditText>(R.id.edAccountNumber).setText("000123456789")
        bank.find<EditText>(R.id.edBankHolderName).setText("Ada Lane")
        bank.find<TextView>(R.id.edType).text = "Individual"
        Stripe.testTokenId = "btok_6789"
        bank.find<View>(R.id.lnNext).performClick()
        val bankSuccess = open(DonationBankAccountSuccessActivity::class.java, bank.nextStarted())
        assertEquals(bank.getString(R.string.your_donation_is_being_processed), bankSuccess.findViewById<TextView>(R.id.tvDesc).text.toString())
        assertEquals("PENDING", myDonations(email).single()["status"])

        // the saved account is offered and picked first next time
        Stripe.testTokenId = null
        val methods = Robolectric.buildActivity(DonatePaymentMethodsActivity::class.java).setup().get()
        val list = methods.findViewById<RecyclerView>(R.id.rvPayment)
        // Two rows: the bank account just saved and the add-new row.
        idleUntil { list.adapter!!.itemCount.takeIf { it == 2 } }
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // Advancing the main looper clock by 400 ms runs delayed posted work on the list before
        // Next is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        val next = methods.findViewById<View>(R.id.lnNext)
        assertTrue(next.isEnabled)
        next.performClick()
        open(DonationBankAccountSuccessActivity::class.java, methods.nextStarted())
        // Both the earlier bank donation and this one point to the last saved method.
        assertEquals(2, myDonations(email).count { it["_method"] == server.store.methods.last()["id"] })
    }
}
