package net.fenvidor.c4p.ui.activity.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import net.fenvidor.c4p.R
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.idleUntil
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.stubserver.StubServer
import net.fenvidor.c4p.ui.activity.fundraisers.ImagePickerActivity
import org.junit.After
import org.junit.Assert.assertEquals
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

    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    @After
    fun tearDown() {
        GlobalStorage.profile = null
        ChangePasswordSuccessActivity.isChangePasswordSuccess = false
        stopKoin()
    }

    private fun repository() = KoinContextHandler.get().get<Repository>()

    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun currentAndNewPasswordChangeThePassword() {
        val email = StubBackend.signUp()

        val current = start(ChangePassword_PassActivity::class.java)
        current.type(R.id.edPassword, "Secret123")
        current.click(R.id.lnNext)
        val next = start(ChangePassword_NewPassActivity::class.java, current.nextStarted())
        next.type(R.id.edPassword, "Changed456")
        next.type(R.id.edPasswordConfirm, "Changed456")
        next.click(R.id.lnNext)

        val success = start(ChangePasswordSuccessActivity::class.java, next.nextStarted())
        assertTrue(next.isFinishing)
        success.click(R.id.lnContinue)
        assertTrue(success.isFinishing)
        assertTrue(repository().login(email, "Changed456", "", "").await().accessToken!!.isNotEmpty())
    }

    @Test
    fun profileRowsOpenTheirScreensAndTheAvatarIsUploaded() {
        val email = StubBackend.signUp()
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
        screen.pause().stop().restart().start().resume()
        assertEquals("Grace Hopper", profile.findViewById<TextView>(R.id.tvName).text.toString())

        // the avatar: the permissions granted, the gallery chosen in the picker's options, a square picture back
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        profile.click(R.id.rlAvatar)
        val options = idleUntil { ShadowDialog.getLatestDialog() as AlertDialog? }
        options.listView.performItemClick(null, 1, 1)
        val pick = idleUntil { shadowOf(profile).nextStartedActivityForResult }
        assertEquals(ImagePickerActivity::class.java.name, pick.intent.component!!.className)
        val picker = start(ImagePickerActivity::class.java, pick.intent)
        val gallery = shadowOf(picker).nextStartedActivityForResult
        val picked = File(profile.cacheDir, "avatar.png")
        picked.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idleUntil { picker.isFinishing.takeIf { it } }
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)

        val photo = idleUntil { GlobalStorage.profile?.photo?.url }
        // the square crop of the picture, kept as the profile's photo
        val file = server.store.files[photo.substringAfterLast('/')]!!
        assertEquals("user_profile", file["category"])
        val stored = BitmapFactory.decodeByteArray(file["bytes"] as ByteArray, 0, (file["bytes"] as ByteArray).size)
        assertEquals(200 to 200, stored.width to stored.height)
    }
}
