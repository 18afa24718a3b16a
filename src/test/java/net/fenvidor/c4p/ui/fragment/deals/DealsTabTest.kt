/*
 * Exercises the Deals tab end to end as a guest, entering from the landing screen, against a stub
 * server shared by the class. openTab clicks through the landing screen into HomeActivity and
 * waits for the visible BusinessFragment. waitFor advances the main looper's clock in 50 ms steps
 * inside idleUntil, because rows appear only after posted delays. rows forces a fixed measure and
 * layout so that RecyclerView creates holders, and titles reads their title texts. Every activity
 * controller built is recorded in opened so tearDown can take it down. tearDown also clears the
 * static logo on MapBusinessActivity and stops Koin.
 */
package net.fenvidor.c4p.ui.fragment.deals

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.fenvidor.c4p.R
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.idleUntil
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.stubserver.StubServer
import net.fenvidor.c4p.ui.activity.MapBusinessActivity
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.activity.init.StartupActivity
import net.fenvidor.c4p.ui.businessdetail.BusinessDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The Deals tab: businesses by category, search, the category filter, the map of a business. */
@RunWith(RobolectricTestRunner::class)
class DealsTabTest {

    companion object {
        /**
         * Held in the companion so that one server serves every test in the class; it is started
         * once, before any test runs.
         */
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() { server = StubBackend.start() }
    }

    /**
     * Controllers collected here are paused, stopped and destroyed in tearDown, in the order they
     * were opened.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @After
    fun tearDown() {
        opened.forEach { it.pause().stop().destroy() }
        // imageBusiness is static and the first test plants a value in it, so it is cleared to
        // keep that value from reaching the next test.
        MapBusinessActivity.imageBusiness = ""
        stopKoin()
    }

    /** As idleUntil, with the main looper's clock run on too: the tab shows its rows after delays (500 ms, 200 ms). */
    private fun <T : Any> waitFor(found: () -> T?): T = idleUntil {
        // idleFor moves the looper's virtual clock forward, so delayed tasks run: a 500 ms delay
        // is reached after ten rounds and a 200 ms one after four, whereas plain idling runs only
        // tasks already due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        found()
    }

    private fun RecyclerView.rows(): List<View> {
        // A list under Robolectric has no view holders until it is measured and laid out; with a
        // 1080 by 4000 px pass, any position still not laid out has no holder and is dropped by
        // mapNotNull.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until (adapter?.itemCount ?: 0)).mapNotNull { findViewHolderForAdapterPosition(it)?.itemView }
    }

    /**
     * Rows without a title view or with empty title text are skipped, so they don't count toward
     * the sizes the tests wait for.
     */
    private fun RecyclerView.titles() = rows().mapNotNull { it.findViewById<TextView>(R.id.tvBusinessesTitle)?.text?.toString()?.ifEmpty { null } }

    /** A guest opens the Deals tab from the landing screen, as "browse deals" does. */
    private fun openTab(): Pair<HomeActivity, BusinessFragment> {
        val startup = Robolectric.buildActivity(StartupActivity::class.java).setup().also { opened += it }.get()
        // The deals entry starts HomeActivity; nextStarted returns that intent, so home is built
        // exactly as the app launched it.
        startup.findViewById<View>(R.id.rlDeal).performClick()
        val home = Robolectric.buildActivity(HomeActivity::class.java, startup.nextStarted()).setup().also { opened += it }.get()
        // Home can hold several tab fragments, so the lookup keeps only the BusinessFragment that
        // is not hidden, and waits until one exists.
        return home to waitFor { home.supportFragmentManager.fragments.filterIsInstance<BusinessFragment>().firstOrNull { !it.isHidden } }
    }

    private fun search(tab: BusinessFragment, text: String): RecyclerView {
        val field = tab.requireView().findViewById<EditText>(R.id.etSearchField)
        field.setText(text)
        // Sending the search action calls the field's editor-action handling, as the keyboard's
        // search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        return tab.requireView().findViewById(R.id.rvSearchBusinesses)
    }

    @Test
    fun aGuestBrowsesByCategorySearchesFiltersAndOpensTheMapOfABusiness() {
        val (_, tab) = openTab()
        // a row per business category after the row of businesses near the guest
        val rows = waitFor { tab.childFragmentManager.fragments.filterIsInstance<BusinessItemFragment>().takeIf { it.size == 4 } }
        assertEquals(listOf(tab.getString(R.string.restaurants_near_you_not_location), "Food & Drink", "Shopping", "Services"),
            rows.map { it.requireView().findViewById<TextView>(R.id.tvBusinessesCategory).text.toString() })
        val food = rows[1].requireView().findViewById<RecyclerView>(R.id.rvBusinessesInDeal)
        // ifEmpty { null } keeps waitFor polling until the row has bound at least one title.
        assertEquals(listOf("Maple Street Cafe"), waitFor { food.titles().ifEmpty { null } })

        // search: every business first, then those whose name holds the words
        tab.requireView().findViewById<View>(R.id.ivDealSearch).performClick()
        val results = tab.requireView().findViewById<RecyclerView>(R.id.rvSearchBusinesses)
        // Waiting for all three businesses ensures the full list is in place before the query is
        // typed.
        waitFor { results.titles().takeIf { it.size == 3 } }
        search(tab, "chapter")
        assertEquals(listOf("Chapter One Books"), waitFor { results.titles().takeIf { it.size == 1 } })
        tab.requireView().findViewById<View>(R.id.tvCancel).performClick()
        waitFor { results.titles().takeIf { it.size == 3 } }

        // the filter: none but the Books of Shopping
        tab.requireView().findViewById<View>(R.id.ivFilter).performClick()
        // The filter is started for a result; the test builds it from the same intent and later
        // delivers the result to the tab by hand.
        val request = shadowOf(tab.requireActivity()).nextStartedActivityForResult
        val filter = Robolectric.buildActivity(FilterBusinessesCategoryActivity::class.java, request.intent).setup().get()
        // Select-all is clicked first, then only Shopping in the second list and Books in the
        // third are ticked; both Done buttons follow, and the activity must have set RESULT_OK.
        filter.findViewById<View>(R.id.rlSelectAll2).performClick()
        filter.findViewById<RecyclerView>(R.id.rvFilter2).rows().first { it.findViewById<TextView>(R.id.tvNameFilter).text == "Shopping" }
            .findViewById<View>(R.id.rlCheck).performClick()
        filter.findViewById<RecyclerView>(R.id.rvFilter3).rows().first { it.findViewById<TextView>(R.id.tvNameFilter).text == "Books" }
            .findViewById<View>(R.id.rlCheck).performClick()
        filter.findViewById<View>(R.id.rlDone2).performClick()
        filter.findViewById<View>(R.id.rlDone1).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        shadowOf(tab.requireActivity()).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(View.VISIBLE, tab.requireView().findViewById<View>(R.id.swipeRefreshLayoutBusinessesSearch).visibility)
        assertEquals(listOf("Chapter One Books"), waitFor { results.titles().takeIf { it.size == 1 } })

        // the business, and a marker for each of its locations on its map (a deal screen seen before left its own logo there)
        MapBusinessActivity.imageBusiness = "logo-of-another-business"
        results.rows().first().performClick()
        val business = Robolectric.buildActivity(BusinessDetailActivity::class.java, tab.requireActivity().nextStarted()).setup().get()
        val location = business.findViewById<View>(R.id.locationText)
        // The location view becomes usable only once it is enabled, so the wait polls isEnabled
        // before clicking.
        waitFor { location.takeIf { it.isEnabled } }.performClick()
        val map = Robolectric.buildActivity(MapBusinessActivity::class.java, business.nextStarted()).setup().get()
        assertEquals("Chapter One Books", map.findViewById<TextView>(R.id.tvTitle).text.toString())
        val panel = map.supportFragmentManager.findFragmentById(R.id.map)!!.requireView() as ViewGroup
        // The wait stops only at exactly one child in the map fragment's root view.
        waitFor { panel.childCount.takeIf { it == 1 } }
        // the marker's window shows this business's logo, handed on by the business screen
        assertTrue(MapBusinessActivity.imageBusiness.endsWith("logo-b2") && map.bitmapImageBusiness != null)
    }

    @Test
    fun aSearchWithoutResultsSaysSoAndACancelledFilterChangesNothing() {
        val (_, tab) = openTab()
        waitFor { tab.childFragmentManager.fragments.filterIsInstance<BusinessItemFragment>().takeIf { it.size == 4 } }
        tab.requireView().findViewById<View>(R.id.ivDealSearch).performClick()
        val results = tab.requireView().findViewById<RecyclerView>(R.id.rvSearchBusinesses)
        waitFor { results.titles().takeIf { it.size == 3 } }
        search(tab, "no such shop")
        val none = tab.requireView().findViewById<View>(R.id.tvSearchNoResults)
        // The no-results view is waited for instead of an empty list, because the list is also
        // empty before any results load.
        waitFor { none.takeIf { it.visibility == View.VISIBLE } }
        assertEquals(emptyList<String>(), results.titles())
        tab.requireView().findViewById<View>(R.id.tvCancel).performClick()
        waitFor { results.titles().takeIf { it.size == 3 } }

        // everything unticked, then Cancel: the tab's filter stays as it was
        tab.requireView().findViewById<View>(R.id.ivFilter).performClick()
        val request = shadowOf(tab.requireActivity()).nextStartedActivityForResult
        val filter = Robolectric.buildActivity(FilterBusinessesCategoryActivity::class.java, request.intent).setup().get()
        // Select-all, reset, then select-all again leaves Done visible; a back press must then
        // finish with RESULT_CANCELED.
        filter.findViewById<View>(R.id.rlSelectAll2).performClick()
        filter.findViewById<View>(R.id.tvReset).performClick()
        filter.findViewById<View>(R.id.rlSelectAll2).performClick()
        assertEquals(View.VISIBLE, filter.findViewById<View>(R.id.rlDone1).visibility)
        filter.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filter).resultCode)
        // filterGroup is read from the fragment class itself, so the check sees the filter state
        // rather than what the list shows; !! fails the test if no filter was ever built.
        assertTrue(BusinessFragment.filterGroup!!.filterTypes.all { type -> type.checked && type.subItems.all { it.checked } })
    }
}
