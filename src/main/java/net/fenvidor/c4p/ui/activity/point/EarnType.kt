/*
 * Fixed string codes for the ways points can be earned, as compile-time constants.
 */
package net.fenvidor.c4p.ui.activity.point

object EarnType{
    const val DONATE = "DONATE"
    const val PARTICIPATE = "PARTICIPATE"
    const val REGISTER = "REGISTER"
    const val REF = "REF"
    const val FREE_POINTS = "FREE"
}
