/*
 * Callbacks from a fundraiser list: row, donors and participants taps by position, plus
 * scroll-to-last.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

interface MyFundraisersAdapterListener {
    fun onClick(position: Int)
    fun fundraisersAdapterScrollToLastItem()
    fun onClickDonors(position: Int)
    fun onClickParticipants(position: Int)
}
