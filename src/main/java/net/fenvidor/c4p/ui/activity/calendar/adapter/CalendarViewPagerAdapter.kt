package net.fenvidor.c4p.ui.activity.calendar.adapter

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import java.util.Calendar
import java.util.Date

import net.fenvidor.c4p.R
import net.fenvidor.c4p.ui.activity.calendar.interfaces.OnDateSelectedListener
import net.fenvidor.c4p.ui.activity.calendar.interfaces.OnDayViewClickListener
import net.fenvidor.c4p.ui.activity.calendar.objects.CalendarDate
import net.fenvidor.c4p.ui.activity.calendar.objects.CalendarMonth
import net.fenvidor.c4p.ui.activity.calendar.utils.DateUtils
import net.fenvidor.c4p.ui.activity.calendar.views.CalendarDayView
import net.fenvidor.c4p.ui.activity.calendar.views.WrapContentViewPager

/**
 * One page per month: a row of week day names, then six weeks of days starting on Sunday. Days
 * outside limit (first, second; either may be null) cannot be picked.
 */
class CalendarViewPagerAdapter(
    private val mData: ArrayList<CalendarMonth>,
    private val mViewPager: WrapContentViewPager,
    var limit: Pair<Date?, Date?>
) : PagerAdapter(), OnDayViewClickListener {

    companion object {
        /** The page of the selected month, set by setSelectedDate; the calendar opens on it. */
        var calendarPosition = 0
    }

    private var mListener: OnDateSelectedListener? = null
    private var mSelected: CalendarDate? = null
    private var mAllowDeselect = false
    private val mDayViews = ArrayList<CalendarDayView>()

    fun getMData(): ArrayList<CalendarMonth> = mData

    fun getItem(position: Int): CalendarMonth? = mData.getOrNull(position)

    override fun getCount(): Int = mData.size

    fun getItemPageHeader(position: Int): String =
        mData[position].let { "${DateUtils.monthToString(it.month)} ${it.year}" }

    fun addNext(month: CalendarMonth) {
        mData.add(month)
        notifyDataSetChanged()
    }

    /** The pager stays on the month it shows, since getItemPosition follows each page's month. */
    fun addPrev(month: CalendarMonth) {
        mData.add(0, month)
        notifyDataSetChanged()
    }

    /** A date already selected is handed to the new listener at once. */
    fun setOnDateSelectedListener(listener: OnDateSelectedListener) {
        mListener = listener
        mSelected?.let { listener.onDateSelected(it) }
    }

    /** Adds months until the date's month is in the list, and makes its page calendarPosition. */
    fun setSelectedDate(date: Date) {
        val selected = CalendarDate(date)
        while (mData[0].monthsUntil(selected) < 0) addPrev(CalendarMonth(mData[0], -1))
        while (mData[0].monthsUntil(selected) >= mData.size) addNext(CalendarMonth(mData[mData.size - 1], 1))
        mSelected = selected
        calendarPosition = getCalendarPositionFromDate(selected)
        mDayViews.forEach { paint(it) }
    }

    /** Whether tapping the selected day clears the selection. */
    fun setAllowDeselect(allowDeselect: Boolean) {
        mAllowDeselect = allowDeselect
    }

    fun getCalendarPositionFromDate(date: CalendarDate): Int = mData[0].monthsUntil(date)

    override fun onDayViewClick(view: CalendarDayView) {
        if (!isInLimit(view.date)) return
        mSelected = if (mAllowDeselect && view.date == mSelected) null else view.date
        mDayViews.forEach { paint(it) }
        mListener?.onDateSelected(mSelected)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val context = container.context
        val month = mData[position]
        val cellHeight = context.resources.getDimensionPixelSize(R.dimen.calendar_day_size)
        val page = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            tag = month
        }
        val weekDays = LinearLayout(context)
        for (day in Calendar.SUNDAY..Calendar.SATURDAY) {
            weekDays.addView(TextView(context).apply {
                text = DateUtils.dayOfWeekToString(day).take(3)
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(0, cellHeight, 1f))
        }
        page.addView(weekDays)

        // Blank cells before the 1st; six rows keep every month the same height
        val blanks = month.days[0].dayOfWeek - Calendar.SUNDAY
        var week: LinearLayout? = null
        for (cell in 0 until 42) {
            if (cell % 7 == 0) week = LinearLayout(context).also { page.addView(it) }
            val date = month.days.getOrNull(cell - blanks)
            val cellView = if (date == null) View(context) else CalendarDayView(context, date).apply {
                gravity = Gravity.CENTER
                setOnClickListener { onDayViewClick(this) }
                mDayViews.add(this)
                paint(this)
            }
            week!!.addView(cellView, LinearLayout.LayoutParams(0, cellHeight, 1f))
        }
        container.addView(page)
        // The pager takes its height from its first page, and pages added while it measures ask for
        // no new layout: measure again once they are there
        if (mViewPager.height == 0) mViewPager.post { mViewPager.requestLayout() }
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
        mDayViews.removeAll { it.parent?.parent === `object` }
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun getItemPosition(`object`: Any): Int =
        mData.indexOf((`object` as View).tag).let { if (it < 0) POSITION_NONE else it }

    private fun isInLimit(date: CalendarDate): Boolean {
        val first = limit.first?.let { CalendarDate(it).millis }
        val second = limit.second?.let { CalendarDate(it).millis }
        return (first == null || date.millis >= first) && (second == null || date.millis <= second)
    }

    private fun paint(view: CalendarDayView) {
        val sunday = view.date.dayOfWeek == Calendar.SUNDAY
        if (view.date == mSelected) {
            view.setRedSolidOvalBackground()
            if (sunday) view.setSundaySeletedDay()
        } else {
            view.unsetWhiteSolidOvalBackground()
            if (sunday) view.setSundayDayTextColor()
        }
        view.alpha = if (isInLimit(view.date)) 1f else 0.3f
    }
}
