/*
 * Click callbacks for the home screen's deals and fundraisers entries.
 */
package net.fenvidor.c4p.ui.fragment.home

interface ClickHomeFragmentListener {
    fun onClickDeals()
    fun onClickFundraisers()
}
