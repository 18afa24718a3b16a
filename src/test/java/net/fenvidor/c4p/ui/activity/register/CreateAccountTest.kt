/*
 * Walks account creation under Robolectric against the StubServer that StubBackend.start returns
 * once for the class. It covers the sign-up form, a referral code, e-mail sign-up with its resend
 * countdown, phone sign-up with its one-time code, and both the form's own checks and the
 * backend's refusals. Each screen is built from the intent the previous one started, read through
 * nextStarted, so a flow runs from the landing screen to the form and then to the e-mail or code
 * screen. Sent messages are checked in the server's outbox and accounts in its store.
 */
package net.fenvidor.c4p.ui.activity.register

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import `in`.aabhasjindal.otptextview.OtpTextView
import net.fenvidor.c4p.R
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.idleUntil
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.stubserver.StubServer
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.activity.login.LoginWithFBGoogleActivity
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

/** Creating an account: the form, the referral code, e-mail and phone sign-up with their follow-up screens. */
@RunWith(RobolectricTestRunner::class)
class CreateAccountTest {

    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    @After
    fun tearDown() {
        GlobalStorage.profile = null
        // The shared e-mail, the shared phone and the needFinish flag are statics. They outlive
        // the test's activities, so a value left by one test would reach the next test's screens.
        CreateAccount_InforActivity.sharedEmail = null
        CreateAccount_InforActivity.sharedPhone = null
        LoginWithFBGoogleActivity.needFinish = false
        stopKoin()
    }

    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

    /**
     * Gives 555 followed by seven digits from 1000000 to 9999999, different on each call, so
     * sign-ups within and across tests do not collide on the phone number.
     */
    private fun newPhone() = "555" + (1000000 + System.nanoTime() % 9000000)

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** A tap as a person makes it: only on a shown, enabled view. */
    private fun Activity.tap(id: Int) = findViewById<View>(id).let { assertTrue(it.isShown && it.isEnabled); it.performClick() }

    /** What the backend stand-in sent to [to], read while it answers no request. */
    private fun sentTo(to: String) = synchronized(server.store) { server.outbox.filter { it["to"] == to } }

    /** The form filled in; [contact] is an e-mail or a phone number. */
    private fun form(contact: String, code: String = "", intent: Intent? = null) = start(CreateAccount_InforActivity::class.java, intent).apply {
        type(R.id.edFirstName, "Ada")
        type(R.id.edLastName, "Lane")
        type(R.id.edEmailOrPhone, contact)
        type(R.id.edPassword, "Secret123")
        type(R.id.edPasswordConfirm, "Secret123")
        // The default empty code leaves the referral out.
        type(R.id.edCode, code)
    }

    /** The text of the alert now shown, once it shows; its OK closes it. */
    private fun alert(): String = idleUntil {
        // The block yields null until a dialog is showing and has tvString text, so a dialog
        // dismissed earlier is never read again.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.tvString)?.text?.toString()
    }.also { ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOK).performClick() }

    @Test
    fun emailSignUpWithAReferralCodeLandsOnTheEmailScreenAndResends() {
        val referrer = KoinContextHandler.get().get<Repository>().createAccount("Bo", "Reed", null, newPhone(), "Secret123", null).await().data!!
        // The referrer was created through the Repository. Clearing UserPrefs before the landing
        // screen opens keeps anything that creation stored out of the sign-up being tested.
        UserPrefs.clear()
        val email = "new${System.nanoTime()}@example.org"

        val landing = start(LoginWithFBGoogleActivity::class.java)
        landing.tap(R.id.lnCreateAccount)
        // The form is built from the intent started by the landing screen's create-account tap,
        // and gets the referrer's refCode as its referral code.
        val form = form(email, referrer.refCode!!, landing.nextStarted())
        form.tap(R.id.btnNext)

        val sent = start(CreateAccount_EmailSuccessActivity::class.java, form.nextStarted())
        assertTrue(sent.text(R.id.ivEmail).contains(email))
        val account = server.store.users.values.single { it["email"] == email }
        // The new account records the referrer's id under _ref_by, and exactly one message has
        // gone to the address at this point.
        assertEquals(referrer.id, account["_ref_by"])
        assertEquals(1, sentTo(email).size)

        // resend shows on request, and opens after its countdown
        sent.tap(R.id.tvShowResend)
        assertFalse(sent.findViewById<View>(R.id.tvResendEmail).isEnabled)
        // Sixty-one seconds of looper time run the countdown past its end. The tap then asserts
        // the resend is shown and enabled, and the wait ends only once a second message to the
        // address exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        sent.tap(R.id.tvResendEmail)
        idleUntil { sentTo(email).size.takeIf { it == 2 } }
    }

    @Test
    fun phoneSignUpVerifiesItsCodeAndOpensHome() {
        val phone = newPhone()
        val form = form(phone)
        // The field shows the number formatted as it was typed, so 5557456789 reads (555)
        // 745-6789.
        assertEquals("(${phone.take(3)}) ${phone.substring(3, 6)}-${phone.drop(6)}", form.text(R.id.edEmailOrPhone))
        form.tap(R.id.btnNext)

        val otp = start(CreateAccount_NumberPhoneOTPActivity::class.java, form.nextStarted())
        // The code screen shows the same formatted number the form held.
        assertEquals(form.text(R.id.edEmailOrPhone), otp.text(R.id.tvPhone))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        otp.tap(R.id.tvResendOTP)
        // The resend adds a second message after the one sent at sign-up, and the code is read
        // from the last of the two.
        val code = idleUntil { sentTo(phone).takeIf { it.size == 2 } }.last()["code"] as String

        val codeField = otp.findViewById<OtpTextView>(R.id.otp_view).getChildAt(0) as EditText
        // The wrong code is picked so it never equals the real one: 000000, or 111111 if 000000 is
        // the real code.
        codeField.setText(if (code == "000000") "111111" else "000000")
        otp.tap(R.id.lnNext)
        assertEquals(otp.getString(R.string.otp_invalid), alert())
        codeField.setText(code)
        otp.tap(R.id.lnNext)

        assertEquals(HomeActivity::class.java.name, otp.nextStarted().component!!.className)
        // Only after the right code is the next started screen Home, and the stored account is
        // then marked phone_number_verified.
        assertEquals(true, server.store.users.values.single { it["phone_number"] == phone }["phone_number_verified"])
    }

    @Test
    fun formChecksAndRefusalsShowTheirMessages() {
        val form = start(CreateAccount_InforActivity::class.java)
        // fields left empty, a short password and a confirmation that differs say so when left
        form.findViewById<EditText>(R.id.edFirstName).requestFocus()
        // Moving focus from the first name to the password leaves the first name empty, so its
        // required message shows. Each message below appears only once focus leaves its field.
        form.findViewById<EditText>(R.id.edPassword).requestFocus()
        // Five characters fall short of the eight the password message asks for, and the
        // confirmation differs from the password.
        form.type(R.id.edPassword, "short")
        form.type(R.id.edPasswordConfirm, "shorter")
        form.findViewById<EditText>(R.id.edEmailOrPhone).requestFocus()
        assertEquals(form.getString(R.string.create_account_field_required_first_name), form.text(R.id.tvErrorfirst))
        assertEquals(form.getString(R.string.create_account_check_8_characters), form.text(R.id.tvErrorpass))
        // With the password fixed, the confirmation "shorter" still differs. Leaving for the code
        // field shows that mismatch, and the empty e-mail's required message as well.
        form.type(R.id.edPassword, "Secret123")
        form.findViewById<EditText>(R.id.edCode).requestFocus()
        assertEquals(form.getString(R.string.create_account_check_confirm_password), form.text(R.id.tvErrorpassconfirm))
        assertEquals(form.getString(R.string.create_account_field_required_email), form.text(R.id.tvErroremail))
        assertFalse(form.findViewById<View>(R.id.btnNext).isEnabled)

        // an e-mail or a phone number already taken, and a referral code nobody has
        val repository = KoinContextHandler.get().get<Repository>()
        val email = "taken${System.nanoTime()}@example.org"
        val phone = newPhone()
        repository.createAccount("Bo", "Reed", email, null, "Secret123", null).await()
        repository.createAccount("Bo", "Reed", null, phone, "Secret123", null).await()
        // The count is taken after both accounts exist, so the last assertion proves that no
        // refused attempt added an account.
        val count = server.store.users.size

        // Each attempt uses a new, filled form. alert reads the refusal and closes it before the
        // next attempt.
        form(email).tap(R.id.btnNext)
        assertEquals(form.getString(R.string.existed_email_error), alert())
        form(phone).tap(R.id.btnNext)
        assertEquals(form.getString(R.string.existed_phone_error), alert())
        // A fresh e-mail and no phone leave the unknown referral code as the only thing to refuse.
        form("other${System.nanoTime()}@example.org", "NOSUCH99").tap(R.id.btnNext)
        assertEquals(form.getString(R.string.user_reference_is_invalid), alert())
        assertEquals(count, server.store.users.size)
    }
}
