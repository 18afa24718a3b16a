/*
 * Gson response wrapping a nullable Data of ids and object type.
 */
package net.fenvidor.c4p.data.remote.model.response.favorites

import com.google.gson.annotations.SerializedName

data class FavoritesMarkResponse(
    @SerializedName("data")
    val data: Data?
)
