/*
 * Callback the earned-points adapter fires when its second-to-last item row binds.
 */
package net.fenvidor.c4p.ui.activity.point.adapter

interface MyPointsAdapterListener {
    fun myPointsAdapterScrollToLastItem()
}
