/*
 * Wraps a nullable gender string, which Gson leaves out of the JSON by default when it is null.
 */
package net.fenvidor.c4p.data.remote.model.request

import com.google.gson.annotations.SerializedName

data class GenderRequest(
    @SerializedName("gender")
    val gender: String?
)
