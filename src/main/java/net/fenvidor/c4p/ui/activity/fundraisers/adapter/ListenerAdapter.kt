/*
 * Callbacks for a tapped row position and for scrolling to the last item.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

interface ListenerAdapter {
    fun onClickItem(pos: Int)
    fun scrollToLastItem()
}
