/*
 * Signs a verified account in on this device through the repository and opens the home screen on
 * its lnMyC4p tab. It then exercises logout, account deletion, and cancelling each of them. Every
 * outcome is checked in three places: the server's user record, GlobalStorage.profile and
 * UserPrefs' login state. Started screens are read through opened, which passes over other started
 * intents such as a permission request. tearDown resets the statics the tests touch and stops
 * Koin.
 */
package net.fenvidor.c4p.ui.fragment.settings

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import net.fenvidor.c4p.R
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.idleUntil
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.stubserver.Obj
import net.fenvidor.c4p.stubserver.StubServer
import net.fenvidor.c4p.ui.activity.delete_account.DeleteAccountActivity
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.activity.init.StartupActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Log out from My C4P (with its confirmation) and delete the account, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LogoutAndDeleteAccountTest {

    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    @After
    fun tearDown() {
        GlobalStorage.profile = null
        // A static flag that outlives the test, so it is reset to false here.
        SettingFragment.autoLogoutWithoutAPI = false
        // Also static, so it is set back to null for the next home screen.
        HomeActivity.tabIndex = null
        stopKoin()
    }

    /** A verified account signed in on this device ("device-1"), its backend record, and the home screen on My C4P. */
    private fun signedInOnMyC4p(): Pair<Obj, ActivityController<HomeActivity>> {
        val email = StubBackend.signUp()
        // ANDROID_ID is set to the same id that is passed to login, so both name one device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val repository = KoinContextHandler.get().get<Repository>()
        // The token is saved first, so the following getProfile runs signed in and leaves
        // GlobalStorage.profile set before the home screen is built.
        UserPrefs.saveAccessToken(repository.login(email, "Secret123", "device-1", "push-1").await().accessToken)
        repository.getProfile().await()
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.lnMyC4p).performClick()
        // Idled so the tab switch has taken effect before the caller clicks its rows.
        shadowOf(Looper.getMainLooper()).idle()
        // The record is the store's own map, so later asserts see the server's changes to it, such
        // as the emptied _devices.
        return server.store.users.values.single { it["email"] == email } to controller
    }

    /** The next screen of [type] this one opens (the home screen also asks for the location permission). */
    private fun HomeActivity.opened(type: Class<*>): Intent =
        idleUntil { generateSequence { shadowOf(this).nextStartedActivity }.firstOrNull { it.component?.className == type.name } }

    @Test
    fun confirmedLogoutSignsOutAndOpensTheLanding() {
        val (account, controller) = signedInOnMyC4p()
        val home = controller.get()
        // Login registered the push token under the device id.
        assertEquals("push-1", (account["_devices"] as Map<*, *>)["device-1"])

        home.findViewById<View>(R.id.rlLogout).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOK).performClick()

        home.opened(StartupActivity::class.java)
        assertNull(GlobalStorage.profile)
        assertFalse(UserPrefs.isUserLoggedIn())
        // Logging out removed this device from the server record.
        assertTrue((account["_devices"] as Map<*, *>).isEmpty())
    }

    @Test
    fun deletedAccountIsGoneAndSignedOut() {
        val (account, controller) = signedInOnMyC4p()
        val home = controller.get()

        home.findViewById<View>(R.id.rlDeleteAccount).performClick()
        val delete = Robolectric.buildActivity(DeleteAccountActivity::class.java, home.opened(DeleteAccountActivity::class.java)).setup().get()
        delete.findViewById<View>(R.id.lnYes).performClick()
        // Waits until the delete screen finishes itself.
        idleUntil { delete.isFinishing.takeIf { it } }
        // The user record is gone from the server.
        assertFalse(server.store.users.containsKey(account["id"]))

        // back on My C4P, the session is cleared without another call
        controller.pause().stop().restart().start().resume()
        home.opened(StartupActivity::class.java)
        assertNull(GlobalStorage.profile)
        assertFalse(UserPrefs.isUserLoggedIn())
    }

    @Test
    fun cancelledLogoutAndDeleteKeepTheAccount() {
        val (account, controller) = signedInOnMyC4p()
        val home = controller.get()

        home.findViewById<View>(R.id.rlLogout).performClick()
        val confirm = ShadowDialog.getLatestDialog()
        confirm.findViewById<View>(R.id.tvCancel).performClick()
        assertFalse(confirm.isShowing)

        home.findViewById<View>(R.id.rlDeleteAccount).performClick()
        val delete = Robolectric.buildActivity(DeleteAccountActivity::class.java, home.opened(DeleteAccountActivity::class.java)).setup().get()
        delete.findViewById<View>(R.id.lnCancel).performClick()
        assertTrue(delete.isFinishing)

        controller.pause().stop().restart().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // The queue is drained here, so the check covers every screen started and not just the
        // first.
        assertTrue(generateSequence { shadowOf(home).nextStartedActivity }.none { it.component?.className == StartupActivity::class.java.name })
        assertTrue(server.store.users.containsKey(account["id"]))
        assertNotNull(GlobalStorage.profile)
        assertTrue(UserPrefs.isUserLoggedIn())
    }
}
