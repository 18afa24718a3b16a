/*
 * Gson model of a nullable list of ids with their object type.
 */
package net.fenvidor.c4p.data.remote.model.response.favorites

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("ids")
    val ids: List<String>?,
    @SerializedName("object_type")
    val objectType: String?
)
