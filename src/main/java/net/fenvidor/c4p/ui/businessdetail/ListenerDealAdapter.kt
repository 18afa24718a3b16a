/*
 * Callbacks DealAdapter makes for deal taps and for bound loading rows.
 */
package net.fenvidor.c4p.ui.businessdetail

import net.fenvidor.c4p.data.remote.model.response.deals.Deal

interface ListenerDealAdapter {
    fun onClickItem(deal: Deal?)
    fun scrollToLastItem()
}
