/*
 * Holds the resource IDs for a home menu entry's title, description, icon and background.
 */
package net.fenvidor.c4p.ui.activity.home

data class HomeMenuItem(val titleRes: Int, val descRes: Int, val iconRes: Int, val backgroundRes: Int)
