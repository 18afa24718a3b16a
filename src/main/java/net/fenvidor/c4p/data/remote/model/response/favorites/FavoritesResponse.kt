/*
 * Gson response whose data is a nullable list of id strings.
 */
package net.fenvidor.c4p.data.remote.model.response.favorites

import com.google.gson.annotations.SerializedName

data class FavoritesResponse(
    @SerializedName("data")
    val data: List<String>?
)
