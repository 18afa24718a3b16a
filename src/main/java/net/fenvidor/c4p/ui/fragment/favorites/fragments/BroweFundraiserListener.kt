/*
 * Callback by which the favorites fragments ask their host to navigate elsewhere.
 */
package net.fenvidor.c4p.ui.fragment.favorites.fragments

interface BroweFundraiserListener {
    fun goFundraiser()
    fun goDeal()
}
