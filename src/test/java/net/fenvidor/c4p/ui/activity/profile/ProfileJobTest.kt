/*
 * Runs the profile screens against a stub server that is started once per class and keeps its
 * state across tests. Each test signs up or signs in through StubBackend or the Repository, then
 * opens each screen with the intent the previous one started, clicking through password, email,
 * phone, avatar and the choice rows. Results are checked three ways: by logging in again, by
 * reading the server's user and file store, and by the codes and messages in the server's outbox.
 * GlobalStorage, the password success flag and the Koin context are reset after each test.
 */
package net.fenvidor.c4p.ui.activity.profile

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import `in`.aabhasjindal.otptextview.OtpTextView
import java.io.File
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.getStringResourceByName
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.forgetPendingPermissionRequests
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.idleUntil
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.remote.model.request.CreateAccountOTPRequest
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.stubserver.StubServer
import net.fenvidor.c4p.ui.activity.fundraisers.ImagePickerActivity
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The profile job: changing the password, and the profile screen's rows and avatar, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobTest {

    /**
     * One server serves every test in the class, so earlier accounts and sent messages are still
     * in its store and outbox.
     */
    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    @After
    fun tearDown() {
        GlobalStorage.profile = null
        GlobalStorage.listCountries = emptyMap()
        ChangePasswordSuccessActivity.isChangePasswordSuccess = false
        stopKoin()
    }

    private fun repository() = KoinContextHandler.get().get<Repository>()

    /**
     * Builds the activity with setup. A null intent lets Robolectric supply a default one.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

    /**
     * setText fires the field's text watchers, which is how the screens react to input here.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun currentAndNewPasswordChangeThePassword() {
        // The test assumes the signed-up account's password is Secret123, the value typed as the
        // current password.
        val email = StubBackend.signUp()

        val current = start(ChangePassword_PassActivity::class.java)
        current.type(R.id.edPassword, "Secret123")
        current.click(R.id.lnNext)
        val next = start(ChangePassword_NewPassActivity::class.java, current.nextStarted())
        next.type(R.id.edPassword, "Changed456")
        next.type(R.id.edPasswordConfirm, "Changed456")
        next.click(R.id.lnNext)

        val success = start(ChangePasswordSuccessActivity::class.java, next.nextStarted())
        // Opening the success screen finishes the new-password screen.
        assertTrue(next.isFinishing)
        success.click(R.id.lnContinue)
        assertTrue(success.isFinishing)
        // A login with the new password only gets a token if the server really stored the change.
        assertTrue(repository().login(email, "Changed456", "", "").await().accessToken!!.isNotEmpty())
    }

    @Test
    fun profileRowsOpenTheirScreensAndTheAvatarIsUploaded() {
        val email = StubBackend.signUp()
        // The profile is fetched before the screen is built, and the email row is checked straight
        // after setup.
        repository().getProfile().await()
        val screen = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        val profile = screen.get()
        assertEquals(email, profile.findViewById<TextView>(R.id.tvEmail).text.toString())

        profile.click(R.id.lnName)
        val name = start(UpdateNameActivity::class.java, profile.nextStarted())
        name.type(R.id.etFirstName, "Grace")
        name.type(R.id.etLastName, "Hopper")
        name.click(R.id.lnSubmit)
        idleUntil { name.isFinishing.takeIf { it } }
        // Running through the lifecycle again lets the profile screen show the name saved by the
        // update screen.
        screen.pause().stop().restart().start().resume()
        assertEquals("Grace Hopper", profile.findViewById<TextView>(R.id.tvName).text.toString())

        // the avatar: the permissions granted, the gallery chosen in the picker's options, a square picture back
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        forgetPendingPermissionRequests()
        profile.click(R.id.rlAvatar)
        val options = idleUntil { ShadowDialog.getLatestDialog() as? AlertDialog }
        // Item index 1 is the second option in the picker's dialog.
        options.listView.performItemClick(null, 1, 1)
        // Waits for the profile screen to start a screen for a result; that screen must be
        // ImagePickerActivity.
        val pick = idleUntil { shadowOf(profile).nextStartedActivityForResult }
        assertEquals(ImagePickerActivity::class.java.name, pick.intent.component!!.className)
        val picker = start(ImagePickerActivity::class.java, pick.intent)
        // The picker itself asks another screen for a picture, and the result is handed back to
        // that request.
        val gallery = shadowOf(picker).nextStartedActivityForResult
        val picked = File(profile.cacheDir, "avatar.png")
        // A 300 by 200 PNG written to the cache directory acts as the chosen picture.
        picked.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idleUntil { picker.isFinishing.takeIf { it } }
        // The picker's result intent is handed back to the profile screen, which then uploads the
        // photo.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)

        val photo = idleUntil { GlobalStorage.profile?.photo?.url }
        // the square crop of the picture, kept as the profile's photo
        val file = server.store.files[photo.substringAfterLast('/')]!!
        assertEquals("user_profile", file["category"])
        val stored = BitmapFactory.decodeByteArray(file["bytes"] as ByteArray, 0, (file["bytes"] as ByteArray).size)
        // The 300 by 200 picture is cut to the shorter side, giving 200 by 200.
        assertEquals(200 to 200, stored.width to stored.height)
    }

    /** A signed-in phone account whose number was verified by the code the stand-in sent; returns the number. */
    private fun signInByVerifiedPhone(): String {
        // 1000000 plus a remainder below 9000000 is always seven digits, so the number has ten
        // digits.
        val phone = "555" + (1000000 + System.nanoTime() % 9000000)
        val created = repository().createAccount("Ada", "Lane", null, phone, "Secret123", null).await()
        UserPrefs.saveAccessToken(created.token)
        // Verifies the new account with the last code the server sent to that number.
        repository().createAccountVerifyOTP(CreateAccountOTPRequest(lastCode(phone))).await()
        repository().getProfile().await()
        return phone
    }

    /**
     * The newest outbox entry sent to that number. last throws if nothing was ever sent there.
     */
    private fun lastCode(to: String) = server.outbox.last { it["to"] == to }["code"] as String

    /**
     * Waits for a dialog that is showing and reads its tvString text.
     */
    private fun shownError() = idleUntil { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.tvString) }.text.toString()

    /**
     * Only the OtpTextView's first child EditText is written; the whole code goes there.
     */
    private fun Activity.enterCode(code: String) = (findViewById<OtpTextView>(R.id.otp_view).getChildAt(0) as EditText).setText(code)

    @Test
    fun wrongCurrentPasswordIsRefused() {
        val email = StubBackend.signUp()
        val current = start(ChangePassword_PassActivity::class.java)
        // The next button stays hidden until a password is typed.
        assertEquals(View.GONE, current.findViewById<View>(R.id.lnNext).visibility)
        current.type(R.id.edPassword, "NotMine99")
        current.click(R.id.lnNext)
        // The wrong current password is accepted at this step. It is only refused once the new
        // password is submitted.
        val next = start(ChangePassword_NewPassActivity::class.java, current.nextStarted())
        next.type(R.id.edPassword, "Changed456")
        next.type(R.id.edPasswordConfirm, "Changed456")
        next.click(R.id.lnNext)

        assertEquals(next.getString(R.string.default_error_wrong_password), shownError())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOK).performClick()
        // Dismissing the error finishes the new-password screen, and the old password still logs
        // in.
        assertTrue(next.isFinishing)
        assertTrue(repository().login(email, "Secret123", "", "").await().accessToken!!.isNotEmpty())
    }

    @Test
    fun emailMustBeWellFormedNewAndFreeBeforeTheSuccessScreen() {
        val taken = StubBackend.signUp()
        val email = StubBackend.signUp()
        repository().getProfile().await()
        val controller = Robolectric.buildActivity(UpdateEmailActivity::class.java).setup()
        val screen = controller.get()
        val submit = screen.findViewById<View>(R.id.lnSubmit)
        screen.type(R.id.etEmail, "ada@example")
        // An address with no dot after the at sign, and then the account's own address, both leave
        // submit disabled.
        assertFalse(submit.isEnabled)
        screen.type(R.id.etEmail, email)
        assertFalse(submit.isEnabled)

        // an address another account holds: the server's refusal is shown
        screen.type(R.id.etEmail, taken)
        submit.performClick()
        // btnOption2 confirms the submit in the dialog that follows.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOption2).performClick()
        // The server answers with a message key, which getStringResourceByName turns into the text
        // shown.
        assertEquals(screen.getStringResourceByName("user.email.existed"), shownError())

        val newEmail = "new${System.nanoTime()}@example.org"
        screen.type(R.id.etEmail, " $newEmail ")
        // away to another app and back: what was typed stays, ready to submit
        controller.pause().stop().restart().start().resume()
        // The padding spaces are kept in the field as typed.
        assertEquals(" $newEmail ", screen.findViewById<EditText>(R.id.etEmail).text.toString())
        assertEquals(View.VISIBLE, submit.visibility)
        submit.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOption2).performClick()
        val success = start(UpdateEmailSuccessActivity::class.java, screen.nextStarted())
        // the verified address is asked to confirm the change first
        assertTrue(server.outbox.last()["to"] == email)
        assertTrue(success.findViewById<TextView>(R.id.ivEmail).text.contains(email))
        // asking again sends the confirmation to the verified address once more
        val sent = server.outbox.size
        success.click(R.id.tvShowResend)
        assertEquals(View.VISIBLE, success.findViewById<View>(R.id.tvResendEmail).visibility)
        success.click(R.id.tvResendEmail)
        assertEquals(email, idleUntil { server.outbox.drop(sent).lastOrNull() }["to"])
    }

    @Test
    fun phoneChangeTakesTheOldAndTheNewNumbersCodes() {
        val phone = signInByVerifiedPhone()
        val newPhone = "555" + (1000000 + (System.nanoTime() + 7) % 9000000)
        val screen = start(UpdatePhoneActivity::class.java)
        screen.type(R.id.etPhoneNumber, newPhone)
        screen.click(R.id.lnSubmit)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOption2).performClick()

        val old = start(UpdatePhoneOldOTPActivity::class.java, screen.nextStarted())
        val oldNext = old.findViewById<View>(R.id.lnNext)
        // A code one digit short leaves next disabled.
        old.enterCode(lastCode(phone).dropLast(1))
        assertFalse(oldNext.isEnabled)
        // Each digit is raised by one modulo 10, so 4 becomes 5 and 9 becomes 0. Every digit
        // differs from the right code while the length stays the same, so the server refuses it.
        old.enterCode(lastCode(phone).map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        oldNext.performClick()
        assertEquals(old.getStringResourceByName("otp.invalid"), shownError())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOK).performClick()
        old.enterCode(lastCode(phone))
        oldNext.performClick()

        val new = start(UpdatePhoneNewOTPActivity::class.java, old.nextStarted())
        // The new number gets its own code in the outbox, separate from the old number's.
        new.enterCode(lastCode(newPhone))
        new.click(R.id.lnNext)
        assertEquals(UpdatePhoneSuccessActivity::class.java.name, new.nextStarted().component!!.className)
        assertEquals(newPhone, GlobalStorage.profile!!.phoneNumber)
        // The account can now log in with the new number.
        assertTrue(repository().login(newPhone, "Secret123", "", "").await().accessToken!!.isNotEmpty())
    }

    @Test
    fun choiceAndAddressRowsSaveOnlyAnEnteredValue() {
        StubBackend.signUp()
        repository().getProfile().await()
        val screen = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        val profile = screen.get()
        // Waits until the country list is loaded, since the country screen picks from it.
        idleUntil { GlobalStorage.listCountries.takeIf { it.isNotEmpty() } }
        fun <T : Activity> open(row: Int, type: Class<T>): T {
            profile.click(row)
            return start(type, profile.nextStarted())
        }
        // Submits and waits until the screen finishes, which happens only after a save.
        fun saved(activity: Activity) {
            activity.click(R.id.lnSubmit)
            idleUntil { activity.isFinishing.takeIf { it } }
        }

        val gender = open(R.id.tvGender, UpdateGenderActivity::class.java)
        // Submit stays hidden until a choice is made.
        assertEquals(View.GONE, gender.findViewById<View>(R.id.lnSubmit).visibility)
        gender.click(R.id.lnFemale)
        saved(gender)

        // the birthday picker stops at today; the chosen day is sent as yyyy-MM-dd
        val birthday = open(R.id.tvBirthDay, UpdateBirthDayActivity::class.java)
        assertEquals(View.GONE, birthday.findViewById<View>(R.id.lnSubmit).visibility)
        birthday.click(R.id.ivClearFirst)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The picker's maximum date is within a minute before now, which means the picker stops at
        // today.
        assertTrue(System.currentTimeMillis() - picker.datePicker.maxDate in 0..60_000)
        // DatePicker counts months from 0, so index 4 is the fifth month. That is why the field
        // reads 05 and the server stores -05-.
        picker.updateDate(1990, 4, 21)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("05/21/1990", birthday.findViewById<TextView>(R.id.etBirthDay).text.toString())
        saved(birthday)

        // countries come sorted by name; the key of the chosen one is sent
        val country = open(R.id.tvCountry, UpdateCountryActivity::class.java)
        country.click(R.id.etCountry)
        val list = country.findViewById<RecyclerView>(R.id.recyclerView)
        // Measuring with zero specs (unspecified) and laying out creates the list's rows so that
        // they can be read and clicked.
        list.measure(0, 0); list.layout(0, 0, 480, 2000)
        assertEquals("Canada", (list.getChildAt(0).findViewById<TextView>(R.id.tvCountry)).text.toString())
        assertEquals(View.GONE, country.findViewById<View>(R.id.lnSubmit).visibility)
        list.getChildAt(0).performClick()
        saved(country)

        // For each free-text row, an empty value keeps submit hidden and a typed value is saved.
        for ((row, type, field) in listOf(Triple(R.id.tvCity, UpdateCityActivity::class.java, R.id.etCity),
                Triple(R.id.tvState, UpdateStateActivity::class.java, R.id.etState),
                Triple(R.id.tvBillingAddress, UpdateBillingAddressActivity::class.java, R.id.etBillingAddress))) {
            val edit = open(row, type)
            edit.type(field, "")
            assertEquals(View.GONE, edit.findViewById<View>(R.id.lnSubmit).visibility)
            edit.type(field, "Value of ${edit.javaClass.simpleName}")
            saved(edit)
        }

        // Going through the lifecycle again lets the profile screen show every saved value.
        screen.pause().stop().restart().start().resume()
        fun shown(id: Int) = profile.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("Female", "05/21/1990", "Canada", "Value of UpdateCityActivity", "Value of UpdateStateActivity",
            "Value of UpdateBillingAddressActivity"), listOf(shown(R.id.tvGender), shown(R.id.tvBirthDay), shown(R.id.tvCountry),
            shown(R.id.tvCity), shown(R.id.tvState), shown(R.id.tvBillingAddress)))
        // The stored user is found by the profile's email. single throws unless exactly one user
        // matches.
        val stored = server.store.users.values.single { it["email"] == GlobalStorage.profile!!.email }
        // The server keeps the chosen values in its own form: an upper-case gender, a yyyy-MM-dd
        // birthday and the country's key.
        assertEquals(listOf("FEMALE", "1990-05-21", "CA"), listOf(stored["gender"], stored["birthday"], stored["country"]))
    }

    @Test
    fun numberOfAnotherAccountIsRefusedAndANewNumberSkipsTheOldCode() {
        // taken is the verified number of the first account. StubBackend.signUp then makes the
        // second account, whose profile is fetched next.
        val taken = signInByVerifiedPhone()
        StubBackend.signUp()
        repository().getProfile().await()
        val screen = start(UpdatePhoneActivity::class.java)
        fun submit(phone: String) {
            screen.type(R.id.etPhoneNumber, phone)
            screen.click(R.id.lnSubmit)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOption2).performClick()
        }
        submit(taken)
        // The number held by the other account is refused with the server's
        // user.phone_number.existed message.
        assertEquals(screen.getStringResourceByName("user.phone_number.existed"), shownError())

        val phone = "555" + (1000000 + (System.nanoTime() + 3) % 9000000)
        submit(phone)
        // For this account a new number leads straight to the new number's code screen, with no
        // step for an old number.
        val new = start(UpdatePhoneNewOTPActivity::class.java, screen.nextStarted())
        // The number is shown as (area) three digits-four digits. For example, 5551234567 becomes
        // (555) 123-4567.
        assertEquals("(${phone.take(3)}) ${phone.substring(3, 6)}-${phone.drop(6)}", new.findViewById<TextView>(R.id.tvPhone).text.toString())
        new.enterCode(lastCode(phone))
        new.click(R.id.lnNext)
        assertEquals(UpdatePhoneSuccessActivity::class.java.name, new.nextStarted().component!!.className)
        assertEquals(phone, GlobalStorage.profile!!.phoneNumber)
    }
}
