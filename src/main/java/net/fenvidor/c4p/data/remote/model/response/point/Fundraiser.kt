/*
 * Describes a fundraiser, whose JSON id is stored in items, with an optional name.
 */
package net.fenvidor.c4p.data.remote.model.response.point

import com.google.gson.annotations.SerializedName

data class Fundraiser(
    @SerializedName("id")
    val items: String,
    @SerializedName("name")
    val name: String?
)
