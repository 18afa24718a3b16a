/*
 * Exercises the sign-in screens against a stub server shared by the class. It covers e-mail and
 * phone with a password, the login dialog a gated home tab shows when signed out, and Facebook and
 * Google results delivered through receiveResult. Accounts are made through StubBackend or the
 * repository and then signed out, so each test starts as a guest. Static flags on the login,
 * create-fundraiser and home screens carry over between tests and are reset in tearDown. Social
 * accounts are found in the server's users by a provider:token key.
 */
package net.fenvidor.c4p.ui.activity.login

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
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
import net.fenvidor.c4p.ui.activity.register.CreateAccount_NumberPhoneOTPActivity
import net.fenvidor.c4p.ui.createfundraiser.CreateFundraiserActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Sign-in jobs: e-mail or phone and password, the login dialog of gated places, Facebook and Google. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    /** A device has an ANDROID_ID, which the sign-in screens send; Robolectric's settings start without one. */
    @Before
    fun device() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    @After
    fun tearDown() {
        // These statics outlive a test in the same JVM and change where a finished sign-in goes,
        // so each is cleared.
        GlobalStorage.profile = null
        LoginWithFBGoogleActivity.isBackToSetting = false
        LoginWithFBGoogleActivity.needFinish = false
        CreateFundraiserActivity.isGoToLogin = false
        HomeActivity.tabIndex = null
        stopKoin()
    }

    /**
     * A null intent builds the activity with Robolectric's default intent.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

    /** A verified e-mail account made through the backend stand-in, signed out again. */
    private fun account(): String = StubBackend.signUp().also { UserPrefs.clear() }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Answers the sign-in screen a stand-in started for a result, as the person leaves it. */
    private fun Activity.returnFromSignIn() {
        // Takes the intent of the screen this activity started and delivers RESULT_OK with an
        // empty Intent to its result handler. The sign-in outcome comes from the token set
        // beforehand with giveToken.
        val signIn = shadowOf(this).nextStartedActivity
        shadowOf(this).receiveResult(signIn, Activity.RESULT_OK, Intent())
    }

    /**
     * Null when no user holds this key, which the cancelled Facebook case relies on.
     */
    private fun socialAccount(key: String) = server.store.users.values.firstOrNull { it["_social"] == key }

    @Test
    fun emailAndPasswordSignInOpensHome() {
        val email = account()

        val landing = start(LoginWithFBGoogleActivity::class.java)
        landing.findViewById<View>(R.id.lnLoginWithEmail).performClick()
        val login = start(LoginWithEmailActivity::class.java, landing.nextStarted())
        login.type(R.id.edEmailOrPhone, email)
        login.type(R.id.edPassword, "Secret123")
        login.findViewById<View>(R.id.lnLogin).performClick()

        // Success is checked three ways: Home is started, the profile is stored, and the session
        // is saved.
        assertEquals(HomeActivity::class.java.name, login.nextStarted().component!!.className)
        assertEquals(email, GlobalStorage.profile!!.email)
        assertTrue(UserPrefs.isUserLoggedIn())
    }

    @Test
    fun badFieldsUnknownNamesAndWrongPasswordShowTheirMessages() {
        val email = account()
        val login = start(LoginWithEmailActivity::class.java)
        val button = login.findViewById<View>(R.id.lnLogin)
        val field = login.findViewById<EditText>(R.id.edEmailOrPhone)

        // a badly formed e-mail keeps the button off, and leaving the field says why
        field.requestFocus()
        login.type(R.id.edEmailOrPhone, "ada@example")
        login.type(R.id.edPassword, "Secret123")
        assertFalse(button.isEnabled)
        login.findViewById<EditText>(R.id.edPassword).requestFocus()
        assertEquals(login.getString(R.string.create_account_invalid_email_address), login.text(R.id.tvErroremail))

        // a phone number nobody has
        login.type(R.id.edEmailOrPhone, "5550001111")
        // The field reformats ten digits into the phone pattern as they are typed.
        assertEquals("(555) 000-1111", field.text.toString())
        button.performClick()
        // ifEmpty maps blank text to null so idleUntil keeps waiting, and the message it returns
        // is then compared.
        assertEquals(login.getString(R.string.user_username_not_found_phone_number), idleUntil { login.text(R.id.tvErroremail).ifEmpty { null } })
        // A failed attempt disables the button until a field changes; the new input below enables
        // it again.
        assertFalse(button.isEnabled)

        // the right e-mail with a wrong password
        login.type(R.id.edEmailOrPhone, email)
        login.type(R.id.edPassword, "Secret124")
        assertTrue(button.isEnabled)
        button.performClick()
        assertEquals(login.getString(R.string.user_password_invalid), idleUntil { login.text(R.id.tvErrorpass).ifEmpty { null } })
        assertFalse(button.isEnabled)
        // Neither failed attempt stored a profile.
        assertNull(GlobalStorage.profile)
    }

    @Test
    fun unverifiedPhoneAccountSignsInToItsCodeScreen() {
        // With a positive nanoTime the added part is in 1000000..9999999, giving a fresh ten-digit
        // number each run. For example, 123456789 % 9000000 = 6456789, plus 1000000 gives 7456789,
        // so the number is 5557456789.
        val phone = "555" + (1000000 + System.nanoTime() % 9000000)
        // A phone-only account that is never verified, signed out again, so the sign-in must lead
        // to the code screen.
        KoinContextHandler.get().get<Repository>().createAccount("Ada", "Lane", null, phone, "Secret123", null).await()
        UserPrefs.clear()

        val login = start(LoginWithEmailActivity::class.java)
        login.type(R.id.edEmailOrPhone, phone)
        login.type(R.id.edPassword, "Secret123")
        login.findViewById<View>(R.id.lnLogin).performClick()

        assertEquals(CreateAccount_NumberPhoneOTPActivity::class.java.name, login.nextStarted().component!!.className)
        assertEquals(phone, GlobalStorage.profile!!.phoneNumber)
    }

    @Test
    fun loginDialogOfAGatedTabSignsInAndOpensTheTab() {
        val email = account()
        // The controller is kept so the screen can be paused and resumed after sign-in.
        val homeController = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = homeController.get()

        // Signed out, this tab shows the login dialog instead of opening.
        home.findViewById<View>(R.id.lnFavourites).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.lnLoginWithEmailInDetail).performClick()

        // the sign-in choice opens e-mail sign-in by itself, which returns to the tab once done
        val landing = start(LoginWithFBGoogleActivity::class.java, home.nextStarted())
        val login = start(LoginWithEmailActivity::class.java, landing.nextStarted())
        login.type(R.id.edEmailOrPhone, email)
        login.type(R.id.edPassword, "Secret123")
        login.findViewById<View>(R.id.lnLogin).performClick()
        // generateSequence drains every intent the login screen started until none is left,
        // proving it closed without starting Home.
        idleUntil { login.isFinishing.takeIf { it } }
        assertTrue(generateSequence { shadowOf(login).nextStartedActivity }.none { it.component?.className == HomeActivity::class.java.name })

        // Waits for the points the sign-in requested to reach GlobalStorage.
        idleUntil { GlobalStorage.getMyPoints() } // the points the sign-in asked for, which the tab shows
        // Resuming runs Home's resume path, which must close the dialog and switch to the gated
        // tab.
        homeController.pause().resume()
        assertFalse(dialog.isShowing)
        assertEquals(3, HomeActivity.tabIndex)
    }

    @Test
    fun googleSignInPostsItsTokenAndOpensHome() {
        // The token differs each run, so socialAccount finds this run's account among earlier ones
        // on the shared server.
        val token = "google-${System.nanoTime()}"
        GoogleSignIn.giveToken(token)

        val landing = start(LoginWithFBGoogleActivity::class.java)
        landing.findViewById<View>(R.id.btnLoginGoogle).performClick()
        landing.returnFromSignIn()

        assertEquals(HomeActivity::class.java.name, landing.nextStarted().component!!.className)
        val account = socialAccount("google:$token")!!
        assertEquals(account["username"], GlobalStorage.profile!!.username)
    }

    @Test
    fun facebookSignInCancelledThenDoneHereAndFromTheLoginDialog() {
        val token = "facebook-${System.nanoTime()}"
        val landing = start(LoginWithFBGoogleActivity::class.java)

        // the person leaves Facebook's sign-in without an account: nothing is sent
        LoginManager.giveToken(null)
        landing.findViewById<View>(R.id.btnLoginFacebook).performClick()
        landing.returnFromSignIn()
        // Any work the result posted runs before the check that nothing was started.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(landing).nextStartedActivity)
        assertNull(socialAccount("facebook:$token"))

        LoginManager.giveToken(token)
        landing.findViewById<View>(R.id.btnLoginFacebook).performClick()
        landing.returnFromSignIn()
        assertEquals(HomeActivity::class.java.name, landing.nextStarted().component!!.className)
        val account = socialAccount("facebook:$token")!!

        // the login dialog of a gated tab signs the same Facebook account in and closes
        GlobalStorage.profile = null
        UserPrefs.clear()
        val home = start(HomeActivity::class.java)
        home.findViewById<View>(R.id.lnNotifications).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        LoginManager.giveToken(token)
        // The dialog belongs to Home, so the provider's result is delivered to Home.
        dialog.findViewById<View>(R.id.btnLoginFacebook).performClick()
        home.returnFromSignIn()
        idleUntil { GlobalStorage.profile }
        // The same username shows the existing Facebook account was reused, not a second one made.
        assertEquals(account["username"], GlobalStorage.profile!!.username)
        assertFalse(dialog.isShowing)
    }
}
