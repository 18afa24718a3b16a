/*
 * Checks FilterActivity2 for the CHARITY tab through the static FundraisersFragment.filterData
 * map, which the screen reads and writes in place. The test seeds a CHARITY group and an all
 * group, each holding the same two checked categories. It unchecks one category on screen and
 * expects only the CHARITY group to change. tearDown clears the map so these groups do not leak
 * into later tests.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import net.fenvidor.c4p.R
import net.fenvidor.c4p.ui.fragment.fundraisers.FilterGroup
import net.fenvidor.c4p.ui.fragment.fundraisers.FilterItem
import net.fenvidor.c4p.ui.fragment.fundraisers.FundraisersFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The filter of one type tab: the categories unchecked there reach that tab's filter group only. */
@RunWith(RobolectricTestRunner::class)
class FilterActivity2Test {

    @After
    fun tearDown() {
        FundraisersFragment.filterData.clear()
        stopKoin()
    }

    private fun RecyclerView.tapRow(position: Int) {
        // Idling before finding the holder lets the list bind, and idling after lets posted
        // updates run before the next step.
        shadowOf(Looper.getMainLooper()).idle()
        findViewHolderForAdapterPosition(position)!!.itemView.findViewById<RelativeLayout>(R.id.rlCheck).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun doneHandsBackTheTabsCategoryChoice() {
        val categories = listOf(FilterItem("CATEGORY", "Animals", "c1", true), FilterItem("CATEGORY", "Health", "c2", true))
        val type = FilterItem("TYPE", "CHARITY", "CHARITY", true, "CHARITY", categories)
        // Both groups are built from clone() results rather than sharing the fragment's
        // statusFilters or one type item.
        val statuses = FundraisersFragment.statusFilters.map { it.clone() }
        FundraisersFragment.filterData["CHARITY"] = FilterGroup(statuses, listOf(type), true)
        FundraisersFragment.filterData["all"] = FilterGroup(statuses.map { it.clone() }, listOf(type.clone()))

        val intent = Intent(RuntimeEnvironment.getApplication(), FilterActivity2::class.java).putExtra("type", "CHARITY")
        val screen = Robolectric.buildActivity(FilterActivity2::class.java, intent).setup().get()
        // Taps the first row of rvFilter2, then the second row of rvFilter3. The expected string
        // below shows that Health, c2, ended unchecked.
        screen.findViewById<RecyclerView>(R.id.rvFilter2).tapRow(0)
        screen.findViewById<RecyclerView>(R.id.rvFilter3).tapRow(1)
        // rlDone2 closes the category step before rlDone1 finishes the screen.
        screen.findViewById<RelativeLayout>(R.id.rlDone2).performClick()
        screen.findViewById<RelativeLayout>(R.id.rlDone1).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Only c1 is still checked, so the tab's filter string lists c1 alone under CHARITY.
        assertEquals("{\"CHARITY\":[\"c1\"]}", FundraisersFragment.filterData["CHARITY"]!!.combinedFilterString())
        // No category is unchecked in the all group, so the change did not reach it.
        assertEquals(null, FundraisersFragment.filterData["all"]!!.filterTypes[0].subItems.firstOrNull { !it.checked })
    }
}
