/*
 * Callbacks from the favorites adapter for item clicks by position, the last item being bound, and
 * the list becoming empty.
 */
package net.fenvidor.c4p.ui.fragment.favorites.adapter

interface BusinessInFavoritesListener {

    fun onItemCliked(position: Int)

    fun onLikeIconClicked(position: Int)

    fun businessAdapterScrollToLastItem()

    fun onNoItems()

}
