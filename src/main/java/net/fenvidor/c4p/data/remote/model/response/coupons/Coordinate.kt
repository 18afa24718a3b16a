/*
 * Holds latitude and longitude as strings, exactly as the JSON gives them.
 */
package net.fenvidor.c4p.data.remote.model.response.coupons

import com.google.gson.annotations.SerializedName

data class Coordinate(
    @SerializedName("lat")
    val lat: String,
    @SerializedName("lng")
    val lng: String
)
