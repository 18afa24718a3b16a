/*
 * Runs the Repository that C4PApp's Koin graph builds against a TestBackend and pins its response
 * rules. Refusals with an error body come back as values. Other failures reach onError. Coupons
 * are enriched with file URLs, FileUrlProvider caches those URLs, and shares answer with their
 * status. setUp points the host at the server before taking the Repository from Koin.
 */
package net.fenvidor.c4p.data

import net.fenvidor.c4p.TestBackend
import net.fenvidor.c4p.await
import net.fenvidor.c4p.data.remote.service.FileUrlProvider
import net.fenvidor.c4p.data.repository.Repository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/**
 * The rules of the data layer, through the Repository that C4PApp's Koin modules hand out.
 */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * A new server on a new port for every test.
     */
    private val backend = TestBackend()
    private lateinit var repository: Repository

    @Before
    fun setUp() {
        System.setProperty("c4p.api.host", backend.baseUrl)
        // Taken after the host property is set, so that its client calls this test's server.
        repository = KoinContextHandler.get().get()
    }

    @After
    fun tearDown() {
        stopKoin()
        backend.close()
        System.clearProperty("c4p.api.host")
    }

    @Test
    fun refusedLoginArrivesAsItsErrorBody() {
        // A 401 whose body carries field errors.
        backend.routes["POST /api/login"] = 401 to """{"error":{"field_errors":{"password":{"messages":["Wrong password"]}}}}"""

        // The refusal arrives as a parsed response, not as an error.
        val (response, error) = repository.login("Ann@Mail.com", "secret", "device", "").await()

        assertEquals(null, error)
        assertEquals("Wrong password", response!!.error!!.field_errors!!.password!!.messages[0])
        // The mixed-case username reaches the server lowercased.
        assertTrue(backend.calls.single().body.contains("\"username\":\"ann@mail.com\""))
    }

    @Test
    fun failedRequestsReachTheSubscriberAsErrors() {
        // A 422 surfaces as HttpException with its code.
        backend.routes["GET /api/public/me"] = 422 to """{"error":{"messages":["invalid"]}}"""
        val (_, refused) = repository.getProfile().await()
        assertEquals(422, (refused as HttpException).code())

        // A 500 is turned into an error with this fixed message.
        backend.routes["GET /api/public/me"] = 500 to "{}"
        val (_, failed) = repository.getProfile().await()
        assertEquals("Internal server error", failed!!.message)

        // A 200 whose body isn't JSON fails in parsing, so the error isn't an HttpException.
        backend.routes["GET /api/public/me"] = 200 to "not json"
        val (_, unreadable) = repository.getProfile().await()
        assertTrue(unreadable != null && unreadable !is HttpException)
    }

    @Test
    fun couponsCarryTheImageUrlOfTheirDeal() {
        // The first coupon's deal has two image ids; the second coupon has no deal.
        backend.routes["GET /api/public/me/coupons"] =
            200 to """{"data":{"items":[{"id":"c1","deal":{"id":"d1","images":["f1","f2"]}},{"id":"c2"}]},"current_page":1}"""
        backend.routes["GET /api/public/files/urls"] = 200 to """{"data":{"f1":"http://127.0.0.1/files/f1"}}"""

        val (response, _) = repository.getMyCoupons(mapOf("page" to "1", "limit" to "10")).await()

        // The URL of the deal's first image becomes its fullImageUrl.
        assertEquals("http://127.0.0.1/files/f1", response!!.data!!.items!![0].deal!!.fullImageUrl)
        // Only f1 is asked for, so only the first image of each deal is resolved, and coupons
        // without a deal add no id.
        assertEquals("GET /api/public/files/urls?ids=f1", backend.calls.last().line)
    }

    @Test
    fun fileUrlProviderAsksOnlyForIdsItHasNotSeen() {
        // Built directly, so its cache starts empty.
        val provider = FileUrlProvider()
        backend.routes["GET /api/public/files/urls"] = 200 to """{"data":{"a":"http://x/a"}}"""
        provider.getUrls(listOf("a")).await()

        backend.routes["GET /api/public/files/urls"] = 200 to """{"data":{"b":"http://x/b"}}"""
        // "a" was seen before, so only "b" is requested, yet the answer holds both.
        val (urls, _) = provider.getUrls(listOf("a", "b")).await()

        // Both ids are cached by now, so this call makes no request.
        provider.getUrls(listOf("b", "a")).await()

        assertEquals(mapOf("a" to "http://x/a", "b" to "http://x/b"), urls)
        // Two requests in total, one per id that was new at the time.
        assertEquals(listOf("GET /api/public/files/urls?ids=a", "GET /api/public/files/urls?ids=b"), backend.calls.map { it.line })
    }

    @Test
    fun shareAnswersWithTheHttpStatus() {
        // An empty body is sent as no body at all.
        backend.routes["POST /api/public/fundraisers/f1/shares"] = 204 to ""

        // The first part of the awaited pair is the HTTP status.
        assertEquals(204, repository.postShareFundraiserId("f1").await().first)
    }
}
