/*
 * Callback the deals adapter invokes when it binds the last deal row.
 */
package net.fenvidor.c4p.ui.fragment.fundraisers.adapter

interface DealAdapterListener {
    fun dealsAdapterScrollToLastItem()
}
