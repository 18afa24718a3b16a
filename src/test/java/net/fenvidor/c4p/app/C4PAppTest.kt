/*
 * Checks that the Robolectric-created C4PApp starts Koin with the data layer wired to a
 * TestBackend. setUp sets the host property and clears the global profile. tearDown stops Koin so
 * that the next test's application can start it again. It also closes the server.
 */
package net.fenvidor.c4p.app

import net.fenvidor.c4p.TestBackend
import net.fenvidor.c4p.await
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.local.LocalDataSource
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.remote.RemoteDataSource
import net.fenvidor.c4p.data.remote.RemoteDataSourceImp
import net.fenvidor.c4p.data.repository.BusinessRepository
import net.fenvidor.c4p.data.repository.FileRepository
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.data.repository.RepositoryImp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit

@RunWith(RobolectricTestRunner::class)
class C4PAppTest {
    private val backend = TestBackend()

    @Before
    fun setUp() {
        // Must be set before the Retrofit is first taken from Koin, which the base-URL check below
        // relies on.
        System.setProperty("c4p.api.host", backend.baseUrl)
        // GlobalStorage is global, so a profile from an earlier test would make the login checks
        // meaningless.
        GlobalStorage.profile = null
    }

    @After
    fun tearDown() {
        stopKoin()
        backend.close()
        System.clearProperty("c4p.api.host")
    }

    @Test
    fun appStartsKoinWithTheDataLayer() {
        assertSame(RuntimeEnvironment.getApplication(), C4PApp.instance)
        val koin = KoinContextHandler.get()
        assertTrue(koin.get<Repository>() is RepositoryImp)
        // The interface and the implementation resolve to one instance.
        assertSame(koin.get<RemoteDataSourceImp>(), koin.get<RemoteDataSource>())
        koin.get<LocalDataSource>()
        koin.get<BusinessRepository>()
        koin.get<FileRepository>()
        assertEquals(backend.baseUrl, koin.get<Retrofit>().baseUrl().toString())
    }

    @Test
    fun profileIsFetchedFromTheConfiguredHostWithTheStoredToken() {
        // The route key has no query part, so it matches the profile request however it is called.
        backend.routes["GET /api/public/me"] = 200 to """{"data":{"id":"u1","email":"ann@mail.com","email_verified":true}}"""
        UserPrefs.saveAccessToken("token-1")

        val (loaded, _) = KoinContextHandler.get().get<Repository>().getProfile().await()

        assertEquals(true, loaded)
        // Exactly one request reached the server, and it carried the stored token as a Bearer
        // header.
        assertEquals("Bearer token-1", backend.calls.single().auth)
        // getProfile both answers true and stores the profile globally.
        assertEquals("u1", GlobalStorage.profile?.id)
        assertTrue(GlobalStorage.isLoggedIn())
    }
}
