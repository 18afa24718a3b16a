/*
 * Lets the user pick a date within an optional range and returns it to the caller.
 * getDataFromEditFund reads the startDate, endDate, date and deselect extras and builds the
 * calendar from them. onDateSelected records each pick both as a CalendarDate and as a formatted
 * string. The done button sends that string back under the "date" extra with RESULT_OK, while back
 * finishes without a result.
 */
package net.fenvidor.c4p.ui.activity.calendar

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.util.Date
import kotlinx.android.synthetic.main.activity_calendar.*
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.util.Utils
import net.fenvidor.c4p.ui.activity.calendar.adapter.CalendarViewPagerAdapter
import net.fenvidor.c4p.ui.activity.calendar.interfaces.OnDateSelectedListener
import net.fenvidor.c4p.ui.activity.calendar.objects.CalendarDate

class CalendarActivity : BaseActivity(), OnDateSelectedListener {
    /**
     * This is set only by onDateSelected, so it stays null until a pick arrives and returns to
     * null when the listener reports a null date.
     */
    private var mDateSelected: String? = null
    private var mStartDate: Date? = null
    private var mEndDate: Date? = null
    private var mSelected: CalendarDate? = null

    private var tmpDate: String? = null
    private var allowDeselect = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)

        addClickedEvent()
        getDataFromEditFund()

        calendar.setOnDateSelectedListener(this)
    }

    private fun addClickedEvent() {
        ivBack.setOnClickListener {
            finish()
        }

        tvDone.setOnClickListener {
            val returnIntent = Intent()

            // If no date was picked, the extra is put with a null value.
            returnIntent.putExtra("date", mDateSelected)

            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }
    }

    override fun onDateSelected(date: CalendarDate?) {
        if (date != null) {
            mDateSelected = Utils.stringFromDate(Date(date.millis))
        } else {
            mDateSelected = null
        }
        mSelected = date
    }

    private fun getDataFromEditFund() {
        // An empty extra is treated like a missing one, so an empty startDate leaves mStartDate
        // null instead of being parsed.
        val startDate: String? = if (this.intent.getStringExtra("startDate") != null && this.intent.getStringExtra("startDate").length > 0)
            this.intent.getStringExtra("startDate")
        else
            null
        val endDate: String? = if (this.intent.getStringExtra("endDate") != null && this.intent.getStringExtra("endDate").length > 0)
            this.intent.getStringExtra("endDate")
        else
            null
        val the_date: String? = if (this.intent.getStringExtra("date") != null && this.intent.getStringExtra("date").length > 0)
            this.intent.getStringExtra("date")
        else
            null

        allowDeselect = this.intent.getBooleanExtra("deselect", false)

        mStartDate = startDate?.let { Utils.getDateFromString(it) }
        mEndDate = endDate?.let { Utils.getDateFromString(it) }

        // The calendar is built from the range before the adapter and pager are configured. Those
        // later steps use safe calls and are skipped if the adapter or pager is null.
        calendar.buildCalendarView(Pair(mStartDate, mEndDate))
        // With no usable date extra, or a parse that yields null, the preselected date falls back
        // to the current time.
        calendar.mViewPagerAdapter?.setSelectedDate((if (the_date != null) Utils.getDateFromString(the_date) else null) ?: Date())
        calendar.mViewPagerAdapter?.setAllowDeselect(allowDeselect)
        calendar.mViewPager?.currentItem = CalendarViewPagerAdapter.calendarPosition
    }

    override fun onResume() {
        super.onResume()
        // On resume, once a date is selected, the pager moves to the page holding mSelected, which
        // only onDateSelected sets.
        val selected = mSelected ?: return
        val current = calendar.mViewPagerAdapter?.getCalendarPositionFromDate(selected)
        calendar.setCurrent(current!!)
    }
}
