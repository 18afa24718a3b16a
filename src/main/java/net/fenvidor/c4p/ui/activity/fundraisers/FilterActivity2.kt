package net.fenvidor.c4p.ui.activity.fundraisers

/**
 * The filter of one fundraiser-type tab: FilterActivity on FundraisersFragment.filterData[type],
 * the type given in the "type" extra.
 */
class FilterActivity2 : FilterActivity()
