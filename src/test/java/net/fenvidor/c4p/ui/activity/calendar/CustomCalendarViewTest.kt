/*
 * Drives the month calendar under Robolectric in three settings: a bare calendar view whose picks
 * start on the 10th of next month, the CalendarActivity screen with deselect allowed, and the
 * export screen given a start and an end day. Each test finds day cells by walking the view tree,
 * clicks them, and checks what the date listener collects or what the screen puts in its result.
 * The global Koin context is stopped after every test.
 */
package net.fenvidor.c4p.ui.activity.calendar

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.Calendar
import java.util.Date
import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.ui.activity.calendarexport.activities.CalendarExportActivity
import net.fenvidor.c4p.ui.activity.calendar.interfaces.OnDateSelectedListener
import net.fenvidor.c4p.ui.activity.calendar.objects.CalendarDate
import net.fenvidor.c4p.ui.activity.calendar.utils.DateUtils
import net.fenvidor.c4p.ui.activity.calendar.views.CalendarDayView
import net.fenvidor.c4p.ui.activity.calendar.views.CustomCalendarView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomCalendarViewTest {

    @After
    fun tearDown() = stopKoin()

    /**
     * Depth-first search for the CalendarDayView showing the given date, returning the first match
     * in child order or null. A pager page holds only its own month's days, and its other cells
     * are plain Views, so a date matches at most one cell even while neighbouring pages are
     * attached.
     */
    private fun dayView(root: View, date: CalendarDate): CalendarDayView? = when {
        root is CalendarDayView && root.date == date -> root
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { dayView(root.getChildAt(it), date) }.firstOrNull()
        else -> null
    }

    @Test
    fun picksDaysOfTheShownMonthWithinTheLimit() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val calendar = CustomCalendarView(activity)
        activity.setContentView(calendar)
        // The first of next month. Setting the day to 1 before adding a month keeps the result
        // inside the next month whatever today's day is.
        val next = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, 1) }
        fun day(d: Int) = CalendarDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), d)
        // apply changes the shared Calendar in place. Year and month stay the same here and at the
        // next step, so day() still means next month's days until the right-arrow check moves next
        // on.
        val start = next.apply { set(Calendar.DAY_OF_MONTH, 10) }.time

        // as CalendarActivity sets it up: limits, the preselected day, deselect allowed, its page shown
        calendar.buildCalendarView(Pair(start, null))
        // Selecting the 12th makes the adapter add months until the 12th's month is in its list,
        // and repaints every day view.
        calendar.mViewPagerAdapter!!.setSelectedDate(next.apply { set(Calendar.DAY_OF_MONTH, 12) }.time)
        calendar.mViewPagerAdapter!!.setAllowDeselect(true)
        val picked = mutableListOf<CalendarDate?>()
        // The listener is set after the selection, which is why the first entry expected in picked
        // is the already selected 12th.
        calendar.setOnDateSelectedListener(object : OnDateSelectedListener {
            override fun onDateSelected(date: CalendarDate?) {
                picked.add(date)
            }
        })
        // The page index is the number of months from the first month in the adapter's list to the
        // 12th's month.
        calendar.setCurrent(calendar.mViewPagerAdapter!!.getCalendarPositionFromDate(day(12)))
        // Runs the work posted to the main looper, such as the pager's delayed requestLayout,
        // before the page is checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(day(12)), picked)
        assertEquals("${DateUtils.monthToString(day(1).month)} ${day(1).year}",
            calendar.findViewById<TextView>(R.id.activity_main_pager_text_month).text.toString())

        // The 5th is before the lower limit, so the click is dropped without calling the listener.
        // The 20th is then selected, and tapping it a second time with deselect allowed hands on
        // null.
        dayView(calendar, day(5))!!.performClick()   // before the limit: refused
        dayView(calendar, day(20))!!.performClick()
        dayView(calendar, day(20))!!.performClick()   // again: cleared
        assertEquals(listOf(day(12), day(20), null), picked)

        calendar.findViewById<View>(R.id.activity_main_pager_button_right_arrow).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The first of the month after next, which is the month the right arrow should bring up.
        val after = CalendarDate(next.apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, 1) }.time)
        assertEquals("${DateUtils.monthToString(after.month)} ${after.year}",
            calendar.findViewById<TextView>(R.id.activity_main_pager_text_month).text.toString())
    }

    @Test
    fun theCalendarScreenStaysOpenAfterItsDayIsCleared() {
        // The deselect extra lets a second tap on the selected day clear it.
        val screen = Robolectric.buildActivity(CalendarActivity::class.java, Intent().putExtra("deselect", true)).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // today is preselected; tapped again, it is cleared, and the screen comes back from a pause
        dayView(screen.get().window.decorView, CalendarDate(Date()))!!.performClick()
        // The pause and resume come before Done, so the cleared selection has to survive the
        // screen going away and coming back.
        screen.pause().resume()
        screen.get().findViewById<View>(R.id.tvDone).performClick()
        // With the day cleared, the result carries no date extra.
        assertNull(shadowOf(screen.get()).resultIntent.getStringExtra("date"))
    }

    @Test
    fun theExportCalendarKeepsToTheRangeItIsGiven() {
        // day() changes month in place and returns its time, so each call gives a new Date for
        // that day of next month.
        val month = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, 1) }
        fun day(d: Int) = month.apply { set(Calendar.DAY_OF_MONTH, d) }.time
        val intent = Intent().putExtra("startDate", Utils.stringFromDate(day(10))).putExtra("endDate", Utils.stringFromDate(day(20)))
            .putExtra("selectDate", Utils.stringFromDate(day(12)))
        val screen = Robolectric.buildActivity(CalendarExportActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The 25th lies past the end day, so the pick is refused and Done still returns the
        // preselected 12th.
        dayView(screen.window.decorView, CalendarDate(day(25)))!!.performClick()   // after the range: refused
        screen.findViewById<View>(R.id.tvDone).performClick()
        assertEquals(Utils.stringFromDate(day(12)), shadowOf(screen).resultIntent.getStringExtra("date"))
    }
}
