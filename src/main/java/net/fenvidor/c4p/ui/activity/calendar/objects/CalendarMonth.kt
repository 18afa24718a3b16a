/*
 * Holds a year and a zero-based month taken from a Calendar. days lists every date of the month,
 * rebuilt on each read, and monthsUntil gives the distance in months that the pager uses as a page
 * index.
 */
package net.fenvidor.c4p.ui.activity.calendar.objects

import java.util.Calendar

/**
 * The month holding the given calendar's date.
 */
class CalendarMonth(calendar: Calendar) {

    val year: Int = calendar.get(Calendar.YEAR)
    val month: Int = calendar.get(Calendar.MONTH)

    /** The month offsetMonths after other (before it when negative). */
    constructor(other: CalendarMonth, offsetMonths: Int) : this(Calendar.getInstance().apply {
        clear()
        set(other.year, other.month, 1)
        // Calendar.add rolls the year over, so December plus 1 gives January of the next year.
        add(Calendar.MONTH, offsetMonths)
    })

    val days: List<CalendarDate>
        get() {
            val calendar = Calendar.getInstance().apply {
                clear()
                set(year, month, 1)
            }
            // getActualMaximum gives the month's real length, such as 29 for February in a leap
            // year.
            return (1..calendar.getActualMaximum(Calendar.DAY_OF_MONTH)).map { CalendarDate(year, month, it) }
        }

    /** Months from this one to date's month, e.g. 1 for a day of the next month. */
    fun monthsUntil(date: CalendarDate): Int = (date.year - year) * 12 + date.month - month
}
