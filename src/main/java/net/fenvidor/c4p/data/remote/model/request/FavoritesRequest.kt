/*
 * Pairs a reassignable list of id strings with an object_type string for Gson serialization.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class FavoritesRequest(
    @SerializedName("ids")
    var ids: List<String>,
    @SerializedName("object_type")
    val objectType: String
)
