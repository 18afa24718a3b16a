package net.fenvidor.c4p.ui.activity.calendarexport.views

import android.content.Context
import android.widget.LinearLayout

import net.fenvidor.c4p.ui.activity.calendarexport.objects.CalendarDate

/**
 * A day of the export calendar, as OnDayViewClickListener names it. The export calendar draws its
 * days with the calendar package's day view (see CustomCalendarView).
 */
class CalendarDayView(context: Context, val date: CalendarDate) : LinearLayout(context)
