/*
 * Fundraiser categories whose type strings the horizontal adapter compares against
 * Fundraiser.type; ALL carries null instead.
 */
package net.fenvidor.c4p.ui.fragment.fundraisers.adapter

enum class FundraisersType(val type: String?) {
    ALL(null),
    CHARITY("CHARITY"),
    SCHOOL("SCHOOL"),
    INDIVIDUAL("INDIVIDUAL"),
    CHURCH("CHURCH"),
    YOUTH_SPORTS("YOUTH SPORTS"),
    COMMUNITY_SERVICE_ORGANIZATION("COMMUNITY SERVICE ORGANIZATION"),
    MISCELLANEOUS("MISCELLANEOUS")
}
