/*
 * Sort options, each pairing a field name with a direction of "asc" or "desc". ORDINAL has an
 * empty direction, and ALL and AZ carry identical values.
 */
package net.fenvidor.c4p.ui.fragment.fundraisers.adapter

enum class FundraisersFilter(val type: String, val sortType: String) {
    ALL("name", "asc"),
    POPULAR("viewCount", "desc"),
    MOST_FUNDED("raisedAmount", "desc"),
    NEWEST("publishedDate", "desc"),
    ENDING_SOON("expiredDate", "asc"),
    NEWEST2("createdAt", "desc"),
    OLDEST("createdAt", "asc"),
    NEARBY("distance", "asc"),
    FAVORITE_NEWEST("favorite.createdAt", "desc"),
    AZ("name", "asc"),
    ORDINAL("ordinal", "")
}
