/*
 * Lets the user pick one day on a custom calendar and returns it to the caller as the string extra
 * "date" with RESULT_OK. onCreate wires the back and Done buttons, then getDataFromEditFund reads
 * the optional startDate, endDate and selectDate extras, limits the calendar's pager adapter to
 * that range and preselects a day. Last, the activity registers itself as the calendar's listener.
 * Every tap passes through onDateSelected into mDateSelected, and Done returns whatever value that
 * field then holds.
 */
package net.fenvidor.c4p.ui.activity.calendarexport.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import java.util.Date
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.changeStatusBarColorRed
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.ui.activity.calendarexport.interfaces.OnDateSelectedListener
import net.fenvidor.c4p.ui.activity.calendarexport.objects.CalendarDate
import net.fenvidor.c4p.ui.activity.calendarexport.views.CustomCalendarView

class CalendarExportActivity : BaseActivity(), OnDateSelectedListener {
    /**
     * Formatted with Utils.stringFromDate. It stays null until onDateSelected runs, and then Done
     * returns a null extra.
     */
    private var mDateSelected: String? = null
    /**
     * This field and mEndDate are null when their extra is missing or empty; they are read only to
     * build the adapter limit.
     */
    private var mStartDate: Date? = null
    private var mEndDate: Date? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar_export)

        addClickedEvent()

        //Data
        getDataFromEditFund()

        changeStatusBarColorRed()

        // Gán lắng nghe lịch.
        val customCalendarView = findViewById<CustomCalendarView>(R.id.activity_main_view_custom_calendar)
        // Registered after getDataFromEditFund has applied the range and the initial day.
        customCalendarView.setOnDateSelectedListener(this)
    }

    private fun addClickedEvent() {
        //Click exit
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }

        //Click done
        findViewById<TextView>(R.id.tvDone).setOnClickListener {
            // Holds the shown selection (selectDate, or today when none was passed), handed over
            // when the listener is set in onCreate, until the user taps another day.
            val intent = Intent().putExtra("date", mDateSelected)
            // RESULT_OK is sent even when the "date" extra is null.
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Each call overwrites the previous value, so only the last tapped day is returned.
     */
    override fun onDateSelected(date: CalendarDate) {
        //Get date
        mDateSelected = Utils.stringFromDate(Date(date.millis))
    }

    //Get data from Editfund
    private fun getDataFromEditFund() {
        // An empty extra is treated like a missing one. For example, selectDate = "" becomes null,
        // and the calendar then falls back to today.
        val stringStartDate = if (!intent.getStringExtra("startDate").isNullOrEmpty())
            intent.getStringExtra("startDate")
        else
            null

        val stringEndDate = if (!intent.getStringExtra("endDate").isNullOrEmpty())
            intent.getStringExtra("endDate")
        else
            null

        val stringSelectDate = if (!intent.getStringExtra("selectDate").isNullOrEmpty())
            intent.getStringExtra("selectDate")
        else
            null

        // Whatever Utils.getDateFromString returns for a non-null string is used unchanged.
        mStartDate = if (stringStartDate != null) Utils.getDateFromString(stringStartDate) else null
        mEndDate = if (stringEndDate != null) Utils.getDateFromString(stringEndDate) else null
        val dateSelected = if (stringSelectDate != null) Utils.getDateFromString(stringSelectDate) else null

        // Set the selected date in the CustomCalendar.
        val customCalendarView = findViewById<CustomCalendarView>(R.id.activity_main_view_custom_calendar)
        // Days outside startDate to endDate cannot be picked; either may be absent.
        customCalendarView.mViewPagerAdapter?.limit = Pair(mStartDate, mEndDate)
        // The same day is set on both the view and its adapter. The adapter calls are skipped when
        // mViewPagerAdapter is null.
        customCalendarView.setSelectedDate(dateSelected ?: Date())
        customCalendarView.mViewPagerAdapter?.setSelectedDate(dateSelected ?: Date())
    }
}
