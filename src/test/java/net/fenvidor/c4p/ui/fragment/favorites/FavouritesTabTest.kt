package net.fenvidor.c4p.ui.fragment.favorites

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import net.fenvidor.c4p.R
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.data.remote.model.request.FavoritesRequest
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.stubserver.StubServer
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.activity.init.SplashActivity
import net.fenvidor.c4p.data.waitFor
import net.fenvidor.c4p.data.texts
import net.fenvidor.c4p.ui.fragment.favorites.fragments.FundraisersInFavoritesFragment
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The favourites tab: the user's favourite fundraisers and businesses, unfavourite, browse. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp") // a screen tall enough to show both rows
class FavouritesTabTest {

    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    @After
    fun tearDown() {
        GlobalStorage.profile = null
        GlobalStorage.myPoints = null
        stopKoin()
    }

    /** Starts the app from its launcher as Android does, for the signed-in user, up to the home screen. */
    private fun startHome(): HomeActivity {
        val app = RuntimeEnvironment.getApplication()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        return Robolectric.buildActivity(HomeActivity::class.java, splash.nextStarted()).setup().get()
    }

    private fun favourites(email: String, type: String) = server.store.users.values.single { it["email"] == email }["id"].let { id ->
        synchronized(server.store) { server.store.favorites.filter { it["_user"] == id && it["_type"] == type }.map { it["_id"] } }
    }

    /** The row of [list] that shows [name], once it is there. */
    private fun row(list: RecyclerView, name: String): View =
        waitFor { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { name in texts(it) } }

    /** The view [id] on the page that holds [list]. */
    private fun onPageOf(list: View, id: Int): View {
        var page = list
        while (page.findViewById<View>(id) == null) page = page.parent as View
        return page.findViewById(id)
    }

    @Test
    fun favouritesListedUnfavouritedAndBrowse() {
        val email = StubBackend.signUp()
        // favourites marked as the detail screens mark them
        val repository = KoinContextHandler.get().get<Repository>()
        repository.markFavorites(FavoritesRequest(listOf("fund-2", "fund-3"), "FUNDRAISER")).await()
        repository.markFavorites(FavoritesRequest(listOf("biz-2"), "BUSINESS")).await()

        val home = startHome()
        waitFor { home.supportFragmentManager.fragments.firstOrNull() }
        home.findViewById<View>(R.id.lnFavourites).performClick()
        assertEquals(3, HomeActivity.tabIndex)
        val fundraisers = waitFor { home.findViewById<RecyclerView?>(R.id.rvFundraisersInFavorites) }
        row(fundraisers, "Lincoln Elementary art room")
        row(fundraisers, "Feed the Eastside").findViewById<View>(R.id.cvFavorite).performClick()
        waitFor { favourites(email, "FUNDRAISER").takeIf { it == listOf("fund-3") } }
        waitFor { fundraisers.takeIf { (0 until it.childCount).none { i -> "Feed the Eastside" in texts(it.getChildAt(i)) } } }

        home.findViewById<TabLayout>(R.id.tlMyFundraisers).getTabAt(1)!!.select()
        val businesses = waitFor { home.findViewById<RecyclerView?>(R.id.rvBusinessFavorites) }
        row(businesses, "Chapter One Books").findViewById<View>(R.id.cvFavorite).performClick()
        waitFor { favourites(email, "BUSINESS").takeIf { it.isEmpty() } }

        // with nothing left, the businesses page offers to browse: it leads to the deals tab
        val browse = onPageOf(businesses, R.id.lnBrowseFundraisers)
        waitFor { browse.takeIf { it.isShown } }.performClick()
        waitFor { HomeActivity.tabIndex?.takeIf { it == 2 } }
    }

    @Test
    fun aGuestIsAskedToSignInAndTheTabOpensOnceSignedIn() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home.get().findViewById<View>(R.id.lnFavourites).performClick()
        assertTrue(waitFor { ShadowDialog.getLatestDialog() }.isShowing)
        assertEquals(HomeActivity.TAB_HOME, HomeActivity.tabIndex)

        // signed in meanwhile (the login screens' job), points not loaded yet: back on the home screen, the tab asked for opens
        StubBackend.signUp()
        KoinContextHandler.get().get<Repository>().getProfile().await()
        home.pause().resume()
        assertEquals(3, HomeActivity.tabIndex)
        val fundraisers = waitFor { home.get().findViewById<RecyclerView?>(R.id.rvFundraisersInFavorites) }

        // nothing there yet: the empty view shows until a fundraiser hearted on its detail screen is listed
        val empty = waitFor { onPageOf(fundraisers, R.id.lnNoItems).takeIf { it.isShown } }
        FundraiserDetailActivity.fundraiser = KoinContextHandler.get().get<Repository>().getFundraiserDetail("fund-2", false, "").await().data!!
        Robolectric.buildActivity(FundraiserDetailActivity::class.java).setup().get().findViewById<View>(R.id.ivFavorite).performClick()
        waitFor { FundraisersInFavoritesFragment.markedFundraisers.firstOrNull() }
        home.pause().resume()
        row(fundraisers, "Feed the Eastside")
        assertEquals(View.GONE, empty.visibility)
    }

    @Test
    fun theTabComesBackAfterTheAppsProcessEnded() {
        StubBackend.signUp()
        KoinContextHandler.get().get<Repository>().getProfile().await()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home.get().findViewById<View>(R.id.lnFavourites).performClick()
        waitFor { home.get().findViewById<RecyclerView?>(R.id.rvFundraisersInFavorites) }

        // the listener kept in memory went with the process; the system restores the screen
        FavouritesFragment::class.java.getDeclaredField("listener").apply { isAccessible = true }.set(null, null)
        home.recreate()
        val kept = home.get().supportFragmentManager.fragments.filterIsInstance<FavouritesFragment>().single()
        waitFor { kept.view?.findViewById<RecyclerView>(R.id.rvFundraisersInFavorites) }
    }
}
