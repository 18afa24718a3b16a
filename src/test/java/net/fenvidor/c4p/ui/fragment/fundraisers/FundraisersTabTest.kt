/*
 * Robolectric tests drive the fundraisers tab of the home screen against one stub backend started
 * once for the class. A guest opens the tab from the landing screen. The tests then read each
 * page's rows by binding them through the page's list adapter, and check the pages per type,
 * search, the two filter screens, recreation while a page loads, and restoring after the process
 * ends. State kept outside the activities (the profile, the static filter data, the Rx error
 * handler and Koin) is reset after every test, so one test's filters or handler cannot reach the
 * next.
 */
package net.fenvidor.c4p.ui.fragment.fundraisers

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import io.reactivex.plugins.RxJavaPlugins
import net.fenvidor.c4p.R
import net.fenvidor.c4p.data.StubBackend
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.nextStarted
import net.fenvidor.c4p.ui.activity.fundraisers.FilterActivity
import net.fenvidor.c4p.ui.activity.fundraisers.FilterActivity2
import net.fenvidor.c4p.ui.activity.home.HomeActivity
import net.fenvidor.c4p.ui.activity.init.StartupActivity
import net.fenvidor.c4p.data.waitFor
import net.fenvidor.c4p.data.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The fundraisers tab: a page per type, search and the filter of the all page. */
@RunWith(RobolectricTestRunner::class)
class FundraisersTabTest {

    /**
     * The backend lives for the whole class, so fundraisers one test adds stay for the later
     * tests.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() { StubBackend.start() }
    }

    /**
     * Runs after each test, whether it passed or failed.
     */
    @After
    fun tearDown() {
        GlobalStorage.profile = null
        // filterData is held on the FundraisersFragment class, not on an instance, so filters
        // chosen in one test would otherwise still apply in the next.
        FundraisersFragment.filterData.clear()
        // Removes the error handler that aRebuiltPageKeepsItsTypeAndShowsAnErrorOnce installs.
        RxJavaPlugins.reset()
        // Stops Koin so the next activity built starts a fresh Koin context.
        stopKoin()
    }

    /**
     * The texts of each fundraiser row the page of [type] (null: the all page) of [tab] binds, once they satisfy [until]
     * (other tests may add fundraisers to the shared backend, so the checks look for the seeded ones).
     */
    private fun HomeActivity.rows(
        type: String?,
        tab: FundraisersFragment = supportFragmentManager.fragments.filterIsInstance<FundraisersFragment>().single(),
        until: (List<String>) -> Boolean
    ): List<String> {
        // The page is picked by the type's index in FundraisersFragment.types, so the child
        // fragments must be in the same order as that list.
        val page = tab.childFragmentManager.fragments
            .filterIsInstance<FundraisersTabFragment>()[FundraisersFragment.types.indexOf(type)]
        val list = page.requireView().findViewById<RecyclerView>(R.id.rvAll)
        // The cast lets the test create and bind holders itself. Only rows of view type 0 are
        // read, each through a new holder, so rows off the screen count too. A row's texts are
        // joined with "|", so startsWith("CHARITY|") checks that the first text is CHARITY.
        @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // each row as the list binds it, whether or not it fits on the screen
        return waitFor {
            (0 until adapter.itemCount).filter { adapter.getItemViewType(it) == 0 }.map { i ->
                texts(adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) }.itemView).joinToString("|")
            }.takeIf { it.isNotEmpty() && until(it) }
        }
    }

    /** A guest opens the tab from the landing screen, as the app does. */
    private fun openAsGuest(): ActivityController<HomeActivity> {
        // The landing screen is built first, because tapping its fundraiser entry gives the intent
        // that HomeActivity is started with.
        val startup = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        startup.findViewById<View>(R.id.rlFundraiser).performClick()
        // nextStarted supplies the intent the landing screen launched, so the home screen opens as
        // the app would open it.
        return Robolectric.buildActivity(HomeActivity::class.java, startup.nextStarted()).setup()
    }

    @Test
    fun pagesPerTypeSearchAndFilter() {
        val home = openAsGuest().get()
        // Index 1 is the tab this entry opens.
        assertEquals(1, HomeActivity.tabIndex)
        val pager = home.findViewById<ViewPager>(R.id.vpFundraisers)
        // The pager adapter is filled later, so the test waits until it holds all 8 pages.
        waitFor { pager.adapter?.takeIf { it.count == 8 } }
        assertEquals(listOf("All", "Individual", "Charity"), (0..2).map { pager.adapter!!.getPageTitle(it).toString() })
        home.rows(null) { rows -> rows.any { "Feed the Eastside" in it } && rows.any { "Winter coats drive" in it } }

        // the charity page: its live fundraiser first, then the completed one
        pager.currentItem = FundraisersFragment.types.indexOf("CHARITY")
        // The all page was checked first. Here the charity page is read only once the completed
        // fundraiser is bound.
        val charity = home.rows("CHARITY") { rows -> rows.any { "Winter coats drive" in it } }
        assertTrue(charity.all { it.startsWith("CHARITY|") })
        val live = charity.indexOfFirst { "Feed the Eastside" in it }
        val ended = charity.indexOfFirst { "Winter coats drive" in it }
        // Example: if the live row is at index 0 and the ended one at index 1, then 0 in 0 until 1
        // holds. An ended row missing gives −1, and the check fails.
        assertTrue(live in 0 until ended && "Ended" !in charity[live] && "Ended" in charity[ended])

        // a search reaches the page shown
        val search = home.findViewById<EditText>(R.id.etSearch)
        // The padded query must still find the row. The result has to contain "Winter coats
        // drive".
        search.setText(" coats ")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // This waits until the earlier rows are gone, so a stale list cannot pass the check.
        val found = home.rows("CHARITY") { rows -> rows.none { "Feed the Eastside" in it } }
        assertTrue(found.all { "coats" in it.lowercase() } && found.any { "Winter coats drive" in it })

        // the all page's filter (FilterActivity): complete fundraisers unchecked
        search.setText("")
        // Clearing the search has to bring the full charity list back before the filter is tried.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        home.rows("CHARITY") { rows -> rows.any { "Feed the Eastside" in it } }
        pager.currentItem = 0
        home.rows(null) { rows -> rows.any { "Winter coats drive" in it } }
        home.findViewById<View>(R.id.lnFilter).performClick()
        // The intent is captured, not started. The filter activity is built from it by hand.
        val filterIntent = shadowOf(home).nextStartedActivityForResult
        assertEquals(FilterActivity::class.java.name, filterIntent.intent.component!!.className)
        val filter = Robolectric.buildActivity(FilterActivity::class.java, filterIntent.intent).setup().get()
        val statuses = filter.findViewById<RecyclerView>(R.id.rvFilter1)
        // The holder at position 1 is waited for because the filter list binds its rows after
        // setup.
        waitFor { statuses.findViewHolderForAdapterPosition(1) }.itemView.findViewById<View>(R.id.rlCheck).performClick()
        filter.findViewById<View>(R.id.rlDone1).performClick()
        // The filter's result code is handed back to the home screen with no data intent.
        shadowOf(home).receiveResult(filterIntent.intent, shadowOf(filter).resultCode, null)
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        // The test waits until no row shows "Ended" and at least the live fundraiser remains.
        val filtered = home.rows(null) { rows -> rows.none { "Ended" in it } }
        assertTrue(filtered.any { "Feed the Eastside" in it })
    }

    @Test
    fun aSearchWithoutMatchShowsTheEmptyPageAndATypeFilterReachesOnlyItsPage() {
        val home = openAsGuest().get()
        val pager = home.findViewById<ViewPager>(R.id.vpFundraisers)
        waitFor { pager.adapter?.takeIf { it.count == 8 } }
        home.rows(null) { rows -> rows.any { "Winter coats drive" in it } }
        val charity = FundraisersFragment.types.indexOf("CHARITY")
        pager.currentItem = charity
        home.rows("CHARITY") { rows -> rows.any { "Feed the Eastside" in it } }

        val search = home.findViewById<EditText>(R.id.etSearch)
        search.setText("no such fundraiser")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The charity page's view is looked up directly, because it has no rows to read through
        // rows().
        val page = home.supportFragmentManager.fragments.filterIsInstance<FundraisersFragment>().single().childFragmentManager.fragments.filterIsInstance<FundraisersTabFragment>()[charity].requireView()
        // lnNoItems becomes visible when the search matches nothing.
        waitFor { page.findViewById<View>(R.id.lnNoItems).takeIf { it.visibility == View.VISIBLE } }
        search.setText("")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        home.rows("CHARITY") { rows -> rows.any { "Feed the Eastside" in it } }

        // the charity page's filter (FilterActivity2): live fundraisers unchecked; the all page keeps them
        home.findViewById<View>(R.id.lnFilter).performClick()
        val filterIntent = shadowOf(home).nextStartedActivityForResult
        // From a type page, the filter button opens FilterActivity2 and passes the page's type as
        // the "type" extra. The all page opens FilterActivity instead.
        assertEquals("CHARITY", filterIntent.intent.getStringExtra("type"))
        val filter = Robolectric.buildActivity(FilterActivity2::class.java, filterIntent.intent).setup().get()
        // The holder at position 0 is toggled here, while the all page's test toggled position 1.
        waitFor { filter.findViewById<RecyclerView>(R.id.rvFilter1).findViewHolderForAdapterPosition(0) }.itemView.findViewById<View>(R.id.rlCheck).performClick()
        filter.findViewById<View>(R.id.rlDone1).performClick()
        shadowOf(home).receiveResult(filterIntent.intent, shadowOf(filter).resultCode, null)
        val completed = home.rows("CHARITY") { rows -> rows.none { "Feed the Eastside" in it } }
        assertTrue(completed.all { "Ended" in it } && completed.any { "Winter coats drive" in it })
        // With until always true, the first non-empty list of the all page is returned, showing
        // that the charity filter left it alone.
        assertTrue(home.rows(null) { true }.any { "Feed the Eastside" in it })
    }

    @Test
    fun aRebuiltPageKeepsItsTypeAndShowsAnErrorOnce() {
        val home = openAsGuest()
        val pager = home.get().findViewById<ViewPager>(R.id.vpFundraisers)
        waitFor { pager.adapter?.takeIf { it.count == 8 } }
        home.get().rows(null) { rows -> rows.any { "Winter coats drive" in it } }

        // turned while the charity page loads: no crash, and the pages the system rebuilds keep their types
        val crashes = mutableListOf<Throwable>()
        // Rx errors are collected here, so a failure during recreation shows up in the assertion
        // instead of escaping.
        RxJavaPlugins.setErrorHandler { crashes += it }
        val charity = FundraisersFragment.types.indexOf("CHARITY")
        pager.currentItem = charity
        // Recreation happens right after the charity page is selected, while it may still be
        // loading.
        home.recreate()
        // After recreation, the FundraisersFragment that is hidden is the one checked.
        val kept = home.get().supportFragmentManager.fragments.filterIsInstance<FundraisersFragment>().single { it.isHidden }
        val keptPager = waitFor { kept.view!!.findViewById<ViewPager>(R.id.vpFundraisers).takeIf { it.adapter?.count == 8 } }
        // Moving away from the charity page and back makes the rebuilt pager show it again.
        keptPager.currentItem = 0
        keptPager.currentItem = charity
        assertTrue(home.get().rows("CHARITY", kept) { rows -> rows.any { "Winter coats drive" in it } }.all { it.startsWith("CHARITY|") })
        assertEquals(emptyList<Throwable>(), crashes)

        // a page whose view is rebuilt shows an error once
        val page = kept.childFragmentManager.fragments.filterIsInstance<FundraisersTabFragment>()[charity]
        // Detaching and reattaching rebuilds only the page's view. The fragment and its view model
        // stay.
        kept.childFragmentManager.beginTransaction().detach(page).commitNow()
        kept.childFragmentManager.beginTransaction().attach(page).commitNow()
        // The shown dialogs are counted first, so the check below counts only the dialog from this
        // error.
        val shown = ShadowDialog.getShownDialogs().size
        // One error set on the view model must raise exactly one dialog, not one for each view the
        // page has had.
        page.getViewModel<FundraisersTabViewModel>().error.value = Error("offline")
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun theTabComesBackAfterTheAppsProcessEnded() {
        val home = openAsGuest()
        waitFor { home.get().findViewById<ViewPager>(R.id.vpFundraisers).adapter?.takeIf { it.count == 8 } }

        // the filters kept in memory went with the process; the system restores the screen
        FundraisersFragment.filterData.clear()
        // The filters were cleared first, as after the process ended, so restoring must work
        // without them.
        home.recreate()
        // Here the FundraisersFragment that is not hidden is used, unlike in the recreation test
        // above.
        val shown = home.get().supportFragmentManager.fragments.filterIsInstance<FundraisersFragment>().single { !it.isHidden }
        waitFor { shown.view?.findViewById<ViewPager>(R.id.vpFundraisers)?.adapter?.takeIf { it.count == 8 } }
        home.get().rows(null, shown) { rows -> rows.any { "Winter coats drive" in it } }
    }
}
