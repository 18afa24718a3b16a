/*
 * Exercises a manager's own fundraisers across three screens against one backend shared by the
 * class: the My fundraisers tabs, the detail screen and the edit screen. Each test signs up a new
 * user and makes fundraisers through the Repository, marking them with nanoTime so names never
 * clash with other tests' data. Where a screen launches another, the test takes the started intent
 * and builds the next activity from it. Assertions read the backend's store directly, and tearDown
 * clears the shared dialog, cache, profile and Koin.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.extension.DialogUtil
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.await
import net.fenvidor.c4p.data.idleUntil
import net.fenvidor.c4p.data.layOutForDisplay
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.data.remote.model.request.ConnectStripeRequest
import net.fenvidor.c4p.data.remote.model.request.CreateFundraiserRequest
import net.fenvidor.c4p.data.repository.Repository
import net.fenvidor.c4p.stubserver.StubServer
import net.fenvidor.c4p.ui.activity.fundraisers.adapter.MyFundPagerAdapter
import net.fenvidor.c4p.ui.activity.fundraisers.detail.FundraiserDetailActivity
import net.fenvidor.c4p.ui.createfundraiser.EditFundraiserActivity
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A manager's own fundraisers: the My fundraisers tabs, editing, and the status changes from the detail screen. */
@RunWith(RobolectricTestRunner::class)
class MyFundraisersTest {

    companion object {
        /**
         * Kept so the tests can read and change the backend's store and reach its admin routes.
         */
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    @After
    fun tearDown() {
        DialogUtil.dismiss() // the popup it keeps would outlive this test's looper
        // Reset together with the other global state the screens share, so one test's values do
        // not reach the next.
        CreateFundraiserCache.reset()
        GlobalStorage.profile = null
        stopKoin()
    }

    /**
     * A getter rather than a stored value, because stopKoin ends each test's context and the
     * Repository has to be looked up in the current one.
     */
    private val repository: Repository get() = KoinContextHandler.get().get()

    /**
     * Signs up, then loads the profile, which the screens read from GlobalStorage.
     */
    private fun signedIn() {
        StubBackend.signUp()
        repository.getProfile().await()
    }

    /** A fundraiser the signed-in user made (as the wizard sends it), returned as the backend holds it. */
    private fun made(name: String, stripe: Boolean = true, submit: Boolean = false): MutableMap<String, Any?> {
        // With stripe set, a fresh account id made from nanoTime is connected first and the
        // returned data is attached; with it unset, stripeAccount stays empty.
        val request = CreateFundraiserRequest().apply {
            type = "INDIVIDUAL"; this.name = name; description = "For a good cause"; donationGoal = 800.0
            categories = listOf("cat-ind-medical")
            if (stripe) stripeAccount = repository.connect(ConnectStripeRequest("ac_${System.nanoTime()}")).await().data
        }
        repository.createFundraiser(request, submit).await()
        // Returns the backend's own map, not a copy, so later reads such as draft["name"] see
        // changes made through the screens; single throws if two fundraisers share the name, which
        // the nanoTime suffixes prevent.
        return server.store.fundraisers.values.single { it["name"] == name }
    }

    /** What an administrator does to a fundraiser waiting for approval. */
    private fun approve(f: Map<String, Any?>) = check(OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "admin/fundraisers/${f["id"]}/approve")
        .post(RequestBody.create(MediaType.parse("application/json"), "{}")).build()).execute().isSuccessful)

    /**
     * Finds the RecyclerView inside the tab's fragment; requireView throws if the fragment has no
     * view yet. Measuring it and laying it out at 1000×20000 creates view holders for every row
     * without a real window.
     */
    private fun list(screen: Activity, tab: Int): RecyclerView {
        val adapter = screen.findViewById<ViewPager>(R.id.vpMyFundraisers).adapter as MyFundPagerAdapter
        return adapter.getItem(tab).requireView().findViewById<RecyclerView>(R.id.rvMyFundraisers)
            .also { it.measure(0, 0); it.layout(0, 0, 1000, 20000) }
    }

    /** Titles of the rows a tab shows, once [count] have arrived. */
    private fun titles(screen: Activity, tab: Int, count: Int): List<String> = idleUntil {
        // Each pass fetches and lays out the list again so rows that arrived since the last pass
        // are bound. Rows without tvMyFundTitle are skipped, and returning null until exactly
        // count titles are found keeps idleUntil waiting.
        val rv = list(screen, tab)
        // a group's row shows its organisation above the name, an individual's the name alone
        (0 until rv.adapter!!.itemCount).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView?.takeIf { row -> row.findViewById<View>(R.id.tvMyFundTitle) != null } }
            .map { row -> row.findViewById<TextView>(R.id.tvDes).takeIf { it.visibility == View.VISIBLE } ?: row.findViewById(R.id.tvMyFundTitle) }
            .map { it.text.toString() }.takeIf { it.size == count }
    }

    /**
     * Sets the companion fundraiser from a fresh detail call before building, because the screen
     * reads it when created. The FundraiserCreated extra matches what the My fundraisers row
     * passes (see the first test), and the wait ends when the title shows this fundraiser's name.
     */
    private fun openDetail(f: Map<String, Any?>): FundraiserDetailActivity {
        FundraiserDetailActivity.fundraiser = repository.getFundraiserDetail(f["id"] as String, false, "").await().data!!
        val detail = Robolectric.buildActivity(FundraiserDetailActivity::class.java, Intent().putExtra("FundraiserCreated", true)).setup().get()
        idleUntil { detail.findViewById<TextView>(R.id.tvMyFundraiserTitle).text.toString().takeIf { it == f["name"] } }
        return detail
    }

    @Test
    fun aDraftIsOpenedFromMyFundraisersEditedAndSubmitted() {
        signedIn()
        // The defaults give a fundraiser with Stripe connected but not submitted, that is, a
        // draft.
        val draft = made("Ada's chair ${System.nanoTime()}")
        val screen = Robolectric.buildActivity(MyFundraisersActivity::class.java).setup().get()
        assertEquals(listOf(draft["name"]), titles(screen, 0, 1))
        // on the screen as laid out for the display, the list below the tabs has room for its row
        val rows = list(screen, 0).apply { requestLayout() }
        // The requestLayout above drops the manual 1000×20000 layout so the display-sized pass
        // sizes the list itself; a first row of zero height would mean the list has no room below
        // the tabs.
        screen.layOutForDisplay()
        assertTrue((rows.getChildAt(0)?.height ?: 0) > 0)

        list(screen, 0).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.lnItemContent).performClick()
        // The started intent is passed unchanged to the detail screen, so the test covers whatever
        // extras the row sets.
        val opened = screen.nextStarted()
        assertEquals(true, opened.getBooleanExtra("FundraiserCreated", false))
        val detail = Robolectric.buildActivity(FundraiserDetailActivity::class.java, opened).setup().get()
        idleUntil { detail.findViewById<TextView>(R.id.tvMyFundraiserTitle).text.toString().takeIf { it == draft["name"] } }
        detail.findViewById<View>(R.id.tvEdit).performClick()

        val edit = Robolectric.buildActivity(EditFundraiserActivity::class.java, detail.nextStarted()).setup().get()
        // The edit screen fills the title asynchronously; waiting for non-empty text keeps the
        // load from overwriting the new name typed below.
        val title = idleUntil { edit.findViewById<View>(R.id.viewTitle)?.findViewWithTag<EditText>("EditText")?.takeIf { it.text.isNotEmpty() } }
        val renamed = "Ada's new chair ${System.nanoTime()}"
        title.setText(renamed)
        // Waits until the submit button is clickable before pressing it.
        val submit = idleUntil { edit.findViewById<View>(R.id.btnEditSubmit).takeIf { it.isClickable } }
        submit.performClick()
        idleUntil { edit.isFinishing.takeIf { it } }
        // draft is the backend's live map, so the rename shows here without fetching again, and
        // submitting has moved it to PENDING.
        assertEquals(renamed, draft["name"])
        assertEquals("PENDING", server.store.status(draft))
    }

    @Test
    fun statusChangesFromTheDetailScreen() {
        signedIn()
        // submitting for approval needs a Stripe account
        val unlinked = made("No payouts yet ${System.nanoTime()}", stripe = false)
        // Without a Stripe account the submit row is shown but cannot be clicked.
        var detail = openDetail(unlinked)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.lnSubmitForApproval).visibility)
        assertFalse(detail.findViewById<View>(R.id.lnSubmitForApproval).isClickable)

        val draft = made("Ready to go ${System.nanoTime()}")
        detail = openDetail(draft)
        detail.findViewById<View>(R.id.lnSubmitForApproval).performClick()
        // Submission is asynchronous, so the test waits on the status the backend holds.
        idleUntil { server.store.status(draft).takeIf { it == "PENDING" } }

        // once live, Complete asks first and then completes it
        approve(draft)
        // Reopened so the screen reads the LIVE status that approval set.
        detail = openDetail(draft)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.lnComplete).visibility)
        detail.findViewById<View>(R.id.lnComplete).performClick()
        // Pressing Complete only shows the confirmation; the status stays LIVE until OK is
        // pressed.
        val confirm = ShadowDialog.getLatestDialog()
        assertEquals("LIVE", server.store.status(draft))
        confirm.findViewById<TextView>(R.id.tvOK).performClick()
        idleUntil { server.store.status(draft).takeIf { it == "COMPLETED" } }

        // a live fundraiser whose Stripe connection is gone cannot be completed
        val live = made("Lost payouts ${System.nanoTime()}", submit = true)
        // Made with submit = true and then approved, so it goes straight to LIVE.
        approve(live)
        // The Stripe account in the backend's store, found through the fundraiser's
        // stripe_account, is switched off. Completing then shows the message in tvString and
        // leaves the status LIVE.
        server.store.stripeAccounts[live["stripe_account"]]!!["enabled"] = false
        detail = openDetail(live)
        detail.findViewById<View>(R.id.lnComplete).performClick()
        assertEquals("Stripe connection not connected", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvString).text.toString())
        assertEquals("LIVE", server.store.status(live))
    }

    @Test
    fun createdAndJoinedTabsSearchAndPaging() {
        signedIn()
        // One tag shared by all eleven names keeps this test's rows apart; eleven is one more than
        // a page of ten, so the second page has to load.
        val tag = System.nanoTime().toString()
        (1..11).forEach { made("Run $it of $tag") }
        // Joins two fundraisers the backend already holds; their names are what the joined tab
        // must show.
        repository.postJoinFundraiser("fund-5").await()
        repository.postJoinFundraiser("fund-6").await()
        val screen = Robolectric.buildActivity(MyFundraisersActivity::class.java).setup().get()

        // the end of the first page of ten loads the next
        assertEquals((1..11).map { "Run $it of $tag" }.sorted(), titles(screen, 0, 11).sorted())

        // the joined tab holds what the user joined
        screen.findViewById<ViewPager>(R.id.vpMyFundraisers).currentItem = 1
        // Idled so the pager's switch to tab 1 settles before its list is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Clean up Shoal Creek", "Tigers U12 soccer uniforms"), titles(screen, 1, 2).sorted())

        // a search narrows both tabs
        screen.findViewById<View>(R.id.ivSearchMyFundraisers).performClick()
        val field = screen.findViewById<EditText>(R.id.etSearchField)
        // Sets the text, then fires the IME search action as the keyboard's search key would; the
        // results arrive later and are awaited through titles.
        fun search(keyword: String) {
            field.setText(keyword)
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        // Among runs 1 to 11 only "Run 7 of …" contains this text.
        search("Run 7 of")
        assertEquals(listOf("Run 7 of $tag"), titles(screen, 0, 1))
        // The same search box also narrows the joined tab, here to the one fundraiser whose name
        // contains the keyword.
        search("Tigers")
        assertEquals(listOf("Tigers U12 soccer uniforms"), titles(screen, 1, 1))
    }
}
