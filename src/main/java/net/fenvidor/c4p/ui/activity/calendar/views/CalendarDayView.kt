/*
 * Shows one calendar day cell: it inflates a layout, displays the day number of its CalendarDate,
 * and lets callers switch between a red oval with white text and a white oval with gray text, or
 * recolor only the text. The view keeps no record of which style is applied, so the last call
 * wins.
 */
package net.fenvidor.c4p.ui.activity.calendar.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import net.fenvidor.c4p.R
import net.fenvidor.c4p.ui.activity.calendar.objects.CalendarDate

class CalendarDayView(context: Context, val date: CalendarDate) : LinearLayout(context) {

    private var mLayoutBackground: View? = null
    private var mTextDay: TextView? = null

    /**
     * Runs in the constructor, so both child views are found before any style method can use them
     * with !!.
     */
    init {
        init()
    }

    private fun init() {
        inflate(context, R.layout.view_calendar_day, this)

        mLayoutBackground = findViewById(R.id.view_calendar_day_layout_background)
        mTextDay = findViewById<View>(R.id.view_calendar_day_text) as TextView
        mTextDay!!.text = date.day.toString()
    }

    fun setRedSolidOvalBackground() {
        mLayoutBackground!!.setBackgroundResource(R.drawable.oval_red_solid)
        mTextDay!!.setTextColor(ContextCompat.getColor(context, R.color.white))
    }

    fun unsetWhiteSolidOvalBackground() {
        // Also resets the text to gray, which overwrites any Sunday red set earlier.
        mLayoutBackground!!.setBackgroundResource(R.drawable.oval_white_solid)
        mTextDay!!.setTextColor(ContextCompat.getColor(context, R.color.colorGray))
    }

    fun setSundayDayTextColor() {
        mTextDay!!.setTextColor(ContextCompat.getColor(context, R.color.colorRed1))
    }

    fun setSundaySeletedDay() {
        // Changes only the text color and leaves the current background as it is.
        mTextDay!!.setTextColor(ContextCompat.getColor(context, R.color.white))
    }
}
