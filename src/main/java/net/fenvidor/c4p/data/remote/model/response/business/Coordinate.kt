/*
 * Holds a latitude and longitude pair, both kept as strings.
 */
package net.fenvidor.c4p.data.remote.model.response.business

data class Coordinate(
    val lat: String,
    val lng: String
)
