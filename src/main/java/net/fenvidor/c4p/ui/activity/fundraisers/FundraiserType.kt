/*
 * String codes for fundraiser categories; two of them contain spaces, so matches must use the
 * exact text.
 */
package net.fenvidor.c4p.ui.activity.fundraisers

object FundraiserType {
    const val INDIVIDUAL = "INDIVIDUAL"
    const val SCHOOL = "SCHOOL"
    const val CHURCH = "CHURCH"
    const val CHARITY = "CHARITY"
    const val MISCELLANEOUS = "MISCELLANEOUS"
    const val YOUTH_SPORTS = "YOUTH SPORTS"
    const val COMMUNITY_SERVICE_ORGANIZATION = "COMMUNITY SERVICE ORGANIZATION"
}
