/*
 * Opens BusinessDetailActivity for an id under Robolectric and checks what it shows from the
 * businesses seeded in StubServer: name, location count, phone, tags, live deals, and the
 * favourite, website, Facebook and phone actions. Two tests add altered copies of biz-2 to the
 * store under fresh ids and record them in added. tearDown removes those copies along with the
 * profile, points and selected deal id, then stops Koin. Content arrives from the backend, so each
 * test waits for a value to show before asserting. Lists are read through rows, which lays out a
 * RecyclerView first.
 */
package net.fenvidor.c4p.ui.businessdetail

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.fenvidor.c4p.R
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.idleUntil
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.data.prefs.UserPrefs
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.stubserver.StubServer
import net.fenvidor.c4p.ui.activity.deal.DealDetailActivity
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
import org.robolectric.shadows.ShadowDialog

/** Business detail: info, tags, live deals, favourite, website / Facebook / phone; a missing or unapproved business. */
@RunWith(RobolectricTestRunner::class)
class BusinessDetailTest {

    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    /** Businesses this test added to the backend; they go again, so the other tests' lists stay as seeded. */
    private val added = mutableListOf<String>()

    @After
    fun tearDown() {
        // JUnit builds a new test instance for every test method, so added holds only this test's
        // ids.
        added.forEach { server.store.businesses.remove(it) }
        GlobalStorage.profile = null
        GlobalStorage.myPoints = null
        // DealDetailActivity.id is static and is set by tapping a deal row, so it is cleared here
        // before the next test.
        DealDetailActivity.id = null
        stopKoin()
    }

    /**
     * Creates an e-mail account with a unique address and stores its token and profile as the
     * signed-in state. It returns the account id, which is used to match the favourite record.
     */
    private fun signIn(): String {
        val created = KoinContextHandler.get().get<Repository>()
            .createAccount("Ada", "Lane", "user${System.nanoTime()}@example.org", null, "Secret123", null).await()
        UserPrefs.saveAccessToken(created.token)
        GlobalStorage.profile = created.data
        return created.data!!.id!!
    }

    private fun open(id: String) =
        Robolectric.buildActivity(BusinessDetailActivity::class.java, BusinessDetailActivity.newIntent(RuntimeEnvironment.getApplication(), id)).setup().get()

    private fun RecyclerView.rows(): List<View> {
        // An explicit measure and layout at 1080 by 4000 pixels makes the list bind holders for
        // every row that fits. Positions outside that area have no holder and mapNotNull drops
        // them.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until (adapter?.itemCount ?: 0)).mapNotNull { findViewHolderForAdapterPosition(it)?.itemView }
    }

    @Test
    fun businessShowsItsInfoAndLiveDealsAndIsFavourited() {
        val user = signIn()
        val screen = open("biz-1")

        val name = screen.findViewById<TextView>(R.id.businessNameText)
        // The name stays empty until the backend answers, and ifEmpty turns that into null so the
        // wait goes on.
        idleUntil { name.text.toString().ifEmpty { null } }
        assertEquals("Maple Street Cafe", name.text.toString())
        assertEquals("2 locations", screen.findViewById<TextView>(R.id.locationText).text.toString())
        assertEquals("(512) 555-0101", screen.findViewById<TextView>(R.id.tvPhoneBusiness).text.toString())
        val tags = screen.findViewById<android.view.ViewGroup>(R.id.tagLayout)
        // Each tag child has either a categoryName or a subcategoryName text. Whichever it has is
        // read, in child order.
        assertEquals(listOf("Food & Drink", "Coffee", "Restaurants"), (0 until tags.childCount).map { tags.getChildAt(it) }
            .map { (it.findViewById<TextView>(R.id.categoryName) ?: it.findViewById(R.id.subcategoryName)).text.toString() })

        // the live deals of this business, in the order they were made
        val deals = screen.findViewById<RecyclerView>(R.id.dealsView)
        // Only rows with a nameText count as deal rows, and the wait lasts until at least two have
        // bound.
        val rows = idleUntil { deals.rows().filter { it.findViewById<View>(R.id.nameText) != null }.takeIf { r -> r.size >= 2 } }
        assertEquals(listOf("Free pastry with any coffee", "10% off lunch"), rows.map { it.findViewById<TextView>(R.id.nameText).text.toString() })

        // the heart marks it a favourite on the backend
        screen.findViewById<View>(R.id.favoriteButton).performClick()
        // The favourite is found in the store by user id, business id and type BUSINESS together.
        idleUntil { server.store.favorites.firstOrNull { it["_user"] == user && it["_id"] == "biz-1" && it["_type"] == "BUSINESS" } }

        screen.findViewById<View>(R.id.goToWebsiteButton).performClick()
        assertEquals(Intent.ACTION_VIEW to "https://maple-cafe.example.com", screen.nextStarted().let { it.action to it.dataString })
        screen.findViewById<View>(R.id.goToFacebookButton).performClick()
        assertEquals("https://www.facebook.com/maplecafe.example", screen.nextStarted().dataString)
        screen.findViewById<View>(R.id.lnNumberPhone).performClick()
        // The dial intent carries the bare digits, while the screen shows (512) 555-0101.
        assertEquals(Intent.ACTION_DIAL to "tel:5125550101", screen.nextStarted().let { it.action to it.dataString })

        // a deal opens the deal screen for that deal
        rows[1].performClick()
        // Tapping the second deal row starts the deal screen and also leaves deal-2 in the static
        // DealDetailActivity.id.
        assertEquals(DealDetailActivity::class.java.name, screen.nextStarted().component!!.className)
        assertEquals("deal-2", DealDetailActivity.id)
    }

    @Test
    fun aMissingOrUnapprovedBusinessIsNotFound() {
        // The copy gets a fresh id and status PENDING, so it exists in the store but is not
        // approved, while biz-none exists nowhere. Both must end in the same not-found alert.
        val copy = LinkedHashMap(server.store.businesses["biz-2"]!!).apply { put("id", "biz-t${System.nanoTime()}"); put("status", "PENDING") }
        server.store.businesses[copy["id"] as String] = copy
        added += copy["id"] as String
        for (id in listOf("biz-none", copy["id"] as String)) {
            val screen = open(id)
            val alert = idleUntil { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
            assertEquals(screen.getString(R.string.message_deal_not_found), alert.findViewById<TextView>(R.id.tvString).text.toString())
            alert.findViewById<View>(R.id.btnOK).performClick()
            // The alert's OK finishes the screen.
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun rowsWithoutAValueAreHiddenAndTheScreenKeepsOneDetailWhenRecreated() {
        val copy = LinkedHashMap(server.store.businesses["biz-2"]!!).apply {
            // An empty phone, a blank website and a null Facebook page each count as no value, so
            // all three rows are hidden.
            put("id", "biz-t${System.nanoTime()}"); put("phone_number", ""); put("website", " "); put("facebook_page", null) }
        server.store.businesses[copy["id"] as String] = copy
        added += copy["id"] as String
        val controller = Robolectric.buildActivity(BusinessDetailActivity::class.java,
            BusinessDetailActivity.newIntent(RuntimeEnvironment.getApplication(), copy["id"] as String)).setup()
        val screen = controller.get()
        idleUntil { screen.findViewById<TextView>(R.id.businessNameText).text.toString().ifEmpty { null } }
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), listOf(R.id.lnNumberPhone, R.id.goToWebsiteButton, R.id.goToFacebookButton)
            .map { screen.findViewById<View>(it).visibility })

        // turning the device rebuilds the screen around the detail it had
        controller.recreate()
        // recreate rebuilds the activity, and its fragment manager restores the fragment it held.
        // A count of two would mean a second detail fragment was added on top of the restored one.
        assertEquals(1, controller.get().supportFragmentManager.fragments.count { it is BusinessDetailFragment })
    }
}
