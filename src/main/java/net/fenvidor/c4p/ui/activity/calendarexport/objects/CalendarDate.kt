package net.fenvidor.c4p.ui.activity.calendarexport.objects

/**
 * The day picked in the export calendar, as midnight of that day in millis.
 */
class CalendarDate(val millis: Long)
