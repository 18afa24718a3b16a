/*
 * Callback MySavingsAdapter fires when binding reaches near the list's end.
 */
package net.fenvidor.c4p.ui.activity.my_donations_and_savings.adapter

interface MySavingsAdapterListener {
    fun mySavingsAdapterScrollToLastItem()
}
