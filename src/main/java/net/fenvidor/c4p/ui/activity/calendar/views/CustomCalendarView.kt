/*
 * Shows a month calendar as a paged view with a header label and two arrow buttons. init inflates
 * the layout and wires the arrows. buildCalendarView must run before setCurrent,
 * setOnDateSelectedListener or any paging, because those use the adapter through !!. The month
 * list starts at the current month and grows two months at a time when the pager nears either end.
 * Each new month is made by addNext or addPrev from the current last or first item. The header
 * text is read from the adapter on scroll-state changes and on explicit moves.
 */
package net.fenvidor.c4p.ui.activity.calendar.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import java.util.Calendar
import java.util.Date

import net.fenvidor.c4p.R
import net.fenvidor.c4p.ui.activity.calendar.adapter.CalendarViewPagerAdapter
import net.fenvidor.c4p.ui.activity.calendar.interfaces.OnDateSelectedListener
import net.fenvidor.c4p.ui.activity.calendar.objects.CalendarMonth

class CustomCalendarView : FrameLayout, View.OnClickListener {

    var mViewPager: WrapContentViewPager? = null

    private var mPagerTextMonth: TextView? = null

    private var mButtonLeftArrow: ImageButton? = null

    private var mButtonRightArrow: ImageButton? = null

    /**
     * Stays null until buildCalendarView creates it from the month list.
     */
    var mViewPagerAdapter: CalendarViewPagerAdapter? = null

    var limit: Pair<Date?, Date?> = Pair(null, null)

    private val mPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
            // This runs for every state change, dragging included, so the header follows
            // currentItem as soon as the pager moves.
            val position = mViewPager!!.currentItem
            mPagerTextMonth!!.text = mViewPagerAdapter!!.getItemPageHeader(position)

            // Grow the month list when the pager settles near either end
            if (state == 0 && position == 1) {
                addPrev()
                addPrev()
            }

            if (state == 0) {
                // For example, with 100 months, settling on index 98 appends two months, giving a
                // count of 102.
                if (position == mViewPagerAdapter!!.count - 2) {
                    addNext()
                    addNext()
                }
            }
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            when (position) {
                // onPageScrolled fires many times during one drag. After the two appends, count -
                // 2 no longer equals position, so the append happens once per arrival at that
                // page.
                mViewPagerAdapter!!.count - 2 -> {
                    addNext()
                    addNext()
                }
            }
        }

        override fun onPageSelected(position: Int) {

        }
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * The header is set straight away because a programmatic move may not go through a
     * scroll-state change.
     */
    fun setCurrent(position: Int) {
        mViewPager?.currentItem = position
        mPagerTextMonth!!.text = mViewPagerAdapter!!.getItemPageHeader(position)
    }

    private fun init() {
        inflate(context, R.layout.view_custom_calendar, this)

        mViewPager = findViewById<View>(R.id.activity_main_view_pager) as WrapContentViewPager
        mPagerTextMonth = findViewById<View>(R.id.activity_main_pager_text_month) as TextView
        mButtonLeftArrow = findViewById<View>(R.id.activity_main_pager_button_left_arrow) as ImageButton
        mButtonRightArrow = findViewById<View>(R.id.activity_main_pager_button_right_arrow) as ImageButton

        mButtonLeftArrow!!.setOnClickListener(this)
        mButtonRightArrow!!.setOnClickListener(this)
    }

    fun setOnDateSelectedListener(listener: OnDateSelectedListener) {
        mViewPagerAdapter!!.setOnDateSelectedListener(listener)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.activity_main_pager_button_left_arrow -> {
                val position = mViewPager!!.currentItem - 1
                // ViewPager clamps the index, so pressing left on item 0 stays on the first month.
                mViewPager!!.setCurrentItem(position, true)
            }
            R.id.activity_main_pager_button_right_arrow -> {

                // One month is appended before moving, so the target page always exists, even on
                // the last month.
                addNext()

                val position = mViewPager!!.currentItem + 1
                mViewPager!!.setCurrentItem(position, true)
            }
        }
    }

    fun buildCalendarView(limit: Pair<Date?, Date?>) {

        val calendarDays = ArrayList<CalendarMonth>()

        // Calendar view
        val calendarFirstMonth = Calendar.getInstance()
        val cmp = CalendarMonth(calendarFirstMonth)

        calendarDays.add(cmp)

        // Offsets 1 to 99 from the current month give 100 months in all.
        for (i in 1..99) {
            val mc = CalendarMonth(cmp, i)
            calendarDays.add(mc)
        }

        if (CalendarViewPagerAdapter.calendarPosition > 2) {
            // This extends the list so index calendarPosition exists. For example,
            // calendarPosition 120 appends offsets 100 to 120, giving 121 months. Values up to 99
            // add nothing.
            for (i in calendarDays.size..CalendarViewPagerAdapter.calendarPosition) {
                val mc = CalendarMonth(cmp, i)
                calendarDays.add(mc)
            }
        }

        mViewPagerAdapter = if (mViewPager != null) CalendarViewPagerAdapter(calendarDays, mViewPager!!, limit) else null
        mViewPager!!.adapter = mViewPagerAdapter

        mViewPager!!.addOnPageChangeListener(mPageChangeListener)

        // Only one page on each side of the visible month stays built.
        mViewPager!!.offscreenPageLimit = 1
        mViewPager!!.currentItem = 0
        mPagerTextMonth!!.text = mViewPagerAdapter!!.getItemPageHeader(CalendarViewPagerAdapter.calendarPosition)
    }

    internal fun addNext() {
        val item = mViewPagerAdapter!!.getItem(mViewPagerAdapter!!.count - 1)
        mViewPagerAdapter!!.getMData().size

        if (item != null) {
            // An offset of 1 from the last item gives the month after it, the same way the build
            // loop offsets from cmp.
            val month = CalendarMonth(item, 1)
            mViewPagerAdapter!!.addNext(month)
        }
    }

    internal fun addPrev() {
        val item = mViewPagerAdapter!!.getItem(0)

        if (item != null) {
            // An offset of -1 from the first item gives the month before it, which is then
            // prepended.
            val month = CalendarMonth(item, -1)
            mViewPagerAdapter!!.addPrev(month)
        }
    }

}
