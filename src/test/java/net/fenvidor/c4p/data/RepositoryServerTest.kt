/*
 * Exercises the Repository from C4PApp's Koin modules against StubBackend, which is started once
 * for the class. In these tests await yields the item itself and raises a failure as an exception,
 * so assertThrows can catch HttpException. signUp stores real tokens, as the app does. tearDown
 * clears the global profile and stops Koin so that the next test's application can start it again.
 */
package net.fenvidor.c4p.data

import android.net.Uri
import java.io.File
import net.fenvidor.c4p.app.C4PApp
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.remote.model.request.ClaimDataRequest
import net.fenvidor.c4p.data.remote.model.request.PhotoRequest
import net.fenvidor.c4p.data.repository.Repository
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException

/**
 * The Repository and data sources as C4PApp's Koin modules join them, against the backend
 * stand-in: the rules and error paths the jobs rest on.
 */
@RunWith(RobolectricTestRunner::class)
class RepositoryServerTest {

    companion object {
        /**
         * Runs once before any test in the class.
         */
        @BeforeClass @JvmStatic
        fun startServer() { StubBackend.start() }
    }

    /**
     * Read fresh on each use, because each test has its own Koin graph.
     */
    private val repository: Repository get() = KoinContextHandler.get().get()

    @After
    fun tearDown() {
        GlobalStorage.profile = null
        stopKoin()
    }

    /** Signs up by e-mail and keeps the tokens, as the sign-up screen does; gives the e-mail. */
    private fun signUp(): String {
        // The nanoTime suffix gives each test an unused account.
        val email = "user${System.nanoTime()}@example.org"
        val created = repository.createAccount("Ada", "Lane", email, null, "Secret123", null).await()
        UserPrefs.saveAccessToken(created.token)
        UserPrefs.saveRefreshToken(created.refresh_token)
        return email
    }

    // ---- accounts and sessions

    @Test
    fun refusedLoginComesBackWithItsFieldError() {
        assertTrue(RuntimeEnvironment.getApplication() is C4PApp)
        val email = signUp()

        // A wrong password yields a response with a field error and no access token, not a thrown
        // error.
        val refused = repository.login(email, "Wrong123", "", "").await()
        assertNull(refused.accessToken)
        assertEquals("password.invalid", refused.error!!.field_errors!!.password!!.messages[0])

        // the username is sent lowercased, so the address as typed signs in
        assertTrue(repository.login(email.uppercase(), "Secret123", "", "").await().accessToken!!.isNotEmpty())
    }

    @Test
    fun meCallsNeedALiveToken() {
        // No token is stored at this point in the test, so the server answers 401 and await
        // throws.
        val missing = assertThrows(HttpException::class.java) { repository.getProfile().await() }
        assertEquals(401, missing.code())

        val email = signUp()
        // true means the profile loaded and was stored in GlobalStorage.
        assertTrue(repository.getProfile().await())
        assertEquals(email, GlobalStorage.profile!!.email)

        // deleting the account ends its session: the stored token no longer opens public/me
        assertEquals(200, repository.deleteAccount().await().code)
        // The stored token now gets 401 as well.
        val expired = assertThrows(HttpException::class.java) { repository.getProfile().await() }
        assertEquals(401, expired.code())
    }

    @Test
    fun uploadedPictureResolvesToAServedUrl() {
        signUp()
        // A small temporary file whose bytes are compared after the round trip.
        val picture = File.createTempFile("avatar", ".png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 1, 2, 3)) }

        // The upload answers with a map whose single key is the new file id.
        val id = repository.uploadImages("user_profile", listOf(Uri.fromFile(picture))).await().data!!.keys.single()
        // Unknown ids are left out of the answer rather than failing the call.
        val urls = repository.getFileUrls(listOf(id, "no-such-file")).await().data!!
        assertEquals(setOf(id), urls.keys)
        // The served URL is fetched with the app's own client, and it returns exactly the uploaded
        // bytes.
        val served = KoinContextHandler.get().get<OkHttpClient>().newCall(Request.Builder().url(urls[id]!!).build()).execute()
        assertArrayEquals(picture.readBytes(), served.body()!!.bytes())

        // the avatar takes the file id, and the profile shows it by that URL
        repository.uploadAvatar(PhotoRequest(id)).await()
        // The profile must be reloaded to see the new photo.
        assertTrue(repository.getProfile().await())
        assertEquals(urls[id], GlobalStorage.profile!!.photo!!.url)
    }

    // ---- lists and deals

    @Test
    fun fundraiserPagesEndOnAShortPage() {
        // A small limit makes the loop fetch more than one page.
        val limit = 3
        val seen = mutableListOf<String>()
        var total: Int
        var page = 1
        // Stops on the first page shorter than limit. For example, 7 live fundraisers would come
        // in pages of 3, 3 and 1, and the loop would end with page = 4.
        do {
            val data = repository.getFundraisers(page++, limit, listOf("LIVE"), "", null, null, linkedMapOf("name" to "asc")).await().data!!
            val items = data.items!!
            // Each item's statistic carries the same id as its fundraiser.
            items.forEach { assertEquals(it.id, it.statistic!!.id) }
            seen += items.map { it.id }
            total = data.total
        } while (items.size == limit)

        // The pages together cover total exactly, and no item appears twice.
        assertEquals(total, seen.size)
        assertEquals(seen.distinct(), seen)
        // page grows once per request, so a value above 2 means the first page came back full.
        assertTrue(page > 2)
    }

    @Test
    fun refusedClaimComesBackWithItsErrorCode() {
        signUp()   // 10 points for signing up

        // 10 points are fewer than the 50 needed, so the claim is refused with an error and no
        // data.
        val poor = repository.claimDeal("deal-4", ClaimDataRequest("loc-3a")).await()   // costs 50
        assertNull(poor.data)
        assertEquals("coupon.owner.not_enough_point", poor.error!!.field_errors!!.owner!!.messages[0])

        // 10 − 5 leaves 5 available points, checked below.
        val coupon = repository.claimDeal("deal-1", ClaimDataRequest("loc-1a")).await().data!!   // costs 5, once
        assertTrue(coupon.code!!.isNotEmpty())
        assertTrue(repository.getMyPoints().await())
        // getMyPoints stores the balance in GlobalStorage before answering true.
        assertEquals(5.0, GlobalStorage.myPoints!!.available_point!!, 0.0)

        // A second claim of the same deal is refused even though 5 points remain.
        val again = repository.claimDeal("deal-1", ClaimDataRequest("loc-1a")).await()
        assertEquals("coupon.deal.too_frequent_claim", again.error!!.field_errors!!.deal!!.messages[0])
    }
}
