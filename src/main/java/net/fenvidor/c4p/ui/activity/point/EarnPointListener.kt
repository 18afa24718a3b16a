/*
 * Callback the earn-points screen uses to ask for the fundraiser section.
 */
package net.fenvidor.c4p.ui.activity.point

interface EarnPointListener {

    fun onGoFundraiser()
}
