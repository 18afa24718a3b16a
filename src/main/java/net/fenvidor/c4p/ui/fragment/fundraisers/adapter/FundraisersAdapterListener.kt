/*
 * Same pair of callbacks as the horizontal listener, with a differently named scroll method.
 */
package net.fenvidor.c4p.ui.fragment.fundraisers.adapter

import net.fenvidor.c4p.data.remote.model.response.fundraisers.Fundraiser

interface FundraisersAdapterListener {
    fun fundraisersAdapterScrollToLastItem(
    )

    fun fundraisersOnClickItem(fundraiser: Fundraiser)
}
