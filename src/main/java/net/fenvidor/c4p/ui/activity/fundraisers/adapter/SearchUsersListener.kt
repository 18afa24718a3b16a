/*
 * Callbacks the adapter uses to request the next page and report row taps.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

import net.fenvidor.c4p.data.remote.model.response.Profile

interface SearchUsersListener {
    fun scrollToLastItem()
    fun onClickItem(position: Int, campaignManager: Profile)
}
