package net.fenvidor.c4p.ui.activity.calendar.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.viewpager.widget.ViewPager

/**
 * A [ViewPager] that will set its height to fit the height of its first child.
 */
open class WrapContentViewPager : ViewPager {

    private var swipeEnabled = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * With no children the height is 0 and applied EXACTLY, so the pager collapses until a page is
     * attached.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measure the first child on the width measure spec and an unspecified height measure spec
        // in order to find the height needed for this pager
        var height = 0
        if (childCount > 0) {
            val firstChild = getChildAt(0)
            // An UNSPECIFIED height lets the child report its natural height; child 0 need not be
            // the page on screen.
            firstChild.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            height = firstChild.measuredHeight
        }
        // Redo the measurement process with the desired height
        val heightMeasure = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        super.onMeasure(widthMeasureSpec, heightMeasure)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When swiping is off, super is never called and touches fall through; setCurrentItem
        // still changes pages.
        return this.swipeEnabled && super.onTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return this.swipeEnabled && super.onInterceptTouchEvent(event)
    }

    fun setSwipePagingEnabled(swipeEnabled: Boolean) {
        this.swipeEnabled = swipeEnabled
    }
}
