/*
 * A ViewPager that ignores touch input, so swipes never change pages.
 */
package net.fenvidor.c4p.common.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class NonSwipeableViewPager : ViewPager {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Returning false never steals gestures from child views, and onTouchEvent consumes none
     * itself.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return false

    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }
}
