/*
 * Drives four profile-editing screens under Robolectric against StubBackend and checks when each
 * one offers its submit control, and that a saved zip code reaches GlobalStorage.profile. The
 * server starts once for the class. Before every test, a new account is created through the
 * Koin-provided Repository, its token is stored in UserPrefs and its data is put in
 * GlobalStorage.profile. After every test that profile is cleared and Koin is stopped. The helpers
 * start an activity fully set up, type into an EditText by id, and tell whether a control is
 * VISIBLE.
 */
package net.fenvidor.c4p.ui.activity.profile

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import net.fenvidor.c4p.R
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.repository.Repository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The profile screens' input checks, and an accepted zip code saved to the signed-in profile. */
@RunWith(RobolectricTestRunner::class)
class ProfileUpdateChecksTest {

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() { StubBackend.start() }
    }

    @Before
    fun signIn() {
        // The digits after 555 run from 1000000 to 9999999, so the number has ten digits. For
        // example, nanoTime 123456789 gives 6456789 + 1000000 = 7456789, hence 5557456789. A
        // different number each test keeps createAccount from meeting a phone number already
        // taken.
        val phone = "555" + (1000000 + System.nanoTime() % 9000000)
        val created = KoinContextHandler.get().get<Repository>()
            .createAccount("Ada", "Lane", null, phone, "Secret123", null).await()
        UserPrefs.saveAccessToken(created.token)
        GlobalStorage.profile = created.data
    }

    @After
    fun tearDown() {
        GlobalStorage.profile = null
        // stopKoin closes the global Koin context the Repository was read from, so no test
        // inherits it.
        stopKoin()
    }

    private fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.submitShown(id: Int = R.id.lnSubmit) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun submitWaitsForValidInput() {
        val name = start(UpdateNameActivity::class.java)
        name.type(R.id.etFirstName, "")
        name.type(R.id.etLastName, "Lee")
        // With the first name empty, the submit row stays hidden even though the last name is set.
        assertFalse(name.submitShown())
        name.type(R.id.etFirstName, "Ann")
        assertTrue(name.submitShown())

        val phone = start(UpdatePhoneActivity::class.java)
        val phoneSubmit = phone.findViewById<LinearLayout>(R.id.lnSubmit)
        phone.type(R.id.etPhoneNumber, "555123456")
        assertFalse(phoneSubmit.isEnabled)
        // Nine digits kept submit disabled, and the signed-in profile's own number does too, as it
        // is no change. Only ten new digits enable it.
        phone.type(R.id.etPhoneNumber, GlobalStorage.profile!!.phoneNumber!!)
        assertFalse(phoneSubmit.isEnabled)
        phone.type(R.id.etPhoneNumber, "5551234567")
        assertTrue(phoneSubmit.isEnabled)

        val password = start(ChangePassword_NewPassActivity::class.java)
        password.type(R.id.edPassword, "short")
        password.type(R.id.edPasswordConfirm, "short")
        assertFalse(password.submitShown(R.id.lnNext))
        password.type(R.id.edPassword, "LongEnough1")
        assertFalse(password.submitShown(R.id.lnNext))
        password.type(R.id.edPasswordConfirm, "LongEnough1")
        assertTrue(password.submitShown(R.id.lnNext))

        val zip = start(UpdateZipCodeActivity::class.java)
        zip.type(R.id.etZipcode, "1234")
        assertFalse(zip.submitShown())
        zip.type(R.id.etZipcode, "12345")
        assertTrue(zip.submitShown())
        zip.findViewById<View>(R.id.lnSubmit).performClick()
        // The save goes to the backend, so the loop gives it up to ten seconds to finish the
        // activity. It idles the main looper each turn so the reply can be handled, and sleeps 10
        // ms between turns.
        val end = System.currentTimeMillis() + 10_000
        while (!zip.isFinishing && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(zip.isFinishing)
        assertEquals("12345", GlobalStorage.profile!!.zipCode)
    }
}
