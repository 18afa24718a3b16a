/*
 * Walks the forgot-password-by-phone flow across four activities, using a fresh account made
 * through the Koin-provided Repository. Each screen is built from the intent the previous one
 * started, which startedBy finds by idling the main looper while replies arrive on other threads.
 * At each step the test checks that the button stays disabled until the input is complete or
 * matches. At the end it checks that the new password actually signs in.
 */
package net.fenvidor.c4p.ui.activity.forgot

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import `in`.aabhasjindal.otptextview.OtpTextView
import net.fenvidor.c4p.R
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.stubserver.StubServer
import org.junit.After
import org.junit.Before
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

/** Forgot password by phone, against the backend stand-in: number, SMS code, new password, success. */
@RunWith(RobolectricTestRunner::class)
class ForgotPasswordByPhoneTest {

    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    @After
    fun tearDown() = stopKoin()

    /**
     * setup runs create, start and resume; intent is null for the first screen of the flow.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent?): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** Runs the main looper until [next] gives the activity this screen starts. */
    private fun startedBy(activity: Activity): Intent {
        // Gives up with an AssertionError after ten seconds of wall time. The short sleep lets
        // background replies arrive before the looper is idled again.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("nothing started")
    }

    @Test
    fun numberCodeAndNewPasswordResetThePassword() {
        val repository = KoinContextHandler.get().get<Repository>()
        // nanoTime % 9000000 lies in 0..8999999, so adding 1000000 gives seven digits. For
        // example, nanoTime ending in 1234567 gives 2234567 and the phone 5552234567, ten digits
        // that differ from run to run.
        val phone = "555" + (1000000 + System.nanoTime() % 9000000)
        repository.createAccount("Ada", "Lane", null, phone, "Secret123", null).await()

        val phoneScreen = start(ForgotPassword_NumberPhoneActivity::class.java, null)
        val next = phoneScreen.findViewById<LinearLayout>(R.id.lnNext)
        // With one digit short, lnNext stays disabled.
        phoneScreen.findViewById<EditText>(R.id.edPhone).setText(phone.dropLast(1))
        assertFalse(next.isEnabled)
        phoneScreen.findViewById<EditText>(R.id.edPhone).setText(phone)
        // The field reformats what is typed, so 5552234567 reads (555) 223-4567.
        assertEquals(formatted(phone), phoneScreen.findViewById<EditText>(R.id.edPhone).text.toString())
        assertTrue(next.isEnabled)
        next.performClick()

        val codeScreen = start(ForgotPassword_NumberPhoneOTPActivity::class.java, startedBy(phoneScreen))
        // The reset code is taken from the code field of the latest outbox entry.
        val code = server.outbox.last()["code"] as String
        // Text is set on the OtpTextView's first child, an EditText, as typing would fill it.
        val otp = (codeScreen.findViewById<OtpTextView>(R.id.otp_view).getChildAt(0) as EditText)
        val codeNext = codeScreen.findViewById<LinearLayout>(R.id.lnNext)
        // A code one digit short keeps lnNext disabled.
        otp.setText(code.dropLast(1))
        assertFalse(codeNext.isEnabled)
        otp.setText(code)
        assertTrue(codeNext.isEnabled)
        codeNext.performClick()

        val passwordScreen = start(ForgotPassword_NewPasswordActivity::class.java, startedBy(codeScreen))
        val submit = passwordScreen.findViewById<LinearLayout>(R.id.lnSubmit)
        passwordScreen.findViewById<EditText>(R.id.edPassword).setText("NewSecret1")
        // A confirmation that differs from the password keeps submit disabled.
        passwordScreen.findViewById<EditText>(R.id.edPasswordConfirm).setText("NewSecret2")
        assertFalse(submit.isEnabled)
        passwordScreen.findViewById<EditText>(R.id.edPasswordConfirm).setText("NewSecret1")
        assertTrue(submit.isEnabled)
        submit.performClick()

        // The last screen started must be ForgotPasswordSuccessActivity, compared by class name
        // from the intent's component.
        assertEquals(ForgotPasswordSuccessActivity::class.java.name, startedBy(passwordScreen).component!!.className)
        // Signing in with the new password must return a non-empty access token, which shows the
        // reset reached the server.
        assertTrue(repository.login(phone, "NewSecret1", "", "").await().accessToken!!.isNotEmpty())
    }

    /**
     * Splits a ten-digit number 3-3-4 as the phone field shows it, e.g. 5552234567 becomes (555)
     * 223-4567.
     */
    private fun formatted(phone: String) = "(${phone.take(3)}) ${phone.substring(3, 6)}-${phone.drop(6)}"
}
