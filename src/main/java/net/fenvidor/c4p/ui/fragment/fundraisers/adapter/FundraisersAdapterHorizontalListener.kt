/*
 * Callbacks the horizontal adapter fires when its last real item is bound or a card is tapped.
 */
package net.fenvidor.c4p.ui.fragment.fundraisers.adapter

import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser

interface FundraisersAdapterHorizontalListener {
    fun fundraisersAdapterHorizontalScrollToLastItem()
    fun fundraisersOnClickItem(fundraiser: Fundraiser)
}
