/*
 * Gson binds a JSON business location to this class, including its nested business and coordinate
 * objects; every field is declared non-null.
 */
package net.fenvidor.c4p.data.remote.model.response.coupons

import com.google.gson.annotations.SerializedName

import net.fenvidor.c4p.data.remote.model.response.businesses.Business

data class BusinessLocation(
    @SerializedName("address")
    val address: String,
    @SerializedName("business")
    val business: Business,
    @SerializedName("coordinate")
    val coordinate: Coordinate,
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String
)
