/*
 * Adapter callbacks for an export tap and for reaching the last item.
 */
package net.fenvidor.c4p.ui.activity.my_donations_and_savings.adapter

interface MyDonationAdapterListener {
    fun exportClick()
    fun myDonationsAdapterScrollToLastItem()
}
