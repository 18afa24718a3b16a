package net.fenvidor.c4p.ui.activity.calendar.interfaces

import net.fenvidor.c4p.ui.activity.calendar.objects.CalendarDate

/**
 * Receives the CalendarDate the user picked in the calendar, or null when the pick was cleared.
 */
interface OnDateSelectedListener {
    fun onDateSelected(date: CalendarDate?)
}
