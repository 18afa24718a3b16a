/*
 * A value type for one day, built from its parts or from a Date whose fields are read in the
 * default time zone; millis and dayOfWeek build a new Calendar each time they are read.
 */
package net.fenvidor.c4p.ui.activity.calendar.objects

import java.util.Calendar
import java.util.Date

/**
 * One day of the calendar; month is zero-based like Calendar.MONTH.
 */
data class CalendarDate(val year: Int, val month: Int, val day: Int) {

    constructor(date: Date) : this(Calendar.getInstance().apply { time = date })

    private constructor(calendar: Calendar) :
            this(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

    /** Midnight of this day, local time. */
    val millis: Long
        get() = toCalendar().timeInMillis

    /** Calendar.SUNDAY to Calendar.SATURDAY. */
    val dayOfWeek: Int
        get() = toCalendar().get(Calendar.DAY_OF_WEEK)

    /**
     * clear() removes the current time of day, so only year, month and day are set and millis
     * falls on midnight.
     */
    private fun toCalendar() = Calendar.getInstance().apply {
        clear()
        set(year, month, day)
    }
}
