/*
 * Single-method callback that receives the CalendarDayView that was clicked.
 */
package net.fenvidor.c4p.ui.activity.calendar.interfaces

import net.fenvidor.c4p.ui.activity.calendar.views.CalendarDayView

interface OnDayViewClickListener {
    fun onDayViewClick(view: CalendarDayView)
}
