/*
 * Drives the forgot-password-by-e-mail flow through real activities against a StubServer started
 * once for the class, then checks both the screens and the mails the server records. Screens are
 * chained by passing each screen's next started intent into start, and every tap goes through tap,
 * so a hidden or disabled control fails the test. tearDown clears the static resettingEmail and
 * stops Koin so neither carries into the next test.
 */
package net.fenvidor.c4p.ui.activity.forgot

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import net.fenvidor.c4p.R
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.idleUntil
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.stubserver.StubServer
import net.fenvidor.c4p.ui.activity.login.LoginWithEmailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Forgot password by e-mail: request from the sign-in screen, the sent screen, resend; and its refusals. */
@RunWith(RobolectricTestRunner::class)
class ForgotPasswordByEmailTest {

    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    @After
    fun tearDown() {
        GlobalStorage.resettingEmail = null
        stopKoin()
    }

    /**
     * setup runs the activity through create, start and resume; when an intent is given it is the
     * one the previous screen started.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

    /** A tap as a person makes it: only on a shown, enabled view. */
    private fun Activity.tap(id: Int) = findViewById<View>(id).let { assertTrue(it.isShown && it.isEnabled); it.performClick() }

    /** The reset mails the backend stand-in sent to [to], read while it answers no request. */
    private fun resetMails(to: String) =
        synchronized(server.store) { server.outbox.filter { it["to"] == to && (it["text"] as String).startsWith("Reset your password") } }

    @Test
    fun resetRequestShowsTheSentScreenAndResends() {
        // signUp yields the new account's e-mail, and clearing UserPrefs afterwards means the
        // sign-in screen opens with nothing saved.
        val email = StubBackend.signUp().also { UserPrefs.clear() }

        val login = start(LoginWithEmailActivity::class.java)
        login.tap(R.id.tvForgotPass)
        // The forgot-password tap opens a dialog, and its first option is the one that starts the
        // e-mail request screen.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.lnOption1).performClick()
        val request = start(ForgotPassword_EmailActivity::class.java, login.nextStarted())
        request.findViewById<EditText>(R.id.edEmailOrPhone).setText(email)
        request.tap(R.id.lnSubmit)

        // After a successful request the request screen finishes and the sent screen shows the
        // address it was given.
        val sent = start(ForgotPassword_EmailSuccessActivity::class.java, request.nextStarted())
        assertTrue(request.isFinishing)
        assertTrue(sent.findViewById<TextView>(R.id.tvEmail).text.contains(email))
        // Exactly one reset mail exists so far, so the resend below must add a second.
        assertEquals(1, resetMails(email).size)

        sent.tap(R.id.tvShowResend)
        // tvResendEmail must be shown and enabled for tap to pass, which it reaches once 61
        // seconds of main-looper time have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        sent.tap(R.id.tvResendEmail)
        // The resend is answered off the main thread, so this polls until the outbox holds a
        // second reset mail for the address.
        idleUntil { resetMails(email).size.takeIf { it == 2 } }
    }

    @Test
    fun badlyFormedAndUnknownAddressesAreRefused() {
        val request = start(ForgotPassword_EmailActivity::class.java)
        val field = request.findViewById<EditText>(R.id.edEmailOrPhone)
        val submit = request.findViewById<View>(R.id.lnSubmit)
        field.setText("5551234567")
        // Ten digits are not an e-mail address, so submit stays disabled.
        assertFalse(submit.isEnabled)
        // An address with no dot after the @ keeps submit disabled as well.
        field.setText("ada@example")
        assertFalse(submit.isEnabled)

        // nanoTime makes an address that no account has, so the server refuses it and the screen
        // shows user_name_not_found in a dialog.
        field.setText("nobody${System.nanoTime()}@example.org")
        request.tap(R.id.lnSubmit)
        val alert = idleUntil { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.tvString)?.text?.toString() }
        assertEquals(request.getString(R.string.user_name_not_found), alert)
        // After the refusal the screen stays open for another try.
        assertFalse(request.isFinishing)
    }
}
