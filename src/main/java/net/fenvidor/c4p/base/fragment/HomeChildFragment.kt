/*
 * Keeps a showing flag that follows the last onShow or onHide the home screen sent; it starts
 * false.
 */
package net.fenvidor.c4p.base.fragment

import androidx.fragment.app.Fragment

/**
 * A tab of the home screen. The home screen calls onShow when it shows the tab and onHide when it
 * hides it, and hands every tab the user's points.
 */
abstract class HomeChildFragment : Fragment() {
    private var showing = false

    /**
     * Overrides must call super, or isShowing stops following the tab.
     */
    open fun onShow() {
        showing = true
    }

    open fun onHide() {
        showing = false
    }

    fun isShowing(): Boolean = showing

    open fun updatePoints(points: Int) {}
}
