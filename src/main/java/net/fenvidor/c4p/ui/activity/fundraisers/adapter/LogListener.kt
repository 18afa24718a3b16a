/*
 * Same callbacks as ListenerAdapter: a tapped row position and scrolling to the last item.
 */
package net.fenvidor.c4p.ui.activity.fundraisers.adapter

interface LogListener {
    fun onClickItem(pos: Int)
    fun scrollToLastItem()
}
