/*
 * Callback that hands a tapped business location to the host.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

import net.fenvidor.c4p.data.remote.model.response.businesses.Business

interface ListenerLocationAdapter {
    fun onClickItem(location: Business.Location)
}
