/*
 * Callback that receives the key of the row tapped in CountryAdapter.
 */
package net.fenvidor.c4p.ui.activity.profile.adapter

interface CountryListener{
    fun onClickItem(key: String)
}
