/*
 * Callbacks through which the favorites adapter reports emptiness, paging and taps.
 */
package net.fenvidor.c4p.ui.fragment.favorites.adapter

interface FundraisersInFavoritesListener {
    fun onNoItems()
    fun fundraisersAdapterScrollToLastItem()
    fun onLikeIconClicked(position: Int)
    fun onItemCliked(position: Int)
}
