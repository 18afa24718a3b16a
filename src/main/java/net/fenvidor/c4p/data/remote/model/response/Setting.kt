/*
 * Gson model of one named setting; every field is nullable, so absent JSON keys come back as null.
 */
package net.fenvidor.c4p.data.remote.model.response

import com.google.gson.annotations.SerializedName

data class Setting(
    @SerializedName("description")
    val description: String?,
    @SerializedName("id")
    val id: String?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("value")
    val value: String?
)
