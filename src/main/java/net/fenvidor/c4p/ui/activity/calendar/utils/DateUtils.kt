/*
 * Turns java.util.Calendar month and day-of-week constants into display names taken from the app's
 * string resources. Both lookups fetch their text through C4PApp.instance.applicationContext on
 * every call. Neither keeps any state, so they can be called in any order.
 */
package net.fenvidor.c4p.ui.activity.calendar.utils

import java.util.Calendar

import net.fenvidor.c4p.R
import net.fenvidor.c4p.app.C4PApp

object DateUtils {

    /**
     * Expects the zero-based Calendar month, so Calendar.MARCH (2) yields R.string.march, while
     * passing 3 yields April. Any value outside 0 to 11 falls through to an empty string instead
     * of throwing.
     */
    fun monthToString(month: Int): String {
        return when (month) {
            Calendar.JANUARY -> C4PApp.instance.applicationContext.getString(R.string.january)
            Calendar.FEBRUARY -> C4PApp.instance.applicationContext.getString(R.string.february)
            Calendar.MARCH -> C4PApp.instance.applicationContext.getString(R.string.march)
            Calendar.APRIL -> C4PApp.instance.applicationContext.getString(R.string.april)
            Calendar.MAY -> C4PApp.instance.applicationContext.getString(R.string.may)
            Calendar.JUNE -> C4PApp.instance.applicationContext.getString(R.string.june)
            Calendar.JULY -> C4PApp.instance.applicationContext.getString(R.string.july)
            Calendar.AUGUST -> C4PApp.instance.applicationContext.getString(R.string.august)
            Calendar.SEPTEMBER -> C4PApp.instance.applicationContext.getString(R.string.september)
            Calendar.OCTOBER -> C4PApp.instance.applicationContext.getString(R.string.october)
            Calendar.NOVEMBER -> C4PApp.instance.applicationContext.getString(R.string.november)
            Calendar.DECEMBER -> C4PApp.instance.applicationContext.getString(R.string.december)
            else -> ""
        }
    }

    /**
     * Expects Calendar's one-based day numbers, from Calendar.SUNDAY (1) through Calendar.SATURDAY
     * (7). So 0, 8 or any other value returns an empty string.
     */
    fun dayOfWeekToString(day: Int): String {
        return when (day) {
            Calendar.SUNDAY -> C4PApp.instance.applicationContext.getString(R.string.sunday)
            Calendar.MONDAY -> C4PApp.instance.applicationContext.getString(R.string.monday)
            Calendar.TUESDAY -> C4PApp.instance.applicationContext.getString(R.string.tuesday)
            Calendar.WEDNESDAY -> C4PApp.instance.applicationContext.getString(R.string.wednesday)
            Calendar.THURSDAY -> C4PApp.instance.applicationContext.getString(R.string.thursday)
            Calendar.FRIDAY -> C4PApp.instance.applicationContext.getString(R.string.friday)
            Calendar.SATURDAY -> C4PApp.instance.applicationContext.getString(R.string.saturday)
            else -> ""
        }
    }
}
