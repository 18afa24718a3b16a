/*
 * Groups a named, addressed place with its identifier and Coordinate.
 */
package net.fenvidor.c4p.data.remote.model.response.business

data class Location(
    val coordinate: Coordinate,
    val id: String,
    val address: String,
    val name: String
)
