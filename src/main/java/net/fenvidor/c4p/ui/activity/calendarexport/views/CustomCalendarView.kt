package net.fenvidor.c4p.ui.activity.calendarexport.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import java.util.Date

import net.fenvidor.c4p.ui.activity.calendar.adapter.CalendarViewPagerAdapter
import net.fenvidor.c4p.ui.activity.calendarexport.interfaces.OnDateSelectedListener
import net.fenvidor.c4p.ui.activity.calendarexport.objects.CalendarDate
import net.fenvidor.c4p.ui.activity.calendar.interfaces.OnDateSelectedListener as CalendarDateListener
import net.fenvidor.c4p.ui.activity.calendar.objects.CalendarDate as CalendarDay
import net.fenvidor.c4p.ui.activity.calendar.views.CustomCalendarView as MonthCalendarView

/**
 * The export screen's calendar: the calendar package's month pager, built at once with no limits
 * (the screen sets them on its adapter), handing picked days on as export CalendarDates.
 */
class CustomCalendarView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    private val mCalendar = MonthCalendarView(context).also {
        addView(it)
        it.buildCalendarView(Pair(null, null))
    }

    val mViewPagerAdapter: CalendarViewPagerAdapter?
        get() = mCalendar.mViewPagerAdapter

    /** Selects the date and shows its month. */
    fun setSelectedDate(date: Date) {
        mViewPagerAdapter!!.setSelectedDate(date)
        mCalendar.setCurrent(CalendarViewPagerAdapter.calendarPosition)
    }

    /** A cleared pick is not handed on: the export always needs a date. */
    fun setOnDateSelectedListener(listener: OnDateSelectedListener) {
        mCalendar.setOnDateSelectedListener(object : CalendarDateListener {
            override fun onDateSelected(date: CalendarDay?) {
                if (date != null) listener.onDateSelected(CalendarDate(date.millis))
            }
        })
    }
}
